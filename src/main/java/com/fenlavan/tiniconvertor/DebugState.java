package com.fenlavan.tiniconvertor;

import java.io.PrintStream;

/**
 * Record setting for debugging
 */
public class DebugState {
   public static boolean debugOn=false; // set true for debug

   public static boolean messagesOn=false; // set true for debug

   /**
    * Starts as System.out; the programs that print elsewhere assign their own stream.
    */
   public static PrintStream out = System.out;
}
