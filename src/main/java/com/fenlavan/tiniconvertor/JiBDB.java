/*
 * Keeps an in-memory name-to-number database of classes, their fields, methods, native methods and
 * interfaces, and saves or loads it as a line-based text file that ends with a hash. Classes live
 * both in the Classes vector, whose positions the index-based lookups use, and in hashtableClasses
 * keyed by name, while each class carries a tag that the tag-based lookups search for. Native and
 * interface methods get tags from running counters as they are added, and LoadDB rebuilds the same
 * structures from the format DumpDB writes. Dispatch and interface tables are derived on demand by
 * walking superclass chains recursively down to java/lang/Object, and dispatch tables are cached
 * per class. SaveDB writes the whole text before AddHash appends the delimiter and hash, and
 * LoadDB refuses any file whose hash does not verify.
 */
package com.fenlavan.tiniconvertor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class defines the JiBDB used inside the TINIConverter.  The JiBDB is
 * the file that contains the mappings for class, method and variable names to
 * numbers.
 */
public class JiBDB {
    public static final String JiBDBVersion = "JiBDB 0.60 for TINI";
    public static final String JiBDBDate = "November 10, 2000";
    public boolean              debugMessages = false;

    /**
     * Header text for the first line of a saved database; LoadDB only requires that this text
     * appear somewhere in the first line, then takes the next colon-separated token as the hex
     * version.
     */
    static private final String DBVersionString     = "JiB ROM API Name Database Version";
    /**
     * Field separator in every record line; LoadDB splits on it with StringTokenizer, which drops
     * empty fields, so an empty field would shift every later field of that record.
     */
    static private final String DBSeparator         = ":";
    static private final String DBNullField         = "__";
    /**
     * the hash delimiter is a sequence of 28 '-' characters.
     */
    static private final String DBHashDelimiter     = "----------------------------";

    /**
     * Tag that AddClass gives the next new class; it starts at the constructor's initTag and can
     * be reset by changeTag.
     */
    private int                 NextClassTag;
    /**
     * All classes in insertion order; index-based methods such as className(int) and classTag(int)
     * use the position here, which differs from the class tag when initTag is not zero or tags
     * have been swapped.
     */
    private Vector<Object>               Classes;
    /**
     * Name-keyed view of the same DBClassItem objects as Classes; AddClass and LoadDB update the
     * two together.
     */
    private Hashtable<String, DBClassItem>           hashtableClasses;

    /**
     * Next tag for a new NativeMethods entry; only AddNativeMethod advances it.
     */
    private int                 NextNativeMethodTag;
    /**
     * Database-wide list of native methods as DBItem(name, signature, tag), shared by all classes;
     * a method name may appear with only one signature.
     */
    private Vector<Object>               NativeMethods;

    /**
     * Next tag for AddInterfaceMethod; LoadDB raises it past the highest tag it loads.
     */
    private int                 NextInterfaceMethodTag;
    /**
     * DBItem entries holding class name, method name and descriptor, which interfaceMethodHash
     * finds by the concatenation of the three.
     */
    private Vector<Object>               InterfaceMethods;

    /**
     * Interface classes in insertion order, mirrored by hashtableInterfaceClasses for isInterface
     * lookups by name.
     */
    private Vector<Object>               InterfaceClasses;
    private Hashtable<String, DBItem>               hashtableInterfaceClasses;

    /**
     * Two version bytes, high byte first; both stay zero until SetVersion runs, so GetVersion
     * gives "0000".
     */
    private byte[]              Version = new byte[2];

    /**
     * Starts class tags at zero.
     */
    public JiBDB() 
    { this( 0 ); }

    /**
     * initTag becomes the first class tag, so after JiBDB(0x40) the first added class has tag 0x40
     * while it sits at position 0 in Classes. Native and interface method tags start at zero in
     * every case.
     */
    public JiBDB( int initTag )
    {
        NextClassTag = initTag;
        Classes = new Vector<Object>();
        hashtableClasses = new Hashtable<String, DBClassItem>();

        NextNativeMethodTag = 0;
        NativeMethods = new Vector<Object>();

        NextInterfaceMethodTag = 0;
        InterfaceMethods = new Vector<Object>();

        InterfaceClasses = new Vector<Object>();
        hashtableInterfaceClasses = new Hashtable<String, DBItem>();
    }


    /**
     * Rejects a name already in hashtableClasses; otherwise appends the class to both collections
     * with the current NextClassTag and advances it. For example, two adds after JiBDB(5) get tags
     * 5 and 6.
     */
    public DBClassItem AddClass( String classname, String superclassname ) throws JiBDBException
    {

        if ( ! classExists( classname ) )
        {
            DBClassItem tmp = new DBClassItem( classname, superclassname,
                                                 NextClassTag );
            Classes.addElement( tmp );
            hashtableClasses.put(classname, tmp);

            NextClassTag++;

            return tmp;
        }
        else
        {
            throw new JiBDBException( "Attempted addition of duplicate class \"" +
                                      classname +
                                      "\"" );
        }
    }

    /**
     * Hashes the UTF-8 bytes of every line of the finished file, without line terminators, then
     * appends the delimiter line and the hash as the last two lines. The file must be complete and
     * closed first, because the hash covers exactly what is on disk when this runs; VerifyHash
     * hashes the same lines up to the delimiter.
     */
    private void AddHash(String fileName) throws IOException
    {

        DBHash hasher = new DBHash();

        try
        {
            FileInputStream         fs;
            InputStreamReader       isr;
            LineNumberReader        extracter;

            fs = new FileInputStream( fileName );
            isr = new InputStreamReader( fs );
            extracter = new LineNumberReader( isr );

            String curline;
            while ( (curline = extracter.readLine() ) != null )
            {
                byte [] curbytes = curline.getBytes("UTF8") ;

                for (int i = 0 ; i < curbytes.length ; i++)
                {
                    hasher.hashByte( curbytes[i] );
                }
            }
            // The input stream is closed before the same file is reopened for appending.
            fs.close();

            // true opens in append mode, so the content that was just hashed stays unchanged ahead
            // of the hash.
            FileOutputStream  os = new FileOutputStream(fileName, true);
            PrintWriter        out;
            out = new PrintWriter( os, true );

            out.println( DBHashDelimiter );
            out.println ( hasher.getHash() );

            os.close();
        }
        catch ( IOException ioe )
        {
            // Logs and rethrows, and SaveDB turns the exception into a JiBDBException.
            DebugState.out.println( ioe.toString() );
            throw ioe;
        }
    }

    /**
     * Interface classes get tag 0 and no duplicate check: a repeated name adds a second row to
     * InterfaceClasses, while the hashtable keeps only the latest.
     */
    public void AddInterfaceClass( String classname, String descriptor )
    {
        DBItem tmp = new DBItem( classname, descriptor, 0 );
        InterfaceClasses.addElement( tmp );
        hashtableInterfaceClasses.put( classname, tmp );
    }

    /**
     * Each call takes the next interface method tag and no duplicate check is made, so adding the
     * same method twice gives it two tags.
     */
    public void AddInterfaceMethod( String classname, String methname,
                                    String descriptor )
    {
        DBItem tmp = new DBItem( classname, methname, descriptor, 
                                 NextInterfaceMethodTag );
        InterfaceMethods.addElement( tmp );
        NextInterfaceMethodTag++;
    }


