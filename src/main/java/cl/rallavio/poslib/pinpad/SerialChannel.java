package cl.rallavio.poslib.pinpad;

import cl.rallavio.poslib.binsets.BinSet;
import cl.rallavio.poslib.binsets.BinSetDB;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * Represents the physical serial channel between the Pinpad and the host.
 * 
 */
final class SerialChannel implements Closeable {

    private static final Charset CHARSET = Charset.forName("ISO-8859-1");

    // Protocol control characters
    static final byte CONTROL_STX = 2;

    static final byte CONTROL_ETX = 3;

    private static final byte CONTROL_EOT = 4;

    private static final byte CONTROL_ACK = 6;

    private static final byte CONTROL_NAK = 21;

    private static final byte CONTROL_SUB = 26;

    private static final byte CONTROL_FS = 28;

    // Placeholder for the LRC byte, computed before sending
    static final byte PINPAD_LRC = 0;

    private final CommPortIdentifier portIdentifier;

    final String appName;

    private final String portName;

    private final int baudRate;

    private volatile SerialPort serialPort;

    SerialChannel(String appName, String portName, int baudRate) throws IOException {
        if (appName == null || appName.isEmpty()) {
            throw new NullPointerException("appName is null or empty");
        }
        if (portName == null || portName.isEmpty()) {
            throw new NullPointerException("portName is null or empty");
        }
        if (baudRate < 300) {
            throw new IllegalArgumentException("Invalid baudRate:" + baudRate);
        }
        this.appName = appName;
        this.portName = portName;
        this.baudRate = baudRate;
        try {
            this.portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
        } catch (NoSuchPortException e) {
            throw new IOException("Port not found: " + portName);
        }
        if (this.portIdentifier.getPortType() != CommPortIdentifier.PORT_SERIAL) {
            throw new IllegalArgumentException("Port is not serial: " + portName);
        }
    }

