/*
 * Unchecked exception for model errors; it carries only a message.
 */
package privelix.fusion;

public class ModelError extends RuntimeException {
  public ModelError(String msg) { super(msg); }
}