    /**
     * Keeps one global NativeMethods entry per method name. A name seen before with the same
     * signature is not added again, and the class reuses the matched entry's position in
     * NativeMethods as its tag. The same name with another signature throws, even for a different
     * class. A new name gets NextNativeMethodTag both in the class and in the global list.
     */
    public void AddNativeMethod( String classname, String methodname,
                                   String methodsig ) throws JiBDBException
    {
        boolean add = true;
        int addNumber = 0;

        for( int i=0; i< NativeMethods.size(); i++ )
        {
            DBItem curNM = (DBItem) NativeMethods.elementAt(i);
            // Matching is by method name only; the class name takes no part in finding a
            // duplicate.
            if( methodname.equals(curNM.Name))
            {
                if( methodsig.equals(curNM.Name2))
                {
                    // duplicate, and ok
                    DebugState.out.println( "duplicate native method " +
                        methodname + methodsig +
                        " for class " + classname + 
                        " in JiBDB::AddNativeMethod" );
                    add=false;
                    // Stores the index i, not curNM.Tag; the two agree only while NativeMethods
                    // tags run 0, 1, 2 in list order.
                    addNumber = i;
                }
                else
                {
                    throw new JiBDBException( "duplicate native method " +
                        methodname + methodsig +
                        " for class " + classname + " with wrong signature"
                        + " in JiBDB::AddNativeMethod()" );
                }
            }
        }

        if( add == true)
        {
            // classObject throws for an unknown class, so in that case nothing is added to
            // NativeMethods and the counter stays where it was.
            DBClassItem classPtr = classObject( classname );

            if( classPtr != null )
            {
                classPtr.AddNativeMethod( methodname, methodsig, NextNativeMethodTag );
            }
            DBItem natMeth  = new DBItem( methodname,methodsig,NextNativeMethodTag);
            NativeMethods.addElement( natMeth );
            NextNativeMethodTag++;
        }
        else
        {
            // On the duplicate path only the class entry is added, using the earlier position, and
            // NextNativeMethodTag does not move.
            DBClassItem classPtr = classObject( classname );

            if( classPtr != null )
            { classPtr.AddNativeMethod( methodname, methodsig, addNumber ); }
        }
    }


    /**
     * Writes the whole database in its text form to the given writer.
     */
    public void DumpDB(PrintWriter output)
    {
        // The header carries the version as four hex digits, for example "...Version:010a", which
        // LoadDB reads back through SetVersion.
        output.println( DBVersionString + DBSeparator + GetVersion() );

        // Section headers are written flush left and every record with a leading space, which is
        // how LoadDB tells them apart; tags are written in hex by toHexString and parsed back with
        // radix 16.
        output.println( "NativeMethods" );

        int i;
        for( i=0; i<NativeMethods.size(); i++)
        {
            DBItem curNat = (DBItem) NativeMethods.elementAt(i);

            output.println( " " + curNat.Name + DBSeparator +
                curNat.Name2 + DBSeparator + toHexString( curNat.Tag ) );
        }

        // Interface method records have four fields: class, method, descriptor and tag.
        output.println( "InterfaceMethods" );
        for( i=0; i<InterfaceMethods.size(); i++)
        {
            DBItem curL = (DBItem) InterfaceMethods.elementAt(i);

            output.println( " " + curL.Name + DBSeparator +
                curL.Name2 + DBSeparator + curL.Name3 + DBSeparator +
                toHexString( curL.Tag ) );
        }

        output.println( "InterfaceClasses" );
        for( i=0; i<InterfaceClasses.size(); i++)
        {
            DBItem curL = (DBItem) InterfaceClasses.elementAt(i);

            output.println( " " + curL.Name + DBSeparator +
                curL.Name2 + DBSeparator + toHexString( curL.Tag ) );
        }

        // Per-class sections follow the Class record in a fixed order, because LoadDB attaches
        // every later record to the class it read most recently.
        for( i=0; i<Classes.size(); i++)
        {
            Vector<Object> tmpVector;
            int j;

            DBClassItem curClass = (DBClassItem) Classes.elementAt(i);

            output.println( "Class" );
            output.println(  " " + curClass.getName() + DBSeparator +
                curClass.getSuperClass() + DBSeparator +
                toHexString( curClass.getTag() ) );

            output.println( "InstanceFields" );
            tmpVector = curClass.getInstanceFieldsVector();
            for( j=0; j<tmpVector.size(); j++)
            {
                DBItem tmpDBItem = (DBItem) tmpVector.elementAt(j);
                output.println( " " + tmpDBItem.Name + DBSeparator +
                    tmpDBItem.Name2 + DBSeparator +
                    toHexString( tmpDBItem.Tag ) );
            }

            output.println( "StaticFields" );
            tmpVector = curClass.getStaticFieldsVector();
            for( j=0; j<tmpVector.size(); j++)
            {
                DBItem tmpDBItem = (DBItem) tmpVector.elementAt(j);
                output.println( " " + tmpDBItem.Name + DBSeparator +
                    tmpDBItem.Name2 + DBSeparator +
                    toHexString( tmpDBItem.Tag ) );
            }

            output.println( "NativeMethodsC" );
            tmpVector = curClass.getNativeMethodsVector();
            for( j=0; j<tmpVector.size(); j++)
            {
                DBMethodItem tmpDBMethodItem = (DBMethodItem) tmpVector.elementAt(j);
                output.println( " " + tmpDBMethodItem.Name + DBSeparator +
                    tmpDBMethodItem.Name2 + DBSeparator +
                    toHexString( tmpDBMethodItem.Tag ) );
            }

            output.println( "Methods" );
            tmpVector = curClass.getMethodsVector();
            for( j=0; j<tmpVector.size(); j++)
            {
                DBMethodItem tmpDBMethodItem = (DBMethodItem) tmpVector.elementAt(j);
                // Synchronization goes into a fourth field as 0 or 1, and LoadDB treats only 1 as
                // synchronized.
                int issynchronized = 0;

                if( tmpDBMethodItem.isSynchronized )
                    issynchronized = 1;

                output.println( " " + tmpDBMethodItem.Name + DBSeparator +
                    tmpDBMethodItem.Name2 + DBSeparator +
                    toHexString( tmpDBMethodItem.Tag ) + DBSeparator +
                    issynchronized);
            }

            output.println( "Interfaces" );
            tmpVector = curClass.getInterfacesVector();
            for( j=0; j<tmpVector.size(); j++)
            {
                DBItem tmpDBItem = (DBItem) tmpVector.elementAt(j);
                output.println( " " + tmpDBItem.Name + DBSeparator +
                    tmpDBItem.Name2 + DBSeparator +
                    toHexString( tmpDBItem.Tag ) );
            }

        }
    }

    /**
     * Formats each byte as two lower-case hex digits, masking with 0xff so negative bytes print as
     * 80 to ff; for example, bytes {0x01, (byte)0xAB} give "01ab".
     */
    public String GetVersion()
    {
        String result  = "";
        if( (Version[0]&0xff) < 16) result += "0";
        result += Integer.toHexString(Version[0]&0xff);

        if( (Version[1]&0xff) < 16) result += "0";
        result += Integer.toHexString(Version[1]&0xff);

        return( result );
    }


