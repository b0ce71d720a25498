/*
 * Stand-in for javax.comm's CommPort: javax.comm is not served by any registry, so stubs/javax/comm
 * holds a small replacement, with only the members that poslib calls, on top of jSerialComm.
 */
package javax.comm;

public abstract class CommPort {

    public abstract void close();
}
