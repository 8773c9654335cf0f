/*
 * Implements Variable over a list of native indexes. Stored element i sits at row-major linear
 * position sparsity[i], or at i when sparsity is null. Reading and writing values gather or
 * scatter between that list and dense caller arrays through the model. slice and index build a new
 * list; reshape keeps the list and changes only the shape.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * Elements of a variable: a shape, the sorted linear indexes of the stored elements (null when
 * dense) and their native indexes.
 */
public class BaseVariable implements Variable {
  private Model model;
  private final int[] shape;
  private final long[] sparsity;
  private final long[] nativeidxs;

  /**
   * The arrays are kept by reference, not copied, and are shared with slices and reshapes.
   */
  protected BaseVariable(Model m, int[] shape, long[] sparsity, long[] nativeidxs) {
    this.model = m;
    this.shape = shape;
    this.sparsity = sparsity;
    this.nativeidxs = nativeidxs;
  }

  /**
   * Binds the same elements to model m; the arrays are shared with v.
   */
  protected BaseVariable(BaseVariable v, Model m) {
    this(m, v.shape, v.sparsity, v.nativeidxs);
  }

  public Model getModel() { return model; }
  public int getND() { return shape.length; }
  public int[] getShape() { return Tools.arraycopy(shape); }
  /**
   * getSize counts every position of the shape, while numInst counts only the stored elements.
   */
  public long getSize() { return Set.size(shape); }
  public int numInst() { return nativeidxs.length; }

  /**
   * Writes one (linear position, native index) pair for each stored element and returns the count.
   * The caller's arrays need that much room after their offsets.
   */
  public int inst(int spoff, long[] sp, int nioff, long[] ni) {
    for (int i = 0; i < nativeidxs.length; ++i) {
      sp[spoff + i] = sparsity == null ? i : sparsity[i];
      ni[nioff + i] = nativeidxs[i];
    }
    return nativeidxs.length;
  }

  public void inst(int off, long[] ni) { Tools.arraycopy(nativeidxs, 0, ni, off, nativeidxs.length); }

  /**
   * Only the total size has to match. Row-major linear positions stay the same under reshape, so
   * sparsity stays valid.
   */
  public Variable reshape(int[] newshape) {
    if (Set.size(newshape) != getSize())
      throw new LengthError("Cannot reshape to mismatching shape");
    return new SliceVariable(model, Tools.arraycopy(newshape), sparsity, nativeidxs);
  }

  public Expression asExpr() { return new ExprFromVar(this); }

  /**
   * Reads the values in native order, then scatters them into dense positions. Positions with no
   * stored element keep whatever target held before.
   */
  public void values(int offset, double[] target, boolean primal) throws SolutionError {
    double[] v = new double[nativeidxs.length];
    model.getVariableValues(primal, nativeidxs, v, 0);
    scatter(v, target, offset);
  }

  /** Lower (true) or upper bound duals of the elements, from target[offset]. */
  protected void dual_lu(int offset, double[] target, boolean lower) throws SolutionError {
    double[] v = new double[nativeidxs.length];
    model.getVariableDuals(lower, nativeidxs, v, 0);
    scatter(v, target, offset);
  }

  private void scatter(double[] v, double[] target, int offset) {
    for (int i = 0; i < v.length; ++i)
      target[offset + (int) (sparsity == null ? i : sparsity[i])] = v[i];
  }

  public void set_values(double[] values, boolean primal) {
    double[] v = new double[nativeidxs.length];
    for (int i = 0; i < v.length; ++i)
      v[i] = values[(int) (sparsity == null ? i : sparsity[i])];
    model.setVariableValues(primal, nativeidxs, v);
  }

  public void make_integer() { model.make_integer(nativeidxs); }
  public void make_continuous() { model.make_continuous(nativeidxs); }

  public Variable index(int[] idx) {
    if (idx.length != shape.length)
      throw new DimensionError("Mismatching index dimension");
    int[] last = new int[idx.length];
    for (int d = 0; d < idx.length; ++d) {
      if (idx[d] < 0 || idx[d] >= shape[d])
        throw new IndexError("Index out of bounds");
      last[d] = idx[d] + 1;
    }
    // Slices a one-element box and reshapes it to {1}; the index checks above run first.
    return slice(idx, last).reshape(new int[] { 1 });
  }

  public Variable index(int idx) { return index(new int[] { idx }); }

  public Variable slice(int[] first, int[] last) {
    int[] newshape = Set.sliceshape(shape, first, last);
    long[] sp = new long[nativeidxs.length];
    long[] ni = new long[nativeidxs.length];
    int n = 0;
    for (int i = 0; i < nativeidxs.length; ++i) {
      int[] key = Set.idxtokey(shape, sparsity == null ? i : sparsity[i]);
      long k = 0;
      boolean inside = true;
      for (int d = 0; d < shape.length; ++d) {
        inside = inside && key[d] >= first[d] && key[d] < last[d];
        // Builds the row-major position inside the slice. For example, shape {2,3}, first {0,1}
        // and last {2,3} give newshape {2,2}; linear index 4 has key {1,1} and maps to k = (1)*2 +
        // 0 = 2.
        k = k * newshape[d] + key[d] - first[d];
      }
      if (inside) {
        sp[n] = k;
        ni[n++] = nativeidxs[i];
      }
    }
    // When every slice position is filled, the result is dense with null sparsity; otherwise both
    // arrays are cut to n.
    return new SliceVariable(model, newshape,
                             n < Set.size(newshape) ? java.util.Arrays.copyOf(sp, n) : null,
                             java.util.Arrays.copyOf(ni, n));
  }

  public Variable slice(int first, int last) { return slice(new int[] { first }, new int[] { last }); }

  /**
   * For example, shape {2,3} and ofs 4 append "_[1,1]".
   */
  public void elementName(long ofs, Utils.StringBuffer s) { s.a("_[").a(Set.indexToString(shape, ofs)).a("]"); }

  public Utils.StringBuffer elementDesc(long ofs, Utils.StringBuffer s) {
    elementName(ofs, s);
    return s;
  }

  protected void flushNames() {}

  @Override
  public String toString() { return "Variable(" + java.util.Arrays.toString(shape) + ")"; }
}
