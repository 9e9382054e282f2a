package com.fenlavan.tiniconvertor;

/**
 * A constant of this type is an index into the constant pool that represents
 * a method or field.
 * This index is either a method or a field index and it represents the method
 * name and its method descriptor.
 * Refer to the <i>Java Virtual Machine Specification</i> for more information.
 */

public class NameAndType
{
  // info structure

  /** The constant tag*/
  int tag;
  /** The index into the ConstantPool for the method name*/
  int nameIndex;
  /** The index into the ConstantPool for the method descriptor*/
  int descriptorIndex;

  // cached variables
  /** The method name stored in the constant pool*/
  String name;
  /** The method descriptor stored in the constant pool*/
  String descriptor;

  /** Creates a NameAndType structure from the supplied information
   *
   * @param tag the tag representing the type of this structure
   * @param nameIndex index into the constantPool for the
   *          method name
   * @param descriptorIndex index into the constantPool for
   *          the method descriptor.
   */
  public NameAndType(int tag,
                     int nameIndex,
                     int descriptorIndex)
  {
    // Stores the indices only. The name and descriptor stay null until copyStringsToStructures
    // resolves them.
    this.tag = tag;
    this.nameIndex = nameIndex;
    this.descriptorIndex = descriptorIndex;
  }

  /** Caches the name and descriptor strings stored in the
   * ConstantPool in this object.
   *
   * @param constantPool to resolve utf8 strings from.
   */
  public void copyStringsToStructures(ConstantPool constantPool)
  {
    // The pool must hold UTF8 entries at both indices. Run this before name() or descriptor(),
    // which otherwise return null.
    name = constantPool.readUTF8(nameIndex);
    descriptor = constantPool.readUTF8(descriptorIndex);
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
  /** Gets the cached method name.
   *
   * @return the cached method name
   */
  public String name()
  {
    return name;
  }
  /** Gets the name index.
   * <p>
   * Gets the index into the ConstantPool for the
   * method name.
   *
   * @return the name index used by this NameAndType
   */
  public int nameIndex()
  {
    return nameIndex;
  }

  /** Gets a printable version of this NameAndType Object.
   *
   * @return the String representation of this
   *           NameAndType Object.
   */
  public String toString()
  {
    // Uses only the indices, so it works before the strings are cached.
    return ("NameIndex: "+nameIndex+";\t"+
    "DescriptorIndex: "+descriptorIndex);
  }
}
