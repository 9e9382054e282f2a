/*
 * Parses one Java class file (versions 45.3 only) and turns it into a compact TINI class image,
 * registers it in the class and debug databases, and can print a Java-like listing. The read*
 * methods run in class-file order from disassemble(), which then resolves pool strings and counts
 * static and instance fields. AddClassToDB feeds the JiBDB, and doAllModifications derives the
 * string block, pool marks, offsets, and dispatch and interface tables into shared fields.
 * writeNewClass emits these as binary and writeRomImage as assembler text, so both need
 * disassemble() and doAllModifications() to have run against a database that already holds this
 * class and its supertypes.
 */
package com.fenlavan.tiniconvertor;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

public class Disassembler
{
    public static String Version = "Disassembler/Builder Version 0.15 TINI";
    public static String Date = "October 30, 2000"; 
    
    /**
     * Defaults to true; gates most diagnostic printing and the whole of output(), but error
     * messages and the native-method message in buildMethodDispatchTable print regardless.
     */
    public boolean debugMessages = true;
    public boolean doingROMBuild = false;
    /**
     * Source of the class-file bytes; every read* method consumes it in sequence, so their call
     * order in disassemble() must follow the class-file layout.
     */
    DataInputStream theInput;
    /**
     * Target of the Java-like listing that output() and the write* helpers print.
     */
    PrintStream theOutput; 
    DataOutputStream outputfile;
    /**
     * Counted in slots by countFields, where a long or double field counts twice; writeNewClass
     * and writeRomImage write each as a single byte.
     */
    int staticFieldCount = 0, instanceFieldCount = 0; //For TINI
    /**
     * Byte offsets measured from the start of the written constant-pool section, set by
     * findClassOffsets; clinitOffset and initOffset stay 0 when the matching method is not found.
     */
    short clinitOffset = 0, initOffset = 0, interfaceArrayOffset, fieldsCountOffset, methodsCountOffset;
    /**
     * Offset of a static main([Ljava/lang/String;)V on the same basis as clinitOffset; stays 0
     * when there is none.
     */
    int mainOffset=0;
    
    public String ClassNameString;
    private String SuperClassNameString, FileNameString;
      
    /**
     * These values match the JVM newarray type codes for boolean, byte, short and int arrays.
     */
    final static int BOOLEANARRAY = 4, BYTEARRAY = 8, SHORTARRAY = 9, INTARRAY = 10;
    /**
     * Maps each original pool index to its index after stripUselessEntries drops entries; handed
     * to every MethodInfo.writeEntry.
     */
    int[] poolEntryTranslation;
    /**
     * Byte offset of each StringBlock entry, measured from the end of that entry's own 2-byte slot
     * in the offset table; filled by buildStringBlock.
     */
    private short[] StringBlockOffsets=null;
    /**
     * Entry 0 is the dotted class name; the rest are the texts of the pool's String constants in
     * pool order.
     */
    private String[] StringBlock=null;
   /**
    * Class tags, from theDB, of each name in interfacestringarray, in the same order; its length
    * also sizes the gap before the methods in findClassOffsets.
    */
   private int[] interfacearray;
   private String[] interfacestringarray;
    /**
     * One two-byte row per interface method: [0] is the low byte of the database hash, [1] the
     * method's index in methodDispatchStrings.
     */
    private byte[][] hashInterfaceTable;
    /**
     * Row i holds the method name plus descriptor in [0] and the interface name in [1], matching
     * row i of hashInterfaceTable.
     */
    private String[][] interfaceStrings;
    /**
     * Parallel to methodDispatchStrings: a method offset for a local method, 0xff00 for one left
     * to a superclass, or 0xfe00 with a native tag in the low byte.
     */
    short[] methodDispatchTable;
    String[] methodDispatchStrings;
         
    /**
     * Read and checked by readMagic, readMinorVersion and readMajorVersion; only 0xcafebabe with
     * version 45.3 gets past them.
     */
    int magic, minor_version, major_version;
    public ConstantPool thePool;
    /**
     * Copy of access_flags that findClassOffsets ORs with 0x8000 when the class declares
     * <init>()V; this copy is what gets written to the image.
     */
    short fake_access_flags;
    short access_flags;
    /**
     * Derived from access_flags in readAccessFlags; isSpecial reflects ACC_SUPER.
     */
    boolean isPublic,isFinal,isInterface,isAbstract,isSpecial;
    ClassInfo thisClass;
    int this_class;
    ClassInfo superClass;
    int super_class;
    ClassInfo[] interfaces;
    /**
     * Raw pool indices of the implemented interfaces, kept alongside the resolved ClassInfo
     * objects in interfaces.
     */
    int[] interface_indices;
    FieldInfo[] fields;
    MethodInfo[] methods;
    AttributeInfo[] attributes;
   
    /**
     * Prompts for a class file with a dialog, lists to DebugState.out, and also creates or
     * truncates a file named "out" in the working directory through outputfile.
     */
    public Disassembler()
    throws java.io.IOException 
    {    
      // chooseFile throws a DisassemblerException when the dialog is cancelled, so no stream is
      // opened in that case.
      this(chooseFile(), DebugState.out);
      
      FileOutputStream outputbytestream = new FileOutputStream("out");
      outputfile = new DataOutputStream(outputbytestream); 
      
    }
          
    /**
     * Reads from the given stream and wraps DebugState.out in a new PrintStream for the listing.
     */
    public Disassembler( DataInputStream dis )
    { this.theInput = dis;
      theOutput = new PrintStream( DebugState.out );
    }
      
    /**
     * Opens the file at once, so a missing file fails here with an IOException rather than during
     * disassemble().
     */
    public Disassembler( File className, OutputStream os )
    throws java.io.IOException 
    { FileInputStream fis = new FileInputStream( className );
      theInput = new DataInputStream( fis );
      theOutput = new PrintStream( os );
    }
             
    /**
     * Same dialog prompt as the no-argument constructor, but the listing goes to os and no "out"
     * file is created.
     */
    public Disassembler( OutputStream os )
    throws java.io.IOException 
    {    this(chooseFile(), os);
    }
    public Disassembler( String className )
    throws java.io.IOException 
    { FileInputStream fis = new FileInputStream( className );
      theInput = new DataInputStream( fis );
      theOutput = new PrintStream( DebugState.out );
    }
         
    public Disassembler( String className, OutputStream os )
    throws java.io.IOException 
    { this( new File( className ), os );
    }

    /**
     * Registers this class, its fields, methods and interfaces in theDB; needs disassemble()
     * first, since only fields flagged by countFields are added. With add true, native methods go
     * into unt keyed by name plus descriptor instead of into theDB.
     */
    public void AddClassToDB(JiBDB theDB, UserNativeMethodTable unt, boolean add) 
    throws JiBDBException
    { 
      
      DBClassItem thisone;
    
      // An interface is recorded both as an interface class here and as an ordinary class just
      // below.
      if(isInterface)
      { //Add the class entry
      
          theDB.AddInterfaceClass(thePool.readUTF8(thisClass.nameIndex()),
                                    thePool.readUTF8(superClass.nameIndex()));        
      }  
      
      // A class with no super_class entry is registered with java/lang/Object as its superclass.
      if(superClass==null)  
         thisone = theDB.AddClass( thePool.readUTF8( thisClass.nameIndex() ), "java/lang/Object");
      else
         thisone = theDB.AddClass( thePool.readUTF8( thisClass.nameIndex() ), thePool.readUTF8( superClass.nameIndex() ) );
      //Add the fields (static and instance)
      for(int i=0;i<fields.length;i++)
      { if(fields[i].isStaticField())
             thisone.AddStaticField( thePool.readUTF8( fields[i].nameIndex() ),
                               thePool.readUTF8( fields[i].descriptorIndex() ),
                               fields[i].isDoubleSize() );
        else if (fields[i].isInstanceField())
             thisone.AddInstanceField( thePool.readUTF8( fields[i].nameIndex() ),
                               thePool.readUTF8( fields[i].descriptorIndex() ),
                               fields[i].isDoubleSize() );
      }      
      //Add the methods
      for(int i=0;i<methods.length;i++)
      { if(methods[i].isNative())
        {  if(add) 
           {
               // The key is the bare name followed by the descriptor, for example "read([BI)I",
               // with no class name.
               unt.addNativeMethod(thePool.readUTF8(methods[i].nameIndex()) + thePool.readUTF8(methods[i].descriptorIndex()));
           }   
           else
           {
            theDB.AddNativeMethod( thisone.getName() , thePool.readUTF8( methods[i].nameIndex() ),
                               thePool.readUTF8( methods[i].descriptorIndex() ) );                   
           }                               
        }
        else
        {   if(isInterface)
                theDB.AddInterfaceMethod(thePool.readUTF8( thisClass.nameIndex() ),thePool.readUTF8( methods[i].nameIndex() ), 
                                                        thePool.readUTF8( methods[i].descriptorIndex() ));         
            thisone.AddMethod( thePool.readUTF8( methods[i].nameIndex() ),
                               thePool.readUTF8( methods[i].descriptorIndex() ),
                               methods[i].isSynchronized() );                                    
        }
      }
      // Interface names are attached last, after all methods of this class item.
      for(int i=0;i<interfaces.length;i++)
      { thisone.AddInterface(thePool.readUTF8( interfaces[i].nameIndex() ));
                            
      }
      
    }
    /**
     * Adds this class to the debug database under the tag it has in theDB, with its source file
     * name and each method's line numbers and local variables.
     */
    public void AddClassToDebugDB(JiBDebugDB theDebugDB, JiBDB theDB)
    throws JiBDBException, JiBDebugDBException, IOException
    {
      // The loop does not stop at the first match, so if several SourceFile attributes occur the
      // last one wins; with none the null-field marker is stored.
      String sourceFile = JiBDebugDB.DBNullField;
      for(int i=0;i<attributes.length;i++)
        if(thePool.readUTF8(attributes[i].nameIndex()).equals("SourceFile"))
          sourceFile = thePool.readUTF8(new SourceFileAttribute(attributes[i]).sourceFileIndex());

      // The debug entry takes the tag the class database assigned, so the class must already be in
      // theDB or classTag fails.
      theDebugDB.changeTag(theDB.classTag(ClassNameString));
      DBClassItem thisone = theDebugDB.AddClass(ClassNameString, SuperClassNameString, sourceFile);
      for(int i=0;i<methods.length;i++)
      { DBMethodItem method = thisone.AddMethod(methods[i].name(), methods[i].descriptor(),
                                                methods[i].isSynchronized());
        // Line numbers and local variables go onto the same method item just created, so they stay
        // paired with that name and descriptor.
        methods[i].addLineNumberTable(method, thePool);
        methods[i].addLocalVariableTable(method, thePool);
      }
    }

