/*
 * Binds a named constraint to a model and hands its element names to that model once. The shape
 * and native indexes are stored alongside the base class state. A clone for another model shares
 * these and the flushed flag. flushNames builds a name pattern with one numbered placeholder per
 * dimension and passes it to the model's connames with the native indexes.
 */
package privelix.fusion;

/**
 * <p>
 *   A ModelConstraint is a {@link Constraint} in the context of a given {@link Model}
 *   with a name.
 * </p>
 */
public abstract class ModelConstraint extends Constraint {
    private int[] shape;
    private int[] nativeidxs;
    /**
     * Set once names have been passed on, so later calls to flushNames do nothing.
     */
    private boolean names_flushed;
    private String name;

    /**
     * Clones the ModelConstraint for the given model.
     * @param m
     */
    protected ModelConstraint(ModelConstraint var, Model m) {
      // The arrays are assigned, not copied, so the clone refers to the same shape and index
      // arrays as var.
      super(var,m);
      name = var.name;
      names_flushed = var.names_flushed;
      nativeidxs = var.nativeidxs;
      shape = var.shape;
    }

    protected ModelConstraint(Model m, String _name, int[] shape, int[] nativeidxs) {
      super(m,shape,nativeidxs);
      name = _name;
      names_flushed = false;
      this.nativeidxs = nativeidxs;
      this.shape = shape;
    }

    protected abstract ModelConstraint clone(Model m);

    @Override
    public String toString() {
        privelix.fusion.Utils.StringBuffer s = new privelix.fusion.Utils.StringBuffer();
        s.a("Constraint('").a(this.name).a("')");
        return s.toString();
    }

    protected void flushNames() {
      Model m = getModel();
      if (!names_flushed) {
        // A constraint with no elements has nothing to name and counts as flushed at once.
        if (getSize() == 0) {
          names_flushed = true;
        }
        else {
          if (name.length() == 0) 
            m.connames(nativeidxs, "", new int[]{getSize()}, null);
          else {
            privelix.fusion.Utils.StringBuffer elname = new privelix.fusion.Utils.StringBuffer().a(name);
            elname.a("[");
            // For two dimensions and name "c" the pattern is "c[%0,%1]". With zero dimensions it
            // is "c[]", and shape {1} is passed.
            if (getND() > 0) {
              elname.a("%0");
              for (int j = 1; j < getND(); ++j)
                elname.a(",%").a(j);
            }
            elname.a("]");
            
            m.connames(nativeidxs, elname.toString(), getND() > 0 ? getShape() : new int[]{1}, null);
            names_flushed = true;
          }
        } 
      }
    }
}
