/*
 * Stand-in for javax.comm's PortInUseException: javax.comm is not served by any registry, so stubs/javax/comm
 * holds a small replacement, with only the members that poslib calls, on top of jSerialComm.
 */
package javax.comm;

public class PortInUseException extends Exception {

    private static final long serialVersionUID = 1L;

    public PortInUseException(String message) {
        super(message);
    }
}
