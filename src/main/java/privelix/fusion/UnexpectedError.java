/*
 * An unchecked exception whose only state is the message passed in.
 */
package privelix.fusion;

public class UnexpectedError extends RuntimeException {
  public UnexpectedError(String msg) { super(msg); }
}
