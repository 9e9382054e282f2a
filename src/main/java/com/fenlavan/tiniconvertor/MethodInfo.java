package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Represents a "method_info" structure
 * from the <i>Java Virtual Machine Specification</i>.
 */

public class MethodInfo
{
  /** The method's access flags */
  int accessflags;
  /** The ConstantPool index for the method's name */
  int nameIndex;
  /** The name of the method */
  private String name;
  /** The ConstantPool index for the method's descriptor */
  int descriptorIndex;
  /** The number of arguments the method has */
  int numberOfArgs = 0;
  /** The descriptor of the method */
  private String descriptor;
  /** Attributes of the method (often only the code attributes) */
  AttributeInfo [] attributes;
  /** The length of this method_info structure */
  int methodInfoLength;
  /** Offset of the code attribute for this method.*/
  int CodeOffset = 0;
  /** Offset of the exceptions attribute for this method.*/
  int ExceptionOffset = 0;
  /** Class names from the exception table of the code attribute */
  String [] ExceptionTableClassNames;

  /** The public access flags.*/
  public final static int cPublic       = 0x0001; // 0
  /** The private access flags.*/
  public final static int cPrivate      = 0x0002; // 1
  /** The protected access flags.*/
  public final static int cProtected    = 0x0004; // 2
  /** The static access flags.*/
  public final static int cStatic       = 0x0008; // 3
  /** The final access flags.*/
  public final static int cFinal        = 0x0010; // 4
  /** The synchronized access flags.*/
  public final static int cSynchronized = 0x0020; // 5
  /** The native access flags.*/
  public final static int cNative       = 0x0100; // 8
  /** The abstract access flags.*/
  public final static int cAbstract     = 0x0400; // 10

  /** Creates a MethodInfo object from the supplied
   * data input stream and the supplied constant pool.
   * This functions just copies the data from the DataInputStream.
   *
   * @param input the <code>DataInputStream</code> from which to
   *          create the MethodInfo
   * @param pool the ConstantPool from which attribute names
   *              will be resolved.
   * @exception java.io.IOException
   * @see DataInputStream
   * @see ConstantPool
   */
  public MethodInfo( DataInputStream input, ConstantPool pool )
    throws java.io.IOException
  {
    // Reads the fixed method_info header, then each attribute in stream order. The stream must be
    // positioned at the start of a method_info, and it is left just past the last attribute.
    accessflags = input.readUnsignedShort();
    nameIndex = input.readUnsignedShort();
    descriptorIndex = input.readUnsignedShort();
    attributes = new AttributeInfo[input.readUnsignedShort()];
    // The four u2 header fields (access flags, name index, descriptor index, attributes count)
    // take 8 bytes, so the first attribute starts at offset 8.
    methodInfoLength = 8;
    for (int i = 0;i < attributes.length;i++)
    {
      attributes[i] = new AttributeInfo( input );

      // Names are resolved through the pool here because copyStringsToStructures has not run yet.
      String attributeName = pool.readUTF8(attributes[i].nameIndex);
      if (attributeName.equals("Code"))
      {
        // This is taken before the attribute's own length is added, so it is the attribute's start
        // relative to the method_info. Real offsets are at least 8, so 0 means there is no Code
        // attribute. If two Code attributes appear, the later one wins.
        CodeOffset = methodInfoLength;
      }
      if (attributeName.equals("Exceptions"))
      {
        ExceptionOffset = methodInfoLength;
      }

      methodInfoLength += attributes[i].getAttributeLength();
    }
  }