    /**
     * Returns the internal array itself, so writes into it change the stored version until
     * SetVersion replaces the array.
     */
    public byte[] GetVersionBytes()
    {
        return( Version );
    }



    /**
     * Verifies the hash first, then parses the file as a state machine: each section header line
     * selects a state, and each line starting with a space is trimmed, split on colons and added
     * according to the current state. Lines that are neither, such as the hash delimiter, are
     * ignored. Any IOException, from the hash check or the read, becomes a JiBDBException, and the
     * stream is closed in finally. Loaded entries are added to whatever the database already
     * holds.
     */
    public void LoadDB( String filename ) throws JiBDBException
    {
        String              curinput            = "";
        FileInputStream     fs                  = null;
        DBClassItem         curClass = null;
        int                 curState = 0;
        // These are the state constants. curState 0 means no section has been seen yet, so a
        // record line before any header matches no case and is dropped.
        final int nativemeth_state = 1;
        final int class_state = 2;
        final int methods_state = 3;
        final int instFields_state = 4;
        final int statFields_state = 5;
        final int ifaces_state = 6;
        final int intMethods_state = 7;
        final int allClasses_state = 8;
        final int natMethods_state = 9;

        try
        {
            // VerifyHash opens the file on its own, so a missing or unreadable file fails here and
            // is reported as one that could not be opened.
            if( ! VerifyHash(filename) )
            {
                DebugState.out.println( "JiBDB File corrupted: " + filename );
                throw new JiBDBException( "JiBDB File corrupted: " + filename  );
            }

            fs = new FileInputStream( filename );

            InputStreamReader isr = new InputStreamReader( fs );

            LineNumberReader extracter = new LineNumberReader( isr );

            curinput = extracter.readLine();
            if( curinput == null )
            {
                DebugState.out.println( "JiBDB File corrupted: " + filename );
                throw new JiBDBException( "JiBDB File corrupted: " + filename  );
            }
            else
            {
                // The first line only has to contain the header text; a first line without it is
                // reported as corruption.
                if( curinput.indexOf( DBVersionString ) > -1 )
                {
                    StringTokenizer toker;

                    toker = new StringTokenizer(curinput,DBSeparator);

                    // Skips the header text; the token after the colon is the hex version, for
                    // example "010a", stored as bytes 0x01 and 0x0a.
                    toker.nextToken();
                    SetVersion( toker.nextToken() );

                    while( ( curinput = extracter.readLine() ) != null )
                    {
                        if(curinput.equals("NativeMethods"))
                            curState = nativemeth_state;
                        else if(curinput.equals("InterfaceMethods"))
                            curState = intMethods_state;
                        else if(curinput.equals("InterfaceClasses"))
                            curState = allClasses_state;
                        else if(curinput.equals("Class"))
                            curState = class_state;
                        else if(curinput.equals("NativeMethodsC"))
                            curState = natMethods_state;
                        else if(curinput.equals("Methods"))
                            curState = methods_state;
                        else if(curinput.equals("InstanceFields"))
                            curState = instFields_state;
                        else if(curinput.equals("StaticFields"))
                            curState = statFields_state;
                        else if(curinput.equals("Interfaces"))
                            curState = ifaces_state;
                        else if(curinput.charAt(0) == ' ' ) {

                            curinput = curinput.trim();
                            toker = new StringTokenizer(curinput,DBSeparator);

                            // The Class case sets curClass, so every per-class case below needs a
                            // Class record earlier in the file.
                            switch( curState )
                            {

                                case allClasses_state: //InterfaceClasses
                                {
                                    String curNum, name1, name2;

                                    name1 = toker.nextToken();
                                    name2 = toker.nextToken();
                                    curNum = toker.nextToken().toUpperCase();

                                    DBItem    tmpdbitem;

                                    // Tags are parsed as hex, matching toHexString in DumpDB; for
                                    // example, "1f" becomes 31.
                                    tmpdbitem = new DBItem( name1, name2,
                                        Integer.parseInt(curNum, 16));
                                    InterfaceClasses.addElement( tmpdbitem );
                                    hashtableInterfaceClasses.put( name1, 
                                                                   tmpdbitem );
                                }
                                break;

                                case ifaces_state: //Interfaces
                                {
                                    String curNum, name1, name2;

                                    name1 = toker.nextToken();
                                    name2 = toker.nextToken();

                                    curNum = toker.nextToken().toUpperCase();

                                    // name2 is read to advance the tokenizer, but only the name
                                    // and tag are stored for an interface.
                                    curClass.AddInterface(name1,
                                        Integer.parseInt(curNum, 16));
                                }
                                break;

                                case methods_state: //Methods
                                {
                                    String curNum, name1, name2;

                                    name1 = toker.nextToken();
                                    name2 = toker.nextToken();

                                    curNum = toker.nextToken().toUpperCase();

                                    String isSyncStr = toker.nextToken();

                                    boolean isSync = false;
                                    // Only 1 marks the method synchronized; any other integer
                                    // leaves it false.
                                    if ( Integer.parseInt(isSyncStr) == 1 ) isSync = true;

                                    curClass.AddMethod( name1, name2,
                                        Integer.parseInt(curNum, 16), isSync);
                                }
                                break;

                                case intMethods_state: //InterfaceMethods
                                {
                                    String curNum, name1, name2, name3;

                                    name1 = toker.nextToken();
                                    name2 = toker.nextToken();

                                    name3 = toker.nextToken();

                                    curNum = toker.nextToken().toUpperCase();

                                    DBItem    tmpdbitem;

                                    tmpdbitem = new DBItem( name1, name2, name3,
                                        Integer.parseInt(curNum, 16) );

                                    InterfaceMethods.addElement( tmpdbitem );
                                    // Keeps NextInterfaceMethodTag above every loaded tag so that
                                    // later AddInterfaceMethod calls do not reuse one; for
                                    // example, loaded tags 0, 5 and 3 leave it at 6.
                                    int tmpInd = Integer.parseInt(curNum, 16);
                                    if (tmpInd >= NextInterfaceMethodTag)
                                        NextInterfaceMethodTag = tmpInd + 1;
                                }
                                break;

                                case instFields_state: //InstanceFields
                                {
                                    String curNum, name1, name2;

                                    name1 = toker.nextToken();
                                    name2 = toker.nextToken();

                                    curNum = toker.nextToken().toUpperCase();

                                    curClass.AddInstanceField( name1, name2,
                                        Integer.parseInt(curNum, 16));
                                }
                                break;

                                case class_state: //Class
                                {
                                    String curNum, name1, name2;

                                    name1 = toker.nextToken();
                                    name2 = toker.nextToken();

                                    curNum = toker.nextToken().toUpperCase();

                                    // Starts a new current class; records under InstanceFields,
                                    // StaticFields, NativeMethodsC, Methods and Interfaces go to
                                    // it until the next Class record.
                                    curClass = new DBClassItem( name1, name2,
                                        Integer.parseInt(curNum, 16));
                                    // Added directly rather than through AddClass, so a loaded
                                    // class keeps its stored tag, no duplicate-name check runs and
                                    // NextClassTag is left unchanged.
                                    Classes.addElement( curClass );
                                    hashtableClasses.put( name1, curClass );
                                }
                                break;

                                case statFields_state: //StaticFields
                                {
                                    String curNum, name1, name2;

                                    name1 = toker.nextToken();
                                    name2 = toker.nextToken();

                                    curNum = toker.nextToken().toUpperCase();
                                    curClass.AddStaticField( name1, name2,
                                    Integer.parseInt(curNum, 16) );
                                }
                                break;

                                case nativemeth_state: //NativeMethods
                                {
                                    String curNum, name1, name2;

                                    name1 = toker.nextToken();
                                    name2 = toker.nextToken();

                                    curNum = toker.nextToken().toUpperCase();

                                    DBItem dbitem = new DBItem( name1, name2,
                                        Integer.parseInt(curNum, 16));

                                    // Loaded native methods keep their stored tags; this case does
                                    // not touch NextNativeMethodTag.
                                    NativeMethods.addElement( dbitem );
                                }
                                break;

                                case natMethods_state: //NativeMethodsC
                                {
                                    String curNum, name1, name2;

                                    name1 = toker.nextToken();
                                    name2 = toker.nextToken();

                                    curNum = toker.nextToken().toUpperCase();
                                    curClass.AddNativeMethod( name1, name2,
                                        Integer.parseInt(curNum, 16));
                                }
                                break;
                            }
                        }
                    }
                }
                else
                {
                    DebugState.out.println( "JiBDB File corrupted: " + filename );
                    throw new JiBDBException( "JiBDB File corrupted: " +
                        filename  );
                }
            }
        }
        catch( IOException io )
        {
            DebugState.out.println( "JiBDB file " + filename +
                        " could not be opened." );
            throw new JiBDBException( "JiBDB file " + filename +
                        " could not be opened." );
        }
        finally
        {
            // Runs whether parsing succeeded or threw, and any error from close is ignored.
            if( fs != null )
                try { fs.close(); } catch( IOException io ) {}
        }
    }


