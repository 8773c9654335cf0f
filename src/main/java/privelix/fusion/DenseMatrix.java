/*
 * Stores an m-by-n matrix as one row-major double array, so entry (i,j) sits at index i*dimj+j.
 * Each constructor fills that layout, and get, transpose, toString and getDataAsTriplets all read
 * it back by the same formula. nnz always equals dimi*dimj, so zero entries are counted too.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

/** Dense matrix class used internally. */
public class DenseMatrix extends Matrix {
  protected double[] data;
  protected long nnz;

  protected DenseMatrix(int m, int n, double[] values) {
    super(m,n);
    nnz = m*n;
    data = new double[m*n]; 
    Tools.arraycopy(values,0,data,0,m*n);
  }

  protected DenseMatrix(double[][] inner) {
    // The column count comes from the first row, so an empty outer array throws here, and shorter
    // later rows fail in the copy loop.
    super(inner.length,inner[0].length);

    // Flatten the rows in row-major order
    double[] darr = new double[dimi*dimj];
    int k = 0;
    for (int i = 0; i < dimi; i++) {
      for (int j = 0; j < dimj; j++) {
        darr[k++] = inner[i][j];
      }
    }
    data = darr;
    nnz = dimi*dimj;
  }

  protected DenseMatrix(int m, int n, double value) {
    super(m,n);
    data = new double[m*n];
    for (int k = 0; k < data.length; k++) {
      data[k] = value;
    }
    nnz = m*n;
  }

  //Constructor to allow creating from another matrix.
  protected DenseMatrix(Matrix M) {
    super(M.dimi,M.dimj);
    if (M instanceof DenseMatrix) {
      this.data = Tools.arraycopy(((DenseMatrix)M).data);
    }
    else if (M instanceof SparseMatrix) {
      SparseMatrix sM = (SparseMatrix)M;
      this.data = Tools.zeros(sM.dimi*sM.dimj);
      for (long idx = 0, nnz = sM.nnz; idx < nnz; ++idx) {
        // Sparse triplets are scattered into the zeroed array; a repeated coordinate keeps the
        // last value written rather than a sum.
        data[sM.subi[(int)idx]*dimj+sM.subj[(int)idx]] = sM.val[(int)idx];
      }
    }
    else {
      throw new MatrixError("Unknown matrix type.");
    }


    this.nnz = dimi*dimj;
  }

  @Override
  public String toString() {
    privelix.fusion.Utils.StringBuffer strbuf = new privelix.fusion.Utils.StringBuffer();
    strbuf.a("DenseMatrix(");
    strbuf.a(dimi);
    strbuf.a(",");
    strbuf.a(dimj);
    strbuf.a(": ");
    int idx =0;
    
    for (int i=0; i<dimi && i<dimi; i++) {
      if (i>0) strbuf.a(",");
      strbuf.a("[ ");
      strbuf.a(data[idx++]);
      for (int j=1; j<dimj && j<dimj; j++) {
        strbuf.a(",");
        strbuf.a(data[idx++]);
      }
      strbuf.a(" ]");
    }
    strbuf.a(")");
    return strbuf.toString();
  }
  
  @Override
  public Matrix transpose() {
    double[] newdata = new double[dimi*dimj];
    
    int srcidx = 0;
    for (int i = 0; i < dimi; ++i) {
      int trgidx = i;
      // The source walks row i in storage order, while the target steps by dimi so that (i,j)
      // lands at j*dimi+i; for a 2x3 matrix, (0,1) at source 1 goes to target 2.
      for (int j = 0; j < dimj; trgidx += dimi, ++j, ++srcidx) {
        newdata[trgidx] = data[srcidx];
      }
    }
    
    return new DenseMatrix(dimj,dimi,newdata);
  }

  @Override public boolean isSparse() { return false; }

  @Override public double[] getDataAsArray() { return Tools.arraycopy(this.data); }

  @Override public void getDataAsTriplets(int osubi[], int osubj[], double oval[]) throws LengthError {
    // Every cell becomes a triplet whether or not it is zero, so each output array needs at least
    // dimi*dimj slots.
    if (osubi.length < nnz || osubj.length < nnz || oval.length < nnz)
      throw new LengthError("Output arrays are not long enough.");
    
    Tools.arraycopy(data,0,oval,0,data.length);
    // k follows the row-major position, matching the order in which data was copied into oval.
    for (int i = 0, k = 0; i < dimi; ++i) for (int j = 0; j < dimj; ++j, ++k) {
        osubi[k] = i;
        osubj[k] = j;
    }
  }
  
  @Override public double get(int i, int j) {
    return data[i*dimj+j];
  }
  
  @Override public long numNonzeros() {
    return dimi*dimj;
  }
}
