/* Stand-in for the device's java.lang.Class: a plain replacement, not the device's library. */
package java.lang;

/*
 * Its file sorts first, so it takes class tag 0 and no exception class does: an exception
 * table's catch tag 0 means "any".
 */
public final class Class {
    private Class() {
    }
}
