package privelix;

/** The unchecked base of the optimizer's errors. */
public class PrivelixException extends java.lang.RuntimeException {
  /**
   * Unchecked, so callers need not declare or catch it.
   */
  public PrivelixException(String msg) { super(msg); }
}