    /**
     * Resolves each interface name that theDB returns for this class to its class tag; must run
     * before findClassOffsets, because interfacearray.length sets where the methods start.
     */
    public void buildInterfaceArray(JiBDB theDB)  
    throws JiBDBException
    {
        
        interfacestringarray = theDB.buildInterfaceClassStrings(ClassNameString);
        interfacearray = new int[interfacestringarray.length];
        
        for(int i=0;i<interfacestringarray.length;i++) //Build interface array
        { 
             // With debugMessages on, each name and its tag are printed as they are resolved.
             interfacearray[i] = theDB.classTag(interfacestringarray[i]);
          if (debugMessages)
            DebugState.out.println("Array value for " + interfacestringarray[i] + " is " + interfacearray[i]);

        } 
                                
    }       
    
    /**
     * Builds the interface dispatch rows; needs methodDispatchStrings from
     * buildMethodDispatchTable, since each interface method is looked up there and getMethodRef
     * throws if it is absent.
     */
    public void buildInterfaceTable(JiBDB theDB) 
    throws JiBDBException
    {
        String[][] tempStrings = null;
        int methRef;
        
        //Retrieve interface method candidates from database
        hashInterfaceTable = new byte[0][0];
        interfaceStrings = new String[0][0];
           
        if(isInterface)
                return;
                
        tempStrings = theDB.buildInterfaceMethodStrings(ClassNameString);         
         
        if(tempStrings!=null)
        {
            hashInterfaceTable = new byte[tempStrings.length][2];
            interfaceStrings = tempStrings; 
             
            for(int i=0;i<interfaceStrings.length;i++) //Build interface dispatch Table
            { 
                   // The hash covers the interface name followed by the method string, for example
                   // "java/lang/Runnable" then "run()V"; the byte cast keeps only its low 8 bits.
                   hashInterfaceTable[i][0] = (byte) theDB.interfaceMethodHash(interfaceStrings[i][1] + interfaceStrings[i][0]);
                   // The dispatch index fits in a signed byte because buildMethodDispatchTable
                   // rejects more than 127 entries.
                   methRef = getMethodRef(methodDispatchStrings, interfaceStrings[i][0]); 
                   hashInterfaceTable[i][1] = (byte) methRef;               
            }       
        }            
    }
           
    /**
     * Fills one entry per dispatch string from theDB by scanning this class's methods in file
     * order. Offsets start at methodsCountOffset and grow by each earlier method's modified
     * length: with methodsCountOffset 107 and methods of lengths 10 and 12 ahead of it, a third
     * method gets 129.
     */
    void buildMethodDispatchTable(JiBDB theDB, int methodsCountOffset) 
    throws DisassemblerException, JiBDBException
    {
        
        int result;
        int methOffset;
        String methodandsig = "bogus";
        boolean isLocalMethod;
        
        methodDispatchStrings = theDB.buildMethodDispatchStrings(ClassNameString);
        methodDispatchTable = new short[methodDispatchStrings.length];
        
        // 127 entries keeps the table's byte length (2 per entry, at most 254) inside the single
        // length byte written for it, and every index inside a signed byte.
        if (methodDispatchStrings.length > 127)
        {
                DebugState.out.println("ERROR: Maximum Class Methods Allowed: 127, found: " + methodDispatchStrings.length);
                throw new JiBDBException("ERROR: Maximum Class Methods Allowed: 127, found: " + methodDispatchStrings.length);
        }          

        // Every entry starts as the superclass marker, so a dispatch string with no local match
        // keeps 0xff00.
        for(int i=0;i<methodDispatchTable.length;i++) //Build method dispatch Table
           methodDispatchTable [i] = (short) 0xff00; //sentinel to indicate super class method is implemented.

       for(int mdCount = 0; mdCount < methodDispatchStrings.length; mdCount++) //All methods of superclass(es)
       { methOffset =  methodsCountOffset; 
         isLocalMethod = false;
         for(int iiCount=0;iiCount<methods.length && isLocalMethod == false;iiCount++)
         {    methodandsig = methods[iiCount].name() + methods[iiCount].descriptor();
              if(methodandsig.equals(methodDispatchStrings[mdCount])) //if a method dispatch string and class method string match, put method offset into table
              { if(methods[iiCount].isNative())
                { result =  theDB.nativeMethodTag(ClassNameString, methods[iiCount].name(), methods[iiCount].descriptor());
                  //Add flag:  0xfe00, with the native method tag in the low byte
                  methodDispatchTable[mdCount] = (short) (0xfe00 | (result & 0xff));
                  DebugState.out.println("MethodDispatch: " + methodDispatchStrings[mdCount] + " is a native method in this class.");
                }
                else
                {   if (debugMessages)                    
                     DebugState.out.println("MethodDispatch: " + methodandsig + " is local."); 
                    
                     // The running offset fits a short here because the check below throws as soon
                     // as it passes 32767.
                     methodDispatchTable[mdCount] = (short) methOffset;
                     isLocalMethod = true;                 
                }
               } 
               
               // The length is added after the comparison, so a matching method gets the offset of
               // its own first byte, the sum of the lengths before it.
               methOffset+=methods[iiCount].getModifiedLength(); //Get next method in dispatch table, add previous method length;
               // The method block is addressed with signed 16-bit offsets, hence the 32767
               // ceiling.
               if (methOffset >32767)
               {
                   DebugState.out.println("ERROR: Maximum Class Method Block Size Allowed: 32767, found: " + methOffset);
                   throw new JiBDBException("ERROR: Maximum Class Method Block Size Allowed: 32767, found: " + methOffset);                                      
               }   
             }
             if( (isLocalMethod==false) && debugMessages )
                 DebugState.out.println("MethodDispatch: " + methodDispatchStrings[mdCount] + " is in a superclass.");
       }
    
    }
    
    
    /**
     * Collects the dotted class name and every String constant's text, then works out each entry's
     * offset. The block is laid out as N two-byte offsets followed by the strings in writeUTF
     * form, each with a 2-byte length prefix; this layout matches what writeNewClass writes.
     */
    public void buildStringBlock()
    {
//      String Block with offsets
        Vector result = new Vector();
        String tempstring;
        
        // For example com/x/Foo is stored as com.x.Foo, always at index 0.
        result.addElement(ClassNameString.replace('/', '.'));

          // Index 0 of a constant pool is unused, so the scan begins at 1.
          for(int i=1;i<thePool.howMany();i++)
          {      
                  
                        PoolEntry pEntry = thePool.read(i);
                        if(pEntry.tag()==PoolEntry.cString) //if entry is a string, find the string and add it to the vector.
                           {  
                                // A String entry holds only a pool index; the text is read from
                                // the UTF8 entry it points to, and two String entries with the
                                // same text each add an element.
                                pEntry = thePool.read(pEntry.readString()); 
                                tempstring  = pEntry.readUTF8();                                  
                                result.addElement(tempstring);
                           }                                                                                                                                                      
                        // Long and Double take two pool slots, so the slot after them is skipped
                        // rather than read as an entry.
                        if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //there are two entries for long and double primitive types
                               
                                        
                }
                
                StringBlock = new String[result.size()];
                
                result.copyInto(StringBlock);
                
                StringBlockOffsets = new short[StringBlock.length];
                int offset, length;
                ByteArrayOutputStream bstream;
                DataOutputStream dstream;
                
                // Offset j counts the remaining offset slots after slot j (2 bytes each) plus the
                // encoded sizes of all earlier strings. With "A" (3 bytes) and "BC" (4 bytes) this
                // gives 2 for j=0 and 0+3=3 for j=1, each measured from the end of its own slot.
                for(int j=0;j<StringBlock.length;j++)               
                {     
                      offset = (StringBlock.length - j - 1) * 2; //(for offset to String Block Offsets)                               
                      for(int i=0;i<j;i++)
                      {   
                      try{
                              bstream = new ByteArrayOutputStream();
                              dstream = new DataOutputStream(bstream);                          
                              // writeUTF throws UTFDataFormatException for text over 65535 encoded
                              // bytes; the catch turns it into a DisassemblerException, which is
                              // unchecked since this method declares no throws.
                              dstream.writeUTF(StringBlock[i]);                       
                              dstream.flush();
                              length = bstream.toByteArray().length; //Get length of Previous String Block Entries
                              offset+=length;
                            
                          }catch(IOException e){throw new DisassemblerException("Failure: " + e); }
                      }                         
                      StringBlockOffsets[j] = (short) offset;
                      
                   }           
                                                                                                
    }
                
         
       
