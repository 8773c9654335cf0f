/*
 * Unchecked exception for matrix errors; it carries only a message.
 */
package privelix.fusion;

public class MatrixError extends RuntimeException {
  public MatrixError(String msg) { super(msg); }
}
