package com.fenlavan.tiniconvertor;

/**
 * Class access flags of a class file, as Disassembler.readAccessFlags reads them.
 */
public class Constants {
    /**
     * These are class file format values, and the flags combine by bitwise OR.
     */
    public static final int ACC_PUBLIC    = 0x0001;
    public static final int ACC_FINAL     = 0x0010;
    public static final int ACC_SUPER     = 0x0020;
    public static final int ACC_INTERFACE = 0x0200;
    public static final int ACC_ABSTRACT  = 0x0400;
}
