/*
 * Unchecked exception thrown when index or expression dimensions do not match.
 */
package privelix.fusion;

public class DimensionError extends RuntimeException {
  public DimensionError(String msg) { super(msg); }
}
