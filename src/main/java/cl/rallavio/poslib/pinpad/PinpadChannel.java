package cl.rallavio.poslib.pinpad;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * ACCIONES PARA VENTA
 * 
 * 1) Vender 2) Anular
 */
public final class PinpadChannel implements Closeable {

	//
	// class fields
	//
	private final SerialChannel device;

	/**
	 * Checked to be exactly 16 characters only in the constructor.
	 */
	private String workingKey;

	/**
	 * Per-step wait passed to readCard, readStatusChar and requestPinBlock. The open timeout is
	 * separate and used once in the constructor.
	 */
	private int timeout;

	/**
	 * Read once when the port opens. Every transaction rereads the id and refuses to run if it
	 * differs.
	 */
	private String serialNumber;

	/**
	 * Used as track 2 in venderRut and anularRut, which read no card.
	 */
	private String trackVentaRut;

	/**
	 * Falls back to a default only when the property is absent. An empty value is kept as is.
	 */
	private String msgIdle;

	//
	// constructors and methods
	//

	public PinpadChannel(final Properties props) throws IOException {
		super();

		// Checked first because every setting below comes from props.
		if (props == null) {
			throw new NullPointerException("props is null");
		}

		//
		// Assign the display status message
		//
		msgIdle = props.getProperty("cl.rallavio.poslib.pinpad.displaystatus");
		if (msgIdle == null) {
			setMsgIdle("www.pagos.example");
		}

		workingKey = props.getProperty("cl.rallavio.poslib.pinpad.working.key"); // WRITTEN
		// WORKING
		// KEY
		if (workingKey == null) {
			throw new NullPointerException("Missing working key");
		}

		// The key must be exactly 16 characters. Nothing checks which characters they are.
		if (workingKey.length() != 16) {
			throw new IllegalArgumentException(
					"Invalid working key length");
		}

		// TIMEOUT
		String text = props.getProperty("cl.rallavio.poslib.pinpad.timeout");
		// Only a missing value falls back to 10. An empty string reaches parseInt and throws
		// NumberFormatException, unlike the settings below.
		if (text == null) {
			text = "10";
		}

		timeout = Integer.parseInt(text);

		// For app name, port and baud rate, both missing and empty values fall back to defaults. A
		// non-numeric baud rate throws NumberFormatException.
		String app = props
				.getProperty("cl.rallavio.poslib.pinpad.app.name");
		if (app == null || app.isEmpty()) {
			app = "MAC";
		}

		String port = props
				.getProperty("cl.rallavio.poslib.pinpad.port.name");
		if (port == null || port.isEmpty()) {
			port = "COM8";
		}

		String speed = props
				.getProperty("cl.rallavio.poslib.pinpad.baud.rate");
		if (speed == null || speed.isEmpty()) {
			speed = "19200";
		}

		final int baudRate = Integer.parseInt(speed);

		trackVentaRut = props
				.getProperty("cl.rallavio.poslib.pinpad.track.venta.rut");
		// Unlike the three settings above, only null falls back here. An empty string is kept.
		if (trackVentaRut == null) {
			trackVentaRut = "6050720000000000";
		}
		device = new SerialChannel(app, port, baudRate);

		//
		// open the serial port:
		//
		String s = props
				.getProperty("cl.rallavio.poslib.pinpad.open.timeout");
		if (s == null || s.isEmpty()) {
			s = "5000";
		}

		// This local shadows the field. It only bounds the port open, while the field keeps the
		// per-step timeout.
		int timeout = Integer.parseInt(s);
		// The port must be open before the id is read. The id read next is cached and also written
		// into props as cl.rallavio.poslib.pinpad.serial.number, where the caller's Properties
		// can see it.
		device.open(timeout);

		//
		// get the pinpad serial-number once
		//
		try {
			serialNumber = device.readDeviceId();
		} catch (IOException e) {
			// No object is left to close, so the port opened above is released here.
			device.close();
			throw e;
		}

		// Store the found serial number in the properties
		props.setProperty(
				"cl.rallavio.poslib.pinpad.serial.number",
				serialNumber);

	}

