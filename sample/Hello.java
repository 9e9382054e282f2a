/* Sample application for the stand-in library in stubs/: a thread runs it and counts its runs. */
public class Hello implements Runnable {
    static int runs;

    public void run() {
        // Stores checksum's result, not runs + 1, as the new count.
        runs = checksum(runs + 1);
    }

    static native int checksum(int seed);

    public static void main(String[] args) {
        Thread t = new Thread(new Hello());
        t.start();
    }
}