    /**
     * Writes the text with DumpDB, closes the file and only then appends the hash, so the hash
     * covers the complete text. Failures to open or write become a JiBDBException.
     */
    public void SaveDB( String filename ) throws JiBDBException
    {
        DebugState.out.println( "Saving JiBDB to " + filename );

        try
        {
            FileOutputStream  os = new FileOutputStream(filename);
            PrintWriter        out;
            // Autoflush is off, so all output reaches the file when the writer is closed.
            out = new PrintWriter( os, false);
            DumpDB( out );
            out.close();
            os.close();
            // PrintWriter keeps write errors to itself, so a short file must not be hashed.
            if( out.checkError() )
                throw new JiBDBException( "JiBDB file " + filename +
                            " could not be written." );
            AddHash( filename );
        }
        catch( IOException io )
        {
            DebugState.out.println( "JiBDB file " + filename +
                        " could not be opened." );
            throw new JiBDBException( "JiBDB file " + filename +
                        " could not be opened." );
        }
    }

    /**
     * Parses hex and keeps the low 16 bits as two bytes, high byte first. For example, "010A"
     * gives 266, stored as 0x01 and 0x0A, while "12345" keeps only 0x23 and 0x45. A string that is
     * not hex throws NumberFormatException.
     */
    public void         SetVersion( String   hexVersion )
    {
        int versionInt =  Integer.parseInt( hexVersion.toUpperCase(), 16 );

        Version = new byte[2];
        Version[0] = (byte)((versionInt >> 8) & 0xff);
        Version[1] = (byte)(versionInt & 0xff);
    }


    /**
     * Recomputes the hash over the UTF-8 bytes of every line before the first delimiter line and
     * compares it with the line right after the delimiter. Returns false when there is no
     * delimiter or no line after it; I/O errors are logged and rethrown.
     */
    private boolean VerifyHash(String fileName) throws IOException
    {

        boolean     found = false;
        boolean     hashing = true;
        DBHash       hasher = new DBHash();

        try
        {
            FileInputStream         fs;
            InputStreamReader       isr;
            LineNumberReader        extracter;

            fs = new FileInputStream( fileName );
            isr = new InputStreamReader( fs );
            extracter = new LineNumberReader( isr );

            String curline = extracter.readLine();
            // Hashing stops at the delimiter, so the appended hash lines never feed into the hash,
            // matching AddHash, which hashed the file before appending them.
            while ( hashing && (curline != null))
            {
                if (curline.equals( DBHashDelimiter))
                {
                    hashing = false;
                }
                else
                {
                    byte [] curbytes = curline.getBytes("UTF8") ;

                    for (int i = 0 ; i < curbytes.length ; i++)
                    {
                        hasher.hashByte( curbytes[i] );
                    }
                    // The next line is read only in the else branch, so when the loop ends on the
                    // delimiter, curline still holds it and is not null.
                    curline = extracter.readLine();
                }
            }

            // the line after the delimiter holds the stored hash
            if (    (curline != null) &&
                    (hasher.getHash().equals( extracter.readLine()))
                )
            {
                found = true;
            }

            fs.close();

        }
        catch ( IOException ioe )
        {
            DebugState.out.println( ioe.toString() );
            throw ioe;
        }
        return found;
    }










    /**
     * This API gets all interfaces associated with a class, i.e. the
     * interfaces in the class's parent that have been inherited, and any
     * interfaces directly tied to the class.
     */
    public String[] buildInterfaceClassStrings(String classname)
        throws JiBDBException
    {
        String[]    retval = null;


        /**
         * we know java/lang/Object does not implement any interfaces
         */
        if( classname.equals("java/lang/Object") )
        {

            retval = new String[0];
        }
        else
        {
            // Recursion ends only at java/lang/Object; every other class reached, including each
            // interface, must be in the class table or classObject throws JiBDBException.
            DBClassItem curClass = classObject( classname );


            // The superclass's interfaces come first in the result; the class's own interfaces and
            // those they reach follow, each name once.
            String[] superIntStrings = buildInterfaceClassStrings(
                curClass.getSuperClass() );
            String[] intStrings1 = curClass.interfaceStrings();
            String[] intStrings2;

            if ( intStrings1 != null )
            {
                intStrings2 = intStrings1;
            }
            else
            {
                intStrings2 = new String[ 0 ];
            }

            if( intStrings1 != null )
            {
                for( int i = 0; i< intStrings1.length; i++)
                {
                    // Each direct interface is expanded recursively, which picks up the interfaces
                    // it extends and those of its own superclass.
                    String [] tmp = buildInterfaceClassStrings( intStrings1[i] );
                    intStrings2 = appendUnique( tmp, intStrings2 );
                }
            }

            // appendUnique puts its second argument first. For example, with superclass list [A],
            // direct interfaces [B, A] and B extending C, the own list grows to [B, A, C], and
            // this gives [A, B, C].
            retval = appendUnique( intStrings2, superIntStrings );
        }

        return retval;
    }






