/*
 * Holds one exception-handler entry, made of three PCs and a catch type, and writes it as four
 * 16-bit values, eight bytes in all.
 */
package com.fenlavan.tiniconvertor;

import java.io.DataOutputStream;
import java.io.IOException;

public class ExceptionTable {

   int start_pc, end_pc, handler_pc;
   int catch_type;       // index into constant pool

   public ExceptionTable(int start_pc, int end_pc, int handler_pc, int catch_type)
   {
      this.start_pc   = start_pc;
      this.end_pc     = end_pc;
      this.handler_pc = handler_pc;
      this.catch_type = catch_type;
   }     

   public int getCatchType() { return catch_type; }

   /**
    * Always eight bytes, matching what writeEntry writes and returns.
    */
   public int getLength() {
      int retVal=0;
      retVal+=2;  // start_pc
      retVal+=2;  // end_pc
      retVal+=2;  // handler_pc
      retVal+=2;  // catch_tag
      return retVal;
    }

   /**
    * An empty catchClassName writes catch tag 0 instead of a class tag.
    */
   public int writeEntry(DataOutputStream out, JiBDB theJiBDB, String catchClassName)
          throws IOException, JiBDBException
   {
      int retVal=0;

      out.writeShort(start_pc);
      out.writeShort(end_pc);
      out.writeShort(handler_pc);

      // The stored catch_type index is not written. The tag comes from looking up the class name
      // in theJiBDB, and any JiBDBException from that lookup propagates.
      if(catchClassName.length()!=0)
         out.writeShort(theJiBDB.classTag(catchClassName));
      else
         out.writeShort(0);

      retVal+=2; // start_pc
      retVal+=2; // end_pc
      retVal+=2; // handler_pc
      retVal+=2; // catch_tag

      return retVal;
   }
}
