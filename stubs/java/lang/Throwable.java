/* Stand-in for the device's java.lang.Throwable: a plain replacement, not the device's library. */
package java.lang;

public class Throwable {
    private String message;

    public Throwable() {
    }

    public Throwable(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