    /**
     * This API gets all interface groups, or methods, associated with a class
     * i.e. the interface groups in the class's parent that have been
     * inherited, and any interface groups directly tied to the class.
     */
    public String[][]   buildInterfaceMethodStrings( String classname )
        throws JiBDBException {
        // Builds rows of {method name and descriptor, interface that declares it} for every
        // interface a class reaches; java/lang/Object yields null, which appendUnique treats as
        // empty.
        String[][]      retval;

        retval = null;

        /**
         * we know that java/lang/Object does not implement any interfaces
         */
        if( classname.equals("java/lang/Object") )
        {
            retval = null;
        }
        else
        {
            DBClassItem classptr = classObject(classname);

            /**
             * get all interfaces from superclass.
             */
            String[][] tmp = buildInterfaceMethodStrings( classptr.getSuperClass() );
            String[][] tmp2 = null;

            /**
             * get all interfaces implemented by class, including the
             * interfaces of the interfaces
             */
            String[]        tmpInts = classptr.interfaceStrings();
            // Each implemented interface contributes its own rows recursively; two rows count as
            // equal only when both columns match.
            for( int i=0; i<tmpInts.length; i++)
            {
                tmp2 = appendUnique( tmp2,
                    buildInterfaceMethodStrings(tmpInts[i]) );
            }

            /**
             * okay, lets get the methods of this class and bundle with
             * interface if we are an interface, we have to add ourselves
             * as a provider of all these methods
             */
            String[][] tmp3 = null;
            if( isInterface(classname ))
            {
                 String[] tmp4 = classptr.methodStrings();
                 tmp4 = removeCLINIT(tmp4);

                 tmp3 = new String[tmp4.length][2];
                 for( int i=0; i<tmp3.length; i++)
                 {
                    tmp3[i][0] = new String( tmp4[i] );
                    tmp3[i][1] = new String( classname );
                 }
            }

            // The result holds rows from implemented interfaces, then this interface's own rows
            // not already present, then superclass rows not already present.
            retval =
                appendUnique( tmp,
                appendUnique( tmp3, tmp2 ) );
        }

        return retval;
    }




    /**
     * Returns the dispatch table: the superclass table followed by this class's methods not
     * already in it, so an inherited or overriding method keeps its parent's index. Its position
     * in the array is the method number used by methodNumberFromName and
     * methNameAndDescFromNumber. Tables are cached per class, and a cached table is returned
     * without rebuilding.
     */
    public String[]     buildMethodDispatchStrings( String classname )
        throws JiBDBException
    {
        String[]    retval = null;

        /**
         * we know that java/lang/Object does not have parent, so we return
         * all of our methods.
         */
        if( classname.equals("java/lang/Object") )
        {
            // java/lang/Object's table is its full method list, taken from the class and cached
            // again on every call.
            DBClassItem curClass = classObject(classname);
            retval = curClass.methodStrings();

            curClass.setCachedMethodDispatchStrings( retval );
        }
        else
        {
            // we must append to the method dispatch strings from the super
            // class those that differ from the super class, so that the
            // dispatch is correct
            DBClassItem curClass = classObject( classname );

            retval = curClass.getCachedMethodDispatchStrings();
            if( retval == null )
            {
                String[] superStrings = buildMethodDispatchStrings(
                    curClass.getSuperClass() );

                // need to get rid of all inits as they are not dispatch
                // calls per-se.
                String[] tmpStrings = curClass.methodStrings();
                // For example, super table [a()V, b()V] and own methods [<clinit>()V, b()V, c()V]
                // leave [b()V, c()V] here, and the final table is [a()V, b()V, c()V], so c()V gets
                // number 2.
                retval = removeCLINIT(tmpStrings);

                // methods already present in the super class keep their
                // dispatch slot, so only the new ones are collected here
                String[] baseMethodsToAdd = new String[retval.length];
                int numMethodsToAdd = 0;

                for( int i=0; i<retval.length; i++ )
                {
                    boolean addThis = true;
                    // The match is an exact string of name plus descriptor; a method with the same
                    // name but another descriptor counts as new.
                    for( int j=0; j<superStrings.length && addThis == true ; j++ )
                    {
                        if( superStrings[j].equals(retval[i]) )
                        {
                            // we already have that method.  move along
                            addThis = false;
                        }
                    }
                    if( addThis == true )
                    {
                        baseMethodsToAdd[ numMethodsToAdd ] = retval[i];
                        numMethodsToAdd = numMethodsToAdd + 1;
                    }
                }

                // Now, we have the list of the non-dup methods from the
                // current class as well as the full str from the super class
                // so, lets allocate the requisite memory for retval
                // and copy them
                retval = new String[superStrings.length + numMethodsToAdd];

                System.arraycopy( superStrings, 0, retval, 0, superStrings.length );
                System.arraycopy( baseMethodsToAdd, 0, retval, superStrings.length, 
                                  numMethodsToAdd );
                // The array returned is the cached one, so callers share it with the class.
                curClass.setCachedMethodDispatchStrings( retval );
            }
        }

        return retval;
    }




    /**
     * Affects only classes added afterwards; existing class tags are not renumbered.
     */
    public void changeTag( int newTag )
    {
        DebugState.out.println( "Changed tag to " + Integer.toHexString(newTag));
        NextClassTag = newTag;
    }

    /**
     * Treats the name lookup's exception as the answer, so this is true exactly when
     * hashtableClasses holds the name.
     */
    public boolean classExists(String classname)
    {
        try
        {
            classObject(classname);
            return true;
        }
        catch (JiBDBException jie)
        {
            return false;
        }
    }

    /**
     * classtag is used as a position in Classes, not searched as a tag; an index outside the
     * vector throws ArrayIndexOutOfBoundsException.
     */
    public String className(int classtag)
    {
        return( ((DBClassItem)Classes.elementAt( classtag )).getName() );
    }

    /**
     * Unlike className(int), this searches by tag.
     */
    public String classNameFromNumber(int classtag) throws JiBDBException
    {
        DBClassItem curClass = classObject(classtag);

        return( curClass.getName() );
    }


    public int classNumberFromName(String classname) throws JiBDBException
    {
        DBClassItem curClass = classObject( classname );

        return( curClass.getTag() );
    }


    /**
     * Linear search for the first class with this tag; throws JiBDBException when no class has it,
     * so it never returns null.
     */
    private DBClassItem classObject( int classtag ) throws JiBDBException
    {
        boolean found = false;
        DBClassItem retval = null;

        for( int i=0; i<Classes.size(); i++ )
        {
            DBClassItem        tmp = (DBClassItem)Classes.elementAt(i);
            if( tmp.getTag() == classtag )
            {
                found = true;
                retval = tmp;
                break;
            }
        }

        if( !found )
        {
            throw new JiBDBException( "Class Object for \"" + classtag + "\"" +
                 " not found" );
        }

        return( retval );
    }




    /**
     * Hash lookup by exact name; throws for an unknown name rather than returning null.
     */
    private DBClassItem classObject( String classname ) throws JiBDBException
    {
        boolean found = false;
        DBClassItem retval = null;

        retval = hashtableClasses.get(classname);
        if (retval != null)
        {
            found = true;
        }

        if( !found )
        {
            throw new JiBDBException( "Class Object for \"" + classname + "\"" +
                 " not found" );
        }

        return( retval );
    }


    /**
     * Position-based like className(int): returns the tag of the class at this index, for example
     * 0x40 for index 0 after JiBDB(0x40).
     */
    public int classTag( int classnumber )
    {
        return( ((DBClassItem)Classes.elementAt( classnumber )).getTag() );
    }


    /**
     * Gives the same result as classNumberFromName, with its own error message.
     */
    public int classTag( String classname ) throws JiBDBException
    {
        boolean found = false;
        int retval = 0;

        DBClassItem        tmp = hashtableClasses.get(classname);
        if (tmp != null)
        {
            found = true;
            retval = tmp.getTag();
        }

        if( !found )
        {
            throw new JiBDBException( "Class \"" + classname +
                                      "\" not found." );
        }

        return( retval );
    }


