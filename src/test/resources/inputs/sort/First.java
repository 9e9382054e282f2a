/* Test input: its static initializer reads a static field of Second. */
public class First {
    /**
     * This read makes First depend on Second being initialized first.
     */
    static int copy = Second.count;

    public static void main(String[] args) {
    }
}
