/*
 * Assigns sequential numbers to user native method signatures and serializes them into a byte
 * table: a count byte, one low-byte-first 2-byte offset per method, then each "Native_"-prefixed
 * name with a 2-byte length. Numbers are dense from zero in first-add order, and toByteArray uses
 * them directly as array slots.
 */
package com.fenlavan.tiniconvertor;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class UserNativeMethodTable {
    private int nextMethodNumber = 0;
    private Hashtable methodNumbers = new Hashtable();

    public void addNativeMethod(String method) {
        DebugState.out.println("Trying to add user method: " + method);

        // A repeated signature keeps its first number, so numbers stay contiguous from 0 to size
        // minus one.
        if (methodNumbers.get(method) == null) {
            DebugState.out.println("Adding user method: " + method);

            //  only number if not already done.
            methodNumbers.put(method, new Integer(nextMethodNumber));
            nextMethodNumber++;
        }
    }

    public boolean isNativeMethod(String method) {
        if (methodNumbers.get(method) != null) return true;
        else return false;
    }

    public int methodIndex(String method) {
        Integer ret = (Integer) methodNumbers.get(method);
        if (ret != null) return ret.intValue();
        // Unknown signatures yield -1.
        return -1;
    }

    public byte[] toByteArray() {
        String[] array = new String[methodNumbers.size()];
        int[] offsets = new int[methodNumbers.size()];

        if (array.length == 0) return new byte[0];

        for (Enumeration e = methodNumbers.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Each key must contain '(' because the name is cut there; for example, "foo(I)V"
            // becomes "Native_foo".
            array[((Integer) methodNumbers.get(key)).intValue()] = "Native_" +
                key.substring(0, key.indexOf('('));
        }

        // generate offsets
        int offset = 0;
        for (int i = 0; i < array.length; ++i) {
            // distance from the end of this table entry to its string:
            // the remaining 2-byte entries plus the strings written before it
            offsets[i] = offset + ((array.length - (i + 1)) * 2);
            // For names of lengths 10 and 12, offsets are 0+2=2 and 12+0=12.
            offset += array[i].length() + 2;
        }

        for (int i = 0; i < offsets.length; ++i) {
            DebugState.out.println(array[i] + ":" + (i) + ":" + offsets[i]);
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Only the low 8 bits of the count are written.
        os.write(array.length);

        for (int i = 0; i < offsets.length; ++i) {
            os.write((offsets[i]));
            os.write(offsets[i] >>> 8);
        }

        for (int i = 0; i < array.length; ++i) {
            byte[] bytes = array[i].getBytes();
            os.write(bytes.length);
            os.write(bytes.length >>> 8);
            os.write(bytes, 0, bytes.length);
        }
        return os.toByteArray();
    }
}
