package com.fenlavan.tiniconvertor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
  * The SourceFileAttribute structure contains the name of the source file from
  * which the Java class file was compiled. <br><br>
  *
  * SourceFileAttribute {<br>
  *     u2 attribute_name_index;<br>
  *     u4 attribute_length;<br>
  *     u2 sourcefile_index;<br>
  * }<br>
  * The value of the sourcefile_index point to a CONSTANT_UTF8 structure in
  * the constant pool that give the name of the source file.  This attribute
  * is optional.
  */
public class SourceFileAttribute
{
    /**
     * Value of the name_index item that point to a CONSTANT_UTF8 structure
     * in the  constant pool that represents the string "SourceFile".
     */
    int nameIndex;
    /** The Index to the name of the source file. */
    int sourceFileIndex;


    /**
     * Create a SourceFileAttribute
     * 
     * @param attr The AttributeInfo for this file.
     * @throws IOException If the end of the stream was reached.
     */
    public SourceFileAttribute(AttributeInfo attr) throws IOException
    {
        nameIndex = attr.nameIndex();

        // The attribute data holds only the u2 source file index, read big-endian. Fewer than two
        // bytes throws EOFException, and extra bytes are ignored.
        ByteArrayInputStream b = new ByteArrayInputStream(attr.data);
        DataInputStream di = new DataInputStream(b);
        sourceFileIndex = di.readUnsignedShort();
    }


    /**
     * Getter
     */
    public int nameIndex()
    {
        return nameIndex;
    }


    /**
     * Getter
     */
    public int sourceFileIndex()
    {
        return sourceFileIndex;
    }
}