  /** Adds the line number table for a method to the code
   * stored in the specified DebugBench module.
   *
   * @param module the module to which this line number table will be
   *             added.
   * @param pool the ConstantPool from which attribute names will be
   *             resolved
   */
  public void addLineNumberTable(DBMethodItem module, ConstantPool pool)
  {
    for (int i = 0;i < attributes.length;i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        try
        {
          // Each call wraps the Code attribute in a fresh CodeAttribute. A conversion IOException
          // is only logged, so the module is left without the table and the call does not fail.
          CodeAttribute codeAttribute = new CodeAttribute(attributes[i]);
          codeAttribute.addLineNumberTable(module, pool);
        }
        catch (java.io.IOException ioe)
        {
          DebugState.out.println("Problem converting to CodeAttribute "+ioe.toString());
        }
      }
    }
  }

   /** Adds the debug local variable information for a
   * method to the specified DebugBench module.
   *
   * @param module the DebugBench module to which the info
   *          should be added.
   * @param pool the ConstantPool from which attribute names
   *          will be resolved
   */
  public void addLocalVariableTable(DBMethodItem module, ConstantPool pool)
  {
    for (int i = 0;i < attributes.length;i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        try
        {
          CodeAttribute codeAttribute = new CodeAttribute(attributes[i]);
          codeAttribute.addLocalVariableTable(module,pool);
        }
        catch (java.io.IOException ioe)
        {
          DebugState.out.println("Problem converting to CodeAttribute "+ioe.toString());
        }
      }
    }
  }

  /** Calculates the number of arguments for this method
   * based on its descriptor.
   *
   * @param descriptor the descriptor to use for argument
   *          calculation
   * @return the number of arguments in the descriptor
   */
  public static int calcNumberOfArgs(String descriptor)
  {
    // Counts argument slots, not parameters, because long and double take two slots. The receiver
    // of an instance method is not counted. For example, "(I)V" gives 1,
    // "([I[Ljava/lang/Object;)V" gives 2, and "(JJ[Ljava/lang/String;)V" gives 2+2+1 = 5.
    int numArgs = 0;
    int start = descriptor.indexOf('(');
    // With no '(' the result is 0. With no ')' the end is -1, so the loop never runs and the
    // result is also 0.
    if (start < 0 )
    {
      return 0;
    }
    int end = descriptor.lastIndexOf(')');
    for (int idx=start+1; idx < descriptor.length() && idx < end; idx++)
    {
      switch ( descriptor.charAt(idx) )
      {
        case 'I':
        case 'C':
        case 'F':
        case 'B':
        case 'S':
        case 'Z':
          numArgs++;
          break;
        case 'J':
        case 'D':
          numArgs+=2;
          break;
        case 'L':
          numArgs++;
          // Jumps to the ';' that closes the class name, and the loop increment then steps past
          // it. If the ';' is missing, the scan ends.
          int newIdx = descriptor.indexOf(';',idx);
          if (newIdx < 0 )
          {
            newIdx = descriptor.length();
          }
          idx = newIdx;
          break;
        case '[':
          // An array of any dimension or element type is one reference, so it takes one slot.
          numArgs++;
          idx++;
          while (descriptor.charAt(idx) == '[')
          {
            idx++;
          }
          // A primitive element type is left for the loop increment to skip. A class element type
          // is skipped up to its ';'.
          if (descriptor.charAt(idx) == 'L')
          {
            int newIdx2 = descriptor.indexOf(';',idx);
            if (newIdx2 < 0 )
            {
              newIdx2=descriptor.length();
            }
            idx = newIdx2;
          }
        break;
        // The scan stops at ')', so the return type is never reached here. Any other character
        // means the parameter list is malformed; it is logged and then thrown.
        default:
          DebugState.out.println("MethodInfo.calcNumberOfArgs() Could not calc args for "+
                                 descriptor.charAt(idx)+" in "+descriptor);
          throw new DisassemblerException("MethodInfo.calcNumberOfArgs() Could not calc args for "+
                                          descriptor.charAt(idx)+" in "+descriptor);
      }
    }
    return numArgs;
  }

  /** Checks the references made by the code attribute of this method.
   *
   * @param references Hashtable containing a namespace lookup table
   *          to keep references to classes.
   * @param pool ConstantPool from the containing class
   * @param thisClass name of the class containing this method
   * @return the result of the code attribute's check,
   *           or true if there is no code attribute
   */
  public boolean checkReferences(Hashtable references,
                                ConstantPool pool,
                                String thisClass) // see if method is referenced
  {
    // Only the first Code attribute decides the result. If it cannot be converted, the failure is
    // logged and the method counts as passing (true).
    for (int i = 0;i < attributes.length;i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        try
        {
          CodeAttribute codeAttribute = new CodeAttribute(attributes[i]);
          return codeAttribute.checkReferences(references,pool,thisClass);
        }
        catch (java.io.IOException ioe)
        {
          DebugState.out.println("Problem converting to CodeAttribute 1 "+ioe.toString());
        }
      }
    }
    return true;
  }

  /** Caches the method name and descriptor from the ConstantPool,
   * lets the attributes cache their strings and stores the
   * exception table class names of the code attribute.
   *
   * @param pool constantPool containing utf8 strings to be cached.
   * @exception DisassemblerException thrown when an error occurs.
   */
  public void copyStringsToStructures(ConstantPool pool)
    throws DisassemblerException
  {
    // This must run before name(), descriptor() or writeEntry(). Until then the cached strings are
    // null, and writeEntry fails when it counts arguments.
    name = pool.readUTF8(nameIndex);
    descriptor = pool.readUTF8(descriptorIndex);

    for (int i = 0;i < attributes.length;i++)
    {
      attributes[i].copyStringsToStructures(pool);
      if (attributes[i].name().equals("Code"))
      {
          // Exception table class names come only from the Code attribute. They stay null for
          // methods without one, such as abstract or native methods.
          ExceptionTableClassNames = attributes[i].getExceptionTableClassNames(pool);
      }
    }
  }

  /** Gets the Method Descriptor.
   * <p>
   * <p>
   * Example:
   * <xmp>
   *  (<param-type><param-type>)<return-type>
   *  ([I[Ljava/lang/Object;)V
   *  ()V
   *  (I)V
   *  (JJ[Ljava/lang/String;)V
   * </xmp>
   * @return the method descriptor.
   */
  public String descriptor()
  {
    return descriptor;
  }

   /** Gets the method descriptor index.
   * <p>
   * This value is used to lookup the method descriptor in the
   * ConstantPool.
   * @return descriptor index.
   */
  public int descriptorIndex()
  {
    return descriptorIndex;
  }

  /** Gets the number of 16 bit constant pool offsets in the
   * code of this method.
   *
   * @return number of 16 bit offsets in method.
   */
  public int get16BitConstantPoolOffsetCount()
  {
    int count = 0;
    for( int i = 0; i < attributes.length;i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        // Sums over every Code attribute, giving 0 for a method without code.
        count += attributes[i].get16BitConstantPoolOffsetCount();
      }
    }
    return count;
  }
  /** Get the array of AttributeInfos for the method.
   * @return attributes for this method.
   */
  public AttributeInfo[] getAttributes()
  {
    return attributes;
  }
  /** Get the length of the code for this method.
   *
   * @return length of the code.
   * @see ConstantPool
   */
  public int getCodeLength( ConstantPool pool)
  {
    int codeLength = 0;

    for (int i = 0;i < attributes.length;i++)
    {
      // Names are read from the pool, so this works before copyStringsToStructures has run.
      String attributeName = pool.readUTF8(attributes[i].nameIndex );
      if (attributeName.equals("Code"))
      {
        // For example, info bytes 4 to 7 of 00 00 01 2C give a code length of 300. If info is 8
        // bytes or fewer, or there is no Code attribute, the length stays 0.
        byte[] info = attributes[i].getInfoArray();
        // big-endian code_length follows max_stack and max_locals
        if( info.length > 8 )
          codeLength = (info[4] & 0xff) << 24 | (info[5] & 0xff) << 16
                       | (info[6] & 0xff) << 8 | info[7] & 0xff;
      }
    }
    return codeLength;
  }
  /** Get the relative offset from the start of the method
   * to the code attribute index.
   *
   * @return relative code attribute offset.
   * @exception java.io.IOException thrown when an error occurs.
   */
  public int getCodeOffset( ConstantPool pool )
    throws java.io.IOException
  {
    // Uses the same 8-byte header as the constructor. Without a Code attribute this returns the
    // offset past the last attribute, not 0.
    int offset = 8;
    for (int i = 0;i < attributes.length;i++)
    {
      String attributeName = pool.readUTF8(attributes[i].nameIndex());
      if (attributeName.equals("Code"))
      {
        return offset;
      }
      else
      {
        offset += attributes[i].getLength();
      }
    }
    return offset;

  }
  /** Gets the offset of the Exceptions attribute in the method.
   *  @return offset of the Exceptions attribute if one exists,
   *  or 0 otherwise.
   */
  public int getExceptionOffset()
  {
    // Returns 0 when the method has no Exceptions attribute, since a real offset is never below 8.
    return ExceptionOffset;
  }

  /** Gets length of method structure in the class file.
   *
   * @return class file length of method.
   * @see MethodInfo
   */
  public int getLength()
  {
    // Recomputed from the attributes on every call. getMethodLength instead returns the sum taken
    // once in the constructor.
    int methodLength = 0;

    methodLength += 2; // accessflags
    methodLength += 2; // nameIndex
    methodLength += 2; // descriptorIndex
    methodLength += 2; // attributes_count;

    for (int i = 0;i < attributes.length;i++) // attributes
    {
      methodLength += attributes[i].getLength();
    }

    return methodLength;
  }
  /** Gets the length of the method_info structure as computed
   * while reading it.
   * @return length of the method.
   */
  public int getMethodLength()
  {
    return methodInfoLength;
  }
  /** Gets the modified length of the method, the sum of the
   * modified lengths of its code attributes.
   * @return modified length of the method.
   *
   * @exception DisassemblerException thrown when an error occurs.
   */
  public int getModifiedLength()
    throws DisassemblerException
  {
    // Only Code attributes count, matching writeEntry, which writes only Code attributes.
    int methodLength = 0;

    for (int i = 0;i < attributes.length;i++) // attributes
    {
      if (attributes[i].name().equals("Code"))
      {
        methodLength += attributes[i].getModifiedLength();
      }
    }

    return methodLength;
  }
  /** Is this method abstract?
   *
   * @return true if this method is abstract, false otherwise.
   */
  public boolean isAbstract()
  {
    return ((accessflags & cAbstract) != 0);
  }

  /** Does this function's descriptor indicate that it
   * will return a double sized value?
   * @param descriptor the methods <b>JVM</b> descriptor.
   * @return true if its a double size return type
   */
  public static boolean isDoubleSizeReturn(String descriptor)

  {
    // Long (J) and double (D) results take two slots. The first ')' is taken as the end of the
    // parameters.
    int start = descriptor.indexOf(")");
    if( start < 0 )
    {
      return false;
    }
    if( descriptor.charAt(start+1) == 'J' )
    {
      return true;
    }
    else
    if( descriptor.charAt(start+1) == 'D' )
    {
      return true;
    }

    return false;
  }

    /** Is this field referenced by this method?
   *
   * @param fieldName name of the field that is being looked for.
   * @param pool ConstantPool to search for field names.
   * @return true if this field is referenced by this method, false otherwise.
   */
  public boolean isFieldReferenced(String fieldName, ConstantPool pool)
  {
    for (int i = 0; i < attributes.length; i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        // Only the first Code attribute is searched.
        return attributes[i].isFieldReferenced(fieldName,pool);
      }
    }
    return false;
  }
  /** Is this method native?
   *
   * @return true if this method is native, false otherwise.
   */
  public boolean isNative()
  {
    return ((accessflags & cNative) != 0);
  }
  /** Is this method private.
   *
   * @return true if this method is private, false otherwise.
   */
  public boolean isPrivate()
  {
    return ((accessflags & cPrivate) != 0);
  }
  /** Is this method protected.
   *
   * @return true if this method is protected, false otherwise.
   */
  public boolean isProtected()
  {
    return ((accessflags & cProtected) != 0);
  }
  /** Is this method public.
   *
   * @return true if this method is public, false otherwise.
   */
  public boolean isPublic()
  {
    return ((accessflags & cPublic) != 0);
  }
  /** Is this method static?
   *
   * @return true if this method is static, false otherwise.
   */
  public boolean isStatic()
  {
    return ((accessflags & cStatic) != 0);
  }
  /** Is this method a synchronized method?
   *
   * @return true if this method is synchronized, false otherwise.
   */
  public boolean isSynchronized()
  {
    return ((accessflags & cSynchronized) != 0);
  }

  /** Marks the class info references made by the code
   * attributes of this method.
   *
   * @param pool ConstantPool containing class info to mark.
   * @exception DisassemblerException thrown when an error occurs.
   */
  public void markClassInfoRefs(ConstantPool pool)
  throws DisassemblerException
  {
    for (int i = 0;i < attributes.length;i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        // Only Code attributes carry class info references to mark.
        attributes[i].markClassInfoRefs(pool);
      }
    }
  }
  /** Cached method name.
   *
   * @return method name.
   */
  public String name()
  {
    return name;
  }
  /** Gets name index.
   *
   * @return method name index.
   */
  public int nameIndex()
  {
    return nameIndex;
  }

  /** Prints the line number table for a method
   * in a textual format.
   *
   * @param pool the ConstantPool from which attribute
   *          names will be resolved.
   */
  public void printLineNumberTable(ConstantPool pool)
  {
    for (int i = 0;i < attributes.length;i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        try
        {
          CodeAttribute codeAttribute = new CodeAttribute(attributes[i]);
          codeAttribute.printLineNumberTable(pool);
        }
        catch (java.io.IOException ioe)
        {
          DebugState.out.println("Problem converting to CodeAttribute "+ioe.toString());
        }
      }
    }
  }

  /** Prints the debug info in textual form for a method.
   *
   * @param pool the ConstantPool from which attribute
   *          names will be resolved.
   */
  public void printLocalVariableTable(ConstantPool pool)
  {
    for (int i = 0;i < attributes.length;i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        try
        {
          CodeAttribute codeAttribute = new CodeAttribute(attributes[i]);
          codeAttribute.printLocalVariableTable(pool);
        }
        catch (java.io.IOException ioe)
        {
          DebugState.out.println("Problem converting to CodeAttribute "+ioe.toString());
        }
      }
    }
  }
  /**
   * @return the string description of this method
   */
  public String toString()
  {
    return ("NameIndex: "+nameIndex+";\t"+
    "DescriptorIndex: "+descriptorIndex);
  }

  /** Verifies the bytecodes of this method
   *
   * @exception DisassemblerException thrown when an error occurs.
   */
  public void verifyByteCodes()
    throws DisassemblerException
  {
    for (int i = 0;i < attributes.length;i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        attributes[i].verifyByteCodes();
      }
    }
  }
  /** Writes this method to the supplied DataOutputStream
   *
   * @param ostream DataOutputStream to write to.
   * @param poolEntryTranslation new constant pool index of each old one
   * @param bdb JiBDB to resolve data from.
   * @return length of the method
   * @exception java.io.IOException thrown when an error occurs.
   * @exception JiBDBException thrown when an error occurs.
   */
  public int writeEntry(  DataOutputStream ostream,
                          int[] poolEntryTranslation,
                          JiBDB bdb)
    throws java.io.IOException, JiBDBException
  {
    int methodLength = 0;

    // The descriptor must already be cached by copyStringsToStructures. The slot count and the
    // synchronized flag are handed to the Code attribute's writer.
    int numArgs = calcNumberOfArgs(descriptor);

    // Only Code attributes are written. The returned length sums just those, and all other
    // attributes are left out of the output.
    for (int i = 0;i < attributes.length;i++)
    {
      if (attributes[i].name().equals("Code"))
      {
        methodLength += attributes[i].writeEntry(
                   ostream, numArgs, isSynchronized(), poolEntryTranslation,
                   bdb, ExceptionTableClassNames);
      }
    }

    return methodLength;
  }
}
