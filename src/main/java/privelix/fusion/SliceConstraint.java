/*
 * A constraint over a slice. It only forwards its arguments to Constraint and prints a fixed text.
 */
package privelix.fusion;

public class SliceConstraint extends Constraint {

    protected SliceConstraint(Model m,
                              int[]numcon,
                              int[] nativeidxs)
    {
        super(m,numcon,nativeidxs);
    }
    
    @Override
    public String toString() {
        privelix.fusion.Utils.StringBuffer buf = new privelix.fusion.Utils.StringBuffer();
        buf.a("SliceConstraint()");

        return buf.toString();
    }
}
