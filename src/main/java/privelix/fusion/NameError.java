/*
 * Unchecked exception for name errors; it carries only a message.
 */
package privelix.fusion;

public class NameError extends RuntimeException {
  public NameError(String msg) { super(msg); }
}
