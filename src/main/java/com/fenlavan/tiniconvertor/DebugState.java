package com.fenlavan.tiniconvertor;

import java.io.PrintStream;

/**
 * Record setting for debugging
 */
public class DebugState {
   public static boolean debugOn=false; // set true for debug

   public static boolean messagesOn=false; // set true for debug

   /**
    * Null until assigned elsewhere; nothing in this class sets it.
    */
   public static PrintStream out;
}
