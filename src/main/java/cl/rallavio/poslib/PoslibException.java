/*
 * Checked exception declared by PosManegeable operations; its four constructors only pass the
 * optional message and cause to Exception.
 */
package cl.rallavio.poslib;

public class PoslibException extends Exception {

  private static final long serialVersionUID = 1L;

  public PoslibException() {
  }

  public PoslibException(final String message) {
    super(message);
  }

  public PoslibException(final Throwable cause) {
    super(cause);
  }

  public PoslibException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
