/*
 * Unchecked exception thrown by sliceshape when a slice lies outside its shape.
 */
package privelix.fusion;

public class SliceError extends RuntimeException {
  public SliceError(String msg) { super(msg); }
}
