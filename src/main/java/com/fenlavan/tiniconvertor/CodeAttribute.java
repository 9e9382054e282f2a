/*
 * Parses the body of a Code attribute (the bytes after its six-byte header) into max_stack,
 * max_locals, the code, the exception table and the nested attributes, then answers queries about
 * it. Every scan steps with pc += instructionLength(pc), so each scan also checks the code and
 * stops with a DisassemblerException at the first unknown opcode or cut-off instruction.
 * poolOperandSize and poolIndex find the constant pool operands for the reference checks, for
 * marking ClassInfo entries and for writeEntry, which rewrites them in a copy of the code. The
 * debug helpers decode LineNumberTable and LocalVariableTable sub-attributes, and toString renders
 * a listing.
 */
package com.fenlavan.tiniconvertor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The body of a Code attribute: max_stack, max_locals, the code, the exception table and the
 * sub-attributes. It walks the code instruction by instruction to check it, to find what it
 * references and to write it converted for the device.
 */
public class CodeAttribute
{
  /**
   * Both are read as u2 and written back unchanged by writeEntry.
   */
  int maxStack, maxLocals;
  /**
   * Every pc in this class indexes this array, and each scan assumes an instruction starts at pc
   * 0.
   */
  byte[] code;
  /**
   * Kept in class-file order, because writeEntry pairs entry i with exceptionTableClassNames[i].
   */
  ExceptionTable[] exceptionTable;
  /**
   * The Code attribute's own sub-attributes; tables() searches them by name.
   */
  AttributeInfo[] attributes;

  /**
   * Several methods test ranges between these values (ILOAD..ALOAD is 21-25, ISTORE..ASTORE is
   * 54-58, IFEQ..JSR is 153-168, GETSTATIC..INVOKEINTERFACE is 178-185). Those ranges also take in
   * unnamed opcodes such as invokevirtual (182), so the values must keep to the JVM numbering.
   */
  static final int BIPUSH = 16, SIPUSH = 17, LDC = 18, LDC_W = 19, LDC2_W = 20, ILOAD = 21,
                   ALOAD = 25, ISTORE = 54, ASTORE = 58, IINC = 132, IFEQ = 153, JSR = 168,
                   RET = 169, TABLESWITCH = 170, LOOKUPSWITCH = 171, GETSTATIC = 178,
                   PUTSTATIC = 179, GETFIELD = 180, PUTFIELD = 181, INVOKESTATIC = 184,
                   INVOKEINTERFACE = 185, NEW = 187, NEWARRAY = 188, ANEWARRAY = 189,
                   CHECKCAST = 192, INSTANCEOF = 193, WIDE = 196, MULTIANEWARRAY = 197,
                   IFNULL = 198, IFNONNULL = 199, GOTO_W = 200, JSR_W = 201;

  /** Mnemonics of the opcodes of a 45.3 class file; 186 is not one of them. */
  static final String[] MNEMONICS = {
    "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3",
    "iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2",
    "dconst_0", "dconst_1", "bipush", "sipush", "ldc", "ldc_w", "ldc2_w",
    "iload", "lload", "fload", "dload", "aload",
    "iload_0", "iload_1", "iload_2", "iload_3", "lload_0", "lload_1", "lload_2", "lload_3",
    "fload_0", "fload_1", "fload_2", "fload_3", "dload_0", "dload_1", "dload_2", "dload_3",
    "aload_0", "aload_1", "aload_2", "aload_3",
    "iaload", "laload", "faload", "daload", "aaload", "baload", "caload", "saload",
    "istore", "lstore", "fstore", "dstore", "astore",
    "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0", "lstore_1", "lstore_2",
    "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3", "dstore_0", "dstore_1",
    "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2", "astore_3",
    "iastore", "lastore", "fastore", "dastore", "aastore", "bastore", "castore", "sastore",
    "pop", "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
    "iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub",
    "imul", "lmul", "fmul", "dmul", "idiv", "ldiv", "fdiv", "ddiv",
    "irem", "lrem", "frem", "drem", "ineg", "lneg", "fneg", "dneg",
    "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land", "ior", "lor",
    "ixor", "lxor", "iinc",
    "i2l", "i2f", "i2d", "l2i", "l2f", "l2d", "f2i", "f2l", "f2d", "d2i", "d2l", "d2f",
    "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl", "dcmpg",
    "ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq", "if_icmpne", "if_icmplt",
    "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto", "jsr", "ret",
    "tableswitch", "lookupswitch", "ireturn", "lreturn", "freturn", "dreturn", "areturn",
    "return", "getstatic", "putstatic", "getfield", "putfield", "invokevirtual",
    "invokespecial", "invokestatic", "invokeinterface", null, "new", "newarray", "anewarray",
    "arraylength", "athrow", "checkcast", "instanceof", "monitorenter", "monitorexit", "wide",
    "multianewarray", "ifnull", "ifnonnull", "goto_w", "jsr_w"
  };

