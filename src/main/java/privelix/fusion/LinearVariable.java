/*
 * Represents a model variable over a linear domain, keeping its name, shape, sparsity and native
 * indexes. It uses them to register element names with its Model once and to clone itself into
 * another model.
 */
package privelix.fusion;

/**
 * <p> Simple variable representation over a linear domain. 
 */				
public class LinearVariable extends ModelVariable {
  private boolean names_flushed;
  private int[] nativeidxs;
  private int[] shape;
  private long[] sparsity;
  private String name;

  private LinearVariable(LinearVariable v, Model m) {
    super(v, m);

    // The clone shares the index, sparsity and shape arrays with v.
    names_flushed = v.names_flushed;
    nativeidxs = v.nativeidxs;
    sparsity = v.sparsity;
    shape = v.shape;
    name = v.name;
  }

  protected ModelVariable clone(Model m) {
    return new LinearVariable(this, m);
  }

  /**
   * <p> 
   * Produce a string representation of the object.
   */
  @Override
  public String toString() {
    privelix.fusion.Utils.StringBuffer sb = new privelix.fusion.Utils.StringBuffer();

    sb.a("LinearVariable((");
    if (shape.length > 0) {
      sb.a(shape[0]);
      for (int i = 1; i < shape.length; ++i)
        sb.a(",").a(shape[i]);
    }
    sb.a("))");
    return sb.toString();
  }

  @Override
  protected void flushNames() {
    // Naming is skipped for empty variables and empty names; otherwise it runs only once, guarded
    // by names_flushed.
    Model mo = getModel();
    if (getSize() == 0)
      names_flushed = true;
    else if (name.length() == 0)
      names_flushed = true;

    if (!names_flushed) {
      privelix.fusion.Utils.StringBuffer sb = new privelix.fusion.Utils.StringBuffer();

      // Builds a pattern with one placeholder per dimension: name x with two dimensions gives
      // x[%0,%1], while a scalar gives x[] with shape {1}.
      sb.a(name).a("[");
      if (getND() > 0) {
        sb.a("%0");
        for (int i = 1; i < getND(); ++i)
          sb.a(",%").a(i);
      }
      sb.a("]");

      mo.varnames(nativeidxs, sb.toString(), getND() > 0 ? getShape()
          : new int[] { 1 }, sparsity);
      names_flushed = true;
    }
  }

  protected LinearVariable(Model m, String name, long base, int[] shape,
      long[] sparsity, int[] nativeidxs) {
    // The superclass receives each native index plus one, while this class keeps the unshifted int
    // array for varnames.
    super(m, name, shape, base, sparsity, globalNativeIndexes(nativeidxs));

    this.names_flushed = false;
    this.name = name;
    this.nativeidxs = nativeidxs;
    this.sparsity = sparsity;
    this.shape = shape;
  }

  private static long[] globalNativeIndexes(int[] nativeidxs) {
    long[] ret = new long[nativeidxs.length];
    for (int i = 0; i < ret.length; ++i)
      ret[i] = nativeidxs[i] + 1;

    return ret;
  }
}
