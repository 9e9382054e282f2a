/*
 * Parses the body of an Exceptions attribute into an array of constant pool indices. The body is a
 * u2 count followed by that many u2 entries.
 */
package com.fenlavan.tiniconvertor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ExceptionsAttribute {
   int nameIndex;
   int [] exceptions;

   public ExceptionsAttribute(AttributeInfo attribute) throws IOException
   {   
      nameIndex = attribute.nameIndex();


      ByteArrayInputStream byteInput  = new ByteArrayInputStream(attribute.data);
      DataInputStream input = new DataInputStream(byteInput);

      //   number_of_exceptions
      //   u2   index per exception
      int count = input.readUnsignedShort();
      // A count of zero gives an empty array. Data shorter than 2 + 2*count bytes makes
      // readUnsignedShort throw EOFException.
      exceptions = new int[count];

      for (int i=0; i<count; i++)
	 exceptions[i] = input.readUnsignedShort();
   }

   public int getIndex(int i) { return exceptions[i]; }
   public int howMany()       { return exceptions.length; }
   public int nameIndex()     { return nameIndex; }

   /**
    * Reports only the attribute's name index, not its entries.
    */
   public String toString() { return String.valueOf(nameIndex); }
}
