/*
 * IOException subtype for pinpad errors; each of its four constructors passes its arguments
 * straight to IOException.
 */
package cl.rallavio.poslib.pinpad;

import java.io.IOException;

public final class PinpadException extends IOException {

	private static final long serialVersionUID = 1L;

	//
	// constructors
	//

	public PinpadException() {
		super();
	}

	public PinpadException(String message) {
		super(message);
	}

	public PinpadException(Throwable cause) {
		super(cause);
	}

	public PinpadException(String message, Throwable cause) {
		super(message, cause);
	}

}