    /**
     * Returns the tag of the class that declares the field. It checks instance fields, then static
     * fields, then walks up the superclass chain, and throws JiBDBException once a class whose
     * superclass is java/lang/Object also lacks the field.
     */
    public int classTagDeclaredField( String classname, String fieldName )
        throws JiBDBException
    {
        int retval = 0;
        boolean found = false;

        DBClassItem curClass = classObject(classname);

        try
        {
            // Only whether the call throws matters; the field's tag is discarded.
            curClass.getInstanceFieldTag( fieldName );

            found = true;
            retval = curClass.getTag();
        }
        catch ( JiBDBException e )
        {
            try
            {
                curClass.getStaticFieldTag( fieldName );

                found = true;
                retval = curClass.getTag();
            }
            catch ( JiBDBException e2 )
            {
                //do nothing, we did not find the field in the
                //class.  goto recursion check.
            }
        }

        if( !found )
        {
            // The recursion goes by superclass name, so every ancestor up to java/lang/Object must
            // be in the table, or classObject throws.
            if( ! curClass.getSuperClass().equals("java/lang/Object") )
            {
                retval =
                    classTagDeclaredField( curClass.getSuperClass(), fieldName);
                found = true;
            }
            else
            {
                // terminating condition.  search currently
                // at java/lang/Object super class which is bad
                throw new JiBDBException( "Class \"" + classname +
                                          "\" with field " + fieldName +
                                          " not found (even in superclasses)." );
            }
        }

        return( retval);
    }


    /**
     * Position-based; returns the tag in hex with at least two digits.
     */
    public String classTagString( int classnumber )
    {
        String retval = "";

        DBClassItem tmp = (DBClassItem)Classes.elementAt( classnumber );
        retval = toHexString( tmp.getTag() );

        return( retval );
    }

    /**
     * Enumerates the live Classes vector in insertion order.
     */
    public Enumeration getAllClassObjects()
    {
        return( Classes.elements() );
    }


    public Object getClassObject( int i )
    {
        return( Classes.elementAt(i) );
    }

    public int getClassesCount()
    {
        return( Classes.size() );
    }


    public int getNativeMethodsCount()
    {
        return( NativeMethods.size() );
    }

    /**
     * Finds the class by tag; classObject throws for an unknown tag, and getInstanceFieldTag
     * throws for a missing field.
     */
    public int instanceFieldTag( int classtag, String varname )
        throws JiBDBException
    {
        DBClassItem curClass = classObject(classtag);

        if( curClass == null)
        {
            DebugState.out.println("Bad lookup in JiBDB");
            throw new JiBDBException( "Instance Field \"" + varname + "\"" +
                 " not found in JiBDB" );
        }

        return( curClass.getInstanceFieldTag(varname) );
    }


    /**
     * classnumber is a class tag here, because classObject(int) searches by tag.
     */
    public String  instanceVarDescriptorFromNumber(int classnumber, int varnumber)
        throws JiBDBException
    {
        String              retval;
        DBClassItem         curClass = classObject( classnumber );

        retval = curClass.instanceFieldDescriptorFromNumber( varnumber );

        return( retval );
    }

    public String  instanceVarNameFromNumber(int classnumber, int varnumber)
        throws JiBDBException
    {
        String              retval;
        DBClassItem         curClass = classObject( classnumber );

        retval = curClass.instanceFieldNameFromNumber( varnumber );

        return( retval );
    }

    /**
     * Name-based counterpart of instanceFieldTag, returning the field's tag within the class.
     */
    public int instanceVarNumberFromName(String classname,String instancevarname)
        throws JiBDBException
    {
        int                 varindex;

        DBClassItem         curClass = classObject(classname);

        varindex = curClass.getInstanceFieldTag(instancevarname);


        return( varindex );
    }


    /**
     * methodname must be the class name, method name and descriptor run together, for example
     * "java/lang/Runnablerun()V" for an entry added as ("java/lang/Runnable", "run", "()V"); the
     * first match's tag is returned.
     */
    public int     interfaceMethodHash( String methodname )
        throws JiBDBException
    {
        boolean found = false;
        int number = 0;

        for( int i=0; i<InterfaceMethods.size(); i++ )
        {
            DBItem        tmp = (DBItem) InterfaceMethods.elementAt(i);

            String tmpName = tmp.Name + tmp.Name2 + tmp.Name3;
            if( tmpName.equals( methodname ) )
            {
                found = true;
                number = tmp.Tag;
                break;
            }
        }

        if( !found )
        {
            throw new JiBDBException( "Interface Method \"" + methodname + "\""
                + " not found." );
        }

        return( number );
    }


    /**
     * Looks the class up by tag and leaves the interface search to the class.
     */
    public int interfaceTag( int classnum, String interfacename )
        throws JiBDBException
    {
        DBClassItem curClass = classObject(classnum);

        if( curClass == null)
        {
            DebugState.out.println("Bad lookup in JiBDB");
            throw new JiBDBException( "Interface \"" + interfacename + "\"" +
                 " not found in JiBDB" );
        }

        return( curClass.interfaceTag(interfacename) );
    }


    /**
     * Returns false both when no class has the tag and when the class lacks the field.
     */
    public boolean isInstanceField( int classtag, String varname )
    {
        boolean retval = true;

        try
        {
            DBClassItem curClass = classObject(classtag);

            curClass.getInstanceFieldTag(varname);
        }
        catch( JiBDBException jie )
        {
            retval = false;
        }

        return( retval );
    }



    /**
     * Consults only InterfaceClasses, so a name can be an interface here without being in Classes,
     * and the reverse.
     */
    public boolean isInterface(String classname)
    {
        boolean retval = false;

        DBItem        tmp = hashtableInterfaceClasses.get(classname);
        if( tmp != null)
        {
            retval = true;
        }

        return( retval );
    }


    /**
     * Obtain boolean indicating whether method in DBitem is native.
     */
    public boolean isNative( String classname, String methodNameDesc )
    {
        // An unknown class is logged and reported as not native rather than thrown.
        boolean retval = false;
        try
        {
            DBClassItem curClass = classObject(classname);
            retval = curClass.isNative( methodNameDesc );
        }
        catch( JiBDBException e )
        {
            DebugState.out.println( "JiBDB.isNative() Exception: " + classname + 
                ":" + methodNameDesc );
            retval = false;
        }
        return( retval );
    }


    /**
     * Obtain boolean indicating whether method in DBitem is synchronized.
     */
    public boolean isSynchronized( String classname, String methodNameDesc )
    {
        // As with isNative, an unknown class yields false after a log message.
        boolean retval = false;
        try
        {
            DBClassItem curClass = classObject(classname);
            retval = curClass.isSynchronized( methodNameDesc );
        }
        catch( JiBDBException e )
        {
            DebugState.out.println( "JiBDB.isSynchronized Exception: " + classname +
                ":" + methodNameDesc );
            retval = false;
        }
        return( retval );
    }


