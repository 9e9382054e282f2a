package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One attribute_info structure of a class file: a u2 name index, a u4 length and that many bytes.
 * The operations on a Code attribute are done by a CodeAttribute made from this one.
 */
public class AttributeInfo
{
  int nameIndex;
  /** The attribute_length as read. */
  int attributeLength;
  /** The bytes after the six-byte header. */
  byte[] data;
  /** Null until copyStringsToStructures runs. */
  String name;

  public AttributeInfo(DataInputStream input) throws IOException
  {
    nameIndex = input.readUnsignedShort();
    // readInt is signed, so a length of 2^31 or more comes out negative and the array allocation
    // below throws.
    attributeLength = input.readInt();
    data = new byte[attributeLength];
    input.readFully(data);
  }

  public void copyStringsToStructures(ConstantPool pool)
  {
    // name stays null until this runs, and name() returns it as it is.
    name = pool.readUTF8(nameIndex);
  }

  /**
   * Size as read, the six-byte header included.
   */
  public int getAttributeLength()
  {
    return 6 + attributeLength;
  }

  public byte[] getInfoArray()
  {
    return data;
  }

  /**
   * Size as it would be written now, the six-byte header included.
   */
  public int getLength()
  {
    return 6 + data.length;
  }

  public String name()
  {
    return name;
  }

  public int nameIndex()
  {
    return nameIndex;
  }

  /**
   * Writes the attribute back in class-file form and returns the bytes written.
   */
  public int writeEntry(DataOutputStream output) throws IOException
  {
    output.writeShort(nameIndex);
    // The length written is that of data now, not the length that was read.
    output.writeInt(data.length);
    output.write(data);
    return getLength();
  }

  /**
   * Reads this attribute as a Code attribute; malformed data becomes a DisassemblerException.
   */
  CodeAttribute codeAttribute()
  {
    // A new CodeAttribute is parsed from data on every call, so each method below reparses the
    // whole body.
    try
    {
      return new CodeAttribute(this);
    }
    catch (IOException e)
    {
      // This turns the checked IOException into an unchecked one; data that ends early raises an
      // EOFException here.
      throw new DisassemblerException("Malformed Code attribute: " + e);
    }
  }

  public String[] getExceptionTableClassNames(ConstantPool pool)
  {
    return codeAttribute().getExceptionTableClassNames(pool);
  }

  public int get16BitConstantPoolOffsetCount()
  {
    return codeAttribute().get16BitConstantPoolOffsetCount();
  }

  public int getModifiedLength()
  {
    return codeAttribute().getModifiedLength();
  }

  public boolean isFieldReferenced(String fieldName, ConstantPool pool)
  {
    return codeAttribute().isFieldReferenced(fieldName, pool);
  }

  public void markClassInfoRefs(ConstantPool pool)
  {
    codeAttribute().markClassInfoRefs(pool);
  }

  public void verifyByteCodes()
  {
    codeAttribute().verifyByteCodes();
  }

  /**
   * Writes this Code attribute converted for the device; see CodeAttribute.writeEntry.
   */
  public int writeEntry(DataOutputStream output, int numArgs, boolean isSynchronized,
                        int[] poolEntryTranslation, JiBDB bdb, String[] exceptionTableClassNames)
    throws IOException, JiBDBException
  {
    return codeAttribute().writeEntry(output, numArgs, isSynchronized, poolEntryTranslation,
                                      bdb, exceptionTableClassNames);
  }
}