    /**
     * Vender
     * @param montoVenta
     * @param mesesDiferidos
     * @param cuotas
     * @return the sale result, or null if an unknown key was received
     * @throws IOException
     * @throws TimeoutException
     * @throws ReadCardException
     */

    public final VenderResult vender(final BigDecimal montoVenta, final int mesesDiferidos, final int cuotas)
            throws IOException, TimeoutException, ReadCardException {

        //
        // validate inputs
        //
        if (montoVenta == null) {
            throw new NullPointerException("montoVenta is null");
        }
        // Zero is rejected too: new BigDecimal("0.00").signum() is 0.
        if (montoVenta.signum() <= 0) {
            throw new IllegalArgumentException("montoVenta is non-positive");
        }
        // Zero months or installments is allowed and skips that confirmation step. Only negatives
        // are rejected.
        if (mesesDiferidos < 0) {
            throw new IllegalArgumentException("mesesDiferidos is non-positive");
        }
        if (cuotas < 0) {
            throw new IllegalArgumentException("cuotas is non-positive");
        }

        //
        // make sure the correct pinpad is connected:
        //
        final String serialNumber1 = device.readDeviceId();
        // Rereading the id on every transaction catches a different pinpad plugged into the same
        // port after construction.
        if (!serialNumber1.equals(serialNumber)) {
            throw new IOException("Pinpad serial number is not recognized");
        }

        //
        // Show the Empty Message on the IDLE
        //
        this.device.sendEmptyMessage();

        //
        // Read the Card
        //
        final CardReadResult card = device.readCard(workingKey, timeout);

        //
        // Disable the card reader
        //
        this.device.disableCardReader();

        //
        // Check what payment options the card accepts
        //
        if (mesesDiferidos > 0 && !card.acceptDeferredMonths) {
            // These checks run only after the card was read and the reader disabled. A rejected
            // option therefore fails after the swipe, with IllegalArgumentException rather than an
            // IOException.
            throw new IllegalArgumentException("This card does not accept payments with deferred months.");
        }
        if (cuotas > 0 && !card.acceptInstallment) {
            throw new IllegalArgumentException("This card does not accept payment in installments");
        }

        //
        // Confirm Monto Venta
        //
        char c = '\0';
        // toPlainString avoids exponent notation: new BigDecimal("1E+3") shows as "$1000", not
        // "$1E+3".
        String text = ("$" + montoVenta.toPlainString());
        this.device.sendTwoPartMessage("Confirme Monto:", text);
        // Keeps reading until one of three keys arrives: '#' accepts, '*' cancels and '?' maps to
        // TimeoutException. Any other character is discarded and read again.
        while ((c = this.device.readStatusChar(this.timeout)) != '#'
                && c != '*' && c != '?') {
            //
        }
        if (c == '*') {
            throw new CancelException("Confirmation was cancelled");
        }
        if (c == '?') {
            throw new TimeoutException("Timeout occured while waiting");
        }
        if (c != '#') {
            // an unknown character was received
            return null;
        }

        //
        // Confirm Meses diferidos
        //
        if (mesesDiferidos > 0) {
            // Shown only when months were requested. Key handling is the same as in the amount
            // step.
            c = '\0';
            text = Integer.toString(mesesDiferidos);
            this.device.sendTwoPartMessage("Confirme Meses:", text);
            while ((c = this.device.readStatusChar(this.timeout)) != '#'
                    && c != '*' && c != '?') {
                //
            }
            if (c == '*') {
                throw new CancelException("Confirmation was cancelled");
            }
            if (c == '?') {
                throw new TimeoutException("Timeout occured while waiting");
            }
            if (c != '#') {
                // an unknown character was received
                return null;
            }
        }

        //
        // Confirm Cuotas
        //
        if (cuotas > 0) {
            // Shown only when installments were requested. The order is amount, then months, then
            // installments.
            c = '\0';
            text = Integer.toString(cuotas);
            this.device.sendTwoPartMessage("Confirme Cuotas:", text);
            while ((c = this.device.readStatusChar(this.timeout)) != '#'
                    && c != '*' && c != '?') {
                //
            }
            if (c == '*') {
                throw new CancelException("Confirmation was cancelled");
            }
            if (c == '?') {
                throw new TimeoutException("Timeout occured while waiting");
            }
            if (c != '#') {
                // an unknown character was received
                return null;
            }
        }

        //
        // Read the PinBlock:
        //
        if (card.requiresPinBlock) {
            // The card decides whether a PIN is asked. Otherwise PIN block and key serial are set
            // to "", so the result carries empty strings.
            this.device.requestPinBlock(card, "Ingrese PIN", "", "Procesando...", this.timeout);
        } else {
            card.pinBlock = "";
            card.keySerialNumber = "";
        }

        // seriePinpad takes the id just reread, which equals the cached one after the check above.
        // Only this flow copies card BIN and holder name. A card read is entry mode "B", the one
        // PosManager sends the server with it.
        final VenderResult result = new VenderResult();
        result.modoIngreso = "B";
        result.aplicationName = device.appName;
        result.datosCifrados = card.encrypted;
        result.keySerialNumber = card.keySerialNumber;
        result.seriePinpad = serialNumber1;
        result.pinblock = card.pinBlock;
        result.track1 = card.track1;
        result.track2 = card.track2;
        result.emisorMandante = card.issuerName;
        result.cardBin = card.cardBin;
        result.cardHolderName = card.cardHolderName;
        return result;
    }

