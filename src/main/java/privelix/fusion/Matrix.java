package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * <p>
 *   Construction object for numerical matrix data. Objects of this class cannot be instantiated directly; instead one should resort to static members of the class.
 * </p><p>
 *   The following methods construct a matrix from constant data:
 * </p><p>
 *   <table>
 *    <tr> <th>Method name</th> <th>Description</th> </tr>
 *    <tr> <td> {@link Matrix#diag(double[]) privelix.fusion.Matrix.diag}</td> <td> A matrix with a given diagonal</td> </tr>
 *    <tr> <td> {@link Matrix#diag(Matrix[]) privelix.fusion.Matrix.diag}</td> <td> Block-diagonal matrix</td> </tr>
 *    <tr> <td> {@link Matrix#diag(int,double) privelix.fusion.Matrix.diag}</td> <td> Diagonal matrix with repeated value</td> </tr>
 *    <tr> <td> {@link Matrix#diag(int, Matrix) privelix.fusion.Matrix.diag}</td> <td> Block-diagonal matrix with a repeated value</td> </tr>
 *    <tr> <td> {@link Matrix#antidiag(int,double) privelix.fusion.Matrix.antidiag}</td> <td> Anti-diagonal matrix with repeated value</td> </tr>
 *    <tr> <td> {@link Matrix#diag(int, double, int) privelix.fusion.Matrix.diag}</td> <td> Diagonal matrix with repeated value offset from the center</td> </tr>
 *    <tr> <td> {@link Matrix#eye(int) privelix.fusion.Matrix.eye}</td> <td> Identity matrix</td> </tr>
 *    <tr> <td> {@link Matrix#ones(int, int) privelix.fusion.Matrix.ones}</td> <td> Matrix with a constant value</td> </tr>
 *    <tr> <td> {@link Matrix#dense(Matrix) privelix.fusion.Matrix.dense}</td> <td> Dense matrix representation</td> </tr>
 *    <tr> <td> {@link Matrix#dense(int, int, double) privelix.fusion.Matrix.dense}</td> <td> Dense matrix with a single repeated value</td> </tr>
 *    <tr> <td> {@link Matrix#dense(int, int, double[]) privelix.fusion.Matrix.dense}</td> <td> Dense matrix from a native linear array</td> </tr>
 *    <tr> <td> {@link Matrix#dense(double[][]) privelix.fusion.Matrix.dense}</td> <td> Matrix from a native two-dimensional array</td> </tr>
 *    <tr> <td> {@link Matrix#sparse(Matrix) privelix.fusion.Matrix.sparse}</td> <td> Sparse matrix representation</td> </tr>
 *    <tr> <td> {@link Matrix#sparse(int, int) privelix.fusion.Matrix.sparse}</td> <td> A sparse all-zero matrix</td> </tr>
 *    <tr> <td> {@link Matrix#sparse(int, int, int[], int[], double) privelix.fusion.Matrix.sparse}</td> <td> Sparse matrix from data with a single repeated value</td> </tr>
 *    <tr> <td> {@link Matrix#sparse(int[], int[], double) privelix.fusion.Matrix.sparse}</td> <td> Sparse matrix from data with a single repeated value</td> </tr>
 *    <tr> <td> {@link Matrix#sparse(int, int, int[], int[], double[]) privelix.fusion.Matrix.sparse}</td> <td> Sparse matrix from data</td> </tr>
 *    <tr> <td> {@link Matrix#sparse(int[], int[], double[]) privelix.fusion.Matrix.sparse}</td> <td> Sparse matrix from data, dimensions are deduced from the data</td> </tr>
 *    <tr> <td> {@link Matrix#sparse(Matrix[][]) privelix.fusion.Matrix.sparse}</td> <td> Sparse matrix from blocks</td> </tr>
 *   </table>
 * </p>
 * <p>
 *   Matrix data can be retrieved as a linear array.
 * </p>
 */
public abstract class Matrix {
  /**
   * Both dimensions are non-negative, enforced by the constructor.
   */
  protected int dimi, dimj;

  
  protected Matrix (int _dimi,int _dimj) {
    if (_dimi < 0 || _dimj < 0) throw new DimensionError("Invalid dimensions");
    dimi = _dimi;  dimj = _dimj;
  }

  /**
   * Gives an empty string.
   * @return An empty string
   */
  @Override
  public String toString() {
    return "";
  }

  /**
   * Get a matrix element.
   * @param  i
   * @param  j
   * @return Element {@code (i,j)}.
   */
  public abstract double get (int i,int j);
  
  /**
   * If true then the matrix is sparse.
   * @return If true then the matrix is sparse.
   */
  public abstract boolean isSparse();

  /**
   * Get linear representation of data
   * @return Linear flattened array
   */
  public abstract double[] getDataAsArray();
  
  /**
   * Get non-zero elements as sparse matrix construction data
   * @param subi  Array of row subscripts
   * @param subj  Array of column subscripts
   * @param val   Array of values
   * @throws LengthError   One of the arrays is too small.
   */
  public abstract void getDataAsTriplets(int[] subi, int[] subj, double[] val) throws LengthError;
  
  /**
   * Transpose the matrix.
   * @return Transposed matrix.
   */
  public abstract Matrix transpose();

  /**
   * Get the number of non-zero elements.
   * @return Number of non-zero elements.
   */
  public abstract long numNonzeros();
  
  /**
   * The number of columns
   * @return The number of columns in the matrix
   */
  public int numColumns() { return dimj; }
  

  /**
   * The number of rows
   * @return The number of rows in the matrix
   */
  public int numRows() { return dimi; }

  /**
   * Swaps only the stored dimensions; the element data is left to the subclass.
   */
  protected void switchDims()
  {
    int tmp = dimi; dimi=dimj; dimj=tmp;
  }


  //////////////////////

  /**
   * Creates a block-diagonal matrix. 
   * @param  n  Number of times {@code m} is repeated
   * @param  m  Block matrix
   * @return Block-diagonal matrix.
   */
  public static Matrix diag(int n,Matrix m) {
    // A negative n is treated as zero blocks, giving a 0x0 matrix.
    Matrix[] elms = new Matrix[n > 0 ? n : 0];
    for (int i = 0; i < n; ++i) elms[i] = m;
    return diag(elms);
  }
  
  /**
   * Creates a block-diagonal matrix.
   * @param ms array of privelix.fusion.Matrices
   * @return Block-diagonal matrix based on {@code ms}.
   */
  static public Matrix diag(Matrix[] ms) {
    int   dimi = 0, 
          dimj = 0;
    long  nelm = 0;
    
    for (int i = 0; i < ms.length; ++i) {
      dimi += ms[i].dimi;
      dimj += ms[i].dimj;
      nelm += ms[i].numNonzeros();
    }
    
    // Non-zero counts are summed as long but arrays are indexed by int, so the total must fit in
    // an int.
    int[]    subi = new int[(int)nelm], 
             subj = new int[(int)nelm];
    double[] val  = new double[(int)nelm];
    
    long nzidx    = 0;
    int  offseti  = 0, 
         offsetj  = 0;

    // Each block's triplets are shifted by the sizes of all earlier blocks, e.g. blocks 2x3 then
    // 4x1 put the second at row 2, column 3.
    for (int k = 0; k < ms.length; ++k) {
      long   nzelm   = ms[k].numNonzeros();
      double[] val_k = new double[(int)nzelm];
      int[]    subi_k= new int[(int)nzelm];
      int[]    subj_k= new int[(int)nzelm];

      ms[k].getDataAsTriplets(subi_k,subj_k,val_k);

      Tools.arraycopy(val_k,0,val,nzidx,nzelm);
      for (int nzi = 0; nzi < nzelm; ++nzi) {
        subi[(int)nzidx+nzi] = subi_k[nzi]+offseti;
        subj[(int)nzidx+nzi] = subj_k[nzi]+offsetj;
      }
      nzidx   += nzelm;
      offseti += ms[k].dimi;
      offsetj += ms[k].dimj;
    }

    return new SparseMatrix(dimi,dimj,subi,subj,val);
  }
  
  /**
   * Creates a matrix with {@code v} on a given off-diagonal.
   * @param  n  The dimension of the matrix
   * @param  v  The constant value over diagonal
   * @param  off  The off-diagonal index. Zero is the main diagonal, a positive value offsets up, negative value offsets down
   * @return Creates a matrix with {@code v} along the given off-diagonal.
   */
  static public Matrix antidiag (int n,double v,int off) {
    // Valid offsets are -n<off<n; the diagonal then holds n-|off| values.
    if (off < n && off >= 0) return antidiag(Tools.makevector(v,n-off),off);
    if (off > -n && off < 0) return antidiag(Tools.makevector(v,n+off),off);
    throw new DimensionError("Diagonal index out of bounds");
  }

  /**
   * Creates a constant anti-diagonal matrix.
   * @param  n  The dimension of the matrix
   * @param  v  The constant value over diagonal
   * @return The anti-diagonal matrix
   */
  static public Matrix antidiag (int n,double v) {
    return antidiag(Tools.makevector(v,n),0);
  }

  /**
   * Creates a matrix with {@code v} on a given off-diagonal.
   * @param  n  The dimension of the matrix
   * @param  v  The constant value over diagonal
   * @param  off  The off-diagonal index. Zero is the main diagonal, a positive value offsets up, negative value offsets down
   * @return Creates a matrix with {@code v} along the given off-diagonal.
   */
  static public Matrix diag (int n,double v,int off) {
    if (off < n && off >= 0) return diag(Tools.makevector(v,n-off),off);
    if (off > -n && off < 0) return diag(Tools.makevector(v,n+off),off);
    throw new DimensionError("Diagonal index out of bounds");
  }

  /**
   * Creates a constant diagonal matrix.
   * @param  n  The dimension of the matrix
   * @param  v  The constant value over diagonal
   * @return The diagonal matrix
   */
  static public Matrix diag (int n,double v) {
    return diag(Tools.makevector(v,n),0);
  }

  /**
   * Creates a matrix with a given anti-diagonal.
   * @param  diagv  Values along the selected diagonal
   * @param  off  The off-diagonal offset index. Zero is the main diagonal, a positive value offsets up, negative value offsets down
   * @return Anti-diagonal matrix.
   */
  static public Matrix antidiag(double[] diagv, int off) {
    // For off>=0 rows start at off and columns run backwards from inc+off-1; for off<0 rows start
    // at 0 and columns run backwards from inc-1, so off only changes the size. Example: length 2,
    // off 1 gives entries (1,2),(2,1) in a 3x3 matrix.
    int len = diagv.length+(off>0 ? off : -off),
        inc = diagv.length;
    
    int[] subi,subj;
    if (off >= 0) {
      subi = Tools.range(off, inc+off);
      subj = new int[inc];
      for (int k = 0; k < inc; ++k) subj[k] = inc+off-1-k;
    }
    else {
      subi = Tools.range(0, inc);
      subj = new int[inc];
      for (int k = 0; k < inc; ++k) subj[k] = inc-1-k;
    }
    return new SparseMatrix (len,len,subi,subj,diagv);
  }

  /**
   * Creates a matrix with a given anti-diagonal
   * @param  diagv  Values along the selected diagonal
   * @return Anti-diagonal matrix.
   */
  static public Matrix antidiag(double[]  diagv) {
    return antidiag (diagv,0);
  }

  
  /**
   * Creates a matrix with a given diagonal.
   * @param  diagv  Values along the selected diagonal
   * @param  off  The off-diagonal offset index. Zero is the main diagonal, a positive value offsets up, negative value offsets down
   * @return Diagonal matrix.
   */
  static public Matrix diag(double[] diagv,int off) {
    // Matrix side is length plus |off|; e.g. 3 values with off -2 fill (2,0),(3,1),(4,2) of a 5x5
    // matrix.
    int len = diagv.length+(off>0 ? off : -off);
    
    int[] subi,subj;
    if (off >= 0) {
      subi = Tools.range(0,    diagv.length);
      subj = Tools.range(off,  off+diagv.length);
      return new SparseMatrix (len,len,subi,subj,diagv);
    }
    else {
      subi = Tools.range(-off,  -off+diagv.length);
      subj = Tools.range(0,     diagv.length);
      return new SparseMatrix (len,len,subi,subj,diagv);
    }
  }
  
  /**
   * Creates a matrix with a given diagonal
   * @param  diagv  Values along the selected diagonal
   * @return Diagonal matrix.
   */
  static public Matrix diag(double[]  diagv) {
    return diag (diagv,0);
  }
  
  /**
   * Creates a ones-filled matrix.
   * @param  m  Number of rows
   * @param  n  Number of columns
   * @return The dense matrix.
   */
  static public Matrix ones (int m,int n) {
    return dense(m,n,1.0);
  }
  
  
  /**
   * Creates the identity matrix
   * @param  dim  The dimension (number of rows and columns)
   * @return The identity matrix.
   */
  static public Matrix eye (int dim) {
    // A negative dim yields an empty diagonal and a 0x0 matrix.
    double[] diagv = new double[dim > 0 ? dim : 0];
    for (int i = 0; i < dim; ++i) diagv[i] = 1.0;
    return diag(diagv);
  }

  /**
   * Converts a matrix to its dense representation.
   * @param m  Matrix to convert to dense format.
   * @return Dense matrix representation of {@code m}.
   */
  static public Matrix dense (Matrix m) {
    return new DenseMatrix(m);
  }
  
  /**
   * Creates a dense matrix filled with a repeated value.
   * @param  m  Number of rows.
   * @param  n  Number of columns.
   * @param  v  Every element of the matrix equals this value.
   * @return The dense matrix.
   */
  static public Matrix dense (int m,int n,double v) {
    return new DenseMatrix(m,n,v);
  }

  /**
   * Creates a dense matrix from linear data.
   * @param m  Number of rows.
   * @param n  Number of column.
   * @param d  Flattened matrix data.
   * @return The dense matrix.
   */
  static public Matrix dense (int m,int n,double[] d) {
    return new DenseMatrix(m,n,d);
  }
  
  /**
   * Creates a dense matrix from a two-dimensional double array.
   * @param d  Matrix data.
   * @return The dense matrix.
   */
  static public Matrix dense (double[][] d) {
    return new DenseMatrix(d);
  }

  /**
   * Creates a sparse matrix from a given matrix.
   * @param d  Matrix to represent in sparse format.
   * @return Sparse matrix representation.
   */
  static public Matrix sparse (Matrix d) {
    int[]    subi = new int   [(int)d.numNonzeros()];
    int[]    subj = new int   [(int)d.numNonzeros()];
    double[] val  = new double[(int)d.numNonzeros()];
    
    d.getDataAsTriplets(subi,subj,val);
    return new SparseMatrix(d.numRows(),d.numColumns(),subi,subj,val);
  }
  
  /**
   * Creates a block-sparse matrix from a two-dimensional array of Matrices.
   * @param blk  Array of blocks to put into sparse matrix.
   * @return Sparse matrix representation.
   */
  static public Matrix sparse (Matrix[][] blk) {
    // Block row heights and column widths come from the non-null blocks; a row or column of only
    // null blocks keeps size 0. Every row of blk is assumed as long as blk[0].
    int[] rowdim = new int[blk.length],coldim = new int[blk[0].length];
    long nelm = 0;

    for (int bi=0; bi<blk.length && bi < blk.length; ++bi)
      for (int bj=0; bj<blk[0].length && bj < blk[0].length; ++bj)
        if (blk[bi][bj] != null) {
            // A block of width 0 leaves coldim at 0, so the next block in that column sets it
            // rather than being checked.
            if (coldim[bj] == 0) coldim[bj] = blk[bi][bj].dimj;
            else if (coldim[bj] != blk[bi][bj].dimj) throw new SparseFormatError ("Sparse matrix construction blocks are not aligned");

            if (rowdim[bi] == 0) rowdim[bi] = blk[bi][bj].dimi;
            else if (rowdim[bi] != blk[bi][bj].dimi) throw new SparseFormatError ("Sparse matrix construction blocks are not aligned");

            nelm += blk[bi][bj].numNonzeros();
        }

    double[] val = new double[(int)nelm];
    int[] subi = new int[(int)nelm],
          subj = new int[(int)nelm];
    int idx=0; 
    int subi_offset = 0;
    for (int bi=0; bi<blk.length && bi < blk.length; ++bi) {
      // col_ptr[bj] remembers where each block's data continues, as rows are emitted one at a time
      // across all blocks in the block row.
      int[] col_ptr =  new int[blk[0].length];
      for (int i=0; i<rowdim[bi] && i < rowdim[bi]; ++i) {
        int subj_offset = 0;
        for (int bj=0; bj<blk[0].length && bj < blk[0].length; ++bj) {
            Matrix m ;
            if ( ( m = blk[bi][bj]) != null) {
                if (m instanceof DenseMatrix) {
                    DenseMatrix   blkm = (DenseMatrix) m;
                    // Dense data is read row by row from col_ptr, so it must be stored row-major.
                    int j = col_ptr[bj];
                    for (int j2=0; j2 < blkm.dimj && j2 < blkm.dimj; ++j,++j2,++idx) {
                        val [idx] = blkm.data[j];
                        subi[idx] = subi_offset + i;
                        subj[idx] = subj_offset + j2;
                    }
                    col_ptr[bj] = j;
                }
                else if (m instanceof SparseMatrix) {
                    SparseMatrix blkm = (SparseMatrix) m;
                    int j;
                    // Sparse entries are consumed while their row equals i, so a block's triplets
                    // must be sorted by row; an out-of-order entry stops the scan for every later
                    // row.
                    for (j=col_ptr[bj]; j<blkm.nnz && blkm.subi[j]==i && j<blkm.nnz && blkm.subi[j]==i; ++j,++idx) {
                        val [idx] = blkm.val[j];
                        subj[idx] = blkm.subj[j] + subj_offset;
                        subi[idx] = i + subi_offset;
                    }
                    col_ptr[bj] = j;
                }
                else { throw new MatrixError ("Unknown matrix type."); }
            }
            // The column offset advances even past null blocks so later blocks stay aligned.
            subj_offset = subj_offset+coldim[bj];
        }
      }
      subi_offset = subi_offset+rowdim[bi];
    }

    int dimi=0,dimj=0;
    for (int bi=0; bi<blk.length && bi < blk.length; ++bi) dimi+=rowdim[bi];
    for (int bj=0; bj<blk[0].length && bj < blk[0].length; ++bj) dimj+=coldim[bj];

    return new SparseMatrix (dimi,dimj,subi,subj,val);
  }

  /**
   * Create a sparse matrix from a two-dimensional {@code double} array
   * @param  d2  Sparse data
   * @return Sparse matrix.
   */
  static public Matrix sparse(double[][] d2) {
    int     nseg = d2.length;
    int     seglen = d2[0].length;
      
    // Every entry, including zeros, becomes a triplet; all rows must be as long as d2[0].
    long    nelm = nseg*seglen;
    int    idx = 0;
    int[]    subi = new int[(int)nelm], 
    subj = new int[(int)nelm];
    double[] val = new double[(int)nelm];
    
    for (int i = 0; i < d2.length && i < d2.length; ++i)
        for (int j = 0; j < d2[0].length && j < d2[0].length; ++j,++idx) {
            subi[idx] = i;
            subj[idx] = j;
            val [idx] = d2[i][j];
        }
    return new SparseMatrix(d2.length,d2[0].length,subi,subj,val);
  }

  
  /**
   * Create a sparse all-zero matrix
   * @param  m  Number of rows.
   * @param  n  Number of columns.
   * @return The sparse matrix
   */
  static public Matrix sparse(int m,int n) { 
    return new SparseMatrix(m,n,new int[0],new int[0],new double[0],0);
  }
  
  /**
   * Create a sparse matrix with all values equal.
   * @param  m  Number of rows.
   * @param  n  Number of columns.
   * @param  subi  Row subscripts.
   * @param  subj  Column subscripts.
   * @param  val  Value to repeat.
   * @return A sparse matrix.
   */
  static public Matrix sparse(int m,int n,int[] subi,int[] subj,double val) {
    int numnz = 0;
    // The count comes from subi, else subj; with both null the matrix has no entries.
    if (subi != null) numnz = subi.length;
    else if (subj != null) numnz = subj.length;
    return sparse(m,n,subi,subj,Tools.makevector(val,numnz));
  }

  /**
   * Create a sparse matrix with all values equal. Dimensions deduced from {@code subi} and {@code subj}.
   * @param  subi  Row subscripts.
   * @param  subj  Column subscripts.
   * @param  val  Value to repeat.
   * @return A sparse matrix.
   */
  static public Matrix sparse(int[] subi, int[] subj, double val) {
    int maxi = 0, maxj = 0;
    int len = subi.length;
    if (len > subj.length) len = subj.length;

    for (int i = 0; i < len; ++i) {
      if (maxi < subi[i]) maxi = subi[i];
      if (maxj < subj[i]) maxj = subj[i];
    }
    // Size is largest subscript plus one, e.g. subi {0,4} gives 5 rows; empty input gives 1x1.
    return sparse(maxi+1,maxj+1,subi,subj,val);
  }
  
  /**
   * Create a sparse matrix from data. Dimensions deduced from {@code subi} and {@code subj}.
   * @param  subi  Row subscripts.
   * @param  subj  Column subscripts.
   * @param  val  Non-zero elements.
   * @return A sparse matrix.
   */
  static public Matrix sparse(int[] subi, int[] subj, double[] val) {
    int maxi = 0, maxj = 0;
    int len = subi.length;
    if (len > subj.length) len = subj.length;
    if (len > val.length) len = val.length;

    for (int i = 0; i < len; ++i) {
      if (maxi < subi[i]) maxi = subi[i];
      if (maxj < subj[i]) maxj = subj[i];
    }
    return sparse(maxi+1,maxj+1,subi,subj,val);
  }
  
  /**
   * Create a sparse matrix with a given data. 
   * @param  m  Number of rows.
   * @param  n  Number of columns.
   * @param  subi  Row subscripts.
   * @param  subj  Column subscripts.
   * @param  val  Non-zero elements.
   * @return A sparse matrix.
   */
  public static Matrix sparse(int m,int n,int[] subi,int[] subj,double[] val) {
     // Null arrays count as empty, so all-null input yields an m x n matrix with no entries.
     if (val  == null) val  = new double[0]; 
     if (subj == null) subj = new int[0];
     if (subi == null) subi = new int[0];
     
     long nele = subi.length;

     if (subj.length != nele || val.length != nele) 
        throw new SparseFormatError("Arrays defining sparse data have different lengths");

     return new SparseMatrix(m,n,subi,subj,val,nele);
  }
  
  
}