    /**
     * Determine whether the given class is derived from Throwable
     */
    public boolean isThrowable( int classTag )
    {
        // classTag is a position in Classes read with elementAt, not a tag. The walk follows
        // superclass names until java/lang/Throwable or java/lang/Object, so Throwable itself
        // counts; a superclass missing from the table ends the walk with false.
        boolean retVal = false;

        try
        {
            DBClassItem curClass = (DBClassItem)Classes.elementAt( classTag );

            while (   (! curClass.getName().equals( "java/lang/Object" ))
                   && (! curClass.getName().equals( "java/lang/Throwable" )) )
            {
                curClass = classObject( curClass.getSuperClass() );
            }

            if ( curClass.getName().equals( "java/lang/Throwable" ))
            {
                retVal = true;
            }
            else
            {
                retVal = false;
            }
        }
        catch( JiBDBException e )
        {
            retVal = false;
        }
        return( retVal );
    }
    /**
     * Determine whether the given class is derived from Throwable
     */
    public boolean isThrowable( String classname )
    {
        // Same walk as the position-based version, starting from a name; an unknown start class
        // gives false.
        boolean retVal = false;
        try
        {
            DBClassItem curClass = classObject( classname );

            while (   (! curClass.getName().equals( "java/lang/Object" ))
                   && (! curClass.getName().equals( "java/lang/Throwable" )) )
            {
                curClass = classObject( curClass.getSuperClass() );
            }

            if ( curClass.getName().equals( "java/lang/Throwable" ))
            {
                retVal = true;
            }
            else
            {
                retVal = false;
            }
        }
        catch( JiBDBException e )
        {
            retVal = false;
        }
        return( retVal );
    }

/**
 * Returns toAppend's items first, then the items of base that equal no item of toAppend. For
 * example, base [a, b, c] and toAppend [b, d] give [b, d, a, c]. A null side returns the other
 * array itself, and repeats within one array are kept.
 */
public String[]
    appendUnique( String[] base, String [] toAppend )
{
    String[]    retval = null;
    boolean[]   unique = null;
    int         numUnique = 0;

    if (base == null)
        retval = toAppend;
    else if (toAppend == null)
        retval = base;
    else
    {
        // The first pass counts the base items that survive so the result can be sized exactly.
        unique = new boolean[base.length];
        for (int i = 0 ; i < base.length ; i++)
        {
            unique[i] = true;
            for( int j=0; j<toAppend.length && unique[i] == true; j++)
            {
                if( toAppend[j].equals( base[i]))
                {
                    unique[i] = false;
                }
            }
            if (unique[i])
            {
                numUnique++;
            }
        }
        retval = new String[toAppend.length + numUnique];
        int j = 0;
        for (int i = 0 ; i < toAppend.length ; i++)
        {
            retval[j] = toAppend[i];
            j++;
        }
        for (int i = 0 ; i < base.length ; i++)
        {
            if (unique[i])
            {
                retval[j] = base[i];
                j++;
            }
        }
    }
    return retval;
}



/**
 * Same merge for two-column rows, where rows are equal only when both columns match; for example,
 * base [{x,I}, {y,J}] and toAppend [{x,I}] give [{x,I}, {y,J}]. When both inputs are non-null they
 * are copied into fresh rows, but a null side still returns the other array itself.
 */
public String[][]
    appendUnique( String[][] base, String [][] toAppend)
{
    String[][]          retval = null;
    boolean[]           unique = null;
    int                 numUnique = 0;

    if (base == null)
    {
        retval = toAppend;
    }
    else if( toAppend == null )
    {
        retval = base;
    }
    else
    {
        unique = new boolean[base.length];
        for (int i = 0 ; i < base.length ; i++)
        {
            unique[i] = true;
            for( int j=0; j<toAppend.length && unique[i] == true; j++)
            {
                if( toAppend[j][0].equals( base[i][0] )
                    && toAppend[j][1].equals( base[i][1] ) )
                {
                    unique[i] = false;
                }
            }
            if (unique[i])
            {
                numUnique++;
            }
        }
        retval = new String[toAppend.length + numUnique][2];
        int j = 0;
        for (int i = 0 ; i < toAppend.length ; i++, j++)
        {
            retval[j][0] = toAppend[i][0];
            retval[j][1] = toAppend[i][1];
        }
        for (int i = 0 ; i < base.length ; i++)
        {
            if ( unique[i] )
            {
                retval[j][0] = base[i][0];
                retval[j][1] = base[i][1];
                j++;
            }
        }
    }
    return( retval );
}








    /**
     * -1 maps to <clinit>()V, which is kept out of dispatch tables. Any other number indexes the
     * dispatch table of the class with that tag, and a number past its end throws
     * ArrayIndexOutOfBoundsException.
     */
    public String  methNameAndDescFromNumber(int classnumber, int methnumber)
        throws JiBDBException
    {
        String                   result = "";

        /**
         * lookup the class name, and method name + descriptor
         * given where we think the class is, and the method number
         * in the method dispatch vector.  special case where method
         * number is -1, this is used for <clinit> not in the normal
         * dispatch vector
         */
        if( methnumber == -1 )
        {
            result = new String( "<clinit>()V" );
        }
        else
        {
            DBClassItem classptr = classObject( classnumber );
            String classname = classptr.getName();

            String[] dispatchStrings = buildMethodDispatchStrings( classname );
            result = dispatchStrings[ methnumber ];
        }

        return( result );
    }



    /**
     * Inverse of methNameAndDescFromNumber. <clinit>()V returns -1 without checking that the class
     * exists, any other method returns its index in the dispatch table, and a missing method
     * throws JiBDBException.
     */
    public int methodNumberFromName(String classname,String methodnameanddesc)
        throws JiBDBException
    {
        int                      methnum = 0;
        String                   thisDispatchString = "";
        boolean                  found = false;

        if (methodnameanddesc.equals("<clinit>()V"))
        {
            /**
             * this is a special case.  we return -1, and know that -1 is
             * <clinit>.
             */
            found = true;
            methnum = -1;
        }
        else
        {
            // construct dispatch table
            DBClassItem tmpClass = classObject(classname);
            // Building the table also caches it on this class and on each ancestor whose table
            // gets built.
            String[] tmpDispatch = buildMethodDispatchStrings( tmpClass.getName() );

            // compare names to find index of match, this is the method number!
            for( int counter=0; counter < tmpDispatch.length; counter++ )
            {
                if( methodnameanddesc.equals( tmpDispatch[counter] ) )
                {
                    found = true;
                    methnum = counter;
                    break;
                }
            }
        }

        if( !found )
        {
            throw new JiBDBException( "Method number for \"" + classname +
                " " + methodnameanddesc + "\"" +
                 " not found" );
        }

        return( methnum );
    }




    /**
     * Finds the class by tag and leaves the method lookup to the class.
     */
    public int methodTag( int classnum, String methodname, String methodsig )
        throws JiBDBException
    {
        DBClassItem curClass = classObject(classnum);

        if( curClass == null)
        {
            DebugState.out.println("Bad lookup in JiBDB");
            throw new JiBDBException( "Method \"" + methodname + "\"" +
                 " not found in JiBDB" );
        }

        return( curClass.getMethodTag(methodname, methodsig) );
    }

    /**
     * methnumber is a position in NativeMethods; only the name is returned, without the signature.
     */
    public String  nativeMethodName(int methnumber)
    {
        return( ((DBItem) NativeMethods.elementAt( methnumber )).Name );
    }


