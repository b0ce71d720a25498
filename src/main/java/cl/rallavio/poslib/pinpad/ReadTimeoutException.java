/*
 * IOException subtype that confirmarMensaje throws when the pinpad returns '?' while waiting for
 * confirmation.
 */
package cl.rallavio.poslib.pinpad;

import java.io.IOException;

/**
 * Each constructor forwards its message and cause unchanged.
 */
public final class ReadTimeoutException extends IOException {

	private static final long serialVersionUID = 1L;

	//
	// constructors
	//

	public ReadTimeoutException() {
		super();
	}

	public ReadTimeoutException(String message) {
		super(message);
	}

	public ReadTimeoutException(Throwable cause) {
		super(cause);
	}

	public ReadTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

}