    /**
     * Open the serial port
     * 
     * @param timeoutMS - Time to wait for the port to open, in milliseconds.
     */
    final void open(int timeoutMS) {
        if (timeoutMS < 0) {
            throw new IllegalArgumentException("timeoutMS is negative");
        }
        if (this.serialPort != null) {
            throw new IllegalStateException("Channel is already open");
        }
        SerialPort sp = null;
        CommPort commPort = null;
        try {
            commPort = this.portIdentifier.open(this.appName, timeoutMS);
        } catch (PortInUseException e) {
            throw new IllegalStateException("Port is in use: " + this.portName);
        }
        if (commPort == null) {
            throw new UnsupportedOperationException("CommPort open returned a null CommPort");
        }
        if (!(commPort instanceof SerialPort)) {
            commPort.close();
            throw new UnsupportedOperationException("CommPort is not an instance of SerialPort");
        }
        sp = (SerialPort) commPort;
        try {
            sp.setSerialPortParams(this.baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (UnsupportedCommOperationException e) {
            sp.close();
            throw new UnsupportedOperationException("Could not change SerialPort parameters");
        }
        try {
            sp.enableReceiveTimeout(50); // milliseconds
        } catch (UnsupportedCommOperationException e) {
            sp.close();
            throw new UnsupportedOperationException("Could not change SerialPort receive timeout");
        }
        if (!sp.isReceiveTimeoutEnabled()) {
            sp.close();
            throw new UnsupportedOperationException("Driver doest not support receive timeout");
        }
        this.serialPort = sp;
    }

    @Override
    public final void close() throws IOException {
        SerialPort sp = this.serialPort;
        if (sp != null) {
            this.serialPort = null;
            try {
                sp.close();
            } catch (Throwable e) {
                throw new IOException("Error closing SerialPort", e);
            }
        }
    }

    /**
     * Send an empty message to the PINPAD.
     * 
     * @throws ReadTimeoutException
     * @throws IOException
     */
    final void sendEmptyMessage() throws ReadTimeoutException, IOException {
        byte[] msg = {CONTROL_STX, CONTROL_ETX, PINPAD_LRC};
        this.sendCommand(msg);
    }

    /**
     * Reads a card
     * 
     * @param workingKey Key used to encrypt the PIN block.
     * @param timeout Time to wait for data.
     * 
     * @return The data read from the device.
     * 
     * @throws CancelException
     * @throws ReadTimeoutException
     * @throws ReadCardException
     * @throws IOException
     */
    final CardReadResult readCard(String workingKey, int timeout) throws CancelException, ReadTimeoutException,
            ReadCardException, IOException {

        // Sanity checks
        if (workingKey == null) {
            throw new NullPointerException("working key is null");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout is negative");
        }

        final byte[] workingKeyBytes = toAsciiBytes(workingKey, 16);
        final int workingKeyLen;
        if ((workingKeyLen = workingKeyBytes.length) != 0 && workingKeyLen != 16) {
            throw new IllegalArgumentException("Invalid working key length: " + workingKeyLen);
        }

        // Build readCard command message
        final ByteArrayOutputStream cmd = new ByteArrayOutputStream(24);
        cmd.write(CONTROL_STX);
        cmd.write('Q'); // 81
        cmd.write('4');
        cmd.write('0');
        cmd.write(CONTROL_FS); // FS
        cmd.write(workingKeyBytes, 0, workingKeyLen);
        cmd.write(CONTROL_FS); // FS
        cmd.write(CONTROL_ETX); // ETX
        cmd.write(PINPAD_LRC); // LRC

        // Send command to device
        this.sendCommand(cmd.toByteArray());

        // Receive response from device
        final byte[] response;
        final int responseLen;
        if ((responseLen = (response = this.receiveResponse(((long) timeout * 1000) + 500)).length) < 42) {
            throw new ReadCardException("Response too short: " + responseLen);
        }

        // Verify if this is a response to the command
        if (response[1] != '8' || response[2] != '1') {
            throw new ReadCardException("Response command code is not 81");
        }

        // Verify message type
        if (response[3] != '.') {
            throw new ReadCardException("Response message type is not 46");
        }

        final CardReadResult result = new CardReadResult();
        result.workingKey = workingKey; // working key passed in

        // Parse PINPAD response

        // Response code
        int i = 4;
        final int responseCode;
        if ((responseCode = response[i]) < '0' || responseCode > '2') {
            throw new ReadCardException("Invalid response code: " + responseCode);
        }
        result.responseCode = responseCode - '0';

        // TRACK2

        // Skip FS
        // Locate next FS symbol
        for (++i; i < responseLen; i++) {
            if (response[i] == CONTROL_FS) {
                break;
            }
        }
        if (i >= responseLen) {
            throw new ReadCardException("Missing TRACK2 delimiter");
        }
        result.track2 = new String(response, 5, i - 5, CHARSET);

        // TRACK1

        // Skip TRACK2 FS
        // Locate next FS symbol
        int startOfs = ++i;
        for (; i < responseLen; i++) {
            if (response[i] == CONTROL_FS) {
                break;
            }
        }
        if (i >= responseLen) {
            throw new ReadCardException("Missing TRACK1 delimiter");
        }
        result.track1 = new String(response, startOfs, i - startOfs, CHARSET);

        // TRACK3

        // Skip TRACK1 FS
        // Locate next FS symbol
        startOfs = ++i;
        for (; i < responseLen; i++) {
            if (response[i] == CONTROL_FS) {
                break;
            }
        }
        if (i >= responseLen) {
            throw new ReadCardException("Missing TRACK3 delimiter");
        }
        result.track3 = new String(response, startOfs, i - startOfs, CHARSET);

        // USERNAME

        // Skip TRACK3 FS
        // Locate next FS symbol
        startOfs = ++i;
        for (; i < responseLen; i++) {
            if (response[i] == CONTROL_FS) {
                break;
            }
        }
        if (i >= responseLen) {
            throw new ReadCardException("Missing USERNAME delimiter");
        }
        result.cardHolderName = new String(response, startOfs, i - startOfs, CHARSET);

        // PAN6

        // Skip USERNAME FS
        // Locate next FS symbol
        startOfs = ++i;
        for (; i < responseLen; i++) {
            if (response[i] == CONTROL_FS) {
                break;
            }
        }
        if (i >= responseLen) {
            throw new ReadCardException("Missing PAN6 delimiter");
        }
        result.cardBin = Integer.parseInt(new String(response, startOfs, i - startOfs, CHARSET));

        // PANLEN

        // Skip PAN6 FS
        // Locate next FS symbol
        startOfs = ++i;
        for (; i < responseLen; i++) {
            if (response[i] == CONTROL_FS) {
                break;
            }
        }
        if (i >= responseLen) {
            throw new ReadCardException("Missing PANLEN delimiter");
        }
        result.panLength = Integer.parseInt(new String(response, startOfs, i - startOfs, CHARSET));

        // ENCRYPTED

        // Remove PANLEN FS
        i++;
        result.encrypted = response[i] == '1';

        // Search BinSet by BIN

        BinSet binSetDB;
        if ((binSetDB = new BinSetDB().searchBinSet(result.cardBin, result.panLength)) == null) {
            throw new IOException("This card is not recognized");
        }
        result.issuerName = binSetDB.getIssuerName();
        result.requiresPinBlock = binSetDB.isRequestPin();
        result.acceptDeferredMonths = binSetDB.isDeferredMonths();
        result.acceptInstallment = binSetDB.isInstallmentPurchase();
        result.cryptoAlgName = binSetDB.getCryptoAlgName();

        return result;
    }

    /**
     * Disable the card reader of the PINPAD.
     * 
     * @throws ReadTimeoutException
     * @throws IOException
     */
    final void disableCardReader() throws ReadTimeoutException, IOException {
        // Send empty command
        byte[] msg = {CONTROL_STX, CONTROL_ETX, PINPAD_LRC};
        this.sendCommand(msg);
    }

    /**
     * Request to enter PIN
     * 
     * @param cardReadResult Result from {@link #readCard(String, int)}.
     * @param itemCSV Text for the first additional field.
     * @param reference Text for the second additional field.
     * @param amount Text for the third additional field.
     * @param timeout Time to wait for PIN entry.
     * 
     * @throws ReadTimeoutException
     * @throws IOException
     */
    final void requestPinBlock(CardReadResult cardReadResult, String itemCSV, String reference, String amount, int timeout)
            throws CancelException, ReadTimeoutException, IOException {

        // Sanity checks
        if (cardReadResult == null) {
            throw new NullPointerException("readCard is null");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout is negative");
        }

        final String track2;
        if ((track2 = cardReadResult.track2) == null || track2.length() < 16) {
            throw new IllegalArgumentException("track2 is null or too short");
        }
        String pan = track2.substring(0, 16);
        int idx;
        if (!cardReadResult.encrypted && (idx = track2.indexOf('=')) > 0) {
            pan = track2.substring(0, idx);
        }
        final byte[] panBytes;
        final int panLen;
        if ((panLen = (panBytes = toAsciiBytes(pan, 19)).length) < 8) {
            throw new IllegalArgumentException("pan length to short: " + panLen);
        }

        final String workingKey;
        if ((workingKey = cardReadResult.workingKey) == null || workingKey.isEmpty()) {
            throw new NullPointerException("working key is null or empty");
        }
        final byte[] workingKeyBytes = toAsciiBytes(workingKey, 16);
        final int workingKeyLen = workingKeyBytes.length;
        final byte[] bf1 = toAsciiBytes(itemCSV, 16);
        final int bf1Len = bf1.length;
        final byte[] bf2 = toAsciiBytes(reference, 16);
        final int bf2Len = bf2.length;
        final byte[] bf3 = toAsciiBytes(amount, 16);
        final int bf3Len = bf3.length;

        // Build requestPinBlock command message
        final ByteArrayOutputStream cmd = new ByteArrayOutputStream(84);
        cmd.write(CONTROL_STX);
        cmd.write('Z');
        cmd.write('6');
        cmd.write('2');
        cmd.write('.');

        cmd.write(panBytes, 0, panLen);

        cmd.write(CONTROL_FS);

        if ("DES".equals(cardReadResult.cryptoAlgName)) {
            cmd.write(workingKeyBytes, 0, workingKeyLen);
        }

        cmd.write(CONTROL_FS);

        cmd.write('0');

        cmd.write('4');
        cmd.write('0');
        cmd.write('4');
        cmd.write('N');

        // Write additional fields

        cmd.write(bf1, 0, bf1Len);

        cmd.write(CONTROL_FS);

        cmd.write(bf2, 0, bf2Len);

        cmd.write(CONTROL_FS);

        cmd.write(bf3, 0, bf3Len);

        cmd.write(CONTROL_FS);

        // End of message

        cmd.write(CONTROL_ETX);

        cmd.write(PINPAD_LRC);

        // Send command to device
        this.sendCommand(cmd.toByteArray());

        // Receive response from device
        final byte[] response;
        final int responseLen;
        if ((responseLen = (response = this.receiveResponse(((long) timeout * 2100) + 500)).length) < 42) {
            throw new IOException("Response too short: " + responseLen);
        }

        // Verify if this is a response to the command
        if (response[1] != '7' || response[2] != '1') {
            throw new IOException("Response command code is not 71");
        }

        // Parse response

        final byte functionCode;
        if ((functionCode = response[3]) < '0' || functionCode > '9') {
            throw new IOException("Invalid function code: " + functionCode);
        }
        final int functionCodeValue;
        if ((functionCodeValue = functionCode - '0') != 0) {
            throw new IOException("Invalid function code: " + functionCodeValue);
        }

        // Read key serial number (20 bytes)
        cardReadResult.keySerialNumber = new String(response, 4, 20);

        // Read PIN Block (16 bytes)
        cardReadResult.pinBlock = new String(response, 24, 16);
    }

    final void sendMessage(String message) throws ReadTimeoutException, IOException {

        // Sanity checks
        if (message == null) {
            throw new NullPointerException("message is null");
        }

        byte[] messageBytes = toAsciiBytes(message, 32);
        int messageBytesLen = messageBytes.length;

        // Build sendMessage command message
        final ByteArrayOutputStream cmd = new ByteArrayOutputStream(38);
        cmd.write(CONTROL_STX);
        cmd.write('Z');
        cmd.write('2');
        cmd.write(CONTROL_SUB); // 1A
        cmd.write(messageBytes, 0, messageBytesLen);
        cmd.write(CONTROL_ETX);
        cmd.write(PINPAD_LRC);

        // Send command to device
        this.sendCommand(cmd.toByteArray());
    }

    final void sendTwoPartMessage(String messageTop, String messageBottom) throws ReadTimeoutException, IOException {

        // Sanity checks
        if (messageTop == null) {
            throw new NullPointerException("message1 is null");
        }
        if (messageBottom == null) {
            throw new NullPointerException("message2 is null");
        }

        byte[] messageTopBytes = toAsciiBytes(messageTop, 16);
        int messageTopBytesLen = messageTopBytes.length;

        byte[] messageBottomBytes = toAsciiBytes(messageBottom, 16);
        int messageBottomBytesLen = messageBottomBytes.length;

        // Build sendMessage command message
        final ByteArrayOutputStream cmd = new ByteArrayOutputStream(41);
        cmd.write(CONTROL_STX);
        cmd.write('Z');
        cmd.write('3');
        cmd.write('2');
        cmd.write(CONTROL_SUB); // 1A

        cmd.write(messageTopBytes, 0, messageTopBytesLen);

        cmd.write(CONTROL_FS);

        cmd.write(messageBottomBytes, 0, messageBottomBytesLen);

        cmd.write(CONTROL_FS);

        cmd.write(CONTROL_ETX); // 03

        cmd.write(PINPAD_LRC); // 0

        // Send command to device
        this.sendCommand(cmd.toByteArray());
    }

    /**
     * Get device ID.
     * 
     * @return The Serial number of the PinPad Device
     * 
     * @throws CancelException
     * @throws ReadTimeoutException
     * @throws IOException - In case the response is too short or malformed
     */
    final String readDeviceId() throws CancelException, ReadTimeoutException, IOException {
        // Send empty command
        byte[] msg = {CONTROL_STX, CONTROL_ETX, PINPAD_LRC};
        this.sendCommand(msg);
        final byte[] response;
        final int responseLen;
        // Receive response
        if ((responseLen = (response = this.receiveResponse(800)).length) < 22) {
            throw new IOException("Response too short: " + responseLen);
        }
        // Verify if this is a response to the command
        if (response[1] != '0' || response[2] != '6') {
            throw new IOException("Response command code is not 06");
        }
        // Check if PinPad sent something we do not like
        if (response[3] != CONTROL_FS || response[19] != CONTROL_FS) {
            throw new IOException("Missing FS in response");
        }
        // Extract Serial Number of PinPad
        return new String(response, 4, 15);
    }

    /**
     * Reads the PINPAD device for a user response.
     * 
     * @param timeout The time, in seconds, to wait for the user response.
     * @return The character code returned by the device.
     * @throws ReadTimeoutException
     * @throws IOException
     */
    final char readStatusChar(int timeout) throws CancelException, ReadTimeoutException, IOException {

        // Sanity checks
        if (timeout < 0 || timeout > 999) {
            throw new IllegalArgumentException("timeout is out-of-range: " + timeout);
        }

        // Send command to device
        byte b3 = (byte) ('0' + ((timeout / 100) % 10));
        byte b4 = (byte) ('0' + ((timeout / 10) % 10));
        byte b5 = (byte) ('0' + (timeout % 10));
        this.sendCommand(new byte[] {
                CONTROL_STX, 'Z', '4', '2', b3, b4, b5, CONTROL_ETX, PINPAD_LRC
        });
        // Receive response from device
        final byte[] response;
        final int responseLen;
        if ((responseLen = (response = this.receiveResponse(((long) timeout * 1000) + 500)).length) < 7) {
            throw new IOException("Response too short: " + responseLen);
        }

        // Verify if this is a response to the command
        if (response[1] != 'Z' || response[2] != '4' || response[3] != '3') {
            throw new IOException("Response command code is not Z43");
        }

        // Return the first character of the result
        return ((char) response[4]);
    }

    /**
     * Send a command to the device
     * 
     * @param command The command to send.
     * @throws ReadTimeoutException
     * @throws IOException
     * @throws PinpadException
     */
    final void sendCommand(byte[] command) throws ReadTimeoutException, IOException,
            PinpadException, CancelException {

        // Sanity checks
        if (command == null) {
            throw new NullPointerException("command is null");
        }
        final int commandLen;
        if ((commandLen = command.length) < 3) {
            throw new IllegalArgumentException("command length too short: " + commandLen);
        }

        // Compute and set command LRC
        command[commandLen - 1] = computeLrc(command);

        // Get command response stream
        final InputStream in = this.openInputStream();

        // Clean all the  bytes on the receive buffer in case the during the communication the PinPad sends some response
        int received = 0;
        for (; (received = in.read()) >= 0;) {
            // left blank on purpose
        }

        // Send request
        final OutputStream out = this.openOutputStream();
        out.write(command, 0, commandLen);
        out.flush();

        // Wait for the acknowledge
        for (long startTime = System.currentTimeMillis();;) {

            received = in.read();

            if (received == CONTROL_ACK) {
                break;
            }
            // PinPad sent EOT = cancel 
            if (received == CONTROL_EOT) {
                throw new CancelException("The operation was cancelled");
            }

            if (received == CONTROL_NAK) {
                throw new IOException("Device returned NAK");
            }

            if (received >= 0) {
                throw new IOException("Device returned " + received);
            }

            if (System.currentTimeMillis() - startTime >= 500) {
                throw new PinpadException("Error, expected Pin entry");
            }
        }
    }

    /**
     * Receive an asynchronous response from the device.
     * <p>
     * This method expects a response in the form of
     * 
     * <pre>
     * &lt;STX&gt;...&lt;ETX&gt;&lt;LRC&gt;
     * </pre>
     * 
     * &lt;STX&gt; and &lt;ETX&gt; are the 0X02 and 0X03 characters, respectively, and &lt;LRC&gt; is the Longitudinal
     * Redundancy Checksum. Upon receiving the LRC, this method sends an ACK and returns.
     * 
     * @param timeoutMs The time to wait for the response, in milliseconds.
     * @return The data received in the response.
     * @throws ReadTimeoutException
     * @throws IOException
     */
    final byte[] receiveResponse(long timeoutMs) throws CancelException, ReadTimeoutException, IOException {

        // Sanity checks
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeoutMS is non-positive");
        }

        final ByteArrayOutputStream response = new ByteArrayOutputStream(100);

        // Get response stream
        final InputStream in = this.openInputStream();

        // Locate the starting byte
        int data;
        long startTime = System.currentTimeMillis();
        for (;;) {
            if ((data = in.read()) == CONTROL_STX) {
                break;
            }
            if (data == CONTROL_EOT) {
                throw new CancelException("Operation was cancelled");
            }
            if (data >= 0) {
                throw new IOException("First response byte is not STX: " + data);
            }
            if ((System.currentTimeMillis() - startTime) >= timeoutMs) {
                throw new ReadTimeoutException("Timeout while waiting for STX");
            }
        }
        response.write(CONTROL_STX);

        // Locate the end of the message
        for (;;) {
            if ((data = in.read()) < 0) {
                throw new ReadTimeoutException("Timeout while waiting for ETX");
            }
            response.write(data);
            if (data == CONTROL_ETX) {
                break;
            }
        }

        // Read the checksum byte
        if ((data = in.read()) < 0) {
            throw new ReadTimeoutException("Timeout while waiting for LRC");
        }
        response.write(data);

        // Verify the checksum byte
        final byte[] responseBytes;
        if (computeLrc((responseBytes = response.toByteArray())) != (byte) data) {
            throw new IOException("Invalid response message LRC");
        }

        // Acknowledge the response
        final OutputStream serialOut = this.openOutputStream();
        serialOut.write(CONTROL_ACK);
        serialOut.flush();

        return responseBytes;
    }

    private OutputStream openOutputStream() throws IOException {
        SerialPort sp = this.serialPort;
        if (sp == null) {
            throw new IllegalStateException("Channel is closed");
        }
        return sp.getOutputStream();
    }

    private InputStream openInputStream() throws IOException {
        SerialPort sp = this.serialPort;
        if (sp == null) {
            throw new IllegalStateException("Channel is closed");
        }
        return sp.getInputStream();
    }

    private static byte computeLrc(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        byte lrc = 0;
        final int end = bytes.length - 1;
        for (int i = 1; i < end; i++) {
            lrc ^= bytes[i];
        }
        return lrc;
    }

    static byte[] toAsciiBytes(String s, int maxlen) {
        // Sanity checks
        if (s == null) {
            throw new NullPointerException("message is null");
        }
        if (maxlen < 0) {
            throw new IllegalArgumentException("maxlen is negative");
        }
        final byte[] bytes;
        final int len;
        if ((len = (bytes = s.getBytes(CHARSET)).length) > maxlen) {
            throw new IllegalArgumentException("Message is too long: " + len);
        }
        // All characters must be in the range 0X20 to 0X7E 
        for (byte b : bytes) {
            final int c = b & 0xFF;
            if (c < ' ' || c > '~') {
                throw new IllegalArgumentException("Invalid message byte: " + (char) c + " (" + c + ")");
            }
        }
        return bytes;
    }
}
