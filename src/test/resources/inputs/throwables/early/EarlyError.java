/* Test input: an exception class whose static initializer reads a static field of late.Holder. */
package early;

public class EarlyError extends Exception {
    /**
     * This read makes EarlyError depend on Holder in another package.
     */
    static int code = late.Holder.base;
}
