package com.fenlavan.tiniconvertor;

/**
  * Holds info for Field, Method or Interface Method.<br><br>
  *
  * Per the VM spec:
  * <pre>
  * | The RefInfo structure has the following format:
  * |
  * | RefInfo {
  * |     u1 tag;
  * |     u2 classIndex;
  * |     u2 nameAndTypeIndex;
  * | }</pre>
  */
public class RefInfo
{
    /**
     * The index in the constant pool with the class information - points to a
     * ClassInfo structure.
     */
    int classIndex;
    /** The name of the class. */
    String classname;
    /**
     * The index into the constant pool with field or method name and
     * descriptor.
     */
    int nameAndTypeIndex;
    /** The name of the field or the method. */
    String name;
    /** The field or method descriptor - a human-readable type signature. */
    String descriptor;
    /**
     * The type of the constant pool entry: FieldRefType, MethodRefType,
     * InterfaceMethodRefType.
     */
    int tag;


    /**
     * Create a RefInfo for a Field, Method, or Interface Method
     * @param t the RefInfo type
     * @param c the class index
     * @param nt the name and type index
     */
    public RefInfo(int t, int c, int nt)
    {
        // The indexes point into the constant pool. classname, name and descriptor stay null until
        // copyStringsToStructures runs.
        tag = t;
        classIndex = c;
        nameAndTypeIndex = nt;
    }


    /**
     * Gets the class index
     *
     * @return the constant pool index of the class
     */
    public int classIndex()
    {
        return classIndex;
    }


    /**
     * Return a String containing the name of the class
     * @return the name of the class
     */
    public String classname()
    {
        return classname;
    }


    /**
     * Copys the class names and method names out of the constant pool and into
     * their structures.
     *
     * @param cp The source Constant Pool.
     */
    public void copyStringsToStructures(ConstantPool cp)
    {
        ClassInfo ci;
        NameAndType nt;

        // The class name is resolved from classIndex. Name and descriptor come from the
        // NameAndType at nameAndTypeIndex.
        ci = cp.readClassInfo(classIndex);
        ci.copyStringsToStructures(cp);
        classname = ci.name();

        nt = cp.readNameAndType(nameAndTypeIndex);
        nt.copyStringsToStructures(cp);
        name = nt.name();
        descriptor = nt.descriptor();
    }

    /**
     * Getter
     */
    public String descriptor()
    {
        return descriptor;
    }

    /**
     * Getter
     */
    public String name()
    {
        return name;
    }

    /**
     * Getter
     */
    public int nameAndTypeIndex()
    {
        return nameAndTypeIndex;
    }

    /**
     * Prints a string representation of the pool entry.
     */
    public String toString()
    {
        // Shows only the indexes, so it works before the strings are copied in.
        return "ClassIndex: " + classIndex + ";\tNameAndTypeIndex: "
                + nameAndTypeIndex;
    }


}
