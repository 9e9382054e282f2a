/* Test input compiled with -g:none, so its class file has no SourceFile attribute. */
public class NoSource {
    /**
     * Recompiling with -g would add the attribute this input must lack.
     */
    static int one() {
        return 1;
    }
}
