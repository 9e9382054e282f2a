/* Stand-in for the device's java.lang.Thread: a plain replacement, not the device's library. */
package java.lang;

public class Thread implements Runnable {
    /* The static initializer makes a ThreadGroup, so this class depends on that one. */
    static ThreadGroup mainGroup = new ThreadGroup();

    private Runnable target;

    public Thread() {
    }

    public Thread(Runnable target) {
        this.target = target;
    }

    public void run() {
        if (target != null)
            target.run();
    }

    public native void start();
}
