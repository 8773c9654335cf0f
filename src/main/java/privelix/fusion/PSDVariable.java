/*
 * Represents a variable of symmetric matrices lying along two dimensions of its shape. The
 * constructor expands the native indices of one triangle per matrix through fullnativeidxs into a
 * full array for ModelVariable. toString and elementDesc build readable text from the name and
 * shape.
 */
package privelix.fusion;

public class PSDVariable extends ModelVariable implements SymmetricVariable
{
    private        int[]  shape;
    private        long[]   nativeidxs;
    private        int    varid;
    private        String name;
    private        int     conedim1;
    private        int     conedim2;

    protected void flushNames()
    {
    }

    /**
     * Shares the arrays of v instead of copying them.
     */
    private PSDVariable (PSDVariable v, Model m)
    {
	super (v,m);
	this.varid         = v.varid;
	this.nativeidxs    = v.nativeidxs;
	this.name          = v.name;
	this.shape         = v.shape;	
	this.conedim1      = v.conedim1;
	this.conedim2      = v.conedim2;
    }

    protected PSDVariable (Model   m,
                    String  name,
                    int     varid,
                    int     shape[],
                    int     conedim1,
                    int     conedim2,
                    long[]    nativeidxs)
    {
		super(m, name, shape, varid, null, 
				fullnativeidxs(shape, conedim1, conedim2, nativeidxs)
		);
		this.varid      	= varid;
		this.nativeidxs     = nativeidxs;
		this.name           = name;
		this.shape          = shape;	
		this.conedim1       = conedim1;
		this.conedim2       = conedim2;
    }

    public String toString () 
    {
        privelix.fusion.Utils.StringBuffer sb = new privelix.fusion.Utils.StringBuffer();
	sb.a("PSDVariable(");
	if (name.length() > 0) sb.a("'").a(name).a("',");
	// Reads shape[0], so an empty shape fails; name "X" with shape {3,3} gives
	// PSDVariable('X',3,3).
	sb.a(shape[0]);
	for (int i = 1, len_i=shape.length; i < len_i; ++i) sb.a(",").a(shape[i]);
	sb.a(")");
	return sb.toString();
	}

    public privelix.fusion.Utils.StringBuffer elementDesc (long    ofs,
				     privelix.fusion.Utils.StringBuffer buf)
    {
        // Writes the element's name first, then appends the fixed cone description.
        elementName (ofs,buf);
        buf.a(" : element in positive semidefinite cone");
        return buf;
    }

    protected ModelVariable clone (Model m) { return new PSDVariable(this,m); }
    
    /**
     * Splits shape around the two cone dimensions, taken in ascending order, into five blocks.
     * strides give row-major offsets; the last block's stride of 1 is implicit in the bare d4
     * term.
     */
    private static long[] fullnativeidxs(int shape[], int dim1, int dim2, long[] nativeidxs) {
		int n = shape.length;
		
		final int _dim1 = (dim1 < dim2) ? dim1 : dim2;
		final int _dim2 = (dim1 < dim2) ? dim2 : dim1;
		
		int dim0 = 1;
		for (int i = 0; i < _dim1; ++i) dim0 *= shape[i];
		final int dim_1  = shape[_dim1];
		int dim12 = 1;
		for (int i = _dim1+1; i < _dim2; ++i) dim12 *= shape[i];
		final int dim_2  = shape[_dim2];
		int dim3 = 1;
		for (int i = _dim2+1; i < n; ++i) dim3 *= shape[i];
		final int[] strides = new int[]{ dim_1*dim12*dim_2*dim3, dim12*dim_2*dim3, dim_2*dim3, dim3 };
		final long[] fullnativeidxs = new long[dim0*dim_1*dim12*dim_2*dim3];

		// fill the lower triangle and mirror it into the upper one, one whole matrix after another
		int k=0;
		// Here the triangle loops sit innermost, so nativeidxs lists one matrix's triangle at a
		// time. For shape {3,3} the six values fill the (d1,d3) pairs
		// (0,0),(0,1),(0,2),(1,1),(1,2),(2,2). Each is written at d3*3+d1 and at d1*3+d3, so
		// diagonal entries are written twice with the same value.
		for (int d0=0; d0 < dim0; d0++)
			for (int d2=0; d2 < dim12; d2++)
				for (int d4=0; d4 < dim3; d4++)
					for (int d1=0; d1 < dim_2; d1++)
					for (int d3=d1; d3 < dim_1; d3++) 
					{
						// Stores -(index+1), so 0 becomes -1 and 5 becomes -6; every non-negative
						// native index becomes strictly negative.
						fullnativeidxs[ d0*strides[0] + d3*strides[1] + d2*strides[2] + d1*strides[3] + d4 ] 
						= -(nativeidxs[k]+1);
						fullnativeidxs[ d0*strides[0] + d1*strides[1] + d2*strides[2] + d3*strides[3] + d4 ]
								= -(nativeidxs[k]+1);
						k += 1;
					}
		return fullnativeidxs;
    }
}
