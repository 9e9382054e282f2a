/* Stand-in for the device's java.lang.Exception: a plain replacement, not the device's library. */
package java.lang;

public class Exception extends Throwable {
    public Exception() {
    }

    public Exception(String message) {
        super(message);
    }
}
