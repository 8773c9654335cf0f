/*
 * Stands for a variable with no elements: it passes empty index arrays to BaseVariable, reports
 * zero instances, and ignores naming, value and integrality calls. Indexing and slicing act only
 * on the shape and return new NilVariables of the resulting extent, after the slice bounds are
 * checked.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class NilVariable extends BaseVariable implements SymmetricVariable
{
    /**
     * A separate copy of the shape, which index and slice read.
     */
    private int[] shape;

    protected NilVariable(int dim[]) 
    {
	super (null,Tools.arraycopy(dim),new long[0],new long[0]);

	shape = Tools.arraycopy(dim);
    }

    /**
     * Defaults to a rank-one shape with a single element.
     */
    protected NilVariable(){ this(new int[]{ 1 }); }

    protected void flushNames() {}
    public privelix.fusion.Utils.StringBuffer elementDesc (long ofs, privelix.fusion.Utils.StringBuffer buf)  { return buf; }
    public void elementName (long ofs, privelix.fusion.Utils.StringBuffer buf)  {}
    public int  numInst() { return 0; }
    public int inst (int i, long[] sub, long[] cof) { return 0; }   
    public void inst (int i, long[] codj) {}
    public void set_values (double[] sol, boolean useSolutionStatusKeys) {}
    public void values (int i, double[] sol, boolean useSolutionStatusKeys) throws SolutionError {}
    public void  make_continuous() {}
    public void  make_integer() {}
    public String toString() { return "NilVariable"; }
    
    /**
     * subs is not read; the result keeps the current rank with every extent set to 1.
     */
    public Variable index (int[] subs)
    {
	int[] newshape = new int[shape.length];
	for (int i = 0; i < newshape.length; ++i)
	    newshape[i] = 1;
	return new NilVariable(newshape);
    }
    
    public Variable index (int i)
    {
	int[] newshape = new int[shape.length];
	for (int j = 0; j < newshape.length; ++j)
	    newshape[j] = 1;
	return new NilVariable(newshape);
    }
    
    public Variable slice (int[] first, int[] last)
    {
	if (shape.length != first.length || shape.length != last.length)
	    throw new DimensionError("Mismatching slice shape");
	
	for (int i = 0, len_i = first.length; i < len_i; ++i) {
	    // last is exclusive and may equal the extent. So first {1,0} and last {3,2} on shape {4,2}
	    // give shape {2,2}, and first equal to last gives a zero extent.
	    if (last[i] < first[i] || first[i] < 0 || last[i] > shape[i])
		throw new SliceError("Slice is out of bounds");
	}
	
	int[] newshape = new int[shape.length];
	for (int i = 0; i < newshape.length; ++i)
	    newshape[i] = last[i] - first[i];
	return new NilVariable(newshape);
    }
    
    public Variable slice (int first, int last)
    {
	// The rank check comes first, since the bounds read shape[0].
	if (shape.length != 1)
	    throw new DimensionError("Mismatching slice shape");
	if (last < first || first < 0 || last > shape[0])
	    throw new SliceError("Slice is out of bounds");
	
	return new NilVariable(new int[]{ last-first });
    }
}
