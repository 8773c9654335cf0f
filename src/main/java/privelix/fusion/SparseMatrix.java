/*
 * Stores a sparse matrix as triplets sorted by row, then column, with repeated (i,j) pairs summed
 * into one entry. The constructor checks lengths and subscripts, sorts a permutation, and merges
 * neighbours. get, the dense and triplet exports, and transpose read only the first nnz entries.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * Sparse matrix as triplets, kept sorted row-major with no repeated (i,j): repeats are summed.
 */
public class SparseMatrix extends Matrix {
  protected int[] subi;
  protected int[] subj;
  protected double[] val;
  protected long nnz;

  /**
   * Needs at least nelm entries in each array and subscripts within [0,dimi) by [0,dimj). For
   * example, (1,0,2), (0,1,1) and (1,0,3) become (0,1,1) and (1,0,5), with nnz 2.
   */
  protected SparseMatrix(int dimi, int dimj, int[] subi, int[] subj, double[] val, long nelm) {
    super(dimi,dimj);
    if (subi.length < nelm || subj.length < nelm || val.length < nelm)
      throw new LengthError("Arrays defining sparse data are too short");
    long[] perm = Tools.range(nelm);
    for (int k = 0; k < nelm; ++k)
      if (subi[k] < 0 || subi[k] >= dimi || subj[k] < 0 || subj[k] >= dimj)
        throw new IndexError("Sparse matrix subscript out of bounds");
    // After sorting, subi[perm[k]] ascends, with subj[perm[k]] breaking ties.
    CommonTools.argQsort(perm, subi, subj, 0, nelm);

    // The arrays get nelm slots; when merging leaves nnz below nelm, the slots at the end stay
    // unused.
    this.subi = new int[(int)nelm];
    this.subj = new int[(int)nelm];
    this.val  = new double[(int)nelm];
    int n = 0;
    for (int k = 0; k < nelm; ++k) {
      int p = (int)perm[k];
      // Sorting puts equal (i,j) pairs next to each other, so comparing with the last written
      // entry is enough to merge them.
      if (n > 0 && this.subi[n-1] == subi[p] && this.subj[n-1] == subj[p])
        this.val[n-1] += val[p];
      else {
        this.subi[n] = subi[p];
        this.subj[n] = subj[p];
        this.val[n]  = val[p];
        ++n;
      }
    }
    this.nnz = n;
  }

  protected SparseMatrix(int dimi, int dimj, int[] subi, int[] subj, double[] val) {
    this(dimi,dimj,subi,subj,val,subi.length);
  }

  /**
   * Searches the entries one by one; a pair with no entry reads as 0.0.
   */
  @Override public double get(int i, int j) {
    if (i < 0 || i >= dimi || j < 0 || j >= dimj)
      throw new IndexError("Matrix index out of bounds");
    for (int k = 0; k < nnz; ++k)
      if (subi[k] == i && subj[k] == j) return val[k];
    return 0.0;
  }

  @Override public boolean isSparse() { return true; }

  @Override public double[] getDataAsArray() {
    // Dense row-major array: entry (i,j) goes to i*dimj+j, and all other entries stay 0.
    double[] data = new double[dimi*dimj];
    for (int k = 0; k < nnz; ++k) data[subi[k]*dimj+subj[k]] = val[k];
    return data;
  }

  @Override public void getDataAsTriplets(int[] osubi, int[] osubj, double[] oval) throws LengthError {
    // The output arrays need room for nnz entries; only that many are copied.
    if (osubi.length < nnz || osubj.length < nnz || oval.length < nnz)
      throw new LengthError("Output arrays are not long enough.");
    Tools.arraycopy(subi,0,osubi,0,nnz);
    Tools.arraycopy(subj,0,osubj,0,nnz);
    Tools.arraycopy(val,0,oval,0,nnz);
  }

  /**
   * Swaps the subscript arrays and builds the new matrix through the constructor, which sorts
   * again into the transposed row-major order.
   */
  @Override public Matrix transpose() { return new SparseMatrix(dimj,dimi,subj,subi,val,nnz); }

  @Override public long numNonzeros() { return nnz; }
}
