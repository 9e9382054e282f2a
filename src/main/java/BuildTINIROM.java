/*
 * Builds a ROM image from a tree of compiled class files and writes it out as assembler include
 * files. main parses the options and calls go, which first runs goDB: it gathers each file whose
 * name contains ".class" under a directory, disassembles each into a Disassembler kept in the
 * shared Classes vector, registers it in a JiBDB database, reorders Classes by static dependency
 * and saves the database. go then reloads that database from its file and hands it to WriteJiBROM,
 * which modifies every class and writes the offset table, class images, native method tables,
 * equates and exception translation table. Classes ties these steps together: goDB must fill it
 * before WriteJiBROM or any stats printer runs, and its order fixes the order of offset entries,
 * images and class number equates.
 */
import com.fenlavan.tiniconvertor.A51OutputStream;
import com.fenlavan.tiniconvertor.ClassSort;
import com.fenlavan.tiniconvertor.CodeAttribute;
import com.fenlavan.tiniconvertor.DebugState;
import com.fenlavan.tiniconvertor.Disassembler;
import com.fenlavan.tiniconvertor.DisassemblerException;
import com.fenlavan.tiniconvertor.GetOpt;
import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.JiBDBException;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instance methods other than goDB and AddFile read the Classes vector, so goDB (directly or
 * through go) has to run first on the same instance. AddFile fills Classes in the order it is
 * called, and ClassSort.SortStaticDependencies then reorders it; WriteJiBROM walks it in that
 * final order for the offsets, the images and the class number equates.
 */
public class BuildTINIROM {

    // program constants
    static final String BuildTINIROMVersion   = "0.62 INTERNAL for TINI";
    static final String BuildTINIROMDate = "January 18, 2001";
    static final String BuildTINIROMCopyright = "Copyright (C) 1996 - 2001 Dallas Semiconductor Corporation.";

    // program data
 
    // The Classes Vector object holds a Vector of Disassembler objects.
    private Vector Classes;

    // enable spew messages
    public boolean debugMessages = false;

    private static String jibversion = "Widget";
    private static String javacardversion = "2.0";

    /**
     * Taken from System.out in main before the -r option can replace System.out, so status and
     * progress lines still reach the terminal while debug output goes to a file. go and
     * WriteJiBROM print through it, so it must be assigned before they run.
     */
    private static PrintStream console = null;

    // print progress counters to the console while working
    private static boolean useProgressMessages = false;
   
    /**
      * Add a file to the Vector of Disassembler objects from the class
      * file filename.  Also add it to the JiBDB database while you are 
      * at it.
      * @param filename the full path of the file to add
      * @param db the JiBDB database
      */
    void AddFile(String filename, JiBDB db) throws JiBDBException {
        // The Disassembler is appended to Classes before disassemble runs, so Classes grows in the
        // order AddFile is called; goDB calls it in sorted file name order.
        try {
            FileInputStream fs = new FileInputStream(filename);
            DataInputStream in = new DataInputStream(fs);
            DebugState.out.println("Adding file: " + filename);
            Disassembler dis = new Disassembler(in);
            Classes.addElement(dis);
            dis.disassemble();
            dis.setFileName(filename);
            fs.close();
            try {
                // A database failure is logged with the class name and rethrown unchanged; goDB
                // does not catch it, so one bad class ends the whole build.
                dis.AddClassToDB(db, null, false);
            } catch (JiBDBException e) {
                DebugState.out.println("Could not Add class " + dis.ClassNameString + " JiBDB Error: " + e);
                throw e;
            }
        }
        catch(IOException e) {
            // An IOException from opening or reading the file is logged and turned into a
            // JiBDBException that keeps only its message, so callers handle one exception type for
            // database and file problems.
            DebugState.out.println("Could not open: " + filename);
            DebugState.out.println(e);
            throw new JiBDBException(e.getMessage());
        }
        catch(DisassemblerException de) {
            // Disassembler errors are logged with the file path and rethrown as they are.
            DebugState.out.println("Could not Add class " + filename + " Disassembler Error: " + de);
            throw de;
        }
    }

    /**
     * Depth-first walk that appends the absolute path of each file whose name contains ".class"
     * anywhere, so "A.class.bak" matches too, and returns the same vector it was given.
     * Subdirectories are walked by recursive calls that add to that vector in place, which is why
     * their return value is ignored. The order follows File.list, which has no defined order, so
     * goDB sorts the result.
     */
    private Vector Recurse(String directory, Vector filelist) {
        File dir = new File(directory);
        String files[] = dir.list();
        // Building child paths from the absolute path keeps every collected entry absolute even
        // when directory is relative.
        String path = dir.getAbsolutePath() + File.separatorChar;
        
        for(int i = 0; i < files.length; i++) {
            File file2 = new File(path + files[i]);
            if (file2.isDirectory()) {
                DebugState.out.println("directory: " + file2.getAbsolutePath());
                Recurse(path + files[i],filelist);
            }
            else
                if (files[i].indexOf(".class") > -1) {

                    filelist.addElement(path + files[i]);
                    DebugState.out.println(path + files[i]);
                }
        }
        return filelist;
    }

