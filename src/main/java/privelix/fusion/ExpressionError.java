/*
 * Unchecked exception for expression errors; it carries only a message.
 */
package privelix.fusion;

public class ExpressionError extends RuntimeException {
  public ExpressionError(String msg) { super(msg); }
}
