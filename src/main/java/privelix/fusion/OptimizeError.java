/*
 * Thrown by task_solve when the optimizer fails or returns an error code.
 */
package privelix.fusion;

public class OptimizeError extends RuntimeException {
  public OptimizeError(String msg) { super(msg); }
}
