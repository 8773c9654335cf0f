/*
 * Model variable living in a cone, which keeps its shape and native variable indexes. The
 * constructor passes the superclass those indexes shifted up by one as longs. flushNames hands the
 * model one name pattern plus the shape, not a separate name per element, and marks the work done
 * so it runs once. clone copies through a private constructor that shares the arrays with the
 * source.
 */
package privelix.fusion;

//!!NAT:ConicVariable
/**
 * <p><code>ConicVariable</code> represents a variable
 * in a quadratic cone model.</p>
 *
 */
public class ConicVariable extends ModelVariable {
    private int[]        shape,nativeidxs;
    private String       name;
    private boolean      names_flushed;
    private int          varid;

    private ConicVariable(ConicVariable v,Model m) {
        super(v,m);
        this.names_flushed = v.names_flushed;
        this.shape = v.shape;
        this.nativeidxs = v.nativeidxs;
        this.shape = v.shape;
        this.varid = v.varid;
        this.name = v.name;
    }


    protected ConicVariable(Model m,String name,int varidx,int[] shape,int[] nativeidxs) {
        // The superclass gets the indexes shifted by one, while nativeidxs keeps the unshifted
        // ones used for naming.
        super(m,name,shape,varidx,null,globalNativeIndexes(nativeidxs));

        this.name        = name;
        this.names_flushed = false;
        this.varid       = varidx;
        this.shape       = shape;
        this.nativeidxs  = nativeidxs;
    }


    public String toString() {
        privelix.fusion.Utils.StringBuffer _buf = new privelix.fusion.Utils.StringBuffer();
        _buf.a("ConicVariable( ");
        if (name.length() > 0) _buf.a("'").a(name).a("',");
        _buf.a("(");
        _buf.a(shape[0]);
        for(int i = 1, len = shape.length; i < len; ++i)
            _buf.a(",").a(shape[i]);
        _buf.a(") )");

        return _buf.toString();
    }

    /**
     * Empty variables and unnamed ones are marked as named without calling the model.
     */
    protected void flushNames() {
        Model m = getModel();
        if (getSize() == 0)
            names_flushed = true;
        else if (name.length() == 0) {
            names_flushed = true;
        }
        if (!names_flushed) {
            privelix.fusion.Utils.StringBuffer _buf = new privelix.fusion.Utils.StringBuffer();

            _buf.a(name);
            _buf.a("[");
            // Builds a pattern with one placeholder per dimension, so name "x" with two dimensions
            // gives "x[%0,%1]".
            _buf.a("%0");
            for(int i = 1, len = getND(); i < len; ++i)
                _buf.a(",%").a(i);
            _buf.a("]");

            // A zero-dimensional variable passes shape {0} in place of its empty shape.
            m.varnames(nativeidxs,_buf.toString(),getND() > 0 ? getShape() : new int[]{0},null);

            names_flushed = true;
        }
    }

    protected ModelVariable clone(Model m) { return new ConicVariable(this,m); }

    /**
     * Adds one to every index, so {0,5} becomes {1,6}; an empty array gives an empty result.
     */
    private static long[] globalNativeIndexes(int[]idxs) {
        long[] globalidxs = new long[idxs.length];
        for(int i = 0, len = idxs.length; i < len; ++i)
            globalidxs[i] = idxs[i] + 1;
        return globalidxs;
    }
}
