/* Test input: switches inside a try/catch, a long constant and a synchronized method. */
public class Conv {
    /**
     * Exceeds int range, so it needs a long constant.
     */
    static long big = 123456789012L;

    static int pick(int k) {
        try {
            switch (k) {
            case 1: return 10;
            case 2: return 20;
            case 3: return 30;
            }
            // Unlike 1 to 3 above, cases 5 and 5000 are sparse.
            switch (k) {
            case 5: return 1;
            case 5000: return 2;
            }
            return k;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Long v takes locals 1-2, putting w in local 3.
     */
    synchronized int twice(long v, int w) {
        return w + w;
    }

    public static void main(String[] args) {
        new Conv().twice(big, pick(args.length));
    }
}