    /**
     * Counts declared parameters in a method descriptor, one per parameter even for long and
     * double: "(I[JLjava/lang/String;)V" gives 3. Returns 0 when there is no '('.
     */
    public int calcNumberOfArgs(String descriptor)
    {
        int argCount = 0;
        int index = descriptor.indexOf('(');
        char curChar;
         
        if (index < 0)
            return 0;
         
        // The loop stops at the last ')', so the return type is never counted.
        for(int i = ++index; i < descriptor.length() && i < descriptor.lastIndexOf(')'); i++)         
         { curChar = descriptor.charAt(i);
           switch(curChar)
           {
               // An object type jumps to its ';' (or to the end if there is none) and the loop
               // increment then moves past it.
               case 'L': argCount++;
                         index = descriptor.indexOf(';',i);
                         if(index<0) index = descriptor.length();
                         i = index;
                         break;
               // Each leading '[' is passed over; for a primitive element type i is left on that
               // letter and the loop increment skips it, for an object type i jumps to its ';'.
               case '[': argCount++;
                         while(descriptor.charAt(++i) == '[');
                         if(descriptor.charAt(i) == 'L')
                         { index = descriptor.indexOf(';',i);
                           if(index<0) index = descriptor.length();
                           i = index;
                         }
                         break;
               case 'B': case 'C': case 'S': case 'I': case 'Z': case 'F': case 'J': case 'D': argCount++;
                         break;
               // Any other character is ignored without counting.
               default:
           }
         
         }
        return argCount;
        
    }
    
    /**
     * Delegates to the first <clinit> found; a class without one always passes.
     */
    public boolean checkReferences( Hashtable references )
    {
        for(int j=0; j<methods.length; j++)
            if ((methods[j]).name().equals("<clinit>"))                
                return methods[j].checkReferences( references, thePool, ClassNameString );
                
        return true;   
    }          
        
    
    /**
     * Shows a modal AWT load dialog on a new Frame and builds the File from the chosen directory
     * and name; cancelling leaves getFile() null and throws an unchecked DisassemblerException.
     */
    public static File chooseFile()
    { FileDialog fd = new FileDialog( new Frame(), "Please choose a file:",
                                      FileDialog.LOAD );
      fd.show();
      if( fd.getFile() == null )
        throw new DisassemblerException( "No file chosen." );
      return new File( fd.getDirectory(), fd.getFile() );
    }
    
    
    /**
     * Has every method, field, interface and pool entry resolve its pool-backed strings once;
     * later code reads names through name() and descriptor() on these objects.
     */
    public void copyStringsToStructures()
    throws DisassemblerException
    { ClassNameString = thePool.readUTF8( thisClass.nameIndex() );
      if (superClass != null)
        SuperClassNameString = thePool.readUTF8( superClass.nameIndex() );      
      else
        SuperClassNameString = "java/lang/Object";
      for ( int i=0; i<methods.length; i++ )
        methods[i].copyStringsToStructures( thePool );
      for ( int i=0; i<fields.length; i++ )
        fields[i].copyStringsToStructures( thePool );
      for ( int i=0; i<interfaces.length; i++ )
        interfaces[i].copyStringsToStructures( thePool );
      // Long and Double occupy two slots, so the loop steps over the second one.
      for ( int i=1; i<thePool.howMany(); i++ )
      { PoolEntry pEntry = thePool.read(i);
        pEntry.copyStringsToStructures(thePool);
        if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //there are two entries for long and double primitive types
      }
    }                        
                
    /**
     * Splits fields into static and instance slots. A non-final static or any instance field
     * always counts; a static final one counts only if <clinit> references it. Example: static
     * long, instance int and an unreferenced static final int give staticFieldCount 2 and
     * instanceFieldCount 1.
     */
    private void countFields()
    {     
        for(int i=0;i<fields.length;i++)
        { if( fields[i].isStatic())
          { if( fields[i].isFinal())
            { //Find out if field is referenced in clinit
              for(int j=0;j<methods.length;j++)            
                if(methods[j].name().equals("<clinit>"))
                { if(debugMessages) DebugState.out.println("M: " +  methods[j].name() + methods[j].descriptor());
                  // Only a reference inside <clinit> makes a static final field a real static
                  // slot; otherwise it gets no flag and is left out of getFieldStrings and the
                  // database.
                  if(methods[j].isFieldReferenced(fields[i].name(), thePool))
                  {    if(debugMessages) DebugState.out.println(fields[i].name() + " was referenced in " + methods[j].name());
                       fields[i].setStaticField(true);
                       staticFieldCount++;
                       if(fields[i].isDoubleSize()) staticFieldCount++;
                      // The break ends the method scan once the field is counted, so it is counted
                      // only once.
                      break;
                  }
                    
                 }                                          
            } 
            else
            {  fields[i].setStaticField(true);
               staticFieldCount++;
               if(fields[i].isDoubleSize()) staticFieldCount++;
            }
          }
          else
          {  fields[i].setInstanceField(true);
             instanceFieldCount++;
             if(fields[i].isDoubleSize()) instanceFieldCount++;
                      //Field is Instance field
            
          }
        }
          
    
    }      


    /**
     * Turns one field descriptor into Java source text: "I" gives "int", "Ljava/lang/String;"
     * gives "java.lang.String", and anything unrecognised throws ClassFormatError.
     */
    public String decodeDescriptor( String desc )
    {  if( desc.startsWith("B") )
        return "byte";
      else if( desc.startsWith("C") )
        return "char";
      else if( desc.startsWith("D") )
        return "double";
      else if( desc.startsWith("F") )
        return "float";
      else if( desc.startsWith("I") )
        return "int";
      else if( desc.startsWith("J") )
        return "long";
      else if( desc.startsWith("S") )
        return "short";
      else if( desc.startsWith("Z") )
        return "boolean";
      else if( desc.startsWith("V") )
        return "void";
      else if( desc.startsWith("L") )
        return desc.substring(1, desc.length()-1).replace('/','.');
      else if( desc.startsWith("[") )
      { int last_bracket = desc.lastIndexOf('[');
        String brackets = "";
        String rt = decodeDescriptor( desc.substring(last_bracket+1) );
        for( int i=0; i<last_bracket+1; i++ )
          brackets += "[]";
      
        return (rt+brackets);
      }
      else
        throw new ClassFormatError( "Unrecognized Type: " + desc );
      
    }  
         
    /**
     * Reads the whole class in file order, since each step consumes the next bytes of theInput and
     * the later ones need thePool. Afterwards it sets the names, resolves strings and counts
     * fields, so AddClassToDB and doAllModifications can run.
     */
    public void disassemble()
    throws IOException, DisassemblerException
    { readMagic();
      readMinorVersion();
      readMajorVersion();
      readConstantPool();
      readAccessFlags();
      readClass();
      readSuperclass();
      readInterfaces();
      readFields();
      readMethods( thePool );
      readAttributes();
            
      // A missing superclass is recorded as java/lang/Object, the same default used by
      // copyStringsToStructures and AddClassToDB.
      ClassNameString = thePool.readUTF8( thisClass.nameIndex() );      
      if (superClass != null)
        SuperClassNameString = thePool.readUTF8( superClass.nameIndex() );      
      else
        SuperClassNameString = "java/lang/Object";
         
      copyStringsToStructures();
      countFields(); //This must be called after copyStringsToStructures. - for TINI
      
    }
    
    /**
     * The steps depend on one another: offsets need the pool marks and the interface array length,
     * the dispatch table needs methodsCountOffset, and the interface table needs the dispatch
     * strings. Call it after disassemble() and once theDB knows this class.
     */
    public void doAllModifications(JiBDB theDB) 
    throws JiBDBException, DisassemblerException
    {       
      buildStringBlock(); //Done after copyStringsToStructures is called
      stripUselessEntries();
      buildInterfaceArray(theDB);
      findApplicationOffsets();
      buildMethodDispatchTable(theDB, methodsCountOffset);
      buildInterfaceTable(theDB);
               
    }    
    
    /**
     * Sets the class offsets, then mainOffset only for a static main; a non-static main leaves it
     * at 0.
     */
    public void findApplicationOffsets()
    throws DisassemblerException
    {  short result;
       findClassOffsets();
 
//      Find the main method offset and adjust
        if((result = (short) methodAndDescriptorOffset("main([Ljava/lang/String;)V", true)) >=0)  
          mainOffset = (short)(result + methodsCountOffset );        
          
        if (debugMessages)
          DebugState.out.println("MainOffset " + mainOffset);
              
    }
    