    /**
     * Name-based; returns the tag the class recorded when AddNativeMethod or LoadDB added the
     * method.
     */
    public int nativeMethodTag( String classname, String methodname,
        String methodsig ) throws JiBDBException
    {
        DBClassItem curClass = classObject(classname);

        if( curClass == null)
        {
            DebugState.out.println("Bad lookup in JiBDB");
            throw new JiBDBException( "Native Method \"" + classname +":" +
                methodname + methodsig + "\"" +  " not found in JiBDB" );
        }

        return( curClass.nativeMethodTag(methodname, methodsig));
    }


    /**
     * Drops every <clinit>()V entry, for example [<clinit>()V, a()V] becomes [a()V], and returns
     * the input array unchanged when it holds none.
     */
    private String[]
        removeCLINIT( String[] tmp )
    {
        boolean hasInit = false;
        int numInits = 0;
        String[]    retval;

        for( int i=0; i<tmp.length; i++)
        {
            if( tmp[i].equals("<clinit>()V"))
            {
                hasInit = true;
                numInits = numInits + 1;
            }
        }

        if( hasInit == false )
        {
            retval = tmp;
        }
        else
        {
            String[] tmp2 = new String[tmp.length-numInits];

            for( int i=0, j=0; i<tmp.length; i++)
            {
                if( ! tmp[i].equals("<clinit>()V"))
                {
                    tmp2[j] = tmp[i];
                    j++;
                }
            }

            retval = tmp2;
        }

        return( retval );
    }


    /**
     * classnum is a class tag; the class's getStaticFieldTag throws for a missing field.
     */
    public int staticFieldTag( int classnum, String varname )
        throws JiBDBException
    {
        DBClassItem curClass = classObject(classnum);

        if( curClass == null)
        {
            DebugState.out.println( "Bad lookup in JiBDB for class " +
                classnum );
            throw new JiBDBException( "Static Field \"" + varname + "\"" +
                 " not found in JiBDB " + classnum  );
        }

        return( curClass.getStaticFieldTag(varname) );
    }


    /**
     * classnumber is searched as a tag, as in instanceVarDescriptorFromNumber.
     */
    public String staticVarDescriptorFromNumber(int classnumber, int varnumber)
        throws JiBDBException
    {
        String              retval;
        DBClassItem         curClass = classObject( classnumber );

        retval = curClass.staticFieldDescriptorFromNumber( varnumber );

        return( retval );
    }


    public String  staticVarNameFromNumber(int classnumber, int varnumber)
        throws JiBDBException
    {
        String              retval;
        DBClassItem         curClass = classObject( classnumber );

        retval = curClass.staticFieldNameFromNumber( varnumber );

        return( retval );
    }


    public int staticVarNumberFromName(String classname,String staticvarname)
        throws JiBDBException
    {
        int              varindex;

        DBClassItem         curClass = classObject( classname );

        varindex = curClass.getStaticFieldTag(staticvarname);

        return( varindex );
    }


    /**
     * Exchanges tags between the named class and whichever class currently holds newNumber, and
     * returns false when either is missing. For example, with A at 3 and B at 7, swapClassTag("A",
     * 7) leaves A at 7 and B at 3. Positions in Classes and the name hashtable are unchanged, so
     * only tag-based lookups see the swap.
     */
    public boolean swapClassTag( String classname, int newNumber )
    {
        boolean ok = false;

        for( int i=0; i< Classes.size() && !ok; i++)
        {
            DBClassItem tmpClass1 = (DBClassItem)Classes.elementAt(i);

            if( tmpClass1.getName().equals( classname ) )
            {
                for( int j=0; j<Classes.size(); j++)
                {
                    DBClassItem tmpClass2 = (DBClassItem)Classes.elementAt(j);

                    // If the named class already has newNumber, it matches itself, its tag stays
                    // the same and the result is still true.
                    if( tmpClass2.getTag() == newNumber)
                    {
                        int tmpTag = tmpClass2.getTag();

                        tmpClass2.setTag( tmpClass1.getTag() );
                        tmpClass1.setTag( tmpTag );
                        ok = true;
                        break;
                    }
                }
            }
        }

        return( ok );
    }


    /**
     * Same exchange between two named classes; returns false if either name is missing.
     */
    public boolean swapClassTag( String classname1, String classname2 )
    {
        boolean ok = false;

        for( int i=0; i< Classes.size() && !ok; i++)
        {
            DBClassItem tmpClass1 = (DBClassItem)Classes.elementAt(i);

            if( tmpClass1.getName().equals( classname1 ) )
            {
                for( int j=0; j<Classes.size(); j++)
                {
                    DBClassItem tmpClass2 = (DBClassItem)Classes.elementAt(j);

                    if( tmpClass2.getName().equals( classname2 ) )
                    {
                        int tmpTag = tmpClass2.getTag();

                        tmpClass2.setTag( tmpClass1.getTag() );
                        tmpClass1.setTag( tmpTag );
                        ok = true;
                        break;
                    }
                }
            }
        }

        return( ok );
    }


    /**
     * Merges interface method rows keyed on the method column alone. An existing row with the same
     * method as a base row is overwritten in place, inside the caller's existing array, and
     * unmatched base rows are appended after all existing rows. For example, existing [{m,I}] and
     * base [{m,J}, {n,J}] give [{m,J}, {n,J}] and leave existing as [{m,J}].
     */
    public String[][]
        mergeAndAppend( String[][] base, String[][] existing)
    {
        String[][]      retval;
        String[][]      toAppend;
        int             numUniqueItems = 0;

        // append base elements that are unique
        if( base == null )
        {
            retval = existing;
        }
        else if( existing == null )
        {
            retval = base;
        }
        else
        {
            toAppend = new String[base.length][2];
            for( int i=0; i< base.length; i++)
            {
                boolean unique = true;

                for( int j=0; j<existing.length && unique == true; j++)
                {
                    // Once a match is found the inner loop stops, so only the first existing row
                    // with that method is replaced.
                    if( existing[j][0].equals(base[i][0]))
                    {
                        unique = false;
                        DebugState.out.print("Replaced interface method ");
                        DebugState.out.print(existing[j][0] + existing[j][1] + " with ");
                        DebugState.out.println(base[i][0] + base[i][1]);
                        existing[j][0] = base[i][0];
                        existing[j][1] = base[i][1];
                    }
                }
                if( unique )
                {
                    toAppend[numUniqueItems][0] = base[i][0];
                    toAppend[numUniqueItems][1] = base[i][1];
                    numUniqueItems = numUniqueItems + 1;
                }
            }
            // Existing rows, some possibly updated, keep their order and come first.
            retval = new String[ existing.length + numUniqueItems ][2];

            for( int i=0; i<existing.length; i++)
            {
                retval[i][0] = existing[i][0];
                retval[i][1] = existing[i][1];
            }
            for( int i = 0; i < numUniqueItems ; i++)
            {
                retval[existing.length+i][0] = toAppend[i][0];
                retval[existing.length+i][1] = toAppend[i][1];
            }
        }
        return( retval );
    }




    /**
     * Pads values 0 to 15 to two digits; larger values use as many lower-case digits as they need,
     * so 10 gives "0a", 255 gives "ff" and 256 gives "100".
     */
    public String toHexString( int decVal )
    {
        String      result = "";

        if( decVal < 16 ) result += "0";
        result += Integer.toHexString(decVal);

        return( result );
    }


}

// EOF JiBDB.java
