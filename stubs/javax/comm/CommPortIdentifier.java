/*
 * Stand-in for javax.comm's CommPortIdentifier: javax.comm is not served by any registry, so
 * stubs/javax/comm holds a small replacement, with only the members that poslib calls, on top of
 * jSerialComm. A port name is the path of a serial device, such as /dev/ttyS0 or a pty link.
 */
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;

    /** Canonical paths of the ports this process holds open. */
    private static final Set<String> openPorts = new HashSet<>();

    private final String portName;

    private CommPortIdentifier(String portName) {
        this.portName = portName;
    }

    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        if (!new File(portName).exists()) {
            throw new NoSuchPortException("No such port: " + portName);
        }
        return new CommPortIdentifier(portName);
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    /**
     * Opens the port. The timeout is not waited: a port already open, here or by another process,
     * gives PortInUseException at once.
     */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        final String key;
        try {
            key = new File(portName).getCanonicalPath();
        } catch (IOException e) {
            throw new PortInUseException(portName + ": " + e.getMessage());
        }
        synchronized (openPorts) {
            if (!openPorts.add(key)) {
                throw new PortInUseException("Port is owned by this process: " + portName);
            }
        }
        final com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(key);
        if (!port.openPort()) {
            release(key);
            throw new PortInUseException("Port could not be opened: " + portName);
        }
        return new SerialPort(port, key);
    }

    static void release(String key) {
        synchronized (openPorts) {
            openPorts.remove(key);
        }
    }
}
