/* Test input: its file sorts after the stand-in library. */
package late;

public class Holder {
    /**
     * Must stay public: EarlyError in another package reads it.
     */
    public static int base = 7;
}
