/*
 * Reads a class file's constant pool from a stream into an array of PoolEntry objects that uses
 * the class file's own numbering. Slot 0 and the slot after each long or double are left null.
 * Most methods forward to the entry at a given index for reading, writing or mark state.
 * getLength, getModifiedLength and toString all walk the array with the same long/double skip, so
 * they never touch the null slots. getLength gives the full serialized size including the count.
 * getModifiedLength sums only the entries that are currently marked.
 */
package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  Implements a constant pool
 **/
public class ConstantPool
{
  /**
   * Callers must not pass index 0 or the second slot of a long or double to the per-index methods,
   * because those slots are null.
   */
  PoolEntry thePool[];

  /**
   * Byte size measured once at construction (2 for the count plus every entry's length); getLength
   * recomputes the size from the current entries instead of reading this field.
   */
  short poolLength;


  /**
   * Filled on first use by toString and shared by all pools.
   */
  static String lineSeparator;

  //-----------------------------------------------------------------------
  // ConstantPool(classInput)
  //-----------------------------------------------------------------------
  public ConstantPool(DataInputStream classInput) throws IOException {
    super();

    poolLength=0;

    // The class-file count is one more than the last usable index; for example, a count of 5 means
    // entries 1 to 4, so slot 0 of the array is never filled.
    int poolCount = classInput.readUnsignedShort();

    // Two bytes for the count field itself.
    poolLength+=2;

    thePool = new PoolEntry[poolCount];

    for(int i=1; i<poolCount; i++) {
      thePool[i] = new PoolEntry(classInput);

      poolLength+=thePool[i].getPoolEntryLength();

      // Example: a long at index 3 makes the loop go on to 5, leaving thePool[4] null, so that
      // later indices still match the class file's numbering.
      if(thePool[i].tag == PoolEntry.cDouble ||
      thePool[i].tag == PoolEntry.cLong)
        i++; /* Longs and Doubles take up two entries */
    }
  }

  //-----------------------------------------------------------------------
  // getLength()
  //-----------------------------------------------------------------------
  public
  int getLength() {
    int newPoolLength;
    // Starts at 2 for the count field, matching the constructor's sum.
    newPoolLength=2;
    for(int i=1; i<this.thePool.length; i++)
    {
      newPoolLength+=thePool[i].getPoolEntryLength();
      if(thePool[i].tag == PoolEntry.cDouble ||
      thePool[i].tag == PoolEntry.cLong)
        i++; /* Longs and Doubles take up two entries */

    }
    return newPoolLength;
  }

  //-----------------------------------------------------------------------
  // getModifiedLength()
  //-----------------------------------------------------------------------
  public
  int getModifiedLength()
  {
    int newPoolLength=0;

    for(int i=1; i<this.thePool.length; i++)
    {
      // Only marked entries count, and no bytes are added for a count field, unlike getLength.
      if(thePool[i].isMark())
      {
        newPoolLength+=thePool[i].getModifiedLength();
      }
      // The skip is applied whether or not the long or double is marked, so its empty second slot
      // is never read.
      if(thePool[i].tag == PoolEntry.cDouble ||
         thePool[i].tag == PoolEntry.cLong)
      {
        i++; /* Longs and Doubles take up two entries */
      }
    }
    return newPoolLength;
  }
  
  //-----------------------------------------------------------------------
  // howMany()
  //-----------------------------------------------------------------------
  public
  int howMany() {
    // This includes the unused slot 0, so it equals the count read from the stream, not the number
    // of entries.
    return thePool.length;
  }
  
  //-----------------------------------------------------------------------
  // isMark(index)
  //-----------------------------------------------------------------------
  public
  boolean isMark(int index) {
    // index must name a filled slot; this holds for every per-index method below.
    return thePool[index].isMark();
  }

  //-----------------------------------------------------------------------
  // mark(index)
  //-----------------------------------------------------------------------
  public
  void mark(int index) {
    thePool[index].mark();
  }

  //-----------------------------------------------------------------------
  // read(index)
  //-----------------------------------------------------------------------
  public
  PoolEntry read(int index) {
    return thePool[index];
  }

  //-----------------------------------------------------------------------
  // readArray(index)
  //-----------------------------------------------------------------------
  public
  byte[] readArray(int index) {
    return thePool[index].readArray();
  }

  //-----------------------------------------------------------------------
  // readClassInfo(index)
  //-----------------------------------------------------------------------
  public
  ClassInfo readClassInfo(int index) {
    return thePool[index].readClassInfo();
  }

  //-----------------------------------------------------------------------
  // readInteger(index)
  //-----------------------------------------------------------------------
  public
  int readInteger(int index) {
    return thePool[index].readInteger();
  }

  //-----------------------------------------------------------------------
  // readInterfaceMethodRef(index)
  //-----------------------------------------------------------------------
  public
  RefInfo readInterfaceMethodRef(int index) {
    return thePool[index].readInterfaceMethodRef();
  }

  //-----------------------------------------------------------------------
  // readMethodRef(index)
  //-----------------------------------------------------------------------
  public
  RefInfo readMethodRef(int index) {
    return thePool[index].readMethodRef();
  }

  //-----------------------------------------------------------------------
  // readNameAndType(index)
  //-----------------------------------------------------------------------
  public
  NameAndType readNameAndType(int index) {
    return thePool[index].readNameAndType();
  }
  
  //-----------------------------------------------------------------------
  // readUTF8(index)
  //-----------------------------------------------------------------------
  public
  String readUTF8(int index) {
    return thePool[index].readUTF8();
  }

  //-----------------------------------------------------------------------
  // toString()
  //-----------------------------------------------------------------------
  public String toString() {
    String stringOut="";

    // Read lazily, on the first call only.
    if(lineSeparator==null) {
      lineSeparator = System.getProperty("line.separator");
    }
    for(int i=1; i<thePool.length; i++) {
      // Each entry gives one line such as "1:  " followed by the entry's text; the empty second
      // slots of longs and doubles produce no line.
      stringOut=stringOut+i+":  "+thePool[i].toString()+lineSeparator;
      if(thePool[i].tag == PoolEntry.cDouble ||
         thePool[i].tag == PoolEntry.cLong) {
        i++; /* Longs and Doubles take up two entries */
      }
    }
    return stringOut;
  }

  //-----------------------------------------------------------------------
  // unmark(index)
  //-----------------------------------------------------------------------
  public
  void unmark(int index) {
    thePool[index].unmark();
  }

  //-----------------------------------------------------------------------
  // writeArray(index, array)
  //-----------------------------------------------------------------------
  public void writeArray(int index,byte[] array) {
    thePool[index].writeArray(array);
  }
  
  //-----------------------------------------------------------------------
  // writeEntry(index, output, db, methodStrings, stringBlock,
  //            className, verbose, unmt)
  //-----------------------------------------------------------------------
  public int writeEntry(int index, DataOutputStream output, JiBDB db,
      String[] methodStrings,String[] stringBlock,String className,
      boolean verbose,
    UserNativeMethodTable unmt) throws IOException,
      DisassemblerException,JiBDBException {
    // Returns whatever the entry's own writeEntry reports; the database, string tables, class name
    // and native method table are passed through unchanged.
    return thePool[index].writeEntry(output, db, methodStrings,stringBlock,
                                     className,verbose,unmt);
  }
  
  //-----------------------------------------------------------------------
  // writeUTF8(index, theString)
  //-----------------------------------------------------------------------
  public
  void writeUTF8(int index, String theString) {
    thePool[index].writeUTF8(theString);
  }
}