    /**
     * Vender Rut
     * @param montoVenta
     * @param rut
     * @return the sale result, or null if an unknown key was received
     * @throws IOException
     * @throws TimeoutException
     * @throws CancelException
     */

    public final VenderResult venderRut(final BigDecimal montoVenta, final String rut)
            throws IOException, TimeoutException, CancelException {

        //
        // validate inputs
        //
        if (montoVenta == null) {
            throw new NullPointerException("montoVenta is null");
        }
        if (montoVenta.signum() <= 0) {
            throw new IllegalArgumentException("montoVenta is non-positive");
        }
        // An empty RUT is rejected with the same NullPointerException as a null one.
        if (rut == null || rut.isEmpty()) {
            throw new NullPointerException("rut is null or empty");
        }

        //
        // make sure the correct pinpad is connected:
        //
        final String serialNumber1 = device.readDeviceId();
        if (!serialNumber1.equals(serialNumber)) {
            throw new IOException("Pinpad serial number is not recognized");
        }

        //
        // Show the Empty Message on the IDLE
        //
        this.device.sendEmptyMessage();

        //
        // NULL CARD
        //
        final CardReadResult card = new CardReadResult();

        //
        // Confirm Monto Venta
        //
        char c = '\0';
        String text = ("$" + montoVenta.toPlainString());
        this.device.sendTwoPartMessage("Confirme Monto:", text);
        while ((c = this.device.readStatusChar(this.timeout)) != '#'
                && c != '*' && c != '?') {
            //
        }
        if (c == '*') {
            throw new CancelException("Confirmation was cancelled");
        }
        if (c == '?') {
            throw new TimeoutException("Timeout occured while waiting");
        }
        if (c != '#') {
            // an unknown character was received
            return null;
        }

        //
        // Confirm Rut Cliente
        //
        c = '\0';
        // The RUT is shown exactly as passed. Nothing here checks its format or length.
        text = rut;
        this.device.sendTwoPartMessage("Confirme Rut:", text);
        while ((c = this.device.readStatusChar(this.timeout)) != '#'
                && c != '*' && c != '?') {
            //
        }
        if (c == '*') {
            throw new CancelException("Confirmation was cancelled");
        }
        if (c == '?') {
            throw new TimeoutException("Timeout occured while waiting");
        }
        if (c != '#') {
            // an unknown character was received
            return null;
        }

        //
        // Read the PinBlock:
        //
        card.track2 = trackVentaRut;
        // No card is read in this flow, so the PIN request gets the configured track 2, the
        // working key and DES, with encrypted cleared.
        card.workingKey = workingKey;
        card.encrypted = false;
        card.cryptoAlgName = "DES";

        // A PIN is always requested here, unlike vender, where the card decides.
        this.device.requestPinBlock(card, "Ingrese PIN", "", "Procesando...", this.timeout);

        //
        // Return the Result
        //
        final VenderResult result = new VenderResult();
        // Track 1 and issuer are whatever a new CardReadResult holds, because no card was read.
        // A RUT operation is entry mode "D", as the server gets it.
        result.modoIngreso = "D";
        result.aplicationName = device.appName;
        result.datosCifrados = card.encrypted;
        result.keySerialNumber = card.keySerialNumber;
        result.seriePinpad = serialNumber1;
        result.pinblock = card.pinBlock;
        result.track1 = card.track1;
        result.track2 = card.track2;
        result.emisorMandante = card.issuerName;
        return result;
    }

