/* Test input for the debug database, compiled with -g. Its line numbers are tested. */
public class Dbg {
    /**
     * Tested line numbers shift if lines above here move.
     */
    static int add(int a, int b) {
        int sum = a + b;
        return sum;
    }

    public static void main(String[] args) {
        add(1, 2);
    }
}