  /**
   * Reads attribute.data rather than a stream. A body that ends too early raises an IOException,
   * which AttributeInfo.codeAttribute turns into a DisassemblerException.
   */
  public CodeAttribute(AttributeInfo attribute) throws IOException
  {
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(attribute.data));

    maxStack = input.readUnsignedShort();
    maxLocals = input.readUnsignedShort();
    // code_length is a u4 in the class file and is read here with readInt.
    code = new byte[input.readInt()];
    input.readFully(code);

    // The exception_table_length, then four u2 fields per entry, read in class-file order.
    exceptionTable = new ExceptionTable[input.readUnsignedShort()];
    for (int i = 0; i < exceptionTable.length; i++)
      exceptionTable[i] = new ExceptionTable(input.readUnsignedShort(), input.readUnsignedShort(),
                                             input.readUnsignedShort(), input.readUnsignedShort());

    // Each nested attribute's constructor reads its own name, length and body, which leaves the
    // stream at the next one.
    attributes = new AttributeInfo[input.readUnsignedShort()];
    for (int i = 0; i < attributes.length; i++)
      attributes[i] = new AttributeInfo(input);
  }

  //-----------------------------------------------------------------------
  // opcode tables
  //-----------------------------------------------------------------------

  /**
   * Size of the constant pool operand: 1 for ldc, 2 for the others that have one, 0 for none.
   */
  static int poolOperandSize(int opcode)
  {
    // ldc stores its index in one byte, so it can only name entries 0-255.
    if (opcode == LDC)
      return 1;
    // The 178-185 range also covers getfield, putfield, invokevirtual and invokespecial.
    // invokeinterface and multianewarray carry extra bytes, but their index is still the u2 at pc
    // + 1.
    if (opcode == LDC_W || opcode == LDC2_W || (opcode >= GETSTATIC && opcode <= INVOKEINTERFACE)
        || opcode == NEW || opcode == ANEWARRAY || opcode == CHECKCAST || opcode == INSTANCEOF
        || opcode == MULTIANEWARRAY)
      return 2;
    // This includes 186 and every byte above jsr_w.
    return 0;
  }

  /**
   * Length of an instruction that has no variable part; 0 for a byte that is no instruction.
   */
  static int fixedLength(int opcode)
  {
    // MNEMONICS has 202 entries, so bytes 202-255 and the null slot at 186 get 0, which
    // instructionLength reports as an invalid bytecode.
    if (opcode >= MNEMONICS.length || MNEMONICS[opcode] == null)
      return 0;
    // One operand byte: a local index (the indexed loads and stores, and ret), a signed byte
    // (bipush), a pool index (ldc) or an array type (newarray).
    if (opcode == BIPUSH || opcode == LDC || (opcode >= ILOAD && opcode <= ALOAD)
        || (opcode >= ISTORE && opcode <= ASTORE) || opcode == RET || opcode == NEWARRAY)
      return 2;
    // This test and the next must come before the length-3 test, because invokeinterface and
    // multianewarray also have a u2 pool operand and would otherwise get 3.
    if (opcode == INVOKEINTERFACE || opcode == GOTO_W || opcode == JSR_W)
      return 5;
    if (opcode == MULTIANEWARRAY)
      return 4;
    // Two operand bytes: sipush, iinc (index and constant), the branches from ifeq through goto
    // and jsr, ifnull and ifnonnull, and the remaining u2 pool instructions.
    if (opcode == SIPUSH || opcode == IINC || (opcode >= IFEQ && opcode <= JSR)
        || opcode == IFNULL || opcode == IFNONNULL || poolOperandSize(opcode) == 2)
      return 3;
    // tableswitch, lookupswitch and wide also land here, and instructionLength replaces their
    // length.
    return 1;
  }

  //-----------------------------------------------------------------------
  // reading the code
  //-----------------------------------------------------------------------

  int u1(int pos) { return code[pos] & 0xFF; }
  /**
   * Big-endian, as the class file stores it.
   */
  int u2(int pos) { return (u1(pos) << 8) | u1(pos + 1); }
  /**
   * The short cast sign-extends, so the bytes FF FE give -2, as a branch offset needs.
   */
  int s2(int pos) { return (short)u2(pos); }
  /**
   * The high half shifted by 16 fills the sign bit, so FF FF FF FF gives -1 with no explicit cast.
   */
  int s4(int pos) { return (u2(pos) << 16) | u2(pos + 2); }

  /**
   * Bytes between a switch opcode and its first operand, which is aligned to a multiple of four
   * counted from the start of the code.
   */
  static int padding(int pc)
  {
    // Since pc is never negative, pc % 4 is 0-3. pc 0 gives 3, putting the operands at 4; pc 3
    // gives 0, again at 4; pc 5 gives 2, at 8.
    return 3 - (pc % 4);
  }

  /**
   * Length of the instruction at pc. Throws a DisassemblerException for a byte that is no
   * instruction of a 45.3 class file, or for an instruction cut off by the end of the code.
   */
  int instructionLength(int pc)
  {
    int opcode = u1(pc);
    // The length is a long so that the switch sizes below cannot overflow int before the range
    // checks run.
    long length = fixedLength(opcode);
    // Only the switch branches use this: the offset of the aligned default offset.
    int operands = pc + 1 + padding(pc);

    // The guard makes sure default, low and high (12 bytes) lie inside the code before s4 reads
    // them.
    if (opcode == TABLESWITCH && operands + 12 <= code.length)
    {
      // Computed in long: low = -2^31 and high = 2^31 - 1 give 2^32, which int arithmetic would
      // wrap. With low 0 and high 2 at pc 0, count is 3 and the length is 4 + 12 + 12 - 0 = 28.
      long count = (long)s4(operands + 8) - s4(operands + 4) + 1;
      // high < low gives a count of 0 or less, and a length of 0 makes it an invalid bytecode
      // below.
      length = count > 0 ? operands + 12 + count * 4 - pc : 0;
    }
    else if (opcode == LOOKUPSWITCH && operands + 8 <= code.length)
    {
      // npairs follows default. At pc 5 the operands start at 8, and npairs 2 gives 8 + 8 + 16 - 5
      // = 27 bytes.
      long count = s4(operands + 4);
      // A negative npairs is refused as an invalid bytecode.
      length = count >= 0 ? operands + 8 + count * 8 - pc : 0;
    }
    else if (opcode == WIDE && pc + 1 < code.length)
    {
      // The byte after wide decides the form: wide iinc is opcode, iinc, u2 index and s2 constant
      // (6 bytes); a wide load, store or ret is opcode, op and u2 index (4). Any other byte is
      // invalid.
      int modified = u1(pc + 1);
      if (modified == IINC)
        length = 6;
      else if ((modified >= ILOAD && modified <= ALOAD) || (modified >= ISTORE && modified <= ASTORE)
               || modified == RET)
        length = 4;
      else
        length = 0;
    }
    else if (opcode == TABLESWITCH || opcode == LOOKUPSWITCH || opcode == WIDE)
      length = code.length - pc + 1;   // its fixed part does not fit

    // A length of 0 covers every rejected case above: an unknown opcode, a bad switch count or a
    // bad wide target.
    if (length <= 0)
      throw new DisassemblerException("Invalid bytecode 0x" + Integer.toHexString(opcode)
                                      + " at pc " + pc);
    // The too-short branch above sets a length one past the end, so a switch or wide whose fixed
    // part does not fit also fails here. sipush as the last byte of 4-byte code at pc 3 needs 3 >
    // 1 bytes.
    if (pc + length > code.length)
      throw new DisassemblerException("Bytecode 0x" + Integer.toHexString(opcode) + " at pc "
                                      + pc + " is cut off by the end of the code");
    // The check above bounds the length by code.length - pc, so the int cast cannot truncate.
    return (int)length;
  }

  /**
   * The constant pool index that the instruction at pc names, or -1 where it names none.
   */
  int poolIndex(int pc)
  {
    // The pool operand always starts right after the opcode byte.
    switch (poolOperandSize(u1(pc)))
    {
      case 1:  return u1(pc + 1);
      case 2:  return u2(pc + 1);
      // Callers test index >= 0, or the opcode, before they use the result.
      default: return -1;
    }
  }

  /**
   * The class named by a ClassInfo, FieldRef, MethodRef or InterfaceMethodRef entry.
   */
  static String className(int index, ConstantPool pool)
  {
    PoolEntry entry = pool.read(index);
    // A ClassInfo names its class directly. Any other entry is read as a ref, and its strings must
    // be resolved from the pool before classname() can answer.
    if (entry.tag() == PoolEntry.cClassInfo)
      return pool.readUTF8(entry.readClassInfo().nameIndex());
    RefInfo ref = entry.readRef();
    ref.copyStringsToStructures(pool);
    return ref.classname();
  }

  //-----------------------------------------------------------------------
  // operations of the callers
  //-----------------------------------------------------------------------

  /**
   * Returns false when a new, getstatic, putstatic or invokestatic names a class, other than
   * thisClass or an array type, that is not yet a key of references.
   */
  public boolean checkReferences(Hashtable references, ConstantPool pool, String thisClass)
  {
    // instructionLength can throw here, so malformed code raises an exception instead of returning
    // false.
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int opcode = u1(pc);
      // Only these four opcodes are checked; invokevirtual, getfield, checkcast and the others are
      // not.
      if (opcode == NEW || opcode == GETSTATIC || opcode == PUTSTATIC || opcode == INVOKESTATIC)
      {
        // All four have a u2 pool operand, so poolIndex is never -1 here.
        String name = className(poolIndex(pc), pool);
        // Array descriptors start with '[' and need no entry, and neither does the class itself.
        // The first class that is missing ends the scan.
        if (!name.startsWith("[") && !name.equals(thisClass) && !references.containsKey(name))
          return false;
      }
    }
    return true;
  }

  /**
   * One name per exception table entry: the catch class's internal name, or "" for catch_type 0.
   */
  public String[] getExceptionTableClassNames(ConstantPool pool)
  {
    // The array has the same length as the table, so names[i] belongs to entry i, as writeEntry
    // expects.
    String[] names = new String[exceptionTable.length];
    for (int i = 0; i < names.length; i++)
    {
      int catchType = exceptionTable[i].getCatchType();
      // catch_type 0 is a catch-all handler with no class, which the empty string marks.
      names[i] = (catchType == 0) ? "" : className(catchType, pool);
    }
    return names;
  }

  public int get16BitConstantPoolOffsetCount()
  {
    // Counts only the u2 pool operands, the ones writeEntry rewrites in two bytes. ldc is not
    // counted.
    int count = 0;
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
      if (poolOperandSize(u1(pc)) == 2)
        count++;
    return count;
  }

  /**
   * The number of bytes writeEntry writes.
   */
  public int getModifiedLength()
  {
    // max_stack, max_locals, the argument count, code_length and exception_table_length
    int length = 9 + code.length;
    // ExceptionTable.getLength gives each entry's written size. The nine header bytes are 2 + 2 +
    // 1 + 2 + 2.
    for (int i = 0; i < exceptionTable.length; i++)
      length += exceptionTable[i].getLength();
    return length;
  }

  public boolean isFieldReferenced(String fieldName, ConstantPool pool)
  {
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int opcode = u1(pc);
      // 178-181 are getstatic, putstatic, getfield and putfield.
      if (opcode >= GETSTATIC && opcode <= PUTFIELD)
      {
        RefInfo ref = pool.read(poolIndex(pc)).readRef();
        ref.copyStringsToStructures(pool);
        // The match is by field name alone, so a field with that name in any class or with any
        // descriptor counts.
        if (ref.name().equals(fieldName))
          return true;
      }
    }
    return false;
  }

  /**
   * Marks each ClassInfo entry that an instruction names.
   */
  public void markClassInfoRefs(ConstantPool pool)
  {
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int index = poolIndex(pc);
      // Any instruction with a pool operand is checked, ldc included. Field and method refs are
      // not ClassInfo entries, so the classes they name are not marked by this method.
      if (index >= 0 && pool.read(index).tag() == PoolEntry.cClassInfo)
        pool.mark(index);
    }
  }

  public void verifyByteCodes()
  {
    // The loop has no body. Each instructionLength call is the check, and it throws at the first
    // invalid or cut-off instruction.
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
      ;
  }

  /**
   * Writes the method for the device: u2 max_stack, u2 max_locals, u1 argument count (0x40 set
   * when synchronized), u2 code_length, the code with its constant pool operands translated
   * through poolEntryTranslation, u2 exception_table_length and the exception table with class
   * tags.
   */
  public int writeEntry(DataOutputStream output, int numArgs, boolean isSynchronized,
                        int[] poolEntryTranslation, JiBDB bdb, String[] exceptionTableClassNames)
    throws IOException, JiBDBException
  {
    // The argument count shares a byte with the 0x40 synchronized flag.
    if (numArgs > PoolEntry.MAXNUMARGS)
      throw new DisassemblerException("Nargs > " + PoolEntry.MAXNUMARGS + ": " + numArgs);

    // The copy takes the new operands while the scan reads opcodes and old indexes from code, so
    // the parsed code is not changed and lengths stay correct.
    byte[] newCode = code.clone();
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int index = poolIndex(pc);
      if (poolOperandSize(u1(pc)) == 1)
        newCode[pc + 1] = (byte)poolEntryTranslation[index];
      else if (index >= 0)
      {
        // Big-endian: a translated index 0x0123 gives the bytes 01 and 23.
        newCode[pc + 1] = (byte)(poolEntryTranslation[index] >> 8);
        newCode[pc + 2] = (byte)poolEntryTranslation[index];
      }
    }

    output.writeShort(maxStack);
    output.writeShort(maxLocals);
    // write(int) keeps the low byte. A synchronized method with count 3 writes 0x43.
    output.write(isSynchronized ? (numArgs | 0x40) : numArgs);
    // Operands are rewritten in place at the same size, so the original code_length still holds.
    output.writeShort(code.length);
    output.write(newCode);
    output.writeShort(exceptionTable.length);
    for (int i = 0; i < exceptionTable.length; i++)
      exceptionTable[i].writeEntry(output, bdb, exceptionTableClassNames[i]);

    // The result is computed, not counted, so getModifiedLength must stay in step with the writes
    // above.
    return getModifiedLength();
  }

  /**
   * Prints the opcodes whose operands the conversion rewrites.
   */
  public static void showModifiedByteCodes()
  {
    DebugState.out.println("Bytecodes with translated constant pool operands:");
    // Opcode 186 has pool operand size 0, so its null mnemonic is never printed.
    for (int opcode = 0; opcode < MNEMONICS.length; opcode++)
      if (poolOperandSize(opcode) != 0)
        DebugState.out.println("  0x" + Integer.toHexString(opcode) + " " + MNEMONICS[opcode]);
  }

  //-----------------------------------------------------------------------
  // debug tables
  //-----------------------------------------------------------------------

  /**
   * The bodies of the sub-attributes with this name.
   */
  DataInputStream[] tables(String name, ConstantPool pool)
  {
    int count = 0;
    // The array is sized for the worst case, then trimmed to the matches by the copy below.
    DataInputStream[] found = new DataInputStream[attributes.length];
    for (int i = 0; i < attributes.length; i++)
      if (pool.readUTF8(attributes[i].nameIndex()).equals(name))
        found[count++] = new DataInputStream(new ByteArrayInputStream(attributes[i].data));
    DataInputStream[] result = new DataInputStream[count];
    System.arraycopy(found, 0, result, 0, count);
    return result;
  }

  public void addLineNumberTable(DBMethodItem module, ConstantPool pool) throws IOException
  {
    DataInputStream[] tables = tables("LineNumberTable", pool);
    // A method may carry several such tables; each one starts with a u2 entry count, and all of
    // them go into the same module.
    for (int t = 0; t < tables.length; t++)
      for (int i = tables[t].readUnsignedShort(); i > 0; i--)
        module.AddLineNumbers(tables[t].readUnsignedShort(), tables[t].readUnsignedShort());
  }

  public void addLocalVariableTable(DBMethodItem module, ConstantPool pool) throws IOException
  {
    DataInputStream[] tables = tables("LocalVariableTable", pool);
    for (int t = 0; t < tables.length; t++)
      for (int i = tables[t].readUnsignedShort(); i > 0; i--)
      {
        int startPC = tables[t].readUnsignedShort();
        int length = tables[t].readUnsignedShort();
        String name = pool.readUTF8(tables[t].readUnsignedShort());
        String descriptor = pool.readUTF8(tables[t].readUnsignedShort());
        module.AddLocalVariables(startPC, length, name, descriptor, tables[t].readUnsignedShort());
      }
  }

  public void printLineNumberTable(ConstantPool pool) throws IOException
  {
    // A throwaway method collects the decoded entries so that they can be printed; the heading is
    // printed only if there is at least one.
    DBMethodItem method = new DBMethodItem("", 0);
    addLineNumberTable(method, pool);
    if (method.LineNumbers.size() > 0)
      DebugState.out.println("  LineNumberTable:");
    for (int i = 0; i < method.LineNumbers.size(); i++)
    {
      DBLineNumber entry = (DBLineNumber)method.LineNumbers.elementAt(i);
      DebugState.out.println("    line " + entry.LineNumber + ": " + entry.PC);
    }
  }

  public void printLocalVariableTable(ConstantPool pool) throws IOException
  {
    // Same pattern as printLineNumberTable, for the local variable entries.
    DBMethodItem method = new DBMethodItem("", 0);
    addLocalVariableTable(method, pool);
    if (method.LocalVariables.size() > 0)
      DebugState.out.println("  LocalVariableTable: start length slot name descriptor");
    for (int i = 0; i < method.LocalVariables.size(); i++)
    {
      DBLocalVariable entry = (DBLocalVariable)method.LocalVariables.elementAt(i);
      DebugState.out.println("    " + entry.PC + " " + entry.Length + " " + entry.Index + " "
                             + entry.Name + " " + entry.Descriptor);
    }
  }

  //-----------------------------------------------------------------------
  // listing
  //-----------------------------------------------------------------------

  /**
   * The operands of the instruction at pc as the listing shows them.
   */
  String operands(int pc)
  {
    int opcode = u1(pc);
    // A pool operand prints as #index. invokeinterface adds its count and multianewarray its
    // dimensions, both held at pc + 3.
    if (poolOperandSize(opcode) != 0)
    {
      String text = " #" + poolIndex(pc);
      if (opcode == INVOKEINTERFACE || opcode == MULTIANEWARRAY)
        text += " " + u1(pc + 3);
      return text;
    }
    if ((opcode >= IFEQ && opcode <= JSR) || opcode == IFNULL || opcode == IFNONNULL)
      return " " + (pc + s2(pc + 1));
    if (opcode == GOTO_W || opcode == JSR_W)
      return " " + (pc + s4(pc + 1));
    // The byte cast sign-extends, so bipush 0xFF prints -1.
    if (opcode == BIPUSH)
      return " " + (byte)code[pc + 1];
    if (opcode == SIPUSH)
      return " " + s2(pc + 1);
    // The iinc index is unsigned and its constant signed.
    if (opcode == IINC)
      return " " + u1(pc + 1) + " " + (byte)code[pc + 2];
    // bipush and ldc also have length 2 but are handled above, so only a local index or newarray's
    // type code reaches this test.
    if (fixedLength(opcode) == 2)
      return " " + u1(pc + 1);
    if (opcode == WIDE)
      return " " + MNEMONICS[u1(pc + 1)] + " " + u2(pc + 2)
             + (u1(pc + 1) == IINC ? " " + s2(pc + 4) : "");

    // The switch operands start at the next multiple of four, with default first.
    int operands = pc + 1 + padding(pc);
    String text = "";
    if (opcode == TABLESWITCH)
    {
      int low = s4(operands + 4);
      // The table length comes from instructionLength, not from high. With low 5 and three
      // offsets, the keys print as 5, 6 and 7.
      for (int i = 0; operands + 12 + i * 4 < pc + instructionLength(pc); i++)
        text += "\n        " + (low + i) + ": " + (pc + s4(operands + 12 + i * 4));
    }
    else if (opcode == LOOKUPSWITCH)
    {
      // The pairs are read from last to first and each is prepended, so the text ends up in file
      // order.
      for (int i = s4(operands + 4) - 1; i >= 0; i--)
        text = "\n        " + s4(operands + 8 + i * 8) + ": " + (pc + s4(operands + 12 + i * 8))
               + text;
    }
    else
      return "";
    // default is the first aligned operand, so it is printed after the cases.
    return text + "\n        default: " + (pc + s4(operands));
  }

  /**
   * The method's code, one line per instruction, then its exception table if it has one.
   */
  public String toString()
  {
    StringBuffer listing = new StringBuffer();
    // A scan like the others, so an invalid instruction throws before any listing is returned.
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
      listing.append("    " + pc + ": " + MNEMONICS[u1(pc)] + operands(pc) + "\n");

    if (exceptionTable.length > 0)
      listing.append("    Exception table: from to target type\n");
    for (int i = 0; i < exceptionTable.length; i++)
    {
      ExceptionTable entry = exceptionTable[i];
      listing.append("      " + entry.start_pc + " " + entry.end_pc + " " + entry.handler_pc + " "
                     + (entry.catch_type == 0 ? "any" : "#" + entry.catch_type) + "\n");
    }
    return listing.toString();
  }
}
