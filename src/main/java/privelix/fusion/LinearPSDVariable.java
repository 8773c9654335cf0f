package privelix.fusion;

/**
 * Variable whose slices along conedim are the lower triangles, row by row, of semidefinite
 * matrices.
 */
public class LinearPSDVariable extends ModelVariable {
  private LinearPSDVariable(LinearPSDVariable v, Model m) { super(v, m); }

  protected LinearPSDVariable(Model m, String name, int block, int[] shape, int conedim, long[] nativeidxs) {
    // Dense, so every element is stored.
    super(m, name, shape, block, null, encode(nativeidxs));
  }

  /**
   * Native index i is stored as -(i+1), so 0 becomes -1 and 4 becomes -5. None is positive, so
   * Constraint.update takes none of them as task columns.
   */
  private static long[] encode(long[] idxs) {
    long[] r = new long[idxs.length];
    for (int i = 0; i < r.length; ++i) r[i] = -(idxs[i] + 1);
    return r;
  }

  protected void flushNames() {}

  protected ModelVariable clone(Model m) { return new LinearPSDVariable(this, m); }
}
