/* Stand-in for the device's java.lang.Runnable: a plain replacement, not the device's library. */
package java.lang;

public interface Runnable {
    public void run();
}