    /**
     * Confirmar Mensaje
     * @param mensaje
     * @param timeout
     * @return true if the message was accepted
     * @throws IOException
     * @throws CancelException
     * @throws ReadTimeoutException
     */
    public final boolean confirmarMensaje(final String mensaje, final int timeout) throws IOException, CancelException,
            ReadTimeoutException, IllegalArgumentException {

        //
        // validate inputs
        //
        if (mensaje == null || mensaje.isEmpty()) {
            throw new NullPointerException("mensaje is null or empty");
        }
        // 32 characters is the single-message limit. Two-line messages allow 16 per line in
        // mostrarMensajes.
        if (mensaje.length() > 32) {
            throw new IllegalArgumentException("message is too long");
        }
        // The 0..999 range is checked only here. The other flows use the configured field, not a
        // parameter.
        if (timeout < 0 || timeout > 999) {
            throw new IllegalArgumentException("timeout out-of-range: " + timeout);
        }

        //
        // Confirm Message
        //
        this.device.sendMessage(mensaje);
        char c;
        // Uses the timeout parameter, which shadows the field.
        while ((c = this.device.readStatusChar(timeout)) != '#'
                && c != '*' && c != '?') {
            //
        }
        if (c == '*') {
            throw new CancelException("Confirmation was cancelled");
        }
        // Here '?' becomes ReadTimeoutException, not TimeoutException as in the sale and void
        // flows.
        if (c == '?') {
            throw new ReadTimeoutException("Timeout for transaction confirmation");
        }
        if (c == '#') {
            //ACCEPT
            return true;
        }
        return false;
    }

	/**
	 * Anular
	 * 
	 * @param codigoComprobanteAnulacion
	 * @return AnularResult
	 * @throws IOException
	 * @throws TimeoutException
	 */

	public final AnularResult anular(final long codigoComprobanteAnulacion)
			throws IOException, TimeoutException {

		//
		// make sure the correct pinpad is connected:
		//
		final String serialNumber1 = device.readDeviceId();
		if (!serialNumber1.equals(serialNumber)) {
			throw new IOException("Pinpad serial number is not recognized");
		}
		
        //
        // Show the Empty Message on the IDLE
        //
        this.device.sendEmptyMessage();

        //
        // Read the Card
        //
        final CardReadResult card = device.readCard(workingKey, timeout);

        //
        // Disable the card reader
        //
        this.device.disableCardReader();

        //
        // Confirm Codigo de Retiro
        //
        char c = '\0';
        // The card is already read before this step. The code is not validated, so a negative
        // value such as -42 displays as "-42".
        String text = Long.toString(codigoComprobanteAnulacion);
        this.device.sendTwoPartMessage("Confirme Codigo:", text);
		while ((c = this.device.readStatusChar(this.timeout)) != '#'
				&& c != '*' && c != '?') {
			//
		}
		if (c == '*') {
			// CancelException is an IOException, so it fits the declared throws clause.
			throw new CancelException("Confirmation was cancelled");
		}
		if (c == '?') {
			throw new TimeoutException("Timeout occured while waiting");
		}
		if (c != '#') {
			// an unknown character was received
			return null;
		}

        //
        // Read the PinBlock:
        //
        if (card.requiresPinBlock) {
            // Same rule as vender: a card that needs no PIN gets "" for PIN block and key serial.
            this.device.requestPinBlock(card, "Ingrese PIN", "", "Procesando...", this.timeout);
        } else {
            card.pinBlock = "";
            card.keySerialNumber = "";
        }

        final AnularResult result = new AnularResult();
        result.setAplicationName(device.appName);
        result.setDatosCifrados(card.encrypted);
        // Assigned directly because AnularResult has no setter for keySerialNumber.
        result.keySerialNumber = card.keySerialNumber;
        result.setSeriePinpad(serialNumber1);
        result.setPinblock(card.pinBlock);
        result.setTrack1(card.track1);
        result.setTrack2(card.track2);
        result.setEmisorMandante(card.issuerName);
        return result;
    }