    /**
      * Write the ROM image of the API, the offset table, the equate file,
      * the native method tables and the exception translation table.
      * @param romAPIfilename the file receiving the API image
      * @param equfilename the file receiving the equates
      * @param apiOffsFilename the file receiving the offset table, or null to put it into the API file
      * @param natOffsFilename the file receiving the native method tables when apiOffsFilename is set
      * @param transFilename the file receiving the exception translation table
      * @param db the actual JiBDB database
      */
    private void WriteJiBROM(String romAPIfilename, String equfilename, String apiOffsFilename, String natOffsFilename, String transFilename, JiBDB db) throws JiBDBException, DisassemblerException {
        // out is rebound as writing moves from file to file. With apiOffsFilename set, the order
        // is offset table file, API image file, native table file; the equate and translation
        // files follow in their own try blocks.
        PrintWriter out;

        // Any IOException in this block ends the whole program with exit status 1 instead of
        // returning to the caller.
        try {
            // first, write the table of code offsets into the code section, so we can 
            // find all the classes and their static config tables by their JiBDB number

            int offset=0;
            console.println("Writing: " + romAPIfilename);

            // main always passes a name here, so the split layout is the one normally taken. With
            // null, the offset table, the images and the native tables all go into romAPIfilename
            // one after another.
            if (apiOffsFilename != null) {
                // if we are separating the offset table from the actual 
                // API, write the Offset table to a new file
                FileWriter fw = new FileWriter(apiOffsFilename);
                BufferedWriter bw = new BufferedWriter(fw);
                out = new PrintWriter(bw);
            }
            else {
                // otherwise, put the offset table right into the API file
                FileWriter fw = new FileWriter(romAPIfilename);
                BufferedWriter bw = new BufferedWriter(fw);
                out = new PrintWriter(bw);
            }

            // write copyright header
            printCopyright(out);

            console.println("Modifying API");

            // First pass: each Disassembler gets the debug flag and doAllModifications(db), and
            // this finishes for every class before any length is read for the offset table or any
            // image is written.
            for (int i = 0; i < Classes.size(); i++) {
                // Prints only every twentieth index, so 45 classes show "0, 20, 40, ".
                if (useProgressMessages) {
                    if ((i % 20) == 0)
                        console.print(i + ", ");
                }
                Disassembler dis = (Disassembler)Classes.elementAt(i);
                dis.debugMessages = debugMessages;
                if (debugMessages)
                    dis.output();

                dis.doAllModifications(db);

                if (debugMessages)
                    dis.printMethodDispatchTable();
                if (debugMessages)
                    dis.printInterfaceTable();
                if (debugMessages)
                    dis.printInterfaceArray();
                if (debugMessages)
                    dis.printStringBlock();
            }
            if (useProgressMessages) {
                console.println();
            }

            // write the code offset table

            out.println();
            // The table is a two-byte big-endian class count followed by one three-byte big-endian
            // offset per class, in Classes order. For 300 classes the count goes out as the bytes
            // 0x01 and 0x2C.
            out.println("ROM_API_Offset_Table:");
            A51OutputStream fOut = new A51OutputStream(out);
            DataOutputStream dOut = new DataOutputStream(fOut);
            // write count of entries to output stream

            dOut.writeShort(Classes.size());
            // Flushing sends the two count bytes through to the A51OutputStream before
            // resetCounter is called.
            dOut.flush();

            // reset counter after counting classes
            fOut.resetCounter();

            // Each entry is the running total before its class is added, so entry 0 is always 0.
            // Each class then advances the total by 2 plus its info block length plus its modified
            // length: a class with a 10-byte info block and 40 modified bytes makes entry 1 equal
            // to 52. Only the low 24 bits of the total are written.
            for (int i = 0; i < Classes.size(); i++) {
                dOut.write((offset >>> 16) & 0xFF);
                dOut.write((offset >>> 8) & 0xFF);
                dOut.write(offset & 0xFF);

                offset += 2;

                Disassembler dis = (Disassembler)Classes.elementAt(i);

                // calculate length
                offset += dis.getInfoBlockLength();
                offset += dis.getModifiedLength();
            }
            dOut.flush();

            //  write the rest of the ROM image
            out.println();

            // In the split layout the offset file is closed and out moves to romAPIfilename, which
            // FileWriter truncates. In the single-file layout out stays open and the images follow
            // the table in the same file.
            if (apiOffsFilename != null) {
                // if we're writing the Offset table to a separate file, finish up that file
                // otherwise this is a nop, because we are still writing to our initial file
                out.close();
                FileWriter fw = new FileWriter(romAPIfilename);
                BufferedWriter bw = new BufferedWriter(fw);
                out = new PrintWriter(bw);
            }

            console.println("Writing API");
            out.println();
            out.println("ROM_API_Start:");

            // Second pass writes the images in the same order in which the offset entries were
            // computed, so entry i of the table belongs to the i-th image here.
            for (int i = 0; i < Classes.size(); i++) {
                if (useProgressMessages) {
                    if ((i % 20) == 0)
                        console.print(i + ", ");
                }
                Disassembler dis = (Disassembler)Classes.elementAt(i);
                DebugState.out.println("Writing Class: " + dis.getClassName());
                dis.writeRomImage(out, db, null);
            }
            if (useProgressMessages) {
                console.println();
            }

            out.println();
            if (apiOffsFilename != null) {
                // we'll be using the native method table for writing now, so close this file.
                out.close();
                FileWriter fw = new FileWriter(natOffsFilename);
                BufferedWriter bw = new BufferedWriter(fw);
                out = new PrintWriter(bw);
                // write copyright header
                printCopyright(out);
            }
            out.println();
            out.println("; Native Method table externs");
            // Both loops derive a label from each native method name by cutting it at its last
            // "Native" and prefixing "Native_": "FooNative" and "FooNativeX" both become
            // "Native_Foo", while "Bar" stays whole as "Native_Bar". The extrn lines declare each
            // label and the NM_ADDRS lines list them, so both loops must derive names the same
            // way.
            for (int k=0; k < db.getNativeMethodsCount(); k++) {
                String classname = db.nativeMethodName(k);
                // snip off the Native part
                if (classname.lastIndexOf("Native") > -1)
                    classname=classname.substring(0, classname.lastIndexOf("Native"));

                String nativename = "Native_" + classname;
                out.println("extrn code (" + nativename + ")");
            }
            out.println();

            out.println("; Native Method jump table");
            out.println("NM_ADDRS:");
            // Entry k of NM_ADDRS belongs to native method index k of db, since both loops count k
            // from 0 to getNativeMethodsCount.
            for (int k=0; k < db.getNativeMethodsCount(); k++) {
                String classname = db.nativeMethodName(k);
                // snip off the Native part
                if (classname.lastIndexOf("Native") > -1)
                    classname=classname.substring(0, classname.lastIndexOf("Native"));

                String nativename = "Native_" + classname;
                out.println("DT " + nativename);
            }

            //Close your output stream
            out.close();
        }
        catch(IOException e) {
            DebugState.out.println("Could not open: " + romAPIfilename);
            DebugState.out.println(e);
            System.exit(1);
        }

        // Reached only when the ROM file block completed, since its IOException handler exits the
        // program. The equate file gives assembler symbols for the database version, the throwable
        // classes and each class number.
        try {
            DebugState.out.println("Writing: " + equfilename);
            FileWriter fw = new FileWriter(equfilename);
            BufferedWriter bw = new BufferedWriter(fw);
            out = new PrintWriter(bw);

            // Only the first two version bytes are used.
            byte[] versionbytes = db.GetVersionBytes();

            out.println();
            out.print("ROMAPIVersion1 equ 0");
            // Each version byte becomes a hex literal that starts with 0 and is padded to two
            // digits, so it always begins with a digit: 0x05 gives "ROMAPIVersion1 equ 005H" and
            // 0xA3 gives "ROMAPIVersion1 equ 0A3H".
            if ((versionbytes[0] & 0xFF) < 16)
                out.print("0");
            out.println(Integer.toHexString((versionbytes[0] & 0xFF)).toUpperCase() + "H");

            out.print("ROMAPIVersion2 equ 0");
            if ((versionbytes[1] & 0xFF) < 16)
                out.print("0");
            out.println(Integer.toHexString((versionbytes[1] & 0xFF)).toUpperCase() + "H");

            out.println();
            // API1 to API4 are the four hex digits of the two version bytes as character literals,
            // in lower case because these strings are not upper-cased; bytes 0xA3 and 0x10 give
            // 'a', '3', '1' and '0'. Masking with 0x0f after the shift drops the sign bits of a
            // negative byte.
            out.print("API1 equ '");
            out.println(Integer.toHexString((versionbytes[0] >> 4) & 0x0f) + "'");
            out.print("API2 equ '");
            out.println(Integer.toHexString(versionbytes[0] & 0x0f) + "'");
            out.print("API3 equ '");
            out.println(Integer.toHexString((versionbytes[1] >> 4) & 0x0f) + "'");
            out.print("API4 equ '");
            out.println(Integer.toHexString(versionbytes[1] & 0x0f) + "'");

            out.println();
            // minimum starts at 999999 and maximum at 0, so if no class is throwable these two
            // starting values are written unchanged as the exception bounds.
            int ThrowableCount = 0;
            int minimum = 999999;
            int maximum = 0;
            out.println("; ***** Begin Throwable Equates *****");
            // Throwable classes are numbered 1, 2, 3, ... in class index order. The lowest and
            // highest throwable class tags bound the exception range; once tags are swapped they
            // no longer follow the class index order.
            for (int i = 0; i < db.getClassesCount(); i++) {
                if (db.isThrowable(i)) {
                    if (db.classTag(i) < minimum)
                        minimum = db.classTag(i);
                    if (db.classTag(i) > maximum)
                        maximum = db.classTag(i);
                    // Slashes become underscores and the value is the 1-based position among
                    // throwable classes, so the third throwable, java/io/IOException, yields
                    // "java_io_IOException equ 03H".
                    out.print(db.className(i).replace('/','_'));
                    out.print("\tequ\t0");
                    out.print(Integer.toHexString(ThrowableCount + 1));
                    out.println("H");
                    ThrowableCount++;
                }
            }
            out.print("MinExceptionNum equ 0");
            out.println(Integer.toHexString(minimum) + "H");
            out.print("MaxExceptionNum equ 0");
            out.println(Integer.toHexString(maximum) + "H");
            // Unlike the other equates, ThrowableCount is written in decimal with no H suffix.
            out.println("ThrowableCount equ " + ThrowableCount);
            out.println("; ***** End Throwable Equates *****");
            out.println();

            out.println("; Class number equate area");
            // One _CLASSNUM equate per entry of Classes, with the tag looked up in the reloaded
            // database and printed in lower-case hex: a tag of 0x1F for java/lang/Object gives
            // "java_lang_Object_CLASSNUM equ 01fH". The Thread and ThreadGroup dispatch number
            // equates appear only when those classes are part of the build.
            for (int i = 0; i < Classes.size(); i++) {
                Disassembler dis = (Disassembler)Classes.elementAt(i);
                out.print(dis.ClassNameString.replace('/','_'));
                out.println("_CLASSNUM equ 0" + Integer.toHexString(db.classTag(dis.ClassNameString)) + "H");


                if (dis.ClassNameString.equals("java/lang/Thread")) {
                    out.print("THREAD_RUN_METHODNUMBER equ 0");
                    out.print(Integer.toHexString(dis.getRunMethodDispatchNumber()));
                    out.println("H");
                }
                if (dis.ClassNameString.equals("java/lang/ThreadGroup")) {
                    out.print("THREADGROUP_UNCAUGHTEXCEPTION_METHODNUMBER equ 0");
                    out.print(Integer.toHexString(dis.getUncaughtExceptionMethodDispatchNumber()));
                    out.println("H");
                }

            }

            //Close your output stream
            out.close();
        }
        catch(IOException e) {
            DebugState.out.println("Could not open: " + equfilename);
            DebugState.out.println(e);
            System.exit(1);
        }

        // write exception translation file
        try {
            // Exception_Trans holds one two-byte big-endian class tag per throwable class, in the
            // same database index order as the throwable equates, so equate value n selects the
            // n-th entry at byte offset 2*(n-1). A tag of 0x0123 goes out as 0x01 then 0x23.
            FileWriter fw = new FileWriter(transFilename);
            BufferedWriter bw = new BufferedWriter(fw);
            out = new PrintWriter(bw);

            A51OutputStream fOut = new A51OutputStream(out);

            out.println("; Exception Translation Table");
            out.println("Exception_Trans:");
            // The header lines are written to out directly and flushed before any byte goes
            // through fOut, which writes into the same out.
            out.flush();
            for (int i = 0; i < db.getClassesCount(); i++) {
                if (db.isThrowable(i)) {
                    int tag = db.classTag(i);

                    fOut.write((tag >> 8) & 0xFF);
                    fOut.write(tag & 0xFF);

                }
            }

            out.println();

            fOut.flush();
            fOut.close();
            //Close your output stream

        }
        catch(IOException e) {
            DebugState.out.println("Could not open: " + transFilename);
            DebugState.out.println(e);
            System.exit(1);
        }
    }

