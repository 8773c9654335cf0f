/*
 * Represents a ranged model variable. It passes the native indexes to ModelVariable shifted up by
 * one, and keeps the unshifted ones for naming. Its name is registered with the model lazily in
 * flushNames, at most once. The dual_u and dual_l calls route through one shared dual_lu call,
 * using a flag to pick the bound side.
 */
package privelix.fusion;

/** 
 * Implementation of a ranged variable.
 */ 


public class  RangedVariable extends ModelVariable {
    private int[] shape;
    private String name;
    private boolean names_flushed;
    private int[] nativeidxs;
    private long[] sparsity;

    /**
     * Copy for model m; the arrays are shared with v, and the flushed state carries over.
     */
    private RangedVariable(RangedVariable v, Model m)
    {
        super(v,m);
        name           = v.name;
        nativeidxs     = v.nativeidxs;
        sparsity       = v.sparsity;
        names_flushed  = v.names_flushed;
        shape          = v.shape;
    }
    
    protected RangedVariable(Model m,
                                      String tag,
                                      long   numitems,
                                      int[]  shape,
                                      long[] sparsity,
                                      int[]  nativeidxs)
    {
        // The base class receives indexes offset by one; this class keeps the original zero-based
        // ones for varnames.
        super(m,
                     tag,
                     shape,
                     numitems,
                     sparsity,
                     RangedVariable.globalNativeIndexes(nativeidxs));
        this.nativeidxs = nativeidxs;
        this.sparsity = sparsity;
        this.name = tag;
        this.shape = shape;
        names_flushed = false;
    }


    /**
     * Appends the element name followed by a fixed range marker to b and returns the same buffer.
     */
    public privelix.fusion.Utils.StringBuffer elementDesc(long idx, privelix.fusion.Utils.StringBuffer b) {
        elementName(idx,b);
        b.a(" : in range");
        return b;
    }
    @Override protected void flushNames() {
        final Model m = getModel();
        // Once names are registered, later calls do nothing.
        if (names_flushed) return;
        // An empty tag registers nothing and leaves names_flushed false.
        if (name.length() > 0) {
            privelix.fusion.Utils.StringBuffer s = new privelix.fusion.Utils.StringBuffer();
            s.a(name).a("[");
            if (getND() > 0)
            {
                // Builds a placeholder pattern with one slot per dimension, e.g. tag "x" with two
                // dimensions gives "x[%0,%1]".
                s.a("%0");
                for (int i = 1; i < getND(); ++i)
                    s.a(",%").a(i);
            }
            s.a("]");
            m.varnames(nativeidxs,s.toString(),getShape(),sparsity);
            names_flushed = true;
        }
    }

    
    public void dual_u(int timesec, double[] y)
        throws SolutionError
    {
        // The false flag selects the upper-bound side of dual_lu; dual_l passes true.
        dual_lu(timesec,y,false);
    }
    
    public void dual_l(int timesec, double[] y)
        throws SolutionError
    {
        dual_lu(timesec,y,true);
    }

    
    @Override
    protected ModelVariable clone(Model m)
    {
        return new RangedVariable(this,m);
    }
    
    
    private static long[] globalNativeIndexes(int[] nativeidxs)
    {
        // Adds one to each index, e.g. {0,4} becomes {1,5}.
        long[] nativeidxs_g = new long[nativeidxs.length];
        for (int i = 0, e = nativeidxs.length; i < e; ++i)
            nativeidxs_g[i] = nativeidxs[i] + 1;
        return nativeidxs_g;
    }

    
}
