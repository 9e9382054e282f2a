package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A field_info structure. name and descriptor stay null until copyStringsToStructures is called.
 */
public class FieldInfo {
  int      accessflags, descriptorIndex, nameIndex;
  String   name, descriptor;
  int      fieldLength=0;
  AttributeInfo   attributes[];

  boolean staticField=false, instanceField=false;

  public static final int cPublic    = 0x01,
                          cPrivate   = 0x02,
                          cProtected = 0x04,
                          cStatic    = 0x08,
                          cFinal     = 0x10,
                          cVolatile  = 0x40,
                          cTransient = 0x80;

    /**
       Creates a new FieldInfo object given an input stream positioned at
       the beginning of a field_info structure.
     */
    public FieldInfo(DataInputStream input, ConstantPool pool) throws IOException
    {
	// Only the indices are read here; the strings are resolved later from the pool.
	accessflags     = input.readUnsignedShort();
	nameIndex       = input.readUnsignedShort();
	descriptorIndex = input.readUnsignedShort();

	// attributes
	int count = input.readUnsignedShort();
	attributes = new AttributeInfo[count];
	// Counts the four u2 header values, including the attribute count.
	fieldLength+=8;
	for (int i = 0; i < attributes.length; i++)
	{
	    attributes[i] = new AttributeInfo(input);
	    // fieldLength is the size as read. getLength recomputes from the current attributes, so
	    // the two differ after stripAttributes.
	    fieldLength+=attributes[i].getAttributeLength();
	}
    }

    /**
       Given a constant pool, copies the strings for this structure
       to instance variables.
     */
    public void copyStringsToStructures(ConstantPool pool)
    {
	// Both indices must refer to UTF8 entries in this pool.
	name       = pool.readUTF8(nameIndex);
	descriptor = pool.readUTF8(descriptorIndex);
    }

    /** 
     * Returns the field descriptor.
     */
    public String descriptor() { return descriptor; }

    /** 
     * Returns the field descriptor index.
     */
    public int descriptorIndex() { return descriptorIndex; }

    /**
       Returns the length of the field structure, in bytes.
     */
    public int getFieldLength() {
       return fieldLength;
    }

    /**
     * Returns the length of data in bytes to be written out when this 
     * field is written to disk
     */
    public int getLength() throws IOException
    {
	int retVal = 0;

	retVal += 2;   // access_flags
	retVal += 2;   // name_index
	retVal += 2;   // descriptor_index
	retVal += 2;   // attributes_count

	// attributes
	for (int i = 0; i < attributes.length; i++)
	    retVal += attributes[i].getLength();

	return retVal;
    }

    /**
       @return true if this is an 8-byte field, i.e. a double or a long
     */
    public boolean isDoubleSize()
    {
	// descriptor must already be resolved and non-empty. J is long and D is double, both taking
	// two slots.
	if (descriptor.charAt(0) == 'J' || descriptor.charAt(0) == 'D')
	    return true;
	else
	    return false;
    }

    /**
       @param descrip Field descriptor, as String
       @return true if this is an 8-byte field, i.e. a double or a long
     */
    public static boolean isDoubleSize(String descrip)
    {
	if (descrip.charAt(0) == 'J' || descrip.charAt(0) == 'D')
	    return true;
	else
	    return false;
    }

  public boolean isFinal()      { return (accessflags & cFinal)     != 0; }
  /**
   * This flag, like staticField, is set by callers and is not derived from the static bit in
   * accessflags.
   */
  public boolean isInstanceField() { return instanceField; }


  public boolean isPrivate()    { return (accessflags & cPrivate)   != 0; }
  public boolean isProtected()  { return (accessflags & cProtected) != 0; }
  public boolean isPublic()     { return (accessflags & cPublic)    != 0; }
  public boolean isStatic()     { return (accessflags & cStatic)    != 0; }
  public boolean isStaticField() { return staticField; }
  public boolean isTransient()  { return (accessflags & cTransient) != 0; }
  public boolean isVolatile()   { return (accessflags & cVolatile)  != 0; }


  public String name() { return name; }
  public int    nameIndex() { return nameIndex; }


    /**
       Force external calls to indicate whether or not they 
       are an instance field.
     */

    public void setInstanceField(boolean value)
    {
	instanceField = value;
    }

    /**
       Force external calls to indicate whether or not they 
       are a static field.
     */

    public void setStaticField(boolean value)
    {
	staticField = value;
    }

    /**
       Removes all attributes from this field.
     */
  public void stripAttributes()
  {
    // fieldLength keeps the size as read; getLength and writeEntry reflect the removal.
    attributes=new AttributeInfo[0];
  }

  /**
     Write the fields of this item to the output stream, in the format of
     a field_info structure (see JVM specification)
  */
  public int writeEntry(DataOutputStream output) throws IOException
  {
    int retVal=0;

    output.writeShort(accessflags);
    output.writeShort(nameIndex);
    output.writeShort(descriptorIndex);
    // The attribute count is written as u2, so more than 65535 attributes would be truncated.
    output.writeShort(attributes.length);

    retVal+=8;
    for(int loop=0;loop<attributes.length;loop++)
      retVal+=attributes[loop].writeEntry(output);

    return retVal;
  }
}
