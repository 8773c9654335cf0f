/*
 * Model constraint bound to a cone domain, which keeps the native slack indexes created for it.
 * flushNames names every slack variable after the constraint and its element index, and does this
 * only once. The copying constructor used by clone shares the domain and index arrays with its
 * source.
 */
package privelix.fusion;

//!!NAT:ConicConstraint
/**
 * <p><code>ConicConstraint</code> represents a conic constraint
 * on a conic expression.</p>
 */
public class ConicConstraint extends ModelConstraint {
    private ConeDomain dom;
    /**
     * nativeslack holds one slack variable index for each constraint element.
     */
    private int[]      shape,nativeidxs,nativeslack;
    private int        conid;
    private String     name;
    private boolean    names_flushed;



    protected ConicConstraint(ConicConstraint c,Model m) {
        super(c,m);
        this.dom = c.dom;
        this.conid = c.conid;
        this.shape = c.shape;
        this.name = c.name;
        // The index arrays are assigned, not duplicated, so the copy and the source refer to the
        // same arrays.
        this.nativeidxs = c.nativeidxs;
        this.nativeslack = c.nativeslack;
        this.names_flushed = c.names_flushed;
    }

    protected ConicConstraint(Model m,String name,ConeDomain dom,int[] shape,int conidx,int[] nativeidxs,int[] nativeslack) {
        super(m,name,shape,nativeidxs);
        this.dom = dom;
        this.shape = shape;
        this.name = name;
        this.nativeidxs = nativeidxs;
        this.nativeslack = nativeslack;
        this.conid = conidx;
        this.names_flushed = false;
    }



    /**
     * Runs the superclass naming first, then names slacks only if the constraint has a nonempty
     * name and this has not run before.
     */
    protected void flushNames() {
        super.flushNames();
        int    len = nativeslack.length;
        Model m = getModel();

        if (!names_flushed && name.length() > 0) {

            if (name.length() == 0) {
                for(int slk = 0, slklen = len; slk < slklen; ++slk)
                    m.task_var_name(nativeslack[slk],"");
            }
            else {
                privelix.fusion.Utils.StringBuffer _buf = new privelix.fusion.Utils.StringBuffer();
                for(int slk = 0, slklen = len; slk < slklen; ++slk)
                    m.task_var_name(nativeslack[slk],_buf.clear().a(name).a("[").a(Set.indexToString(shape,slk)).a("].coneslack").toString());
            }

            // Set only after naming, so later calls do nothing.
            names_flushed = true;
        }
    }
    public String toString() {
        privelix.fusion.Utils.StringBuffer buf = new privelix.fusion.Utils.StringBuffer();
        buf.a("ConicConstraint('").a(name).a("')");

        return buf.toString();
    }

    /**
     * Always throws UnimplementedError.
     */
    protected void domainToString(long numcon,privelix.fusion.Utils.StringBuffer buf) { throw new UnimplementedError("ConicConstraint.domainToString"); }

    protected ModelConstraint clone(Model m) {
        return new ConicConstraint(this,m);
    }
}
