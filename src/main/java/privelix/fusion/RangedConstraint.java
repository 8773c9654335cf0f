/*
 * Represents a constraint with a ranged domain. It keeps its shape and native index arrays next to
 * the base ModelConstraint state, and it can copy itself into another Model through clone.
 */
package privelix.fusion;

/**
 * A model constraint with a ranged domain.
 */
public class RangedConstraint extends ModelConstraint {
    
    private int[] shape;
    private int[] nativeidxs;
    
    protected RangedConstraint(RangedConstraint c,Model m)
    {
        // Shares the shape and index arrays of c instead of copying them.
        super(c,m);
        shape = c.shape;
        nativeidxs = c.nativeidxs;
    }
    
    protected RangedConstraint(Model m,
                                      String tag,
                                      int[] shape,
                                      int[] nativeidxs)
    {
        super(m,tag,shape,nativeidxs);
        this.shape = shape;
        this.nativeidxs = nativeidxs;
    }
    
    protected ModelConstraint clone(Model m) {
        // Builds a copy of this constraint bound to model m.
        return new RangedConstraint(this,m);
    }
}