	/**
	 * Anular Rut
	 * 
	 * @param codigoComprobanteAnulacion
	 * @param rut
	 * @return AnularResult, or null if an unknown key was received
	 * @throws IOException
	 * @throws TimeoutException
	 */

	public final AnularResult anularRut(final long codigoComprobanteAnulacion, final String rut) throws IOException,
			TimeoutException {

		//
		// validate inputs
		//
		if (rut == null || rut.isEmpty()) {
			// An empty RUT is rejected with the same NullPointerException as a null one.
			throw new NullPointerException("rut is null or empty");
		}

		//
		// make sure the correct pinpad is connected:
		//
		final String serialNumber1 = device.readDeviceId();
		if (!serialNumber1.equals(serialNumber)) {
			throw new IOException("Pinpad serial number is not recognized");
		}

		//
		// Show the Empty Message on the IDLE
		//
		this.device.sendEmptyMessage();

		//
		// NULL CARD
		//
		final CardReadResult card = new CardReadResult();

		//
		// Confirm Rut
		//
        char c = '\0';
		String text = rut;
		// The RUT is confirmed first and the code second, each with the same key handling as the
		// sale flows.
		this.device.sendTwoPartMessage("Confirme Rut:", text);
		while ((c = this.device.readStatusChar(this.timeout)) != '#'
				&& c != '*' && c != '?') {
			//
		}
		if (c == '*') {
			throw new CancelException("Confirmation was cancelled");
		}
		if (c == '?') {
			throw new TimeoutException("Timeout occured while waiting");
		}
		if (c != '#') {
			// an unknown character was received
			return null;
		}
		
		
        //
        // Confirm Codigo de Retiro
        //
        c = '\0';
        text = String.valueOf(codigoComprobanteAnulacion);
        // The code is shown under the label "CodigoMc:" here, while anular uses "Confirme
        // Codigo:".
        this.device.sendTwoPartMessage("CodigoMc:", text);
		while ((c = this.device.readStatusChar(this.timeout)) != '#'
				&& c != '*' && c != '?') {
			//
		}
		if (c == '*') {
			throw new CancelException("Confirmation was cancelled");
		}
		if (c == '?') {
			throw new TimeoutException("Timeout occured while waiting");
		}
		if (c != '#') {
			// an unknown character was received
			return null;
		}
 

		//
		// Read the Pinblock:
		//
		card.track2 = trackVentaRut;
		// As in venderRut, the configured track 2, working key and DES feed the PIN request
		// because no card is read.
		card.workingKey = workingKey;
		card.encrypted = false;
		card.cryptoAlgName = "DES";

		this.device.requestPinBlock(card, "Ingrese PIN", "", "Procesando...", this.timeout);

		//
		// Return the Result
		//
		final AnularResult result = new AnularResult();
		result.setAplicationName(device.appName);
		result.setDatosCifrados(card.encrypted);
		// Assigned directly because AnularResult has no setter for keySerialNumber.
		result.keySerialNumber = card.keySerialNumber;
		result.setSeriePinpad(serialNumber1);
		result.setPinblock(card.pinBlock);
		result.setTrack1(card.track1);
		result.setTrack2(card.track2);
		result.setEmisorMandante(card.issuerName);
		return result;
	}

