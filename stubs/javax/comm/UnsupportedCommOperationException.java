/*
 * Stand-in for javax.comm's UnsupportedCommOperationException: javax.comm is not served by any registry, so stubs/javax/comm
 * holds a small replacement, with only the members that poslib calls, on top of jSerialComm.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
