/*
 * Unchecked exception for domain errors; it carries only a message.
 */
package privelix.fusion;

public class DomainError extends RuntimeException {
  public DomainError(String msg) { super(msg); }
}
