/*
 * IOException subtype that PinpadChannel throws when the customer presses '*' at a confirmation
 * prompt.
 */
package cl.rallavio.poslib.pinpad;

import java.io.IOException;

/**
 * Callers that catch IOException also catch this.
 */
public final class CancelException extends IOException {

	private static final long serialVersionUID = 1L;

	//
	// constructors
	//

	public CancelException() {
		super();
	}

	public CancelException(String message) {
		super(message);
	}

	public CancelException(Throwable cause) {
		super(cause);
	}

	public CancelException(String message, Throwable cause) {
		super(message, cause);
	}

}
