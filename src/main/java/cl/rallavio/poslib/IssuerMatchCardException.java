/*
 * Checked exception that holds only a message and a cause: each of its four constructors passes
 * its arguments unchanged to the matching Exception constructor.
 */
package cl.rallavio.poslib;

public class IssuerMatchCardException extends Exception {
  
  private static final long serialVersionUID = 1L;
  
  public IssuerMatchCardException() {
  }
  
  public IssuerMatchCardException(final String message) {
    super(message);
  }
  
  public IssuerMatchCardException(final Throwable cause) {
    super(cause);
  }
  
  public IssuerMatchCardException(final String message, final Throwable cause) {
    super(message, cause);
  }
  
}
