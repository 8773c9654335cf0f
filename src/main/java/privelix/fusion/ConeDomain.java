/*
 * Describes a cone that constraints or variables are placed in, holding a cone key, a scale alpha,
 * an optional required shape, an integer flag and an optional axis. integral and axis return this
 * so calls can be chained.
 */
package privelix.fusion;

public class ConeDomain {
    protected double           alpha;
    protected int[]            shape;
    protected boolean          int_flag;
    protected boolean          axisset;
    protected int              axisidx;
    protected QConeKey         key;

    protected ConeDomain(QConeKey key,double alpha,int[] shape) {
        // A null shape means no shape is required; see match_shape.
        this.shape = shape != null ? Set.make(shape) : null;
        this.alpha = alpha;
        this.key   = key;
        this.axisidx =  0;
        this.axisset =  false;
        this.int_flag= false;
        this.alpha   = alpha;
    }


    protected ConeDomain(QConeKey key,int[] shape) {
        // Defaults alpha to 1.0.
        this(key,1.0,shape);
    }

    protected boolean match_shape(int [] shape) {
        // Any shape matches when none was given.
        return this.shape == null || Set.match(shape,this.shape);
    }

    public ConeDomain integral() { int_flag= true; return this; }
    public boolean axisIsSet() { return axisset; }
    public int getAxis() { return axisidx; }
    public ConeDomain axis(int axis) {
        this.axisidx = axis; this.axisset = true; return this;
    }
}