    /**
     * Display Message
     * @param message
     * @param msWait
     * @throws TimeoutException
     * @throws InterruptedException
     * @throws ReadTimeoutException
     * @throws IOException
     */
    public final void mostrarMensaje(final String message, final int msWait) throws TimeoutException,
            InterruptedException, ReadTimeoutException, IOException {

           
        if (message == null || message.isEmpty()) {
            throw new NullPointerException("mensaje is null or empty");
        }
        // Same 32-character limit as confirmarMensaje, and no key is read back. A negative msWait
        // makes Thread.sleep throw IllegalArgumentException after the message was already sent.
        if (message.length() > 32) {
            throw new IllegalArgumentException("message is too long");
        }

        //
        // Display Message
        //
        this.device.sendMessage(message);

        // manually wait
        Thread.sleep(msWait);
    }

    /**
     * Display two lines of text.
     * 
     * @param mensaje1
     * @param mensaje2
     * @throws IOException
     * @throws TimeoutException
     */
    public final void mostrarMensajes(final String mensaje1, final String mensaje2) throws IOException, TimeoutException {

        // validate inputs
        if (mensaje1 == null || mensaje1.isEmpty()) {
            throw new NullPointerException("mensaje1 is null or empty");
        }
        // Each line holds at most 16 characters, and both lines must be non-empty.
        if (mensaje1.length() > 16) {
            throw new IllegalArgumentException("message1 is too long");
        }
        if (mensaje2 == null || mensaje2.isEmpty()) {
            throw new NullPointerException("mensaje2 is null or empty");
        }
        if (mensaje2.length() > 16) {
            throw new IllegalArgumentException("message2 is too long");
        }

        // Display only: nothing is read back from the pinpad.
        this.device.sendTwoPartMessage(mensaje1, mensaje2);
    }
    
    /**
     * @return the serial number read from the pinpad
     */
    public final String obtieneNumeroSerie() throws IOException, TimeoutException {
        // Reads the device live and does not compare the result with the id cached at
        // construction.
        return this.device.readDeviceId();
    }


	/**
	 * Set the working key and write it to the properties file.
	 * 
	 * @param theWorkingKey
	 * @param props
	 * @throws IOException
	 */
	public final void setWorkingKey(final String theWorkingKey, final Properties props) throws IOException {
		
		// The field changes before the file write. A failed write leaves the new key in memory but
		// not on disk.
		this.workingKey = theWorkingKey;

		// Store the working key into poslib.properties
		props.setProperty("cl.rallavio.poslib.pinpad.working.key", theWorkingKey);
		// Writes every entry in props to poslib.properties in the working directory, replacing
		// that file.
		try (FileWriter writer = new FileWriter("poslib.properties")) {
			props.store(writer, theWorkingKey);
		}
	}

	/**
	 * CANCELAR INGRESO DE PIN
	 * 
	 * @throws IOException
	 */
	public final void cancelarIngresoPin() throws IOException {
		// Fixed frame: STX, command "72", ETX, and the LRC placeholder that sendCommand fills in.
		final byte[] bytes = { SerialChannel.CONTROL_STX,
				'7', '2', // CMD
				SerialChannel.CONTROL_ETX,
				SerialChannel.PINPAD_LRC
		};

		device.sendCommand(bytes);
	}

	//
	// Closeable implementation:
	//
	/** {@inheritDoc} */
	@Override
	public final void close() throws IOException {
		// Releases the serial port opened in the constructor.
		device.close();
	}

	public final String getMsgIdle() {
		return msgIdle;
	}

	public final void setMsgIdle(String msgIdle) {
		this.msgIdle = msgIdle;
	}

}
