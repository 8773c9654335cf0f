package privelix.fusion;

/**
 * A variable, or a view of one. Element k is stored as a native index: idx+1 for a scalar task
 * variable, -(e+1) for scalarised semidefinite element e.
 */
public interface Variable {
  public Model getModel();
  public int getND();
  public int[] getShape();
  /**
   * Counts every element, stored or not; numInst counts only the stored ones.
   */
  public long getSize();
  /** The number of stored elements, less than getSize() when the variable is sparse. */
  public int numInst();
  /** Writes numInst() pairs: ascending linear indexes to sp, native indexes to ni. */
  public int inst(int spoff, long[] sp, int nioff, long[] ni);
  /** Writes the native indexes from off. */
  public void inst(int off, long[] ni);
  public Variable reshape(int[] shape);
  public Expression asExpr();
  /** The primal levels (primal true) or the duals of the elements, from target[offset]. */
  public void values(int offset, double[] target, boolean primal) throws SolutionError;
  /** Initial primal values (primal true) handed to the optimizer at the next solve. */
  public void set_values(double[] values, boolean primal);
  /**
   * Switches the elements' integrality, which the next solve uses.
   */
  public void make_integer();
  public void make_continuous();
  public Variable index(int[] idx);
  public Variable index(int idx);
  /**
   * last is exclusive, e.g. slice(1, 3) takes elements 1 and 2.
   */
  public Variable slice(int[] first, int[] last);
  public Variable slice(int first, int last);
  public String toString();
}
