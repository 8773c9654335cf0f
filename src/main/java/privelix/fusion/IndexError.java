/*
 * Unchecked exception thrown when an index or subscript is outside its shape.
 */
package privelix.fusion;

public class IndexError extends RuntimeException {
  public IndexError(String msg) { super(msg); }
}
