/*
 * Unchecked exception for fatal errors; it carries only a message.
 */
package privelix.fusion;

public class FatalError extends RuntimeException {
  public FatalError(String msg) { super(msg); }
}