    /**
     * Offsets follow the written layout after the string block: modified pool, a 1-byte interface
     * count, 2 bytes per interface tag, then the methods. For a pool of length 100 and 3
     * interfaces, interfaceArrayOffset is 100 and methodsCountOffset 101+6=107.
     */
    public void findClassOffsets() 
    throws DisassemblerException            
    {
        //Used for TINI 
         short result;
        interfaceArrayOffset = (short) thePool.getModifiedLength();
        methodsCountOffset = (short) (interfaceArrayOffset+1);
        methodsCountOffset += (short) (interfacearray.length*2); //Do the interface array length * 2 (each short is 2 bytes).
         
//      Find the <clinit>()V clinitOffset and adjust        
        if((result = (short) methodAndDescriptorOffset("<clinit>()V", false)) >=0)  
          clinitOffset = (short)(result + methodsCountOffset );        
                
//      initOffset          
        String tempString = "<init>()V";
        fake_access_flags = access_flags;
        
        // Every <init>()V match sets the 0x8000 flag, but initOffset is only taken for a
        // non-private one.
        for(int iiCount=0;iiCount<methods.length;iiCount++)
         {    
              if(tempString.equals(methods[iiCount].name() + methods[iiCount].descriptor()))
              { 
                    // (short)0x8000 is -32768, so the OR sets just the top bit of the 16-bit
                    // flags.
                    fake_access_flags |= (short) 0x8000; //Mark for TINI - has class constructor 
                     
                    if (!methods[iiCount].isPrivate())
                    {                                
                      // methodAndDescriptorOffset returns the offset of the first <init>()V in
                      // method order.
                      if( (result = (short) methodAndDescriptorOffset("<init>()V", false)) >=0) //Will find first instance only
                         initOffset = (short)(result + methodsCountOffset );                         
                    }
                    else
                    {
                        if(debugMessages) DebugState.out.println("Found private <init>()V in class: " + ClassNameString); 
                    }
                       
              }
         }                                    
         
         if(debugMessages)
         { DebugState.out.println("Fake access flags: " + Integer.toHexString(fake_access_flags & 0xffff));
           DebugState.out.println("Real access flags: " + Integer.toHexString(access_flags & 0xffff));
           if(initOffset==0)
              DebugState.out.println("initOffset is zero, no method <init>()V found.");
           if(clinitOffset==0)
              DebugState.out.println("clinitOffset is zero, no method <clinit>()V found.");
                                 
         }     
    }
    
    /**
     * Sums the per-method counts over all methods; 0 for a class with no methods.
     */
    public int get16BitConstantPoolOffsetCount()
    {
        int count=0;
        
        for(int i=0;i<methods.length;i++)
            count+=methods[i].get16BitConstantPoolOffsetCount();
            
        return count;
    
    }

    /**
     * Renders a method's parameter list as Java text, for example "(ILjava/lang/String;[[J)V"
     * gives "int, java.lang.String, long[][]". A malformed descriptor that runs off the end is cut
     * short by the caught StringIndexOutOfBoundsException, returning what was built so far.
     */
    public String getArguments( MethodInfo method_info )
    { String desc = thePool.readUTF8( method_info.descriptorIndex() );
      // Everything between the first character (expected to be '(') and the first ')' is parsed.
      String pms = desc.substring( 1, desc.indexOf(")") );
      String rv = "";
      int i = 0;
      char c;
      int itemnumber = 0;
      try{ while( i<pms.length() )
       { c = pms.charAt(i);
         switch( c )
         { case 'B':
           case 'C':
           case 'D':
           case 'F':
           case 'I':
           case 'J':
           case 'S':
           case 'Z':
             {  
                // The post-increment places ", " before every parameter except the first.
                if(itemnumber++!=0)
                   rv += ", ";
             
                rv += decodeDescriptor(String.valueOf(c));
                i++;
             }           
           break;
           case '[':
             {  int array_count = 0;
                if(itemnumber++!=0)
                   rv += ", ";
                
                // Counts the leading brackets, then decodes the element type and appends one "[]"
                // per bracket.
                while( pms.charAt(i) == '[' )
                { i++;
                  array_count++;
                }

                String array_type;
                c = pms.charAt(i);
                if( c == 'L' )
                {  array_type = decodeDescriptor( pms.substring( i, pms.indexOf(";",i)+1 ) );
                   i = pms.indexOf(";",i)+1;
                }
                else
                {  array_type = decodeDescriptor( String.valueOf( c ) );
                   i++;
                }

                for( int j=0; j<array_count; j++ )
                  array_type = array_type + "[]";
                    
             
                rv += array_type;
                
             }
           break;
           case 'L':
             {
                if(itemnumber++!=0)
                    rv += ", ";
            
                // Takes the text between 'L' and the next ';' and dots it; i then moves past the
                // ';'.
                String full_Class_name = pms.substring( i+1, pms.indexOf( ";", i ) );
                String just_Class_name = full_Class_name.replace( '/', '.' );                                  
                rv += just_Class_name;
                i = pms.indexOf( ";", i )+1;
             }
           break;
           case 'V': i++; 
           break;
           // Any other letter stops parsing with a ClassFormatError, which the
           // StringIndexOutOfBoundsException catch does not intercept.
           default: throw new ClassFormatError( "Bad Parameter String: " + pms + " " + c);
         }  
      }
      }catch(StringIndexOutOfBoundsException e){}
      return rv;
    }

    public String getClassName()
    { return ClassNameString;
    }
    
    /**
     * Renders the method's first Code attribute via its toString; returns "" when there is none or
     * when parsing it throws, in which case the error is printed.
     */
    public String getCode( MethodInfo method_info )
    { CodeAttribute ca = null;
      AttributeInfo[] ai = method_info.getAttributes();
      for( int i=0; i<ai.length; i++ )
       { String aiName = thePool.readUTF8( ai[i].nameIndex() );
         if( aiName.equals("Code") )
         { try
           { ca = new CodeAttribute( ai[i] );     
           }
           catch( java.io.IOException e )
           { DebugState.out.println("Exception occured in getCode()");
             DebugState.out.println(e);
           }
           break;
         }
       }
      if( ca != null )
        return ca.toString();
      else
        return "";
    }
    
    /**
     * Total code length over all methods as each MethodInfo reports it against thePool.
     */
    public int getCodeLength()
    { 
      int accum = 0;
      for ( int i=0; i<methods.length; i++ )
        accum += methods[i].getCodeLength( thePool );
      return accum;
    }
               
    /**
     * Builds a clause such as " throws java.io.IOException, a.B" from the first Exceptions
     * attribute; returns "" when the method has none or parsing fails.
     */
    public String getExceptions( MethodInfo method_info )
    { ExceptionsAttribute eA = null;
      String rv = "";
      String tempstring;
         
      AttributeInfo[] ai = method_info.getAttributes();
      for( int i=0; i<ai.length; i++ )
       { String aiName = thePool.readUTF8( ai[i].nameIndex() );
         if( aiName.equals("Exceptions") )
         { try
           { eA = new ExceptionsAttribute( ai[i] );     
           } catch( java.io.IOException e )
           { DebugState.out.println("Exception occured in getExceptions()");
             DebugState.out.println(e);
           }
           break;
         }
       }
      if( eA != null )
      { for( int i=0; i<eA.howMany(); i++ )
        { if( i==0 )
            rv += " throws ";
          else
            rv += ", ";
          // Each exception entry is a pool index of a ClassInfo, whose name index leads to the
          // slash-form name.
          tempstring = thePool.readUTF8( (thePool.readClassInfo( eA.getIndex(i) )).nameIndex() );
          tempstring = tempstring.replace('/','.');
          rv += tempstring;
        }
      }
      return rv;
    }
    
    /**
     * Two passes: the first counts fields flagged by countFields to size the array, the second
     * fills name and descriptor pairs in declaration order.
     */
    public String[][] getFieldStrings()
    {  int count = 0;
                  
      for( int i=0; i<fields.length; i++ )
        if (fields[i].isStaticField()  || fields[i].isInstanceField()) count++;
    
      String[][] theFieldStrings = new String[count][2];
      int j=0;                  
      for( int i=0; i<fields.length; i++ )
      { if (fields[i].isStaticField() || fields[i].isInstanceField())
        { theFieldStrings[j][0] = fields[i].name();
          theFieldStrings[j][1] = fields[i].descriptor();
          j++;
        }
      }
      return theFieldStrings;
    }
    
    public String getFileName()
    {   
      return FileNameString;
    }
    
