/*
 * Unchecked exception thrown when array lengths or sizes do not match.
 */
package privelix.fusion;

public class LengthError extends RuntimeException {
  public LengthError(String msg) { super(msg); }
}
