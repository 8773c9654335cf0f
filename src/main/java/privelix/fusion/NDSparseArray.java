/*
 * Builds an n-dimensional sparse array that keeps each nonzero entry as a row-major linear index
 * in inst, with its value at the same position in cof. dims holds the shape and size holds the
 * product of its extents. Callers go through the static make methods, and each one reaches one
 * private constructor. Subscript keys are first folded into linear indices. Both key forms are
 * then checked against the shape, put in ascending order, and repeated indices are merged by
 * summing their values. A Matrix is turned straight into linear indices from its triplets.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class NDSparseArray
{
    protected      double[] cof;
    protected      long[]   inst;
    protected      int[]    dims;
    protected      long     size;

    /**
     * Takes one subscript key per entry, and data[i] is the value belonging to sub[i].
     */
    private NDSparseArray (int      dim[],
			   int[][]  sub,
			   double[] data)
    {
	final long inst[] = new long[sub.length];

	// size is accumulated in a long, so extents such as {100000,100000} give 10^10 without int
	// overflow.
	size = 1;
	for (int d : dim) size *= d;

	final int maxdim = dim.length;

	if (sub.length != data.length)
	    throw new LengthError("Mismatching data array length");
	// Only the first key is checked for length here; an empty sub gives an empty array.
	if (sub.length > 0 && sub[0].length != maxdim)
	    throw new IndexError ("An index key in sub has wrong length");
	
	boolean witherror = false;

	// Every subscript must satisfy 0 <= sub[i][j] < dim[j]. All keys are scanned before a single
	// IndexError is thrown.
	for (int i=0, len_i = sub.length; i < len_i; i++)
	    for (int j=0, len_j = sub[0].length; j < len_j; j++)
		if (sub[i][j] < 0 || sub[i][j] >= dim[j])
		    witherror = true;

	if (witherror)
	    throw new IndexError ("An index in sub is out of bounds");

	// Folds each key in row-major order with the last dimension fastest: for dim {3,4} and key
	// {2,1}, tmpinst goes 0, then 2, then 2*4+1 = 9.
	for (int i=0, len_i = sub.length; i < len_i; i++) {
	    long tmpinst = 0;
	    for (int j=0, len_j = sub[0].length; j < len_j; j++)
		tmpinst = tmpinst*dim[j] + sub[i][j];
	    
	    inst[i] = tmpinst;
	}
	
	dims = Tools.arraycopy(dim);

	// Input already in non-decreasing order skips the sort, and an empty or one-element input
	// counts as sorted.
	boolean sorted = true;
	for (int i=1, len_i=inst.length; i < len_i; i++)
	    sorted = sorted && (inst[i] >= inst[i-1]);
	
	// numuniq counts strict rises. When it equals the length there are no repeats, and the arrays
	// are copied as given.
	if (sorted) {
	    int numuniq = inst.length > 0 ? 1 : 0;
	    for (int i=1, len_i=inst.length; i < len_i; i++)
		if (inst[i-1] < inst[i])
		    ++numuniq;
	    
	    if (numuniq == inst.length) {
		this.inst = Tools.arraycopy(inst);
		this.cof  = Tools.arraycopy(data);
	    }
	    else {
		// Reached only when there is at least one repeat, so inst has two or more entries and
		// index 0 exists. Each run of equal indices collapses into slot k with the sum of its
		// values, e.g. inst {2,2,7} with data {1,3,5} gives inst {2,7} and cof {4,5}.
		this.inst = new long[numuniq];
		this.inst[0] = inst[0];
		this.cof  = new double[numuniq];
		this.cof[0]  = data[0];

		int k=0;
		for (int i=1; i < inst.length; i++)
		    if (inst[i] > inst[i-1]) {
			++k;
			this.inst[k] = inst[i];
			this.cof[k]  = data[i];
		    }
		    else 
			this.cof[k] += data[i];
	    }
	}
	else {
	    // perm starts as 0..n-1, and the loops below read it as the order that lists inst
	    // ascending; inst and data themselves stay untouched. Unsorted input has at least two
	    // entries, so numuniq can start at 1.
	    final long[] perm = Tools.range((long)inst.length);
	    
	    CommonTools.argQsort (perm, inst, null, 0, inst.length);

	    int numuniq = 1;

	    for (int i = 1; i < inst.length; ++i)
		if (inst[(int)perm[i-1]] < inst[(int)perm[i]])
		    ++numuniq;
	    
	    this.inst = new long[numuniq];	
	    this.inst[0] = inst[(int)perm[0]];
	    this.cof  = new double[numuniq];
	    this.cof[0]  = data[(int)perm[0]];

	    // Same run merging as the sorted path, but read through perm: inst {5,2,5} with data
	    // {1,2,3} gives inst {2,5} and cof {2,4}.
	    int k=0;
	    for (int i=1; i < inst.length; i++)
		if (inst[(int)perm[i]] > inst[(int)perm[i-1]]) {
		    ++k;
		    this.inst[k] = inst[(int)perm[i]];
		    this.cof[k] = data[(int)perm[i]];
		}
		else 
		    this.cof[k] += data[(int)perm[i]];
	}
    }
    
    /**
     * Same steps as the subscript constructor, but takes linear indices directly and checks each
     * one against 0 <= idx < size, where size is the product of dim.
     */
    private NDSparseArray (int      dim[],
			   long[]   idx,
			   double[] data)
    {
	size = 1;
	for (int d : dim) size *= d;

	if (idx.length != data.length)
	    throw new LengthError("Mismatching data array length");
	
	boolean witherror = false;

	for (int i=0, len_i = idx.length; i < len_i; i++)
	    witherror = witherror || idx[i] < 0 || idx[i] >= size;
	
	if (witherror) {
	    throw new IndexError ("An index in inst is out of bounds");
	}

	dims = Tools.arraycopy(dim);

	boolean sorted = true;
	for (int i=1, len_i=idx.length; i < len_i; i++)
	    sorted = sorted && (idx[i] >= idx[i-1]);
    
	if (sorted) {
	    int numuniq = idx.length > 0 ? 1 : 0;
	    for (int i=1, len_i=idx.length; i < len_i; i++)
		if (idx[i-1] < idx[i])
		    ++numuniq;
	    
	    if (numuniq == idx.length) {
		this.inst = Tools.arraycopy(idx);
		this.cof  = Tools.arraycopy(data);
	    }
	    else {
		this.inst = new long[numuniq];
		this.inst[0] = idx[0];
		this.cof  = new double[numuniq];
		this.cof[0]  = data[0];

		int k=0;
		for (int i=1; i < idx.length; i++)
		    if (idx[i] > idx[i-1]) {
			++k;
			this.inst[k] = idx[i];
			this.cof[k]  = data[i];
		    }
		    else 
			this.cof[k] += data[i];
	    }
	}
	else {
	    final long[] perm = Tools.range((long)idx.length);
	    
	    CommonTools.argQsort(perm,idx,null,0,idx.length);

	    int numuniq = 1;

	    for (int i = 1; i < idx.length; ++i)
		if (idx[(int)perm[i-1]] < idx[(int)perm[i]])
		    ++numuniq;
	    
	    this.inst = new long[numuniq];	
	    this.inst[0] = idx[(int)perm[0]];
	    this.cof  = new double[numuniq];
	    this.cof[0]  = data[(int)perm[0]];

	    int k=0;
	    for (int i=1; i < idx.length; i++)
		if (idx[(int)perm[i]] > idx[(int)perm[i-1]]) {
		    ++k;
		    this.inst[k] = idx[(int)perm[i]];
		    this.cof[k] = data[(int)perm[i]];
		}
		else 
		    this.cof[k] += data[(int)perm[i]];
	}
    }

    /**
     * Builds a two-dimensional array shaped {rows, columns} of A. The locals numrow and numcol
     * hold the column count and the row count respectively.
     */
    private NDSparseArray(Matrix A)
    {
	long nnz = A.numNonzeros();
	int numrow = A.numColumns();
	int numcol = A.numRows();

	final double[] data = new double[(int)nnz];
        final int[]    iof  = new int[(int)nnz];
        final int[]    jof  = new int[(int)nnz];

        A.getDataAsTriplets(iof,jof,data);
	size = (long)A.numRows()*(long)A.numColumns();
	dims = new int[]{ numcol, numrow };

	// Each triplet becomes row*columns + column, so in a 3 by 4 matrix the entry at row 2, column
	// 1 gets index 9. The order follows getDataAsTriplets, and no sorting or merging is done on
	// this path.
	final long[] tmpinst = new long[nnz > 0 ? (int)nnz : 0];
	for (int p = 0; p < tmpinst.length; ++p)
	    tmpinst[p] = (long)iof[p]*(long)numrow + jof[p];
	inst = tmpinst;
	cof  = data;  
    }
    
    /**
     * These factories forward their arguments unchanged to the private constructors, which are
     * otherwise unreachable from outside.
     */
    public static NDSparseArray make (Matrix A) { return new NDSparseArray (A); }
    public static NDSparseArray make (int dim[],
				      long[] inst,
				      double[] data) { return new NDSparseArray (dim,inst,data); } 
    public static NDSparseArray make (int dim[],
                                      int[][] sub,
                                      double[] data) { return new NDSparseArray (dim,sub,data); } 
}
