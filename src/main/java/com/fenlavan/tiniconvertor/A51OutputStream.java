package com.fenlavan.tiniconvertor;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Writes each byte as assembler data: DB lines of hex literals such as 0A5H, at most 16 to a line.
 */
public class A51OutputStream extends OutputStream {
    static final int BYTESPERLINE = 16;

    PrintWriter out;
    // bytes already written on the current DB line; 0 means the next byte starts a new line
    int counter = 0;

    public A51OutputStream(PrintWriter out) {
        this.out = out;
    }

    public void write(int b) {
        String hex = Integer.toHexString(b & 0xFF).toUpperCase();

        if (counter == 0)
            out.print("\tDB\t");
        else
            out.print(", ");
        // Every literal gets three hex digits, the first always 0, so it starts with a digit: 0x0A
        // gives 00AH and 0xA5 gives 0A5H.
        out.print((hex.length() < 2 ? "00" : "0") + hex + "H");

        counter++;
        // The sixteenth byte ends the line, so the next byte opens a new DB line.
        if (counter == BYTESPERLINE)
            resetCounter();
    }

    /**
     * Ends the current DB line, if one is open, so that the next byte starts a new one.
     */
    public void resetCounter() {
        if (counter != 0)
            out.println();
        counter = 0;
    }

    public void flush() {
        out.flush();
    }

    public void close() {
        out.close();
    }
}
