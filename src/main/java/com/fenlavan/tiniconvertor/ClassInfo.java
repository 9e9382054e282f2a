/*
 * Holds one CONSTANT_Class entry of a constant pool: its tag and the pool index of the class name.
 * The name string stays null until copyStringsToStructures looks it up in a ConstantPool.
 */
package com.fenlavan.tiniconvertor;

/**
 *  Holds a CONSTANT_Class entry of a constant pool
 **/
public class ClassInfo
{
  int tag, nameIndex;

  String name;

  /*
  ConstantPool.CONSTANT_Class
  Constant_Class_info {
  u1 tag
  u2 name_index
  }
  */

  //-----------------------------------------------------------------------
  // ClassInfo(tag, nameIndex)
  //-----------------------------------------------------------------------
  public ClassInfo(int tag, int nameIndex) {
    this.tag = tag;
    this.nameIndex = nameIndex;
  }

  //-----------------------------------------------------------------------
  // copyStringsToStructures(pool)
  //-----------------------------------------------------------------------
  public void copyStringsToStructures(ConstantPool pool) {
    // nameIndex must refer to a UTF8 entry in the same pool; this sets the name that name()
    // returns.
    name = pool.readUTF8(nameIndex);
  }
  
  //-----------------------------------------------------------------------
  // getLength()
  //-----------------------------------------------------------------------
  public int getLength() {
    // Three bytes: a one-byte tag plus a two-byte name index, as in the structure comment above.
    return 3;
  }
  
  //-----------------------------------------------------------------------
  // name()
  //-----------------------------------------------------------------------
  public String name() {
    return name;
  }
  
  //-----------------------------------------------------------------------
  // nameIndex()
  //-----------------------------------------------------------------------
  public int nameIndex() {
    return nameIndex;
  }
 
  public String toString() {
    // Prints the index, not the name, so it works before copyStringsToStructures has run.
    return String.valueOf(nameIndex);
  }
}
