/* Stand-in for the device's java.lang.String: a plain replacement, not the device's library. */
package java.lang;

public final class String {
    private char[] value;

    public String() {
        value = new char[0];
    }

    public int length() {
        return value.length;
    }
}
