package privelix.fusion;

/**
 * <p>
 *   Base class for variables that are created in a model.
 * </p>
 * <p>
 *   A ModelVariable is a {@link BaseVariable} in the context of a given {@link Model}
 *   with an id and possibly a name.
 * </p>
 */
public abstract class ModelVariable extends BaseVariable {
  /**
   * Arrays are shared with the source variable when cloned, not copied.
   */
  private long[] sparsity;
  private int[]  shape;

  private long[] nativeidxs;
  private long   varid;
  private String name;

  protected abstract void flushNames();

  /**
   * Clones the ModelVariable for the given model.
   * @param m
   */
  protected ModelVariable(ModelVariable var, Model m) {
    super(var,m);
    name = var.name;
    varid = var.varid;
    nativeidxs = var.nativeidxs;
    shape = var.shape;
    sparsity = var.sparsity;
  }
  protected abstract ModelVariable clone(Model m);

  protected ModelVariable(Model m, String _name, int[] shape, long varid,long[] sparsity,long[] nativeidxs) {
    super(m,shape,sparsity,nativeidxs);
    this.name = _name;
    this.varid = varid;
    this.shape = shape;
    this.sparsity = sparsity;
    this.nativeidxs = nativeidxs;
  }

  /**
   * Writes the element name as name[index], using "_" when the variable has no name; ofs is the
   * linear offset turned into an index via shape.
   */
  public void elementName (long ofs,privelix.fusion.Utils.StringBuffer s) {
    s.a(name.length() == 0 ? "_" : name).a("[").a(Set.indexToString(shape, ofs)).a("]");
  }
}
