/*
 * Holds a constraint over symmetric matrices that lie along two chosen dimensions of its shape.
 * The constructor gives ModelConstraint a full index array from computenidxs, which places each
 * native triangle index at both mirrored positions. The triangle indices, slack indices and cone
 * dimensions are kept as passed in.
 */
package privelix.fusion;

public class PSDConstraint extends ModelConstraint
{
    private        int[]  shape;
    private        int[]  nativeidxs;
    private        int    conid;
    private        String name;
    private        boolean names_flushed;
    private        int     conedim0;
    private        int     conedim1;
    private  long[]  slackidxs;

    /**
     * Copies the field references of c, so the arrays are shared with the source rather than
     * duplicated.
     */
    protected PSDConstraint (PSDConstraint c, Model m)
    {
	super(c,m);
	conid         = c.conid;
	name          = c.name;
	shape         = c.shape;
	slackidxs     = c.slackidxs;
	nativeidxs    = c.nativeidxs;
	names_flushed = c.names_flushed;
	conedim0      = c.conedim0;
	conedim1      = c.conedim1;
    }

    protected PSDConstraint (Model   m,
			     String  name,
			     int     conid,
			     int     shape[],
			     int     conedim0,
			     int     conedim1,
			     long    slackidxs[],
			     int     nativeidxs[])
    {
	super (m,name,shape, computenidxs(shape,conedim0,conedim1,nativeidxs));
	this.conid  = conid;
	this.nativeidxs = nativeidxs;
	this.slackidxs  = slackidxs;
	this.name   = name;
	this.shape  = shape;    
	this.conedim0 = conedim0;
	this.conedim1 = conedim1;
	names_flushed = false;
    }

    public String toString()
    {
	throw new UnimplementedError("PSDConstraint.toString not implemented");
    }

    protected ModelConstraint clone (Model m) { return new PSDConstraint(this,m); }

    /**
     * Collapses shape into five blocks and lays them out row-major: the dimensions before the
     * first cone dimension, the first cone dimension, those in between, the second cone dimension,
     * and those after. For shape {2,3,3} with cone dimensions 1 and 2 this gives dims {2,3,1,3,1},
     * strides {9,3,3,1,1} and total 18.
     */
    private static int[] computenidxs (int shape[],
				       int cdim1,
				       int cdim2,
				       int subnidxs[])
    {
	int n = shape.length;
	boolean swapped = cdim1 < cdim2;
	int _d1 = swapped ? cdim1 : cdim2;
	int _d2 = swapped ? cdim2 : cdim1;
	int dims[]    = new int[]{1,1,1,1,1};
	int strides[] = new int[]{ 0, 0, 0, 0, 0 };
	int total     = 1;
	for (int d = 0; d < shape.length; ++d) 
	    total *= shape[d];

	for (int d = 0; d < _d1; ++d) 
	    dims[0] *= shape[d];

	dims[1] = shape[_d1];

	for (int d = _d1+1; d < _d2; ++d)
	    dims[2] *= shape[d];

	dims[3] = shape[_d2];

	for (int d = _d2+1; d < n; ++d)
	    dims[4] *= shape[d];

	strides[4] = 1;	
	for (int i = 1; i < 5; ++i)
	    strides[5-i-1] = strides[5-i]*dims[5-i];

	final int res[] = new int[total];
	
	// add mirroring values
	int elem = 0;
	// Both branches read subnidxs in order and write each value at (d1,d3) and at its mirror
	// (d3,d1). With cdim1 < cdim2, d3 runs up to d1; otherwise it runs from d1 upward. A cone side
	// of 3 therefore takes 6 values per matrix, or 12 in the example above, and subnidxs must hold
	// that many.
	if (!swapped) {
	    for (int d0 = 0; d0 < dims[0]; ++d0) 
		for (int d1 = 0; d1 < dims[1]; ++d1)
		    for (int d2 = 0; d2 < dims[2]; ++d2) 
			for (int d3 = d1; d3 < dims[1]; ++d3) 
			    for (int d4 = 0; d4 < dims[4]; ++d4) {
				res[d0*strides[0] + d1*strides[1] + d2*strides[2] + d3*strides[3] + d4*strides[4]] 
				    = subnidxs[elem];
				res[d0*strides[0] + d3*strides[1] + d2*strides[2] + d1*strides[3] + d4*strides[4]] 
				    = subnidxs[elem];
				elem += 1;
			    }
	} 
	else {
	    for (int d0 = 0; d0 < dims[0]; ++d0) 
		for (int d1 = 0; d1 < dims[1]; ++d1)
		    for (int d2 = 0; d2 < dims[2]; ++d2) 
			for (int d3 = 0; d3 < d1+1; ++d3) 
			    for (int d4 = 0; d4 < dims[4]; ++d4) {
				res[d0*strides[0] + d1*strides[1] + d2*strides[2] + d3*strides[3] + d4*strides[4]] 
				    = subnidxs[elem];
				res[d0*strides[0] + d3*strides[1] + d2*strides[2] + d1*strides[3] + d4*strides[4]] 
				    = subnidxs[elem];
				elem += 1;
			    }
	}
	
	return res;    
    }
}
