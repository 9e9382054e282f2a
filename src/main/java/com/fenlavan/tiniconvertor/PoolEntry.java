package com.fenlavan.tiniconvertor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  * Holds a constant pool entry.
  */ 
public class PoolEntry
{
    /** UTF8 constant type. */
    public static final int cUTF8 = 1;
    /** Integer constant type. */
    public static final int cInteger = 3;
    /** Float constant type. */
    public static final int cFloat = 4;
    /** Long constant type. */
    public static final int cLong = 5;
    /** Double constant type. */
    public static final int cDouble = 6;
    /** ClassInfo constant type. */
    public static final int cClassInfo = 7;
    /** String constant type. */
    public static final int cString = 8;
    /** FieldRef constant type. */
    public static final int cFieldRef = 9;
    /** MethodRef constant type. */
    public static final int cMethodRef = 10;
    /** InterfaceMethodRef constant type. */
    public static final int cInterfaceMethodRef = 11;
    /** NameAndTypeRef constant type. */
    public static final int cNameAndType = 12;

    //array element types for ClassInfo structures
    static final int BOOLEANARRAY = 4;
    static final int CHARACTERARRAY = 5;
    static final int FLOATARRAY = 6;
    static final int DOUBLEARRAY = 7;
    static final int BYTEARRAY = 8;
    static final int SHORTARRAY = 9;
    static final int INTARRAY = 10;
    static final int LONGARRAY = 11;
    /**
     * Method refs pack the argument count into the low five bits of a byte (mask 0x1F), so 31 is
     * the largest count that fits.
     */
    static final int MAXNUMARGS = 31; //max number of arguments to a method in TINI
    /**
     * Mark-and-sweep flag; entries start unmarked.
     */
    boolean mark = false;
    String classname;
    String name;
    String descriptor;
    int tag;
    byte[] data;
    /**
     * Bytes this entry took in the class file: the tag, the two-byte length for UTF8, and the
     * payload. For example, UTF8 "abc" gives 1 + 2 + 3 = 6.
     */
    short poolEntryLength = 0;

    /**
     * Reads a single constant pool entry from the stream.
     */
    public PoolEntry(DataInputStream di) throws IOException
    {
        int len = 0;

        // The tag byte is counted before it is validated, so an unknown tag throws only after the
        // stream has moved past it.
        tag = di.readUnsignedByte();
        poolEntryLength++;

        switch (tag)
        {
        case cUTF8:
            {
                // UTF8 length is an unsigned short, so the payload is 0 to 65535 bytes. data keeps
                // only the bytes, not the length prefix; readUTF8 puts the prefix back.
                len = di.readUnsignedShort();

                //two length bytes read
                poolEntryLength += 2;
            }
            break;

        // ClassInfo and String hold a single u2 constant pool index.
        case cClassInfo:
        case cString:
            len = 2;

            break;

        // Refs and NameAndType hold two u2 indexes; Integer and Float hold one u4 value.
        case cFieldRef:
        case cMethodRef:
        case cInterfaceMethodRef:
        case cNameAndType:
        case cFloat:
        case cInteger:
            len = 4;

            break;

        // Long and Double carry eight bytes. The class file format counts them as two pool slots,
        // but this reads them as one entry.
        case cLong:
        case cDouble:
            len = 8;

            break;

        default:
            throw new ClassFormatError("Unrecognized Constant Type " + tag);
        }


        // A zero-length UTF8 gives an empty array. readFully throws EOFException if the stream
        // ends early.
        data = new byte[len];

        //pool info bytes read
        poolEntryLength += len;
        di.readFully(data);

    }

    /**
     * Getter
     */
    public String classname()
    {
        return classname;
    }

    /**
     * Copys the class names and method Names out of the constant
     * pool and into their structures so that classFixup Has easy
     * access to them.
     *
     * @param cp The constant pool to disconnect.
     */
    public void copyStringsToStructures(ConstantPool cp)
    {
        // Resolves the indexes to strings. classname, name and descriptor stay null for UTF8,
        // numeric and NameAndType entries. getEntry reads these fields, so this must run first.
        RefInfo ri;

        if ((tag == cFieldRef) || (tag == cMethodRef)
                || (tag == cInterfaceMethodRef))
        {
            ri = readRef();

            //have the Refstructure copy the strings returned to it.
            ri.copyStringsToStructures(cp);
            classname = ri.classname();
            name = ri.name();
            descriptor = ri.descriptor();
        }

        if (tag == cClassInfo)
        {
            ClassInfo ci = readClassInfo();

            ci.copyStringsToStructures(cp);
            classname = ci.name();
        }

        if (tag == cString)
        {
            // A String entry keeps its text in name; getEntry later looks for it in the string
            // block.
            name = cp.read(readString()).readUTF8();
        }
    }

