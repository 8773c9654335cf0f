/*
 * An unchecked exception whose only state is the message passed in.
 */
package privelix.fusion;

public class UnimplementedError extends RuntimeException {
  public UnimplementedError(String msg) { super(msg); }
}
