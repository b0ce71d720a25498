/*
 * IOException subtype that PinpadChannel.vender declares for card-read failures.
 */
package cl.rallavio.poslib.pinpad;

import java.io.IOException;

/**
 * Each constructor forwards its message and cause unchanged.
 */
public final class ReadCardException extends IOException {

	private static final long serialVersionUID = 1L;

	//
	// constructors
	//

	public ReadCardException() {
		super();
	}

	public ReadCardException(String message) {
		super(message);
	}

	public ReadCardException(Throwable cause) {
		super(cause);
	}

	public ReadCardException(String message, Throwable cause) {
		super(message, cause);
	}

}