    /**
     * Runs the database pass, then reloads the database from JiBDBfilename instead of reusing the
     * one goDB built, so WriteJiBROM works from what was saved; the Disassembler objects in
     * Classes carry over from goDB. The parameter order differs from goDB, which takes the file
     * name before the version.
     */
    public void go(String classdirectory, String version, String JiBDBfilename, String ROMfilename, String equfilename, String apiOffsFilename, String natOffsFilename, String transFilename) throws JiBDBException, DisassemblerException {
        CodeAttribute.showModifiedByteCodes();
        console.println("Building database");
        goDB(classdirectory, JiBDBfilename, version);
        JiBDB db = new JiBDB();
        db.LoadDB(JiBDBfilename);
        WriteJiBROM(ROMfilename, equfilename, apiOffsFilename, natOffsFilename, transFilename, db);
    }

    /**
     * Replaces Classes and builds a new database on every call. A classdirectory that is not a
     * directory only logs a message; the build then goes on with no files and still saves an empty
     * database.
     */
    public void goDB(String classdirectory, String JiBDBfilename, String version) throws JiBDBException {

        // The directory from which we will be reading the classes, including
        // all of its subdirectories
        File dir = new File(classdirectory);

        Vector filelist = new Vector();
        if(!dir.isDirectory()) {
            DebugState.out.println(classdirectory + " is not a directory.");
        } else {
            filelist = Recurse(classdirectory, filelist);
        }

        // copy the names into a string array
        String filenames[] = new String[filelist.size()];
        filelist.copyInto(filenames);
        // Sorting makes the AddFile order, and so the initial Classes order, repeatable, since the
        // walk follows File.list order.
        ClassSort.sort(filenames);

        for(int i = 0; i < filenames.length; i++) {
            DebugState.out.println(filenames[i]);
        }

        // after we init the database, we use a Vector to hold our Disassembler
        // objects, which are the object representations of each class file read.
        Classes = new Vector();

        // We create the database
        JiBDB db = new JiBDB();
        // The flag is set before any class is added, so the database uses it from the first
        // AddFile on.
        db.debugMessages = this.debugMessages;
        db.SetVersion(version);

        // For each of the named files...
        for(int i = 0; i < filenames.length; i++) {
            // Add each file to the database
            AddFile(filenames[i], db);
        }

        // sort the classes in the Classes Vector object to make sure superclasses and 
        // interfaces go first
        ClassSort.SortStaticDependencies(Classes, db, false);

        // save the database
        db.SaveDB(JiBDBfilename);
    }

