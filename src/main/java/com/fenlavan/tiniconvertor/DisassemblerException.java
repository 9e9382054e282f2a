/*
 * Unchecked exception whose toString returns only the reason text, or a fixed default message.
 */
package com.fenlavan.tiniconvertor;

public class DisassemblerException extends RuntimeException {
    String reason;

    DisassemblerException() { reason=new String("Unknown JiB Database Exception."); }

    DisassemblerException(String reason) { this.reason=new String(reason); }

    public String toString() { return new String(reason); }
}
