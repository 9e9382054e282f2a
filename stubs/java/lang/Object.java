/* Stand-in for the device's java.lang.Object: a plain replacement, not the device's library. */
package java.lang;

public class Object {
    public Object() {
    }

    public final native Class getClass();

    public native int hashCode();

    public boolean equals(Object obj) {
        return this == obj;
    }
}
