/*
 * Maps a row-major shape onto a dense list of task row indexes, one for each position. Reading
 * values, replacing expressions or constants, and building sliced or indexed views all go through
 * that list and the owning model.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

/** Rows of a model's task, in the shape of the constraint. */
public abstract class Constraint {
  private Model model;
  private final int[] shape;
  /**
   * Dense: entry k is the row at row-major position k, so its length equals the size of the shape.
   */
  private final int[] nativeidxs;

  protected Constraint(Model m, int[] shape, int[] nativeidxs) {
    this.model = m;
    this.shape = shape;
    this.nativeidxs = nativeidxs;
  }

  /**
   * Binds the same rows to model m; the arrays are shared.
   */
  protected Constraint(Constraint c, Model m) {
    this(m, c.shape, c.nativeidxs);
  }

  public Model getModel() { return model; }
  public int getSize() { return (int) Set.size(shape); }
  public int getND() { return shape.length; }
  public int[] getShape() { return Tools.arraycopy(shape); }

  protected void flushNames() {}
  protected void domainToString(long idx, Utils.StringBuffer sb) {}

  /** The levels (primal true) or the duals of the rows, from target[offset]. */
  public void values(int offset, double[] target, boolean primal) throws SolutionError {
    // Values are written one after another from target[offset], in row-major order.
    model.getConstraintValues(primal, nativeidxs, target, offset);
  }

  /** Replaces the rows' expression. */
  public void update(Expression e) {
    checkSize(e);
    model.update(nativeidxs, e);
  }

  /** Replaces the rows' coefficients of x's elements, and the constants when updbfix is set. */
  public void update(Expression e, Variable x, boolean updbfix) {
    checkSize(e);
    long[] ni = new long[x.numInst()];
    // Only the native indexes are kept; the sparsity output is thrown away.
    x.inst(0, new long[ni.length], 0, ni);
    // Only positive native indexes become 0-based columns; they are sorted and duplicates are
    // removed, so {3,1,3} gives {0,2}. Non-positive entries, such as the negative codes
    // LinearPSDVariable stores, are dropped.
    int[] cols = java.util.Arrays.stream(ni).filter(k -> k > 0).mapToInt(k -> (int) (k - 1)).sorted().distinct().toArray();
    model.update(nativeidxs, e, cols, updbfix);
  }

  /** Replaces the rows' constant terms. */
  public void update(double[] bfix) {
    // bfix needs exactly one constant for each row.
    if (bfix.length != nativeidxs.length)
      throw new LengthError("Mismatching constant length");
    model.update_bfix(nativeidxs, bfix);
  }

  private void checkSize(Expression e) {
    if (e.getSize() != nativeidxs.length)
      throw new DimensionError("Mismatching expression and constraint");
  }

  public Constraint index(int[] idx) {
    if (idx.length != shape.length)
      throw new DimensionError("Mismatching index dimension");
    int k = 0;
    for (int d = 0; d < shape.length; ++d) {
      if (idx[d] < 0 || idx[d] >= shape[d])
        throw new IndexError("Index out of bounds");
      // Row-major offset: shape {2,3} and idx {1,2} give k = 1*3 + 2 = 5.
      k = k * shape[d] + idx[d];
    }
    return new SliceConstraint(model, new int[] { 1 }, new int[] { nativeidxs[k] });
  }

  public Constraint index(int idx) { return index(new int[] { idx }); }

  public Constraint slice(int[] first, int[] last) {
    int[] newshape = Set.sliceshape(shape, first, last);
    int[] rows = new int[(int) Set.size(newshape)];
    for (int i = 0; i < rows.length; ++i) {
      int[] key = Set.idxtokey(newshape, i);
      int k = 0;
      // Each slice position's key is shifted by first back into the full shape. For example, shape
      // {2,3} with first {0,1}: slice position 3 of {2,2} has key {1,1}, which gives {1,2} and k =
      // 5.
      for (int d = 0; d < shape.length; ++d) k = k * shape[d] + key[d] + first[d];
      rows[i] = nativeidxs[k];
    }
    return new SliceConstraint(model, newshape, rows);
  }

  public Constraint slice(int first, int last) { return slice(new int[] { first }, new int[] { last }); }

  public abstract String toString();
}
