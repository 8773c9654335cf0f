/*
 * Unchecked exception declared by the value readers of variables and constraints.
 */
package privelix.fusion;

public class SolutionError extends RuntimeException {
  public SolutionError(String msg) { super(msg); }
}