    /**
     * Byte length of the info block as writeNewClass writes it after its own 2-byte length word,
     * from the two class tags up to the last string. With no dispatch or interface entries and one
     * string "A" (3 bytes): 4+2+8+1+1+2+2+3 = 23.
     */
    public int getInfoBlockLength()
    {
      
      int poolLength = 0;
      
      poolLength++;
      poolLength++;
      // The two preceding increments and this one add up to 4 bytes: the class tag and the
      // superclass tag, 2 bytes each.
      poolLength+= 2;                                              //Class tags
      // These two single bytes are the static and instance field counts.
      poolLength++;
      poolLength++;
      poolLength+= 2;                                              //clinitOffset
      poolLength+= 2;                                              //initOffset
      poolLength+= 2;                                              //access flags
      poolLength+= 2;                                              //interfaceArrayOffset
        
          // One length byte plus 2 bytes per dispatch entry, then one length byte plus 2 bytes per
          // interface row.
          poolLength++;                                            //Length of methodTable
          poolLength += methodDispatchTable.length * 2;              //number of methods
          poolLength ++; //length
          poolLength += hashInterfaceTable.length * 2;
          
          // The 2-byte string block size, 2 bytes per offset slot, then each string in its
          // writeUTF form with its 2-byte length prefix.
          poolLength += 2;
          poolLength+= StringBlock.length * 2;
          for(int i=0;i<StringBlock.length;i++)
          {  try{       
                  ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                  DataOutputStream dstream = new DataOutputStream(bstream);
                  dstream.writeUTF(StringBlock[i]);
                  dstream.flush();
                  int length = bstream.toByteArray().length; //Get length of Previous String
                  poolLength+=length;
            
          }catch(IOException e){throw new DisassemblerException("Fail: " + e); }                                      
          }
     
       return poolLength;
    
    }
    
    public int getInstanceFieldCount()
    {
        return instanceFieldCount;           
    }
    
    /**
     * Sums the class-file sections from the constant pool to the attributes, as read; the magic
     * and version words are not added here.
     */
    public int getLength()
    throws java.io.IOException
    { int accum = 0;
  
      accum += thePool.getLength();
      accum += 2;       // access_flags
      accum += 2;       // this_class
      accum += 2;       // super_class
      accum += 2;       // interfaces_count
      for( int i=0; i<interfaces.length; i++ )
        accum += interfaces[i].getLength();        
      accum += 2;       // fields_count
      for( int i=0; i<fields.length; i++ )
        accum += fields[i].getLength();
      accum += 2;       // methods_count
      for( int i=0; i<methods.length; i++ )
        accum += methods[i].getLength();
      accum += 2;       // attributes_count
      for( int i=0; i<attributes.length; i++ )
        accum += attributes[i].getLength();
      return accum;
    }
    
    public int getMainOffset()
    { return mainOffset;
    }
    
    public int getMethodCount()
    {
        return methods.length;
    }
    
    /**
     * Returns the index of the first exact match in refArray, or throws when methodID is missing.
     */
    int getMethodRef(String refArray[], String methodID)
    throws JiBDBException
    {
        for(int i=0;i<refArray.length;i++)
        if(methodID.equals(refArray[i]))
            return i;
        
        throw new JiBDBException("getMethodRef() failed for " + methodID);
    }
    
    /**
     * Name and descriptor of every method in declaration order, with no filtering, unlike
     * getFieldStrings.
     */
    public String[][] getMethodStrings()
    {                  
      String[][] theMethodStrings = new String[methods.length][2];
                        
      for( int i=0; i<methods.length; i++ )
      { theMethodStrings[i][0] = methods[i].name();
        theMethodStrings[i][1] = methods[i].descriptor();
      }    
    
      return theMethodStrings;
    }
    
    
    /**
     * Counts entries left marked by stripUselessEntries; a marked Long or Double counts once even
     * though it spans two slots.
     */
    public int getModifiedConstantPoolCount()
    {
        int accum=0;
         
        for(int i=1;i<thePool.howMany();i++)
        { 
                 PoolEntry pEntry = thePool.read(i);
                 if(thePool.isMark(i))
                 {     
                        accum++;    
                 }                                                                                                                            
                 if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //increment array count by one ((long)) - do not read the next entry, consume it!                                                       
        }
        
        return accum;    
    }
    
    public int getModifiedConstantPoolLength()
    {  

       return thePool.getModifiedLength(); 
    }
    
    
    /**
     * Adds the same sections writeNewClass emits after the string block: the modified pool, the
     * 1-byte interface count, 2 bytes per interface tag, and every method's modified length.
     */
    public int getModifiedLength()
    throws DisassemblerException
    { int accum = 0;

      accum += thePool.getModifiedLength();
      accum += 1; // interfaces_count
      accum += interfacearray.length * 2;
      
      for( int i=0; i<methods.length; i++ )
        accum += methods[i].getModifiedLength();
      
      return accum;
    }
    
    /**
     * Sums String.length() over all UTF8 entries, which counts UTF-16 characters rather than
     * encoded bytes.
     */
    public int getNumChars()
    {
      int counter = 0;  
      
      for(int i=1;i<thePool.howMany();i++)
      { 
          PoolEntry pEntry = thePool.read(i);
          if(pEntry.tag()==PoolEntry.cUTF8) //UTF8 entry
          {   counter+=thePool.readUTF8(i).length();                                                
          }                                        
          if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //there are two entries for long and double primitive types
     }
     return counter;
    }
    
    /**
     * Counts UTF8 pool entries; the readUTF8 result is not used.
     */
    public int getNumStrings()
    {
      int counter = 0;  
      
      for(int i=1;i<thePool.howMany();i++)
      { 
          PoolEntry pEntry = thePool.read(i);
          if(pEntry.tag()==PoolEntry.cUTF8) //UTF8 entries
          {                   
               thePool.readUTF8(i);            
                counter++; 
                                                                                                                                      
          }                                           
            
             if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //there are two entries for long and double primitive types
      }
      return counter;
    }           
    
    /**
     * Decodes the part after ')', so "(I)[J" gives "long[]".
     */
    public String getReturnType( MethodInfo method_info )
    { String desc = thePool.readUTF8( method_info.descriptorIndex() );
      String rts = desc.substring( desc.indexOf(')')+1 );
      return decodeDescriptor(rts);
    }
        

    /**
     * Index of run()V in the dispatch strings; needs buildMethodDispatchTable first and throws
     * when the class has no such entry.
     */
    public int getRunMethodDispatchNumber()
    throws DisassemblerException
    {
        String runstring = ("run()V");
        for(int i=0;i<methodDispatchStrings.length;i++)
            if (methodDispatchStrings[i].equals(runstring))
                return i;
            
        
        throw new DisassemblerException(runstring + " method not found.");
    }
    
    public int getStaticFieldCount()
    {
        return staticFieldCount;           
    }
     
    public int getStringBlockCount()
    {
        return StringBlock.length;
    }
    
    public int getStringBlockLength()
    {
        int poolLength = 0;
        
        poolLength += 2;
        poolLength += StringBlock.length * 2;
        for(int i=0;i<StringBlock.length;i++)
        {   try{
           
                        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                        DataOutputStream dstream = new DataOutputStream(bstream);
                        dstream.writeUTF(StringBlock[i]);
                        dstream.flush();
                
                        int length = bstream.toByteArray().length; //Get length of Previous String
                        poolLength+=length;
               
            
          }catch(IOException e){throw new DisassemblerException("failure: " + e); }                                                      
        }   
       return poolLength;
    }
    
    /**
     * Same lookup as getRunMethodDispatchNumber for the uncaughtException signature.
     */
    public int getUncaughtExceptionMethodDispatchNumber()
    throws DisassemblerException
    {
        String uncaughtString = ("uncaughtException(Ljava/lang/Thread;Ljava/lang/Throwable;)V");
        for(int i=0;i<methodDispatchStrings.length;i++)
            if (methodDispatchStrings[i].equals(uncaughtString))
                return i;        
        
        throw new DisassemblerException( uncaughtString + " method not found.");
    }
    
    /**
     * True unless the character after the last ')' is 'V': "(I)J" gives true, "()V" false, and a
     * string without ')' false. A string ending in ')' makes charAt throw.
     */
    public boolean hasReturnValue( String desc )
    { 
      int index = desc.lastIndexOf(')');
      if (index < 0)
        return false;

      if( desc.charAt(index+1) != 'V' )
        return true;
      else
        return false;
    }


     
    /**
     * Requires the exact descriptor main([Ljava/lang/String;)V and the static flag; public access
     * is not checked.
     */
    public boolean isApplication()
    {  for(int j=0; j<methods.length; j++)
         if ((methods[j].name() + methods[j].descriptor()).equals("main([Ljava/lang/String;)V"))
           if (methods[j].isStatic())
             return true;
      return false;
    }

    /**
     * Looks only at the first character, so an empty string throws.
     */
    public boolean isArray( String desc )
    { if( desc.charAt(0) == '[' )
        return true;
      else
        return false;
    }
    
    /**
     * Returns a method's offset within the method area as the sum of the modified lengths of all
     * methods before it, for example 10+12 = 22 for the third of methods of lengths 10 and 12.
     * Returns -1 when there is no match, or when isstatic is set and the first match is not
     * static.
     */
    int methodAndDescriptorOffset(String name_and_descriptor, boolean isstatic)
    throws DisassemblerException
    {   int offset = 0;
        
        String methodandsig; 
       
        for(int i=0;i<methods.length;i++)
        { 
          String name = methods[i].name();  
          methodandsig = name + methods[i].descriptor();
            
          if( methodandsig.equals(name_and_descriptor) )                          
         {   if((isstatic) && (!methods[i].isStatic()) ) 
                 break;             
             return offset; //Found it, return
         }                   
            offset += methods[i].getModifiedLength();
    
        }         
            
        return -1;
    }    
    


