/*
 * Stand-in for javax.comm's SerialPort: javax.comm is not served by any registry, so
 * stubs/javax/comm holds a small replacement, with only the members that poslib calls, handing
 * the work on to a jSerialComm port.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort extends CommPort {

    public static final int DATABITS_8 = 8;

    public static final int STOPBITS_1 = 1;

    public static final int PARITY_NONE = 0;

    private final com.fazecast.jSerialComm.SerialPort port;

    private final String key;

    private boolean receiveTimeoutEnabled;

    private final InputStream in = new InputStream() {
        /** Returns -1 when no byte comes within the receive timeout. */
        @Override
        public int read() throws IOException {
            final byte[] b = new byte[1];
            return port.readBytes(b, 1) == 1 ? b[0] & 0xFF : -1;
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (port.writeBytes(b, len, off) != len) {
                throw new IOException("Write failed on " + key);
            }
        }
    };

    SerialPort(com.fazecast.jSerialComm.SerialPort port, String key) {
        this.port = port;
        this.key = key;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        // javax.comm's STOPBITS_1 and PARITY_NONE have the same values as jSerialComm's.
        if (!port.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
            throw new UnsupportedCommOperationException("Parameters refused by " + key);
        }
    }

    public void enableReceiveTimeout(int timeoutMs) throws UnsupportedCommOperationException {
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeoutMs, 0)) {
            throw new UnsupportedCommOperationException("Timeout refused by " + key);
        }
        receiveTimeoutEnabled = true;
    }

    public boolean isReceiveTimeoutEnabled() {
        return receiveTimeoutEnabled;
    }

    public InputStream getInputStream() throws IOException {
        return in;
    }

    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    @Override
    public void close() {
        port.closePort();
        CommPortIdentifier.release(key);
    }
}
