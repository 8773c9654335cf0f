/*
 * Unchecked exception for sparse format errors; it carries only a message.
 */
package privelix.fusion;

public class SparseFormatError extends RuntimeException {
  public SparseFormatError(String msg) { super(msg); }
}