    /**
     * Prints a Java-like skeleton of the class and then the pool dump inside a comment block, only
     * when debugMessages is on; the write* calls must run in this order to form the header line.
     */
    public void output()
    {
    // Write the contents out
      if( debugMessages)
     {
       writeImports();
       writeAccess();
       writeClassName();
       writeSuperclass();
       writeInterfaces();
       writeFields();
       writeMethods();
       
      theOutput.println("}");
                  
      theOutput.println("\n" + "/*\n"+ thePool + "\n*/");         
     }
    }
 

//DEBUG     
    public void printInterfaceArray()
    {
       // Nothing is printed until buildInterfaceArray has filled both arrays.
       if( (interfacestringarray==null)||(interfacearray==null) ) return;
       
       DebugState.out.println("Interface Array");                             
       for( int i=0;i<interfacearray.length;i++)
       {        
        // Only the low byte of each tag is shown.
        DebugState.out.print(Integer.toHexString(interfacearray[i] & 0xff) + " ");
        DebugState.out.println("  " + interfacestringarray[i]);                                    
       }
       
       
    }
    /**
     * Prints each interface row as hash:index followed by its method and interface name.
     */
    public void printInterfaceTable()
    {
        if( (interfaceStrings==null)||(hashInterfaceTable==null) ) return;
        
        DebugState.out.println("Interface Dispatch Table");                             
        for( int i=0;i<hashInterfaceTable.length;i++)
        {        
            DebugState.out.print(Integer.toHexString(hashInterfaceTable[i][0]) + ":");
            DebugState.out.print(Integer.toHexString(hashInterfaceTable[i][1]));            
            DebugState.out.print("  " + interfaceStrings[i][0]);
            DebugState.out.println(", from interface " + interfaceStrings[i][1]);                                    
        }
        
    }
    public void printMethodDispatchTable()
    {
       String inString = new String();
       int theNibble;
       
       if( (methodDispatchStrings==null)||(methodDispatchTable==null) ) return;
       
       DebugState.out.println("Method Dispatch Table");                             
       for( int i=0;i<methodDispatchTable.length;i++)
       {        
        inString = "";

        // Prints the entry as exactly four hex digits, most significant first, so 0xff00 shows as
        // "ff00"; the 0xf mask removes the sign extension of the short.
        for(int j=0;j<4;j++)       
        {
            theNibble = (methodDispatchTable[i] >> ((3-j)*4)) & 0xf;
            inString = inString + Integer.toHexString(theNibble);
        }
              
         DebugState.out.println( methodDispatchStrings[i] + ":" + inString );                                                               
       }                           
    }
    public void printStats()
    {
        DebugState.out.println("Static field count: " +  getStaticFieldCount());
        DebugState.out.println("Instance field count: " +  getInstanceFieldCount());     
    }
    public void printStringBlock()
    {
       if(StringBlock==null) return;
       
       DebugState.out.println("String Block");                             
       for( int i=0;i<StringBlock.length;i++)
       {                      
        DebugState.out.println(Integer.toHexString(i) + ": " + StringBlock[i]);                             
       }       
    
    
    }
        
    /**
     * Reads the 16-bit flags and rejects the illegal pairs abstract+final and final+interface with
     * ClassFormatError.
     */
    void readAccessFlags()
    throws IOException
    { access_flags = theInput.readShort();
      isPublic = (access_flags & Constants.ACC_PUBLIC) != 0;
      isFinal = (access_flags & Constants.ACC_FINAL) != 0;
      isInterface = (access_flags & Constants.ACC_INTERFACE) != 0;
      isAbstract = (access_flags & Constants.ACC_ABSTRACT) != 0;
      isSpecial = (access_flags & Constants.ACC_SUPER) != 0;
      if( isAbstract && isFinal )
        throw new ClassFormatError( "This class is abstract and final!" );
      if( isFinal && isInterface )
        throw new ClassFormatError( "This interface is final!" );
    }
    
    /**
     * Reads attributes_count and each attribute, returning the byte total including the 2-byte
     * count.
     */
    int readAttributes()
    throws IOException
    { int length = 2;
      // readUnsignedShort keeps counts above 32767 from becoming negative array sizes.
      attributes = new AttributeInfo[theInput.readUnsignedShort()]; 
    
      for( int i=0; i<attributes.length; i++ )
      { attributes[i] = new AttributeInfo( theInput );
        length += attributes[i].getAttributeLength();
      }
      return length;
    }

    void readClass()
    throws IOException
    { this_class = theInput.readUnsignedShort();
      // Needs thePool already read, since the class index is resolved through it.
      thisClass = thePool.readClassInfo( this_class );      
    }
    
    /**
     * Returns the pool length plus 2, counting a 2-byte field on top of thePool.getLength().
     */
    int readConstantPool()
    throws IOException
    { thePool = new ConstantPool( theInput );         
      int length = thePool.getLength() + 2;
      return length;
    }

    int readFields()
    throws IOException
    { int length = 2;
      // Each FieldInfo reads its own bytes from theInput, so the fields must be read in sequence
      // here.
      fields = new FieldInfo[theInput.readUnsignedShort()];
    
      for( int i=0; i<fields.length; i++ )
      { fields[i] = new FieldInfo( theInput, thePool );
        length += fields[i].getFieldLength();           
      }
      return length;
   }
    
    /**
     * Returns the byte size of the section: 2 for the count and 2 per index, for example 8 for
     * three interfaces.
     */
    int readInterfaces()
    throws IOException
    { int interfaces_count = theInput.readUnsignedShort();
    
      interfaces = new ClassInfo[interfaces_count];
      interface_indices = new int[interfaces_count];
      for( int i=0; i<interfaces.length; i++ )
      { int ifIndex = theInput.readUnsignedShort();
        interface_indices[i] = ifIndex;
        interfaces[i] = thePool.readClassInfo( ifIndex );
      }
              
      return 2 + interfaces.length*2;
    }

    void readMagic()
    throws IOException
    { magic = theInput.readInt();  
      // The int literal 0xcafebabe and the value from readInt are both the same signed 32-bit
      // pattern, so the comparison needs no masking.
      if( magic != 0xcafebabe )
        throw new ClassFormatError("Incorrect Magic Number: " + magic);
    }

    void readMajorVersion()
    throws IOException
    { major_version = theInput.readUnsignedShort();
      // Together with readMinorVersion only class version 45.3 is accepted; any other major
      // version throws.
      if (major_version != 45)
        throw new ClassFormatError("Major Version not 45");
    }
    
    /**
     * Reads every method from theInput against tp; the readUTF8 and getMethodLength results are
     * discarded and the method always returns 0.
     */
    int readMethods( ConstantPool tp ) 
    throws IOException
    {
      methods = new MethodInfo[theInput.readUnsignedShort()];
      
      for( int i=0; i<methods.length; i++ )
      { methods[i] = new MethodInfo( theInput, tp );
        tp.readUTF8( methods[i].nameIndex() );
        methods[i].getMethodLength();
      }
      
      return 0;
    }
    
    void readMinorVersion()
    throws IOException
    { minor_version = theInput.readUnsignedShort();
      // Minor version is read before major because that is their order in the class file.
      if (minor_version != 3)
        throw new ClassFormatError("Minor Version not 3");
    }

    void readSuperclass()
    throws IOException
    { super_class = theInput.readUnsignedShort();
      // A zero index means there is no superclass; other code then falls back to java/lang/Object.
      if( super_class == 0 ) // java.lang.Object has no superclass
        superClass = null;
      else
        superClass = thePool.readClassInfo( super_class ); 
    }

    public void setFileName( String filename )
    {    
        // Used as the header comment of writeRomImage.
        FileNameString = new String(filename);
    }

