/* Test input: First's static initializer needs this class. */
public class Second {
    /**
     * Removing this field breaks First's static initializer, which reads it.
     */
    static int count = 3;
}