   /**
     * The main application method
     * @param args the command line parameters as an array of Strings
     */
    public static void main(String args[]) {

        // our variable for passing in a directory to recurse into
        String dir = null;

        // name of file to write JiB database
        String JiBDBFile = null;

        // version string
        String jibDBVersion = null;
 
        // name of file to redirect output onto
        String redirectfile = null;

        // generate stats?
        int genStats = 0;

        // use "Cheap joe" debugging...
        boolean debug = false;

        // a switch variable for the following command line parse loop
        int opt;

        // Captured here before the -r option can call System.setOut, so console keeps pointing at
        // the original standard output.
        console = System.out;

        // hello world
        console.println("BuildTINIROM (BA)");
        console.println("Version " + BuildTINIROMVersion);
        console.println(BuildTINIROMDate);
        console.println(Disassembler.Version + ", " + Disassembler.Date);
        console.println("JiBDB 0.60 for TINI, November 10, 2000");
        console.println(BuildTINIROMCopyright);

        // loop through the command line using the GetOpt routine
        // to parse the command line options...
        GetOpt go = new GetOpt(args, "f:d:i:sr:b");
        while ((opt = go.getopt()) != -1) {
            switch(opt) {
            case 'f':
                dir = go.optArgGet();
                break;
            case 'd':
                JiBDBFile = go.optArgGet();
                break;
            case 'i':
                jibDBVersion = go.optArgGet();
                break;
            case 's':
                genStats = 1;
                break;
            case 'b':
                debug = true;
                break;
            // Progress counters are enabled only with -r; they go to console while the debug
            // output goes to the file.
            case 'r':
                redirectfile = go.optArgGet();
                // flag for printing progress messages to stdout
                // since directing debug output to a file means we 
                // can access stdout as the main console.
                useProgressMessages = true;
                break;
          }
        }

        // print usage message if we haven't been given the necessary
        // input to build it...
        if((dir == null) || (JiBDBFile == null) || (jibDBVersion == null)) {
            // -f, -d and -i are all required; if any is missing the usage text is printed and the
            // program exits with status 0.
            console.println("USAGE: BuildTINIROM -f <directory> -d <JiB database> -i <version>");
            console.println("Other options");
            console.println("-s (generate statistics)");
            console.println("-b (generate debug messages)");
            console.println("-r < file> (redirect debug output to file, with console stats)");
            System.exit(0);
        }

        if (genStats != 0)
            console.println("Compiling stats on this run.");
        if (debug)
            console.println("Copious debug mode.");
        else
            console.println("Minimal debug mode.");

        if (redirectfile != null) {
            try {
                console.println("Setting debug output to file: " + redirectfile);
                PrintStream redirectstream = new PrintStream(
                                                             // turn on autoflush
                                                             new FileOutputStream(redirectfile), true);
                // The new stream flushes on each println, so the file keeps up with the build.
                // DebugState.out is assigned from System.out only later, which is what routes
                // debug output into this file.
                System.setOut(redirectstream);
               
            }
            catch (IOException e) {
                console.println("Error opening debugfile: " + redirectfile + 
                                   " exception " + e);
                System.exit(1);
            }

        }
        // and.... Go!
        try {
            BuildTINIROM bt = new BuildTINIROM();
            bt.debugMessages = debug;
            DebugState.debugOn = debug;
            // Assigned after any redirect, so DebugState.out is either the redirect file or the
            // original standard output.
            DebugState.out = System.out;
            // The output file names are fixed. Because the offset file name is non-null,
            // WriteJiBROM writes the offset table and the native tables to files separate from the
            // API image.
            bt.go(dir, jibDBVersion, JiBDBFile, "apibytes.inc", "apiequ.inc", "apioffs.inc", "natoffs.inc", "etrans.inc");
            // The stats run after go, when Classes holds the sorted, modified classes.
            if (genStats != 0) {
                bt.printPercentages();
                bt.printStats();
                bt.printReflectionStats();
            }
            console.println("BuildTINIROM Finished");
        }
        catch (Exception e) {
            // Any exception from the build, checked or not, is printed with its stack trace and
            // ends the program with status 1; the normal path exits with 0.
            console.println("BuildTINIROM Unhandled exception: " + e);
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    // if we have an throwable first, move it 
    private void makeSureExceptionIsNotFirst(JiBDB db) {
        if (db.isThrowable(0)) {
            Disassembler class0 = (Disassembler)Classes.elementAt(0);
            for (int i = 1; i < Classes.size(); i++) {
                if (!db.isThrowable(i)) {
                    Disassembler classn = (Disassembler)Classes.elementAt(i);
                    db.swapClassTag(classn.getClassName(), 0);
                    Classes.removeElementAt(0);
                    Classes.insertElementAt(classn, 0);
                    Classes.removeElementAt(i);
                    Classes.insertElementAt(class0, i);
                }
            }
        }
    }

    /**
     * Writes the fixed notice as lines that start with ';', followed by a blank line, so it can
     * head an assembler source file.
     */
    private void printCopyright(PrintWriter o) {
        o.println(";    Copyright (C) 1996, 97, 98, 99, 2000 Dallas Semiconductor Corporation. ");
        o.println(";    All rights Reserved. Printed in U.S.A.");
        o.println(";    This software is protected by copyright laws of");
        o.println(";    the United States and of foreign countries.");
        o.println(";    This material may also be protected by patent laws of the United States ");
        o.println(";    and of foreign countries.");
        o.println(";    This software is furnished under a license agreement and/or a");
        o.println(";    nondisclosure agreement and may only be used or copied in accordance");
        o.println(";    with the terms of those agreements.");
        o.println(";    The mere transfer of this software does not imply any licenses");
        o.println(";    of trade secrets, proprietary technology, copyrights, patents,");
        o.println(";    trademarks, maskwork rights, or any other form of intellectual");
        o.println(";    property whatsoever. Dallas Semiconductor retains all ownership rights.");
        o.println();
    }

    /**
     * Prints, for each class, its share of the total image size, its image size and its unmodified
     * length. Both the total and each share count 2 plus the info block length plus the modified
     * length, the same amount WriteJiBROM adds to the offsets per class, so the shares add up to
     * about 100. A 52-byte class in a 1040-byte total prints as "05.000%" in an English locale.
     */
    public void printPercentages() throws DisassemblerException {
        // how big the API is as an absolute number of bytes.
        int absoluteSize = 0;
        // how big the API would be if classes didn't lose any info.
        int absoluteSizeWithRemovedInfo = 0;
        try {
            for (int i = 0; i < Classes.size(); i++) {

                Disassembler dis = (Disassembler)Classes.elementAt(i);
                // calculate length for entry in offset table
                absoluteSize += 2;
                absoluteSize += dis.getInfoBlockLength();
                absoluteSize += dis.getModifiedLength();

                absoluteSizeWithRemovedInfo += dis.getLength();
            }

            // Percentages show at least two integer digits and exactly three fraction digits; byte
            // counts are zero-padded to six integer digits.
            NumberFormat percentageFormatter = NumberFormat.getInstance();
            percentageFormatter.setMinimumFractionDigits(3);
            percentageFormatter.setMaximumFractionDigits(3);
            percentageFormatter.setMinimumIntegerDigits(2);
            percentageFormatter.setMaximumIntegerDigits(3);

            NumberFormat byteFormatter = NumberFormat.getInstance();
            byteFormatter.setMinimumFractionDigits(0);
            byteFormatter.setMaximumFractionDigits(0);
            byteFormatter.setMinimumIntegerDigits(6);
            byteFormatter.setMaximumIntegerDigits(6);

            for (int i = 0; i < Classes.size(); i++) { 
                Disassembler dis = (Disassembler)Classes.elementAt(i);

                // calculate length for entry in offset table
                int bytes = 2 + dis.getInfoBlockLength() + dis.getModifiedLength();
      
                int unmodifiedBytes = dis.getLength();

                // With an empty Classes this loop never runs, so the zero total is never used as a
                // divisor.
                double percentage = ((float) bytes) / absoluteSize * 100.0;
                DebugState.out.print(percentageFormatter.format(percentage));
                DebugState.out.print("%: " + byteFormatter.format(bytes) + " ");
                DebugState.out.print(byteFormatter.format(unmodifiedBytes) + " ");
                DebugState.out.println(dis.getClassName());
            }
        } catch (IOException e) {
            // The length getters can throw IOException; it ends the listing with a single message
            // instead of propagating.
            DebugState.out.println("Exception in printPercentages() " + e);
        }
    }

    /**
     * Totals count every field and method occurrence, while the six tables keep one entry per
     * distinct joined pair, first string alone or second string alone. For two classes that each
     * have the field pair ("count", "I"), total fields is 2, unique fields is 1 with 6 bytes for
     * "countI", and unique field names is 1 with 5 bytes.
     */
    private void printReflectionStats() {
        Hashtable fields = new Hashtable();
        Hashtable methods = new Hashtable();
        Hashtable fieldnames = new Hashtable();
        Hashtable methodnames = new Hashtable();
        Hashtable fieldsigs = new Hashtable();
        Hashtable methodsigs = new Hashtable();
        int totalmeths = 0;
        int totalfields = 0;

        for (int i = 0; i < Classes.size(); i++) {
            Disassembler dis = (Disassembler)Classes.elementAt(i);
            if (debugMessages)
                DebugState.out.println("Reflection count for: " + dis.ClassNameString);

            // add fields
            String fieldstrings[][] = dis.getFieldStrings();
            for (int k=0; k < fieldstrings.length; k++) {

                // The two strings are joined with no separator, so the pairs ("ab", "c") and ("a",
                // "bc") share one key.
                updateHash(fields, fieldstrings[k][0] + fieldstrings[k][1]);
                totalfields++;
            }

            for (int k=0; k < fieldstrings.length; k++) {

                updateHash(fieldnames, fieldstrings[k][0]);
            }

            for (int k=0; k < fieldstrings.length; k++) {

                updateHash(fieldsigs, fieldstrings[k][1]);
            }


            // add methods
            String methodstrings[][] = dis.getMethodStrings();
            for (int k=0; k < methodstrings.length; k++) {

                updateHash(methods, methodstrings[k][0] + methodstrings[k][1]);
                totalmeths++;
            }


            for (int k=0; k < methodstrings.length; k++) {
                String tmpstring = methodstrings[k][0];

                if (tmpstring == null)
                    DebugState.out.println("Method name null: " + tmpstring);

                updateHash(methodnames, tmpstring);

            }


            for (int k=0; k < methodstrings.length; k++) {
                String tmpstring = methodstrings[k][1];

                if (tmpstring == null)
                    DebugState.out.println("Method name null: " + tmpstring + " " + 
                                           methodstrings[k][0]);


                updateHash(methodsigs, tmpstring);

            }
        }

        DebugState.out.println("Total fields");
        DebugState.out.println(totalfields);

        DebugState.out.println("Unique fields");
        DebugState.out.println(fields.size());

        DebugState.out.println("Unique fields total bytes");
        DebugState.out.println(totalStringLengths(fields));

        DebugState.out.println("Unique field names");
        DebugState.out.println(fieldnames.size());

        DebugState.out.println("Unique field names total bytes");
        DebugState.out.println(totalStringLengths(fieldnames));

        DebugState.out.println("Unique field sigs");
        DebugState.out.println(fieldsigs.size());

        DebugState.out.println("Unique field sigs total bytes");
        DebugState.out.println(totalStringLengths(fieldsigs));


        DebugState.out.println("Total methods");
        DebugState.out.println(totalmeths);

        DebugState.out.println("Unique methods");
        DebugState.out.println(methods.size());

        DebugState.out.println("Unique methods total bytes");
        DebugState.out.println(totalStringLengths(methods));


        DebugState.out.println("Unique method names");
        DebugState.out.println(methodnames.size());

        DebugState.out.println("Unique method names total bytes");
        DebugState.out.println(totalStringLengths(methodnames));

        DebugState.out.println("Unique method sigs");
        DebugState.out.println(methodsigs.size());

        DebugState.out.println("Unique method sigs total bytes");
        DebugState.out.println(totalStringLengths(methodsigs));
    }

    /**
     * Prints each class's string block, field, string, code, method and constant pool figures,
     * then their sums over all classes; totalClasses ends equal to Classes.size().
     */
    public void printStats() {
         int totalNumChars = 0;
         int totalNumStrings = 0;
         int totalCodeSize = 0;
         int totalMeths = 0;

         int totalClasses = 0;
         int totalStringBlockSize = 0;
         int totalStringBlockStrings = 0;
        
         int totalSfields=0;
         int totalIfields=0;

         int total16Offsets = 0;
         int totalCPEntries = 0;
         int totalCPSize = 0;

         for(int i=0; i < Classes.size(); i++) {
             //get the class
             Disassembler dis = (Disassembler)Classes.elementAt(i);
             DebugState.out.println("Stats block for: " + dis.ClassNameString);

             DebugState.out.println("String block length: " + dis.getStringBlockLength());
             totalStringBlockSize += dis.getStringBlockLength();
             int nstrings = dis.getStringBlockCount();
             DebugState.out.println("Number of strings kept: " + nstrings);
             totalStringBlockStrings += nstrings;

             DebugState.out.println("Static field count: " + dis.getStaticFieldCount());
             totalSfields += dis.getStaticFieldCount();

             DebugState.out.println("Instance field count: " + dis.getInstanceFieldCount());
             totalIfields += dis.getInstanceFieldCount();

             DebugState.out.println("Number of string characters: " + dis.getNumChars());
             totalNumChars += dis.getNumChars();

             DebugState.out.println("Number of strings: " + dis.getNumStrings());
             totalNumStrings += dis.getNumStrings();

             DebugState.out.println("Code length: " + dis.getCodeLength());
             totalCodeSize += dis.getCodeLength();

             DebugState.out.println("Number of methods: " + dis.getMethodCount());
             totalMeths += dis.getMethodCount();

             int num = dis.get16BitConstantPoolOffsetCount();
             DebugState.out.println("Number of 16 bit offset bytecodes: " + num);
             total16Offsets += num;

             num = dis.getModifiedConstantPoolCount();
             DebugState.out.println("Constant Pool entry count: " + num);
             totalCPEntries += num;

             num = dis.getModifiedConstantPoolLength();

             DebugState.out.println("Constant Pool size: " + num);
             totalCPSize += num;

             totalClasses++;
         }
         DebugState.out.println("---> Totals for build <---");
         DebugState.out.println("Code length: " + totalCodeSize);
         DebugState.out.println("Number of bytes in String Block: " + totalStringBlockSize);
          DebugState.out.println("Constant pool size: " + totalCPSize);
          DebugState.out.println("Constant pool entries: " + totalCPEntries);
         DebugState.out.println("Number of Strings: " + totalNumStrings);
         DebugState.out.println("Number of characters: " + totalNumChars);
          DebugState.out.println("Bytecodes with 16 bit CP offsets: " + total16Offsets);
         DebugState.out.println("Number of Methods: " + totalMeths);
         DebugState.out.println("Number of Static Fields: " + totalSfields);
         DebugState.out.println("Number of Instance Fields: " + totalIfields);
         DebugState.out.println("Number of Classes: " + totalClasses);
    }
    
    /**
     * Sums the lengths of the stored names, one per distinct key, so a string seen many times adds
     * its length only once.
     */
    private int totalStringLengths(Hashtable h) {
        int len = 0;
        Enumeration e = h.elements();
        while (e.hasMoreElements()) {
            BryanInt tmpbi = (BryanInt)e.nextElement();
            len += tmpbi.name.length();
        }
        return len;
    }

    /**
     * The first time s is seen it is stored with a counter of 1, and later sightings only
     * increment that counter, so h.size() is the number of distinct strings passed in.
     */
    private void updateHash(Hashtable h, String s) {
        BryanInt bi = (BryanInt)h.get(s);
        if (bi == null) {
            bi = new BryanInt(s, 1);
            h.put(s, bi);
        }
        else
            bi.value++;
    }
 
    /**
     * Pairs a string with the number of times updateHash has seen it; totalStringLengths reads
     * name and updateHash increments value.
     */
    private class BryanInt {
        String name;
        int value;
        public BryanInt(String s, int n) {
            name = s;
            value = n;
        }
    }
}