    /**
     * Decides which pool entries get written and builds poolEntryTranslation. After marking all,
     * ClassInfo entries are unmarked and only those the methods reference are re-marked; UTF8 and
     * NameAndType entries are then always unmarked, and every other kind stays.
     */
    public void stripUselessEntries()
    throws DisassemblerException
    { 
      poolEntryTranslation = new int[thePool.howMany()];  

      for(int i=1;i<thePool.howMany();i++)               
      { 
          thePool.mark(i); //Mark everything first
          PoolEntry pEntry = thePool.read(i);          
          
          if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //there are two entries for long and double primitive types
      }
      //Unmark ClassInfo entries
      for(int i=1;i<thePool.howMany();i++)               
      {         
                 PoolEntry pEntry = thePool.read(i);
                 if(pEntry.tag()==PoolEntry.cClassInfo) //ClassInfo - To get rid of the UTF8 field/method Class Entries
                 thePool.unmark(i);
                if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //there are two entries for long and double primitive types
      }
     // Mark the ClassInfo entries referenced by the methods
      for(int i=0;i<methods.length;i++)
      { methods[i].markClassInfoRefs(thePool);  
      }
      
      for(int i=1;i<thePool.howMany();i++)               
          {     
                 PoolEntry pEntry = thePool.read(i);
                 
                if((pEntry.tag()==PoolEntry.cUTF8 ) || (pEntry.tag()==PoolEntry.cNameAndType) ) //no Name and Type entries or UTF8's
                    thePool.unmark(i);
                    
                if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //there are two entries for long and double primitive types
          }            
        
       // This builds the pool entry translation when writing the constant pool.
       int translation = 1;
          
          for(int i=1;i<thePool.howMany();i++)
          { 
                                        
                   PoolEntry pEntry = thePool.read(i);
                   
                   poolEntryTranslation[i] = translation;
                   if(thePool.isMark(i))
                   {   translation++;   
                       if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) translation++; //there are two entries for long and double primitive types
                   }
                                                                                                                   
                   // The second slot of a Long or Double is skipped and its translation stays 0.
                   if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //there are two entries for long and double primitive types
                              
           }         
    
               
    }        
          
    /**
     * Asks each method in turn to verify its bytecode; the first failure's exception propagates
     * and stops the rest.
     */
    public void verifyByteCodes()
     
    throws DisassemblerException
    {
           
        for(int i=0;i<methods.length;i++)
            methods[i].verifyByteCodes();
               
    }
    
         
    /**
     * Writes the class modifiers followed by "interface " or "class ".
     */
    public void writeAccess()
    { if( isPublic )
        theOutput.print("public ");
      if( isFinal )
        theOutput.print("final ");
      if( isAbstract )
        theOutput.print("abstract ");
      if( isInterface )
        theOutput.print("interface ");
      else
        theOutput.print("class ");
    }
    
    /**
     * The name is printed in slash form, as stored in the pool.
     */
    public void writeClassName()
    { String Name = thePool.readUTF8( thisClass.nameIndex() );
      theOutput.print( Name + " " );
    }

    /**
     * Prints one declaration per field with its modifiers, decoded type and name, for every field
     * regardless of the countFields flags.
     */
    public void writeFields()
    {
      String desc;
      for( int i=0; i<fields.length; i++ )
      { theOutput.print("  ");
        if (fields[i].isPublic()) 
          theOutput.print( "public ");
        if (fields[i].isPrivate()) 
          theOutput.print( "private " );
        if (fields[i].isProtected())
          theOutput.print( "protected ");
        if (fields[i].isStatic())
          theOutput.print( "static " );
        if (fields[i].isVolatile())
          theOutput.print( "volatile " );
        if (fields[i].isTransient())
          theOutput.print( "transient ");
        if (fields[i].isFinal())
          theOutput.print( "final " );
          
        desc = thePool.readUTF8( fields[i].descriptorIndex() );        
        theOutput.print( decodeDescriptor(desc) + " " );
        theOutput.print( thePool.readUTF8( fields[i].nameIndex() ) );
        
        theOutput.println(";");
      }
    }    
    
    /**
     * Prints one import per ClassInfo entry, in dotted form, skipping names that begin with
     * java.lang. and names equal to the_class as read from the pool; a blank line follows.
     */
    public void writeImports()
    {
      String the_class = thePool.readUTF8( thisClass.nameIndex() );
      // To read from thePool for the different Entries, we need to know the type.
            
        for(int i=1;i<thePool.howMany();i++)
        { 
          PoolEntry pEntry = thePool.read(i);
          if(pEntry.tag()==PoolEntry.cClassInfo) //ClassInfo - To get rid of the UTF8 field/method Class Entries
          { 
             ClassInfo ci = pEntry.readClassInfo();                                    
             String iname = thePool.readUTF8( ci.nameIndex() );
             iname = iname.replace('/','.');
             if( iname.startsWith("java.lang.") || iname.equals(the_class) )
              continue;
             theOutput.println("import " + iname + ";");
          }                           
                        
        if( pEntry.tag()==PoolEntry.cDouble || pEntry.tag()==PoolEntry.cLong ) i++; //two entries for long and double primitive types
                                                                          
    }
      theOutput.println();
    }
    /**
     * Prints "implements A , B" using slash-form names, then always opens the class body, even
     * with no interfaces.
     */
    public void writeInterfaces()
    { if( interfaces.length > 0 )
      { String ifName = thePool.readUTF8( interfaces[0].nameIndex() );
        theOutput.print( "implements " + ifName + " " );
        for( int i=1; i<interfaces.length; i++ )
        { ifName = thePool.readUTF8( interfaces[i].nameIndex() );
          theOutput.print( ", " + ifName );
        }
     }
    theOutput.println( " {\n" );
    }
    /**
     * For each method, prints its line-number and local-variable tables, then a Java-like
     * signature built from the descriptor and attributes, then the decoded code.
     */
    public void writeMethods()
    { for( int i=0; i<methods.length; i++ )
      { methods[i].printLineNumberTable( thePool );
        methods[i].printLocalVariableTable( thePool );
        theOutput.println();
        theOutput.print("  ");
        if (methods[i].isPublic())
        { theOutput.print("public ");
        }
        if (methods[i].isPrivate())
          theOutput.print("private ");
        if (methods[i].isProtected())
          theOutput.print("protected ");
        if (methods[i].isStatic())
          theOutput.print("static ");
        if (methods[i].isNative())
          theOutput.print("native ");
        if (methods[i].isSynchronized())
          theOutput.print("synchronized ");
        if (methods[i].isAbstract())
          theOutput.print("abstract ");
        theOutput.print( getReturnType(methods[i]) + " " );
        theOutput.print( thePool.readUTF8( methods[i].nameIndex() ) );
        theOutput.print( "(" );
        theOutput.print( getArguments(methods[i]) );
        theOutput.print( ")" );
        theOutput.print( getExceptions(methods[i]) );
        theOutput.println( " {\n" );
        theOutput.println( getCode(methods[i]) );
        theOutput.println( "  }\n" );
      }
    }
    
      
            /**
             * Writes the binary image: a 2-byte info block length, the info block, the marked pool
             * entries, the interface tags and the methods. The sizes must match getInfoBlockLength
             * and the offsets from findClassOffsets, so the order here must not change. Returns
             * the total bytes written.
             */
            public int writeNewClass(DataOutputStream newClassFile, JiBDB theDB, UserNativeMethodTable userMethodTable)
            throws JiBDBException, DisassemblerException
            { 
            
                int total=0;

                  int result, modlength, length;
                  byte[] temp = new byte[2];
                 
                  ByteArrayOutputStream bstream;

                  try{
                        // Writes the info block's byte length, which does not include these 2
                        // bytes.
                        newClassFile.writeShort( getInfoBlockLength() ); 
                        total+=2;                                            //writes %short% length of information block
                         
//                      Write out Class Tag reference in CDB (to class info block), and write out Super Class Tag reference in CDB (to class info block)
                        result = (theDB.classTag(ClassNameString));
                        // Puts the tag high byte first, the same big-endian order writeShort uses.
                        temp[0] = (byte)((result>>8) & 0xff);
                        temp[1] = (byte)(result & 0xff);
                        newClassFile.write(temp);
                        total+=temp.length;
                       
                        result = (theDB.classTag(SuperClassNameString));
                        temp[0] = (byte)((result>>8) & 0xff);
                        temp[1] = (byte)(result & 0xff);
                        newClassFile.write(temp);
                        total+=temp.length;  
                                                                                                                                                                                                                                                        
                        // write(int) sends only the low 8 bits of the count.
                        newClassFile.write(staticFieldCount);       //Number of static variables (broken down into byte sized units - for stack move optimization).                                                                                                 
                        total++;
                        newClassFile.write(instanceFieldCount);     //Number of instance references (broken down into byte sized units - for stack move optimization).                                                                                                 
                        total++;
                        
                        newClassFile.writeShort(clinitOffset);                  //class init offset
                        total+=2;
                        newClassFile.writeShort(initOffset);                  //class default constructor offset
                        total+=2;
                        // The flags carry 0x8000 when the class declares <init>()V.
                        newClassFile.writeShort(fake_access_flags);           //(2 bytes) access flags - bit 0x8000 is set if the class has <init>()V
                        total+=2;
                                                
                        newClassFile.writeShort(interfaceArrayOffset); //(2 bytes)  - array identifying super class interfaces.                        
                        total+=2;
                        // Written in bytes rather than entries; the 127-entry limit keeps it at
                        // most 254.
                        newClassFile.write(methodDispatchTable.length*2); //Length of Method Dispatch Table (1 byte) - beginning of info block
                        total++;
                                                                   
                        for(int i=0;i<methodDispatchTable.length;i++) //Number of entries in method dispatch table for this class                        
                        { 
                            newClassFile.writeShort(methodDispatchTable[i]);                           
                               
                        }                         
                        total+=methodDispatchTable.length*2;                        
                                                                                                              
                        newClassFile.write(hashInterfaceTable.length*2); //Length of Interface Dispatch Table (1 byte)
                        total++;
                                                                   
                        for(int i=0;i<hashInterfaceTable.length;i++) //Entries in interface dispatch table for this class                        
                        { 
                            // Each row writes its 2 bytes: the hash, then the dispatch index.
                            newClassFile.write(hashInterfaceTable[i]);
                        }                         
                        total+=hashInterfaceTable.length * 2;                        
                        

                         //Output the string block here
                       
                         int stringBlockSize=0;
                         // The size written covers the offset slots and the encoded strings but
                         // not the 2-byte size word itself, which getInfoBlockLength counts
                         // separately.
                         stringBlockSize+=StringBlockOffsets.length*2; //size of String Block Offsets
                         for(int i=0;i<StringBlock.length;i++)
                         {
                                 bstream = new ByteArrayOutputStream();
                                 DataOutputStream dstream = new DataOutputStream(bstream);
                                 dstream.writeUTF(StringBlock[i]);
                                 dstream.flush();
                         
                                 length = bstream.toByteArray().length; //Get length of Previous String Block Entries
                                 stringBlockSize+=length; 
                         }       
                         total+=2;                                     //Length of the total string block
                         newClassFile.writeShort(stringBlockSize);                                               
                        for(int i=0;i<StringBlockOffsets.length;i++)
                        { 
                            newClassFile.writeShort(StringBlockOffsets[i]);                           
                            total+=2;
                        }                         
                         
                    
                      for(int i=0;i<StringBlock.length;i++)
                      {
                                 bstream = new ByteArrayOutputStream();
                                 DataOutputStream dstream = new DataOutputStream(bstream);
                                 dstream.writeUTF(StringBlock[i]);
                                 dstream.flush();
                        
                                 byte[] theBytes = bstream.toByteArray();                                                       
                                 newClassFile.write(theBytes);
                                 total += theBytes.length;
                      }

                         
                      for(int i=1;i<thePool.howMany();i++)
                      { 
                              // Only entries left marked by stripUselessEntries are written, in
                              // pool order, which is the order poolEntryTranslation numbers them.
                              if(thePool.isMark(i))
                              {      
                                    //write pool entry here
                                    
                                    total += thePool.writeEntry(i, newClassFile, theDB, methodDispatchStrings,StringBlock, ClassNameString, debugMessages, userMethodTable);
                               }
                               // Skips the second slot of a Long or Double, as every pool loop
                               // here does.
                               if( thePool.read(i).tag()==PoolEntry.cDouble || thePool.read(i).tag()==PoolEntry.cLong) i++; //two entries for long and double primitive types
                               
                      }
                       
         
        
                    // This count byte sits at interfaceArrayOffset, right after the pool.
                    newClassFile.write(interfacearray.length);                   
                    total+=1;
                    
                    for(int i=0;i<interfacearray.length;i++)
                    {
                        newClassFile.writeShort(interfacearray[i]);
                        total+=2;
                    }                                            
                          
                   // Methods go out in declaration order, the order in which
                   // methodAndDescriptorOffset and buildMethodDispatchTable sum modified lengths
                   // to derive their offsets.
                   for(int i=0;i<methods.length;i++)
                    {  
                                  
                          if(debugMessages) DebugState.out.println("Writing Method: " + methods[i].name()+ methods[i].descriptor());   
                          modlength = methods[i].writeEntry(newClassFile, poolEntryTranslation,theDB);     
                          total+=modlength;                             
                          
                    }                                                                     
                  
                    }catch(IOException e){ throw new DisassemblerException("Failure writing " + ClassNameString + ": " + e); }
                 
                 return total;

            }              
                       
        /**
         * Emits the same byte layout as writeNewClass as text through an A51OutputStream, preceded
         * by comment lines and a label, and returns no byte count.
         */
        public void writeRomImage(PrintWriter theRomFileWriter, JiBDB theDB, UserNativeMethodTable userMethodTable)                
        throws JiBDBException, DisassemblerException
        {
                  int result, length;
                  byte[] temp = new byte[2];                   

                  A51OutputStream mo = new A51OutputStream(theRomFileWriter);
                  DataOutputStream myFile = new DataOutputStream(mo);

                  String classStringLabel;                  

                  theRomFileWriter.println();
                  theRomFileWriter.println("; " + FileNameString);     
                  theRomFileWriter.println("; SuperClass is " + SuperClassNameString);                       

             try{           
                                      
                          
                  // Keeps the part after the last '/', so com/x/Foo gives Foo; a name without '/'
                  // is used whole.
                  classStringLabel = ClassNameString.substring(ClassNameString.lastIndexOf("/")+1,ClassNameString.length());
                  classStringLabel = ";" + classStringLabel;
                  theRomFileWriter.println(classStringLabel + ":");
                        
                        myFile.writeShort( getInfoBlockLength() ); 
                      
//                      Write out Class Tag reference in CDB (to class info block), and write out Super Class Tag reference in CDB (to class info block)
                        result = (theDB.classTag(ClassNameString));
                        temp[0] = (byte)((result>>8) & 0xff);
                        temp[1] = (byte)(result & 0xff);
                        myFile.write(temp);
                        result = (theDB.classTag(SuperClassNameString));
                        temp[0] = (byte)((result>>8) & 0xff);
                        temp[1] = (byte)(result & 0xff);
                        myFile.write(temp); 
                        
                        // Flushing pushes pending bytes into mo before the writer gets a blank
                        // line and the counter is reset, so the bytes stay ahead of it in the
                        // text.
                        myFile.flush();
                        theRomFileWriter.println();
                        mo.resetCounter();
                             
                        myFile.write(staticFieldCount);                                                      
                        myFile.write(instanceFieldCount);
                        myFile.writeShort(clinitOffset);                                               
                        myFile.writeShort(initOffset);                                                                                                         
                        myFile.writeShort(fake_access_flags);   
                        myFile.writeShort(interfaceArrayOffset); //(2 bytes)  - array identifying super class interfaces.                                                                                                        

                        myFile.flush();
                        // The flush and counter reset at each section boundary are repeated below
                        // after the dispatch table, after the string block and at the end.
                        mo.resetCounter();


                        myFile.write(methodDispatchTable.length*2); //Length of Method Dispatch Table (1 byte) - beginning of info block
                                                                   
                        for(int i=0;i<methodDispatchTable.length;i++) //Number of entries in method dispatch table for this class                        
                                       myFile.writeShort(methodDispatchTable[i]);                           
                               
                                                         
                        myFile.flush();
                        mo.resetCounter();
                        
                        

                        myFile.write(hashInterfaceTable.length*2); //Length of Interface Dispatch Table (1 byte)
                                                                   
                        for(int i=0;i<hashInterfaceTable.length;i++) //Entries in interface dispatch table for this class                        
                        { 
                             myFile.write(hashInterfaceTable[i]);                             
                        }                                  
                         
                         //Output the string block here
                       
                         int stringBlockSize=0;
                         stringBlockSize+=StringBlockOffsets.length*2; //size of String Block Offsets
                         for(int i=0;i<StringBlock.length;i++)
                         {
                                 ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                                 DataOutputStream dstream = new DataOutputStream(bstream);
                                 dstream.writeUTF(StringBlock[i]);
                                 dstream.flush();
                         
                                 length = bstream.toByteArray().length; //Get length of Previous String Block Entries
                                 stringBlockSize+=length; 
                         }       
                         
                         myFile.writeShort(stringBlockSize);                                          
                        for(int i=0;i<StringBlockOffsets.length;i++)                           
                            myFile.writeShort(StringBlockOffsets[i]);                                                                         
                         
                    
                      for(int i=0;i<StringBlock.length;i++)
                      {
                                 ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                                 DataOutputStream dstream = new DataOutputStream(bstream);                                 
                                 dstream.writeUTF(StringBlock[i]);
                                 dstream.flush();
                        
                                 byte[] theBytes = bstream.toByteArray();                                                       
                                 myFile.write(theBytes);                                 
                      }


                         myFile.flush();
                        mo.resetCounter();
                         
                      // Same pool entries as writeNewClass, but the returned sizes are not summed.
                      for(int i=1;i<thePool.howMany();i++)
                      { 
                              if(thePool.isMark(i)) 
                              { 
                                     thePool.writeEntry(i, myFile, theDB, methodDispatchStrings,StringBlock, ClassNameString, debugMessages, userMethodTable );
                            
                               }
                               if( thePool.read(i).tag()==PoolEntry.cDouble || thePool.read(i).tag()==PoolEntry.cLong) i++; //two entries for long and double primitive types
                      }    
                       
       
                   myFile.write(interfacearray.length); 

                   for(int i=0;i<interfacearray.length;i++)
                   {
                       myFile.writeShort(interfacearray[i]);                       
                   }                                            
 
                   // Methods again go out in declaration order so that the computed method offsets
                   // line up.
                   for(int i=0;i<methods.length;i++)
                   {                      
                      if(debugMessages) DebugState.out.println("Writing Method: " + methods[i].name()+ methods[i].descriptor());   
                      methods[i].writeEntry(myFile, poolEntryTranslation,theDB);                                     
                      }
                      
                     myFile.flush();
                     theRomFileWriter.println();
                      
                    }
                    catch(IOException e){ throw new DisassemblerException("Failure writing " + ClassNameString + ": " + e); }
               
        }
     
    /**
     * Prints the superclass in dotted form when its name index is non-zero, and the fixed text
     * "extends itself!!! " when there is no superclass.
     */
    public void writeSuperclass()
    { if( superClass != null )
      { if( superClass.nameIndex() != 0 )
        { String rc = thePool.readUTF8( superClass.nameIndex() );
          rc = rc.replace('/','.');
          theOutput.print("extends " + rc + " ");
        }
      }
      else
      { theOutput.print("extends itself!!! "); 
      }
    }
   
}