    /**
     * This method returns the method and field descriptors from the constant
     * pool.
     */
    public String descriptor()
    {
        return descriptor;
    }

    /**
     * Gets array dimensions count.
     *
     * @param s The String we are parsing.
     *
     * @return <code>-1</code> if the array dimension count can't be
     * determined, otherwise the array dimension count.
     */
    public static int getArrayDimensions(String s)
    {
        // Counts the leading '[' characters, so "[[I" gives 2. An empty string throws from charAt,
        // and a string made only of '[' returns -1.
        if (s.charAt(0) != '[')
        {
            return -1;    //there are no array dimensions...shouldn't be called
        }

        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) != '[')
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Gets array type offset.
     *
     * @param s The String we are parsing.
     *
     * @return <code>-1</code> if the array type offset can't be determined,
     * otherwise the array type starts at that offset.
     */
    public static int getArrayTypeOffset(String s)
    {
        // Offset of the first character after the '[' run, so "[[I" gives 2 and
        // "[Ljava/lang/String;" gives 1. Returns -1 if nothing follows the brackets.
        if (s.charAt(0) != '[')
        {
            return -1;    //there are no array dimensions...shouldn't be called
        }

        for (int i = 1; i < s.length(); i++)
        {
            if (s.charAt(i) != '[')
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds the fixed-up bytes of this pool entry.  Integer, float, long
     * and double entries are returned unchanged.  Refs, ClassInfos and
     * Strings are replaced by four bytes that point into the Binary (JiBDB)
     * or into the string block.
     *
     * <br>
     * <table border=0 width="100%">
     * <tr><td colspan=3><pre>
     * There are 3 types of Refs allowable.
     * 1. fieldRef        (a reference to a JiBDB field structure)
     * 2. InterfaceMethod (a reference to a JiBDB method structure via
     *                     hashcode)
     * 3. MethodRef       (a class tag and a method index)
     * </pre></td></tr>
     *
     * <tr><td width="1%" valign="top"><pre>
     * 1.</pre></td><td width="1%">&nbsp;&nbsp;</td><td width="98%"><pre>
     * This is a pointer to a field.  It can point to either a static or
     * instance field.  The class tag is retrieved via a call to
     * classTagDeclaredField(classname, name).</pre></td></tr>
     *
     * <tr><td valign="top"><pre>
     * 2.</pre></td><td></td><td><pre>
     * This is a pointer to an interface method.  The low byte of the
     * interface method hash is stored.</pre></td></tr>
     *
     * <tr><td valign="top"><pre>
     * 3.</pre></td><td></td><td><pre>
     * This is a method ref.  It is first determined whether the method is
     * native, Java, or a user native method, as the last byte is a native
     * tag, a method dispatch index or a user native table index
     * respectively.</pre></td></tr>
     * </table>
     *
     * @param bdb The JiBDB to be converted.
     * @param methodStrings A list of methods to be converted.
     * @param stringBlock A list of strings currently in the Binary.
     * @param thisClassName The name of the class we're working on.
     * @param verbose True if we are in debugging Mode.
     * @param user The user native method table
     *
     * @return the bytes that represent a fixed-up constant pool entry.
     *
     * @throws DisassemblerException <code>getEntry()</code> returns a 
     * DissasemblerException if it cannot convert the class correctly.
     */
    public byte[] getEntry(JiBDB bdb, String[] methodStrings,
            String[] stringBlock, String thisClassName, boolean verbose,
            UserNativeMethodTable user)
    throws DisassemblerException, JiBDBException
    {
        byte[] z;
        int jref;
        int tmp, offset;
        String s;

        // Every ref, ClassInfo and String becomes four bytes. Bytes 0 and 1 hold a big-endian
        // 16-bit value, and the meaning of bytes 2 and 3 depends on the tag.
        switch (tag)
        {
        case cFieldRef:
        case cMethodRef:
        case cInterfaceMethodRef:
            z = new byte[4];
            switch (tag)
            {
            case cFieldRef:
                //convert ref
                jref = bdb.classTagDeclaredField(classname, name);

                // Only the low 16 bits of the class tag are kept.
                z[0] = (byte) ((jref >> 8) & 0xFF);
                z[1] = (byte) (jref & 0xFF);
                z[2] = (byte) 0x00;  //local type = Field with I/N and
                                     //special bits clear
                if (FieldInfo.isDoubleSize(descriptor))  //if is double then 
                                                         //set second bit
                    z[2] |= 0x40;

                // In byte 2, 0x80 marks a static field and 0x40 a double-size one. Byte 3 holds
                // the low eight bits of the field tag.
                if (bdb.isInstanceField(jref, name))
                {
                    z[2] |= 0x00;        //instance variable bit
                    z[3] = (byte) (bdb.instanceFieldTag(jref, name));
                }
                else
                {
                    z[2] |= 0x80;        //static variable bit
                    z[3] = (byte) bdb.staticFieldTag(jref, name);
                }

                break;
            case cMethodRef:
                // Byte 2 layout: bits 0-4 hold the argument count, 0x40 is synchronized and 0x80
                // is native.
                z[2] = (byte) 0x00;

                // this is as good as place as any to calc num args
                tmp = MethodInfo.calcNumberOfArgs(descriptor);

                // This check must stay before the mask on the next line. A count of 32 would
                // otherwise become 0 and be accepted silently.
                if (tmp > MAXNUMARGS)
                {
                    throw new DisassemblerException("Nargs > "
                            + MAXNUMARGS + ": " + tmp);
                }

                z[2] |= (tmp & 0x1F);

                //first check if this method is native
                if (bdb.isNative(classname, name + descriptor))
                {
                    //This is a native method default is 0x00
                    z[0] = (byte) 0x00;
                    z[1] = (byte) 0x00;
                    z[2] |= 0x80;    //Set native Bit

                    // Byte 0 flags for natives: 0x80 means a return value, 0x40 a double-size
                    // return, and 0x20 a user native.
                    if (hasReturnValue(descriptor))
                    {
                        z[0] |= 0x80;        //this method has a return value..does it
                                             //return a double
                        if (MethodInfo.isDoubleSizeReturn(descriptor))
                            z[0] |= 0x40;
                    }

                    z[3] = (byte) bdb.nativeMethodTag(classname, name,
                                                      descriptor);

                    if (verbose)
                        DebugState.out.println("Next Ref replacement is Native.");
                }
                else
                {
                    //If the method isn't native we look it up as Java.  If
                    //that fails, it may still be a user native method.
                    try
                    {
                        // Any JiBDBException thrown in this block falls through to the user native
                        // table. That includes the one getMethodRef throws when the method is not
                        // in the dispatch list.
                        int classTag = bdb.classTag(classname);
                        
                        z[0] = (byte) ((classTag >> 8) & 0xFF);
                        z[1] = (byte) (classTag & 0xFF);

                        if (bdb.isSynchronized(classname, name + descriptor))
                            z[2] |= 0x40;   //set Synch bit

                        if (thisClassName.equals(classname))
                        {
                            // intraclass reference
                            if (verbose)
                                DebugState.out.println("Ref in this class");

                            // Uses this class's own method list, so the index matches the dispatch
                            // table being built. Only the low eight bits are stored.
                            z[3] = (byte) getMethodRef(methodStrings,
                                    name + descriptor);
                        }
                        else // interclass reference
                        {
                            if (verbose)
                                DebugState.out.println(
                                    "Ref outside this class");

                            z[3] = (byte) (getMethodRef(
                                        bdb.buildMethodDispatchStrings(
                                            classname),
                                        name + descriptor));
                        }
                    }
                    catch (JiBDBException jbie)
                    {
                        String newName = name + descriptor;
                        //if it is in the user native method table...
                        if (user.isNativeMethod(newName))
                        {
                            //overwrite the location of the ConstantPool Entry
                            //and tell it its native
                            z[0] = (byte) 0x00;
                            z[1] = (byte) 0x00;
                            z[2] |= 0x80;                            //Set native Bit
                            z[0] |= 0x20;                            //specifies USER NATIVE
                            if (hasReturnValue(descriptor))
                            {
                                z[0] |= 0x80;                        //this method has a return value..does it
                                                                     //return a double
                                if (MethodInfo.isDoubleSizeReturn(descriptor))
                                {
                                    z[0] |= 0x40;
                                }
                            }

                            //if the method is NOT in the JiBDB and IS in the Packaged Native
                            //table, than assume it is package native
                            z[3] = (byte) (user.methodIndex(newName));

                            if (verbose)
                            {
                                DebugState.out.println(
                                    "Next Ref replacement is USER Native.");
                            }
                        }
                        else //pass on the exception- this does not belong here
                        {
                            // Neither JiBDB nor the user table knows the method, so the original
                            // failure is passed on.
                            throw jbie;
                        }
                    }
                }

                break;
            case cInterfaceMethodRef:
                // Interface refs carry no class tag. Byte 3 is the low byte of the hash of
                // classname + name + descriptor.
                z[0] = (byte) 0x00;
                z[1] = (byte) 0x00;
                z[2] = (byte) 0x00;

                tmp = MethodInfo.calcNumberOfArgs(descriptor);

                if (tmp > MAXNUMARGS)
                {
                    throw new DisassemblerException("Nargs > "
                            + MAXNUMARGS + ": " + tmp);
                }

                z[2] |= (tmp & 0x1F);

                if (bdb.isSynchronized(classname, name + descriptor))
                    z[2] |= 0x40;   //set Synch bit

                z[3] = (byte) (bdb.interfaceMethodHash(
                                classname + name + descriptor));

                break;
            // Not reachable: the outer switch only lets the three ref tags in.
            default:

                //We shouldn't be in here
                z[0] = (byte) 0xFF;
                z[1] = (byte) 0xFF;
                z[2] = (byte) 0xFF;
                z[3] = (byte) 0xFF;

                //it's a new type of constant pool entry
                throw new DisassemblerException("PoolEntry.getEntry(): "
                        + "I don't understand " + tag);
            }

            if (verbose)
            {
                DebugState.out.print("Replaced Ref for: ");
                DebugState.out.print(classname + ", ");
                DebugState.out.print(name + ", ");
                DebugState.out.print(descriptor);

                DebugState.out.print(", With " + hexString(z[0] & 0xFF));
                DebugState.out.print(" " + hexString(z[1] & 0xFF));
                DebugState.out.print(" " + hexString(z[2] & 0xFF));
                DebugState.out.println(" " + hexString(z[3] & 0xFF));
            }

            return z;
        case cClassInfo:
            z = new byte[4];

            // ClassInfo byte 2 flags: 0x80 class, 0x40 interface, 0x10 array of objects, 0x20
            // array of a primitive type. Byte 3 holds the array dimensions.
            if (classname.charAt(0) == '[')
            {
                //it's an array type
                if ((offset = getArrayTypeOffset(classname)) < 0)
                {
                    //print the class name to the debug output
                    //and throw an exception
                    DebugState.out.println(
                            "getEntry() found a problem with: " + classname);

                    throw new DisassemblerException(
                            "getEntry() found a problem with: " + classname);
                }

                //outside of the simple type, we have some checking to do
                if (classname.charAt(offset) == 'L')
                {
                    //this name gives the name within the L...
                    s = classname.substring(offset + 1, classname.length() - 1);
                    
                    int classTag = bdb.classTag(s);
                    
                    z[2] |= 0x10;   //set the T flag (becomes array flag later)
                    
                    if (bdb.isInterface(s))
                    {
                        z[2] |= 0x40;
                    }
                    else
                    {
                        z[2] |= 0x80;
                    }

                    z[0] = (byte) ((classTag >> 8) & 0xFF);
                    z[1] = (byte) (classTag & 0xFF);
                }
                else
                {
                    // For primitive arrays byte 0 stays zero. Byte 1 holds the element code 4-11
                    // in place of a class tag.
                    z[2] |= 0x20;   //set it as a simple type

                    //the array type needs to be a constant 4-11 instead of
                    //the descriptor letter
                    switch (classname.charAt(offset))
                    {
                    case 'Z':
                        z[1] = (byte) BOOLEANARRAY;

                        break;
                    case 'B':
                        z[1] = (byte) BYTEARRAY;
                        break;
                    case 'C':
                        z[1] = (byte) CHARACTERARRAY;
                        break;
                    case 'S':
                        z[1] = (byte) SHORTARRAY;
                        break;
                    case 'I':
                        z[1] = (byte) INTARRAY;
                        break;
                    case 'J':
                        z[1] = (byte) LONGARRAY;
                        break;
                    case 'F':
                        z[1] = (byte) FLOATARRAY;
                        break;
                    case 'D':
                        z[1] = (byte) DOUBLEARRAY;
                        break;
                    default:
                        DebugState.out.println(
                                "ModifyRef() found a problem with ClassInfo pointing "
                                + "to unknown arrray type " + classname);

                        throw new DisassemblerException(
                                "ModifyRef() found a problem with ClassInfo pointing"
                                        + " to unknown arrray type " + classname);
                    }
                }

                //This is the array dimensions
                if ((offset = getArrayDimensions(classname)) < 0)
                {
                    //print the class name to the debug output
                    //and throw an exception
                    DebugState.out.println(
                            "getEntry() found a problem (how many dimensions?) with: "
                                    + classname);

                    throw new DisassemblerException(
                            "getEntry() found a problem (how many dimensions?) with: "
                                    + classname);
                }

                // Dimension count, for example 2 for "[[I"; only the low eight bits are stored.
                z[3] = (byte) (getArrayDimensions(classname));
            }
            else
            {
                //it's not an array so it points to a class
                int classTag = bdb.classTag(classname);
                
                if (bdb.isInterface(classname))
                    z[2] |= 0x40;
                else
                    z[2] |= 0x80;

                z[0] = (byte) ((classTag >> 8) & 0xFF);
                z[1] = (byte) (classTag & 0xFF);

                z[3] = (byte) (0x00);    //array dimension, etc, optional zero type
            }

            if (verbose)
            {
                DebugState.out.print("Replaced ClassInfo for: ");
                DebugState.out.print(classname());

                if (z.length > 2)
                {
                    DebugState.out.print(", With " + hexString(z[0] & 0xFF));
                    DebugState.out.print(" " + hexString(z[1] & 0xFF));
                    DebugState.out.print(" " + hexString(z[2] & 0xFF));
                    DebugState.out.println(" " + hexString(z[3] & 0xFF));
                }
                else
                {
                    DebugState.out.print(", With " + hexString(z[0] & 0xFF));
                    DebugState.out.println(" " + hexString(z[1] & 0xFF));
                }
            }

            return z;
        // Returned as stored: four bytes for Integer and Float, eight for Long and Double.
        // writeEntry splits the eight.
        case cInteger:
        case cFloat:
        case cLong:
        case cDouble:

            //These are copied over unchanged
            return data;
        case cString:
            // Uses the first equal string. Bytes 0 and 1 hold its index big-endian, and bytes 2
            // and 3 are zero.
            for (int j = 0; j < stringBlock.length; j ++)
            {
                if (stringBlock[j].equals(name()))
                {
                    //find the name in the String block and use that index
                    z = new byte[4];
                    z[0] = (byte) ((j >> 8) & 0xFF);
                    z[1] = (byte) (j & 0xFF);
                    z[2] = (byte) 0x00;
                    z[3] = (byte) 0x00;

                    if (verbose)
                    {
                        DebugState.out.print("Replaced String reference for: " + name());
                        DebugState.out.print(", with: " + hexString(z[0] & 0xFF));
                        DebugState.out.println(" " + hexString(z[1] & 0xFF));
                    }
                    return z;
                }
            }

            // ClassFormatError is an Error, so callers catching the declared exceptions will not
            // catch this one.
            throw new ClassFormatError("String not found in String Block: " + name());

        default:

            // UTF8 and NameAndType entries end here. They have no fixed-up form, so callers must
            // not pass them to getEntry or writeEntry.
            throw new JiBDBException("Found unknown constant pool reference tag: "
                + tag);
        }



    }

    /** 
     * This function runs a linear search over the array of Method Names to
     * find the index of the given method.  If it can't find it, it throws a
     * JiBDBException.
     *
     * @param haystack The Strings to be searched through
     * @param needle The String we're looking for
     * @return the index to the supplied needle
     */
    int getMethodRef(String[] haystack, String needle) throws JiBDBException
    {
        int x;

        // logically, it SHOULD be there, else it wouldn't bind, so
        // search and find it
        for (x = 0; x < haystack.length; x++)
        {
            // Exact match on name plus descriptor, such as "foo(I)V". The first match wins.
            if ((needle.equals(haystack[x])))
                return x;
        }

        throw new JiBDBException(
            "getMethodRef() failed for " + needle);
    }

    /**
     * Length of this entry in the fixed-up pool: long and double entries
     * are written as two entries of five bytes, all others as one.
     */
    public int getModifiedLength()
    {
        // Each fixed-up slot is a tag byte plus four bytes, which is 5. Long and Double take two
        // slots, which is 10.
        if ((tag == cDouble) || (tag == cLong))
            return 10;
        else
            return 5;
    }

    /**
     * Number of cpoolinfo bytes output in fixup.<br>
     * This is mainly an accounting function as data is incremented during byte
     * input.
     */
    public int getPoolEntryLength()
    {
        // Recomputed from data rather than from poolEntryLength. For example, UTF8 "abc" gives 6
        // and Integer gives 5.
        int len = 0;

        len++;

        switch (tag)
        {
        case cUTF8:
            len += 2;    //for the unsigned short counting the Length
            len += data.length;

            break;
        default:
            len += data.length;
            break;
        }

        return len;
    }

    /**
     * Returns true if a method returns a value.
     *
     * @param s The String we are working on.
     * @return true if a method returns a value
     */
    public boolean hasReturnValue(String s)
    {
        //the return type follows the closing bracket
        int tmp = s.lastIndexOf(')');

        // A string with no ')' counts as no return value. For example, "(I)V" gives false and
        // "(I)J" gives true.
        if (tmp < 0)
            return false;

        if ((s.charAt(tmp + 1) != 'V'))
            return true;

        return false;
    }

    /**
     * Converts the low byte to a two digit hex string.
     *
     * @param b the byte to convert into a hex string.
     * @return the string for the byte.
     *
     */
    public String hexString(int b)
    {
        // Pads to two digits, so 0x0A gives "0a" and 255 gives "ff".
        int x = b & 255;

        if (x < 0x10)
            return "0" + Integer.toHexString(x);
        else
            return Integer.toHexString(x);
    }

    /**
     * Used by mark&amp;sweep algorithm.
     *
     * @return true if not swept
     */
    public boolean isMark()
    {
        return mark;
    }

    /**
     * For the Mark part of Mark&Sweep.
     */
    public void mark()
    {
        mark = true;
    }

    /**
     * readers
     */
    public String name()
    {
        return name;
    }

    /**
     * These are all cast readers that go with the corresponding
     * cast writers.
     */
    public byte[] readArray()
    {
        byte[] tmp;

        if (tag != cUTF8)
            throw new ClassFormatError("readArray(): This is not a UTF8 string ");

        // Returns a copy, so callers cannot change this entry's bytes.
        tmp = new byte[data.length];

        for (int i = 0; i < data.length; i++)
        {
            tmp[i] = data[i];
        }

        return tmp;
    }

    /**
     * Cast reader
     */
    public ClassInfo readClassInfo()
    {
        if (tag != cClassInfo)
            throw new ClassFormatError("This is not a ClassInfoStructure");
        // The name index is big-endian in bytes 0 and 1.
        return (new ClassInfo(
                tag, ((data[0] & 255) << 8) | (data[1] & 255)));
    }

    /**
     * Cast reader
     */
    public double readDouble()
    {
        if (tag != cDouble)
            throw new ClassFormatError("This is not a double");

        // Class file constants are big-endian, so data[0] is the most significant byte.
        return Double.longBitsToDouble(
                (((long) (data[0] & 255)) << 56) | (((long) (data[1] & 255)) << 48)
                        | (((long) (data[2] & 255)) << 40) | (((long) (data[3] & 255)) << 32)
                        | (((long) (data[4] & 255)) << 24) | (((long) (data[5] & 255)) << 16)
                        | (((long) (data[6] & 255)) << 8) | (((long) (data[7] & 255))));
    }

    /**
     * Cast reader
     */
    public RefInfo readFieldRef()
    {
        if (tag != cFieldRef)
            throw new ClassFormatError("This is not a FieldRefStructure");
        // Class index is in bytes 0 and 1, name-and-type index in bytes 2 and 3, both big-endian.
        return (new RefInfo(tag, ((data[0] & 255) << 8) | (data[1] & 255),
                    ((data[2] & 255) << 8) | (data[3] & 255)));
    }

    /**
     * Cast reader
     */
    public float readFloat()
    {
        if (tag != cFloat)
            throw new ClassFormatError("This is not a float");

        return Float.intBitsToFloat(
                ((data[0] & 255) << 24) | ((data[1] & 255) << 16)
                        | ((data[2] & 255) << 8) | (data[3] & 255));
    }

    /**
     * Cast reader
     */
    public int readInteger()
    {
        if (tag != cInteger)
            throw new ClassFormatError("This is not an integer.");

        return (((data[0] & 255) << 24) | ((data[1] & 255) << 16)
                        | ((data[2] & 255) << 8) | ((data[3] & 255)));
    }

    /**
     * Cast reader
     */
    public RefInfo readInterfaceMethodRef()
    {
        if (tag != cInterfaceMethodRef)
            throw new ClassFormatError("This is not an InterfaceMethodRef");

        return (new RefInfo(tag, ((data[0] & 255) << 8) | (data[1] & 255),
                    ((data[2] & 255) << 8) | (data[3] & 255)));
    }

    /**
     * Cast reader
     */
    public long readLong()
    {
        if (tag != cLong)
            throw new ClassFormatError("This is not a long.");

        return ((((long) (data[0] & 255)) << 56) | (((long) (data[1] & 255)) << 48)
                        | (((long) (data[2] & 255)) << 40) | (((long) (data[3] & 255)) << 32)
                        | (((long) (data[4] & 255)) << 24) | (((long) (data[5] & 255)) << 16)
                        | (((long) (data[6] & 255)) << 8) | (((long) (data[7] & 255))));
    }

    /**
     * Cast reader
     */
    public RefInfo readMethodRef()
    {
        if (tag != cMethodRef)
            throw new ClassFormatError("This is not a methodRef");
        return (new RefInfo(tag, ((data[0] & 255) << 8) | (data[1] & 255),
                    ((data[2] & 255) << 8) | (data[3] & 255)));
    }

    /**
     * Cast reader
     */
    public NameAndType readNameAndType()
    {
        if (tag != cNameAndType)
            throw new ClassFormatError("This is not a Name and Type structure");
        return (new NameAndType(
                tag, ((data[0] & 255) << 8) | (data[1] & 255),
                ((data[2] & 255) << 8) | (data[3] & 255)));
    }

    /**
     * Cast reader
     */
    public RefInfo readRef()
    {
        if ((tag != cFieldRef) && (tag != cMethodRef)
                && (tag != cInterfaceMethodRef))
            throw new ClassFormatError("This is not a RefStructure");
        return (new RefInfo(tag, ((data[0] & 255) << 8) | (data[1] & 255),
                ((data[2] & 255) << 8) | (data[3] & 255)));
    }

    /**
     * Cast reader
     */
    public int readString()
    {
        if (tag != cString)
            throw new ClassFormatError("This is not a String");
        return (((data[0] & 255) << 8) | (data[1] & 255));
    }

    /**
     * Cast reader
     */
    public String readUTF8()
    {
        try
        {
            int len;
            byte[] outarray;
            DataInputStream input;
            ByteArrayInputStream b;

            if (tag != cUTF8)
                throw new ClassFormatError("This is not a UTF8 string ");

            len = data.length;

            //prepend the length so readUTF can decode the data
            outarray = new byte[len + 2];
            // DataInputStream.readUTF expects a two-byte big-endian length ahead of modified UTF-8
            // bytes. A malformed sequence surfaces as ClassFormatError.
            outarray[0] = (byte) (len >>> 8);
            outarray[1] = (byte) (len);
            System.arraycopy(data, 0, outarray, 2, data.length);
            b = new ByteArrayInputStream(outarray);
            input = new DataInputStream(b);

            return input.readUTF();
        }
        catch (IOException e)
        {
            throw new ClassFormatError(e + " Bad UTF8 string");
        }
    }

    /**
     * Getter
     */
    public int tag()
    {
        return tag;
    }


    /**
     * Prints a string representation of the pool entry.
     */
    public String toString()
    {
        switch (tag)
        {
        case cUTF8:
            return "UTF8               " + readUTF8();
        case cInteger:
            return "int                " + readInteger();
        case cFloat:
            return "float              " + readFloat();
        case cLong:
            return "long               " + readLong();
        case cDouble:
            return "double             " + readDouble();
        case cClassInfo:
            return "ClassInfo          " + readClassInfo();
        case cString:
            // Prints the UTF8 index, not the string text.
            return "String             " + readString();
        case cFieldRef:
            return "FieldRef           " + readFieldRef();
        case cMethodRef:
            return "MethodRef          " + readMethodRef();
        case cInterfaceMethodRef:
            return "InterfaceMethodRef " + readInterfaceMethodRef();
        case cNameAndType:
            return "NameAndType        " + readNameAndType();
        default:
            throw new ClassFormatError("Unrecognized Constant Type");
        }

    }

    /**
     * Not marked.  Used by Mark & Sweep
     */
    public void unmark()
    {
        mark = false;
    }

    /**
     * Cast writers
     */
    public void writeArray(byte[] array)
    {
        if ((tag != cUTF8) && (tag != cFieldRef) && (tag != cMethodRef)
                && (tag != cInterfaceMethodRef) && (tag != cClassInfo))
            throw new ClassFormatError("writeArray(): This is not a UTF8 string or Ref");

        // Here poolEntryLength counts a tag byte, a two-byte length and the bytes, for every tag
        // accepted above.
        int len = 3 + array.length;    // tag and unsigned short length

        poolEntryLength = (short) len;
        // Copies the array, so later changes by the caller do not reach data.
        data = new byte[array.length];

        for (int i = 0; i < array.length; i++)
        {
            data[i] = array[i];
        }
    }

    /**
     * Writes a ConstantPool entry.
     *
     * @param poolOut The output stream to write the const pool to.
     * @param theJiBDB The JiBDB to build.
     * @param methodStrings A list of strings to make.
     * @param stringBlock A list of the Strings.
     * @param thisClassName The name of the current class.
     * @param verbose True if we are debugging.
     * @param user The user native method table to reference
     * @return The number of bytes written.
     *
     * @throws java.io.IOException
     * @throws DisassemblerException
     * @throws JiBDBException
     */
    public int writeEntry(DataOutputStream poolOut, JiBDB theJiBDB,
            String[] methodStrings, String[] stringBlock, String thisClassName,
            boolean verbose, UserNativeMethodTable user)
            throws java.io.IOException, DisassemblerException, JiBDBException
    {
        int wtmp = 0;
        int tmp = 0;
        byte[] b;

        // getEntry runs first, so unsupported tags throw before anything is written to poolOut.
        b = getEntry(theJiBDB, methodStrings, stringBlock, thisClassName, 
                verbose, user);

        switch (tag)
        {
        case cLong:
        case cDouble:
            // Long and Double are written as two 5-byte slots: tag plus b[0..3], then tag plus
            // b[4..7]. That totals 10, matching getModifiedLength.
            poolOut.write(tag);    // length one
            wtmp++;                // tag pointer

            tmp = 4;
            poolOut.write(b, 0, tmp);

            wtmp += tmp;

            poolOut.write(tag);

            // length one
            wtmp++;               // tag pointer
            tmp = 4;
            poolOut.write(b, 4, tmp);

            // second half is counted below
            break;
        default:
            poolOut.write(tag);    // length one
            wtmp++;                // tag pointer

            // Every other tag writes one tag byte plus b, which is 5 bytes for a 4-byte b.
            tmp = b.length;        // should be 4
            poolOut.write(b);
        }

        // Adds the second half for Long and Double, or b.length for the rest.
        wtmp += tmp;

        return wtmp;
    }

    /**
     * Cast writers
     */
    public void writeUTF8(String s)
    {
        if (tag != cUTF8)
            throw new ClassFormatError("This is not a UTF8 string ");

        // Stores the modified UTF-8 bytes that readUTF8 decodes, without the length prefix, and
        // leaves poolEntryLength unchanged.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try
        {
            new DataOutputStream(b).writeUTF(s);
        }
        catch (IOException e)
        {
            throw new ClassFormatError(e + " Bad UTF8 string");
        }
        data = new byte[b.size() - 2];
        System.arraycopy(b.toByteArray(), 2, data, 0, data.length);
    }
}
