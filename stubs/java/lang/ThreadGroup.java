/* Stand-in for the device's java.lang.ThreadGroup: a plain replacement, not the device's library. */
package java.lang;

public class ThreadGroup {
    public ThreadGroup() {
    }

    /**
     * Does nothing, unlike Java's, which reports the error.
     */
    public void uncaughtException(Thread t, Throwable e) {
    }
}
