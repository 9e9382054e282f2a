/*
 * Converts compiled Java classes into one loadable TINI application image. Class files come from
 * single files, zip or jar archives, and directory trees. Each one is disassembled, added to a
 * JiBDB loaded from disk, and kept in the Classes vector. doBuild runs the steps in a fixed order:
 * reset Classes, add files, sort by static dependencies, pick the main class with FindApplication,
 * then call WriteJiBlet. WriteJiBlet asks getJiBletImage for the class blob and wraps it in a
 * tagged payload with a header and a CRC16 block, optionally split into flash segments.
 * mainClassIndex must be set by FindApplication before WriteJiBlet reads it.
 */
import com.fenlavan.tiniconvertor.CRC16;
import com.fenlavan.tiniconvertor.ClassSort;
import com.fenlavan.tiniconvertor.CodeAttribute;
import com.fenlavan.tiniconvertor.DebugState;
import com.fenlavan.tiniconvertor.Disassembler;
import com.fenlavan.tiniconvertor.DisassemblerException;
import com.fenlavan.tiniconvertor.GetOpt;
import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.JiBDBException;
import com.fenlavan.tiniconvertor.JiBDebugDB;
import com.fenlavan.tiniconvertor.TINIConvertorException;
import com.fenlavan.tiniconvertor.UserNativeMethodTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One instance holds the state of a build; doBuild resets Classes, but the message flags and
 * mainStartClass carry over between builds on the same instance.
 */
public class TINIConvertor
{

	// TINIConvertor version information
	static final String TINIConvertorVersion = "0.75 for TINI";
	static final String TINIConvertorDate = "May 3, 2001";
	static final String TINIConvertorCopyright = "Copyright (C) 1996 - 2001 Example Widget Works.";

	// Tag set on the JiBDB so the build is recognized as an application
	static final int APPLICATION_STARTTAG = 0x8000;

	// the list of classes 
	private Vector Classes;

	// The index of the class with main() -- this is default
	private int mainClassIndex;

	// The non-default class with main() to build, specifed by user
	private String mainStartClass;

	// A few other flags
	public boolean printDisassembly;
	/**
	 * Also copied into each Disassembler, and gates the DB dump, modified-bytecode listing and
	 * per-class tables in getJiBletImage.
	 */
	public boolean DebugMessages;
	/**
	 * Gates progress lines only; main turns it on before parsing options.
	 */
	public boolean InfoMessages;

	// Values for tags
	private static final int TAG_TOPLEVELBLOCK = 0x01;
	/**
	 * Written in the outer wrapper after the payload, so it is not covered by the checksum it
	 * carries.
	 */
	private static final int TAG_CRC16 = 0x02;
	private static final int TAG_BUILDTIME = 0x03;
	private static final int TAG_BUILDVERSION = 0x04;
	private static final int TAG_APIVERSION = 0x05;
	private static final int TAG_MAINOFFSET = 0x06;
	private static final int TAG_CLASSBLOB = 0x07;
	private static final int TAG_USERNATIVEMETHODS = 0x08;
	/**
	 * Its data is a nested sequence of a filename block and an image block, closed by its own
	 * TAG_STOP.
	 */
	private static final int TAG_NATIVELIBRARY = 0x09;
	private static final int TAG_NATIVELIBRARYFILENAME = 0x0A;
	private static final int TAG_NATIVELIBRARYIMAGE = 0x0B;
	private static final int TAG_MAINCLASSTAG = 0x0C;
	/**
	 * Has no length field; it ends the block sequence it appears in.
	 */
	private static final int TAG_STOP = 0xFF;

	// The default target address for flash updating (used only with -l option)
	private static final int DEFAULT_TARGET_OFFSET = 0x70100;

	/**
	 * Classes stays null until a full doBuild runs, so getJiBletImage only works after doBuild has
	 * filled it.
	 */
	public TINIConvertor()
	{
	}

	// A "file" might be .class, .zip, or .jar
	private void AddFile(String name, JiBDB db, JiBDebugDB dbg, UserNativeMethodTable table) throws Exception
	{
		// The choice is made on the name's ending alone and is case-sensitive, so any other name
		// is opened and read as a single class file.
		if (name.endsWith(".zip") || name.endsWith(".jar"))
			AddZipFile(name, db, dbg, table);
		else
		{
			FileInputStream is = null;
			try
			{
				is = new FileInputStream(name);
				DataInputStream ds = new DataInputStream(is);
				if (InfoMessages)
					DebugState.out.println("Adding file: " + name);
				AddFileFromStream(ds, name, db, dbg, table);
				is.close();
			} catch (IOException ex)
			{
				DebugState.out.println("Could not open: " + name);
				DebugState.out.println(ex);
				// The IOException becomes a TINIConvertorException, which doBuild does not catch,
				// so one unreadable file ends the build.
				throw new TINIConvertorException("Could not open: " + name);
			}
		}
	}

	// Takes as input the contents of the stream
	private void AddFileFromStream(DataInputStream is, String filename, JiBDB db, JiBDebugDB dbg, UserNativeMethodTable table) throws Exception
	{
		try
		{
			// disassemble() must finish before AddClassToDB, since the class is added from the
			// parsed result.
			Disassembler dis = new Disassembler(is);

			dis.setFileName(filename);
			dis.debugMessages = DebugMessages;
			dis.disassemble();
			is.close();

			try
			{
				// A class is added to Classes only if the DB accepted it, so Classes and the DB
				// stay in step; until the sort, Classes keeps the order the files were added in.
				dis.AddClassToDB(db, table, true);
				Classes.addElement(dis);
			} catch (JiBDBException e)
			{
				DebugState.out.println("Could not Add class " + dis.ClassNameString + " JiBDB Error: " + e);
				// Rethrown with the class name added so the caller can see which class failed.
				throw new JiBDBException("Could not Add class " + dis.ClassNameString + " JiBDB Error: " + e);
			}
		} catch (IOException ex)
		{
			DebugState.out.println("Could not open: " + filename);
			DebugState.out.println(ex);
			throw new TINIConvertorException("Could not open: " + filename);
		}
	}

	private void AddZipFile(String zipfilename, JiBDB db, JiBDebugDB dbg, UserNativeMethodTable table) throws Exception
	{
		int theByte;
		ZipInputStream zis = null;
		FileInputStream is = null;
		ByteArrayInputStream bis = null;
		ZipEntry outputEntry;
		ByteArrayOutputStream bos;
		// Copy buffer for entry data; its size only affects how many reads each entry takes.
		byte[] b = new byte[256];

		if (InfoMessages)
			DebugState.out.println("Adding Zip file: " + zipfilename);

		try
		{
			is = new FileInputStream(zipfilename);
			zis = new ZipInputStream(is);
			outputEntry = zis.getNextEntry();
			while (outputEntry != null)
			{
				// Directory entries are skipped without a message; non-class files get a message
				// below.
				if (!outputEntry.isDirectory())
				{
					String filename = outputEntry.getName();

					if (filename.endsWith(".class"))
					{
						if (InfoMessages)
							DebugState.out.println("Adding Zip entry: " + filename);
						bos = new ByteArrayOutputStream();
						// Reads return -1 at the end of the current entry, not the whole archive,
						// so this loop collects exactly one entry.
						while ((theByte = zis.read(b)) != -1)
						{
							bos.write(b, 0, theByte);
						}
						// The entry is buffered in memory because AddFileFromStream closes the
						// stream it is given; passing the zip stream itself would close it and
						// stop the walk over the remaining entries.
						bis = new ByteArrayInputStream(bos.toByteArray());
						// The entry's path inside the archive is used as the file name in messages
						// and the Disassembler.
						AddFileFromStream(new DataInputStream(bis), filename, db, dbg, table);
					} else
						DebugState.out.println("Skipping non-class file: " + filename);
				}
				// Finishes the current entry before moving on to the next one.
				zis.closeEntry();
				outputEntry = zis.getNextEntry();
			}
			is.close();
		} catch (IOException ex)
		{
			DebugState.out.println("Could not open zip Stream file: " + zipfilename);
			DebugState.out.println(ex);
			throw new TINIConvertorException("Could not open: " + zipfilename);
		}
	}

	// Sets mainClassIndex to the index of the Application class with main()
	private boolean FindApplication(String mainStartClassName, JiBDB db)
	{

		// convert dots to slashes
		if (mainStartClassName != null)
			mainStartClassName = mainStartClassName.replace('.', '/');

		// The first match wins, so with no name given, the earliest application in sorted order
		// becomes the main class.
		for (int i = 0; i < Classes.size(); i++)
		{
			Disassembler dis = (Disassembler)Classes.elementAt(i);
			// Names are compared in slash form, so a request for "pkg.sub.Main" matches a class
			// named "pkg/sub/Main".
			if (dis.isApplication() && (mainStartClassName == null || dis.ClassNameString.equals(mainStartClassName)))
			{
				mainClassIndex = i;
				DebugState.out.println("Set mainClassIndex to: " + i);
				return true;
			}
		}

		// On failure mainClassIndex keeps its old value; doBuild then throws instead of using it.
		return false;
	}

	// Recurse the directory tree to add all class files 
	private Vector Recurse(String sourcedirectory, Vector filenames) throws Exception
	{

		File dir = new File(sourcedirectory);
		File nextdir;
		String dirlist[] = dir.list();
		String separatorcorrectedpath = dir.getAbsolutePath() + File.separatorChar;

		// Subdirectories are handled first, so files in deeper directories are added to the list
		// before those of this directory.
		for (int i = 0; i < dirlist.length; i++)
		{
			nextdir = new File(separatorcorrectedpath + dirlist[i]);
			if (nextdir.isDirectory())
			{
				DebugState.out.println("directory: " + nextdir.getAbsolutePath());
				filenames = Recurse(separatorcorrectedpath + dirlist[i], filenames);
			}
		}
		for (int i = 0; i < dirlist.length; i++)
		{
			if (dirlist[i].indexOf(".class") > -1)
			{
				// Absolute paths are appended to the vector that was passed in, and that same
				// vector is returned.
				filenames.addElement(separatorcorrectedpath + dirlist[i]);
			}
		}
		return filenames;
	}

	private void WriteJiBlet(String filename, JiBDB db, UserNativeMethodTable table, Vector nativeLibraryFiles, boolean flash, int targetaddress) throws Exception
	{
		File f;
		FileOutputStream out;
		byte[] b, image, jiBlet, nativeBlocks;
		int CRC16status = 0;
		int mainoffset, classtag, length;
		ByteArrayOutputStream mem, jiBletMem;

		// Runs the per-class modifications and lays out the class blob; the main offset read below
		// comes from the same Disassembler objects.
		image = getJiBletImage(db, table);

		// get the byte array for the native blocks
		nativeBlocks = buildNativeLibraryBlocks(nativeLibraryFiles);

		// Each block is a tag byte, a four byte length (LSB first), then the data

		mem = new ByteArrayOutputStream();

		// Native library block (defines the native libraries to load)
		mem.write(nativeBlocks);

		// API version block
		mem.write(TAG_APIVERSION);
		// Each block is one tag byte, then a four-byte length written low byte first, here 2, then
		// the data, here the DB's version bytes.
		mem.write(2);
		mem.write(0);
		mem.write(0);
		mem.write(0);
		mem.write(db.GetVersionBytes());

		// Main app entry offset block
		if (InfoMessages)
			DebugState.out.println("Writing Application Entry point");
		mem.write(TAG_MAINOFFSET);
		// Length 4, then the offset in four bytes, low byte first: 0x00012345 is written as 45 23
		// 01 00.
		mem.write(4);
		mem.write(0);
		mem.write(0);
		mem.write(0);
		// Read from the class FindApplication chose; the index refers to the sorted Classes order.
		mainoffset = ((Disassembler)Classes.elementAt(mainClassIndex)).getMainOffset();
		DebugState.out.println("Main offset for class with main: " + mainoffset);
		DebugState.out.println("class num: " + mainClassIndex);
		mem.write(mainoffset);
		mem.write(mainoffset >>> 8);
		mem.write(mainoffset >>> 16);
		mem.write(mainoffset >>> 24);

		// Main class tag block
		mem.write(TAG_MAINCLASSTAG);
		// Length 2, then the main class's tag from the DB, low byte first.
		mem.write(2);
		mem.write(0);
		mem.write(0);
		mem.write(0);
		classtag = db.classTag(((Disassembler)Classes.elementAt(mainClassIndex)).getClassName());
		DebugState.out.println("main class index: " + mainClassIndex);
		DebugState.out.println("main class tag: " + Integer.toHexString(classtag));
		mem.write(classtag);
		mem.write(classtag >>> 8);

		// USER Native method table
		b = table.toByteArray();
		// When the user native method table is empty, its whole block is left out, not written
		// with zero length.
		if (b.length > 0)
		{
			DebugState.out.println("Writing user native method table. Size = " + b.length);
			length = b.length;
			mem.write(TAG_USERNATIVEMETHODS);
			// write(int) keeps only the low 8 bits, so each shift gives the next byte of a
			// little-endian value.
			mem.write(length);
			mem.write(length >>> 8);
			mem.write(length >>> 16);
			mem.write(length >>> 24);
			mem.write(b);
		}

		// Java blob
		mem.write(TAG_CLASSBLOB);
		// The class blob from getJiBletImage, with its length written the same way as in the other
		// blocks.
		mem.write(image.length);
		mem.write(image.length >>> 8);
		mem.write(image.length >>> 16);
		mem.write(image.length >>> 24);
		mem.write(image);

		// Stop tag
		mem.write(TAG_STOP);

		// The payload runs from the native library blocks through this stop tag, and the CRC below
		// covers exactly these bytes.
		jiBlet = mem.toByteArray();

		// Compute the crc16 for the payload
		CRC16status = CRC16.update(jiBlet, 0, jiBlet.length, (short)0);
		CRC16.nonTableUpdate(jiBlet, 0, jiBlet.length, (short)0);

		jiBletMem = new ByteArrayOutputStream();

		// Magic number = TINI
		jiBletMem.write('T');
		// Four-byte magic at the start of the file.
		jiBletMem.write('I');
		jiBletMem.write('N');
		jiBletMem.write('I');

		// HW and SW versions, written as 0
		jiBletMem.write(0);
		jiBletMem.write(0);

		// Image Type (JiBlet or otherwise) -- always JiBlet
		jiBletMem.write(1);

		// Payload length
		jiBletMem.write(jiBlet.length);
		// With magic, two version bytes and the type byte, the payload starts at byte 11 of the
		// file.
		jiBletMem.write(jiBlet.length >>> 8);
		jiBletMem.write(jiBlet.length >>> 16);
		jiBletMem.write(jiBlet.length >>> 24);

		// Payload data
		jiBletMem.write(jiBlet);

		// CRC16 checksum
		jiBletMem.write(TAG_CRC16);
		// The CRC block has the usual layout: tag, length 2, then the low 16 bits of the CRC, low
		// byte first.
		jiBletMem.write(2);
		jiBletMem.write(0);
		jiBletMem.write(0);
		jiBletMem.write(0);
		jiBletMem.write(CRC16status);
		jiBletMem.write(CRC16status >>> 8);

		// Stop tag
		jiBletMem.write(TAG_STOP);

		// The whole file is 11 header bytes, the payload, 7 CRC block bytes and 1 stop byte, so
		// its size is the payload length plus 19.
		b = jiBletMem.toByteArray();

		// Flash conversion wraps the whole file, header and CRC block included, not just the
		// payload.
		if (flash)
			b = convertTINIToFlash(b, targetaddress);

		// Write the file
		try
		{
			// Any existing file of that name is overwritten.
			f = new File(filename);
			out = new FileOutputStream(f);
			out.write(b);
			out.close();
		} catch (IOException e)
		{
			DebugState.out.println(e);
			e.printStackTrace();
			throw new TINIConvertorException("Fatal I/O Error in WriteJiBlet()");
		}
		return;
	}

	private byte[] buildNativeLibraryBlocks(Vector nativeLibraryFiles) throws Exception
	{
		ByteArrayOutputStream libImageOS;
		ByteArrayOutputStream libOS;
		ByteArrayOutputStream finalOS = new ByteArrayOutputStream();
		String libs[];
		File libImageFile;
		FileInputStream fis;
		byte buf[] = new byte[1024];
		int read;
		byte[] nameBytes, tmpBytes;

		// spin through the list, create a NativeLibrary block per nativeLibraryFiles entry
		libs = new String[nativeLibraryFiles.size()];
		// copyInto needs every element to be a String; any other element would raise
		// ArrayStoreException here.
		nativeLibraryFiles.copyInto(libs);
		for (int i = 0; i < libs.length; i++)
		{
			libImageFile = new File(libs[i]);
			// A missing library is skipped, not treated as an error, so the build can go on
			// without it.
			if (!libImageFile.exists())
			{
				if (InfoMessages)
					DebugState.out.println("Native library not found, skipping: " + libs[i]);
				continue;
			}
			else
			{
				libImageOS = new ByteArrayOutputStream();
				try
				{
					fis = new FileInputStream(libImageFile);
					try
					{
						// read returns -1 only at end of file, so the loop copies the whole
						// library.
						while ((read = fis.read(buf)) >= 0)
							libImageOS.write(buf, 0, read);
					} finally
					{
						fis.close();
					}
				} catch (IOException e)
				{
					// A read error also just drops this library; the null marks it for skipping
					// below.
					libImageOS = null;
				}
				if (libImageOS == null)
				{
					if (InfoMessages)
						DebugState.out.println("Could not read native library, skipping: " + libs[i]);
					continue;
				}
			}
			// libImageOS should now contain the binary data for the library...
			String fName = libs[i];
			// Only the last path part is stored, split on the platform separator.
			int ix = fName.lastIndexOf(File.separatorChar);
			if (ix >= 0)
				fName = fName.substring(ix + 1, fName.length());
			// Encoded with the platform's default charset.
			nameBytes = fName.getBytes();
			if (InfoMessages)
				DebugState.out.println("Writing native library: " + fName);
			libOS = new ByteArrayOutputStream();
			libOS.write(TAG_NATIVELIBRARYFILENAME);
			libOS.write(nameBytes.length);
			libOS.write(nameBytes.length >>> 8);
			libOS.write(nameBytes.length >>> 16);
			libOS.write(nameBytes.length >>> 24);
			libOS.write(nameBytes);
			libOS.write(TAG_NATIVELIBRARYIMAGE);
			libOS.write(libImageOS.size());
			libOS.write(libImageOS.size() >>> 8);
			libOS.write(libImageOS.size() >>> 16);
			libOS.write(libImageOS.size() >>> 24);
			libOS.write(libImageOS.toByteArray());
			libOS.write(TAG_STOP);
			tmpBytes = libOS.toByteArray();
			// Outer length is the size of the nested blocks: an 8-byte name and a 1000-byte image
			// give 5+8 + 5+1000 + 1 = 1019, so the block takes 1024 bytes in all.
			finalOS.write(TAG_NATIVELIBRARY);
			finalOS.write(tmpBytes.length);
			finalOS.write(tmpBytes.length >>> 8);
			finalOS.write(tmpBytes.length >>> 16);
			finalOS.write(tmpBytes.length >>> 24);
			finalOS.write(tmpBytes);
		}
		// Libraries are written in the order given, minus any that were skipped.
		return finalOS.toByteArray();
	}

	// Takes in a stream, converts to Flash image
	private byte[] convertTINIToFlash(byte tiniFile[], int targetaddress) throws Exception
	{
		int startaddress, payloadlength, crc;
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		int i, j, currentaddress;

		DebugState.out.println("Converting to flash format. (" + tiniFile.length + " bytes)");
		try
		{
			// startaddress is the offset into tiniFile, while currentaddress is the absolute
			// address used for 64K alignment.
			startaddress = 0;
			payloadlength = tiniFile.length;
			currentaddress = targetaddress;
			while (payloadlength > 0)
			{
				// Passing the top of the 512K range only prints a warning; the segment is still
				// written.
				if (startaddress + targetaddress > (512 * 1024 - 1))
				{
					DebugState.out.println("**************************************************************************************");
					DebugState.out.println("**************************************************************************************");
					DebugState.out.println("Warning, address exceeds normal TINI flash memory boundaries! (0x" + Integer.toHexString(targetaddress + startaddress) + ")");
					DebugState.out.println("**************************************************************************************");
					DebugState.out.println("**************************************************************************************");
				}
				// Write the target address with LSB first
				tmp.write(startaddress + targetaddress);
				tmp.write((startaddress + targetaddress) >>> 8);
				tmp.write((startaddress + targetaddress) >>> 16);
				// Segments never cross a 64K boundary
				if (payloadlength > (0x10000 - (currentaddress & 0xFFFF)))
					j = (0x10000 - (currentaddress & 0xFFFF));
				else
					j = payloadlength;

				// write a value one less than the segment length, again LSB first
				tmp.write(j - 1);
				tmp.write((j - 1) >>> 8);

				// Compute the CRC for the current segment
				crc = CRC16.update(tiniFile, startaddress, j, (short)0);

				for (i = startaddress; i < startaddress + j; i++)
				{
					tmp.write(tiniFile[i]); // Payload bytes
				}

				// Write the two CRC bytes
				tmp.write(crc); // CRC16 LSB
				tmp.write(crc >>> 8); // CRC16 MSB

				if (InfoMessages)
				{
					DebugState.out.print("Segment start address: " + Integer.toHexString(startaddress + targetaddress));
					DebugState.out.print(", length: " + j);
					DebugState.out.println(", CRC: " + Integer.toHexString(crc & 0xFFFF));
				}
				payloadlength -= j;
				startaddress += j;
				currentaddress += j;
			}
			tmp.close();
		} catch (IOException e)
		{
			DebugState.out.println(e);
			e.printStackTrace();
			throw new TINIConvertorException("Fatal I/O Error in convertTINIToFlash()");
		}

		if (InfoMessages)
			DebugState.out.println("Flash file size: " + tmp.size());
		return tmp.toByteArray();
	}

	// Shortcut for a single source file at the default target address
	public void doBuild(String sourcefilename, String destfilename, String jibdb, boolean flash) throws Exception
	{
		// These shortcut overloads pass null for both the output DB and the debug file, and an
		// empty native library list.
		DebugState.out.println("No debug files will be written.");
		Vector nativelist = new Vector();
		Vector filelist = new Vector();
		filelist.addElement(sourcefilename);
		// Uses DEFAULT_TARGET_OFFSET as the target address, which matters only when flash is true.
		doBuild(filelist, destfilename, jibdb, null, null, nativelist, flash, DEFAULT_TARGET_OFFSET);
		return;
	}

	// Shortcut for a single source file with a target address
	public void doBuild(String sourcefilename, String destfilename, String thedbfile, boolean flash, int targetaddress) throws Exception
	{
		DebugState.out.println("No debug files will be written.");
		Vector nativelist = new Vector();
		Vector filelist = new Vector();
		filelist.addElement(sourcefilename);
		doBuild(filelist, destfilename, thedbfile, null, null, nativelist, flash, targetaddress);
		return;
	}

	// Full build, output to System.out
	public void doBuild(Vector sourcefilenames, String destfilename, String inputdbfile, String outputdbfile, String outputdbgfile, Vector nativelibraries, boolean flash, int targetaddress)
		throws Exception
	{
		// Same as the full build, with messages going to System.out.
		doBuild(sourcefilenames, destfilename, inputdbfile, outputdbfile, outputdbgfile, nativelibraries, flash, targetaddress, System.out);
	}

	// Full build, output to the given stream
	public void doBuild(Vector sourcefilenames, String destfilename, String inputdbfile, String outputdbfile, String outputdbgfile, Vector nativelibraries, boolean flash, int targetaddress, PrintStream ps)
		throws Exception
	{
		// DebugState.out is static, so this sends every later message to ps, including those from
		// other code that uses DebugState.
		DebugState.out = ps;

		JiBDB thejibdb;
		JiBDebugDB thejibdbg;
		UserNativeMethodTable jiblettable;
		File tempfile;

		// Clears the classes from any earlier build on this instance.
		Classes = new Vector();
		thejibdb = new JiBDB();
		thejibdbg = new JiBDebugDB();
		jiblettable = new UserNativeMethodTable();

		// Sanity check
		if (inputdbfile.equals(outputdbfile))
		{
			DebugState.out.println("Input .jibdb file and output .jibdb file have the same name!");
			throw new TINIConvertorException("Input .jibdb file and output .jibdb file have the same name!");
		}

		// inputdbfile must not be null, since the check above calls equals on it; outputdbfile may
		// be null, and then no DB is saved.
		thejibdb.LoadDB(inputdbfile);

		// Set the high bit so this will be recognized as an app
		thejibdb.changeTag(APPLICATION_STARTTAG);

		// Detect and recurse any directories included.
		// this results in flattening directories included on command line into a set of files, as if
		// the -f flags had been used for files.  Further, any subdirectories are also flattened as if
		// the -f flags had been used.
		for (int i = 0; i < sourcefilenames.size();)
		{
			// The index moves on only past ordinary files, so a directory is removed and its class
			// files are appended at the end, where they are checked in turn; this also changes the
			// caller's vector.
			tempfile = new File((String)sourcefilenames.elementAt(i));
			if (tempfile.isDirectory())
			{
				DebugState.out.println("Recursing directory: " + tempfile.toString());
				String value = (String)sourcefilenames.elementAt(i);
				sourcefilenames.removeElementAt(i);
				sourcefilenames = Recurse(value, sourcefilenames);
			} else
				i++;
		}

		for (int i = 0; i < sourcefilenames.size(); i++)
		{
			// Files are added in list order; any failure throws and ends the build before output
			// is written.
			AddFile((String)sourcefilenames.elementAt(i), thejibdb, thejibdbg, jiblettable);
		}

		// Sort by static dependencies
		ClassSort.SortStaticDependencies(Classes, thejibdb, true);

		// Run after the sort, so mainClassIndex matches the order in which getJiBletImage writes
		// classes.
		if (FindApplication(mainStartClass, thejibdb))
		{
			if (outputdbgfile != null)
			{
				// Filled after the sort, so each class has the tag the image gives it
				thejibdbg.SetVersion(thejibdb.GetVersion());
				// Filled after the sort, so each class gets the tag it has in the built image.
				for (int i = 0; i < Classes.size(); i++)
					((Disassembler)Classes.elementAt(i)).AddClassToDebugDB(thejibdbg, thejibdb);
				thejibdbg.SaveDB(outputdbgfile);
			}
			if (outputdbfile != null)
				thejibdb.SaveDB(outputdbfile);
			// The DB files are saved before the image is written, so they exist even if writing
			// the image fails.
			WriteJiBlet(destfilename, thejibdb, jiblettable, nativelibraries, flash, targetaddress);
			if (InfoMessages)
				DebugState.out.println("Finished with build.");
		} else if (mainStartClass == null)
		{
			// Tells the two failure cases apart: no application at all, or no application with the
			// requested name; both throw and write nothing.
			DebugState.out.println("No Application with main() found.");
			throw new TINIConvertorException("Error: No Application with main() found.");
		} else
		{
			DebugState.out.println("No Application " + mainStartClass + " with main() found.");
			throw new TINIConvertorException("Error: No Application " + mainStartClass + " with main() found.");
		}
	}

	// shortcut for String[] instead of Vector for the list of files
	public void doBuild(String[] sourcefilelist, String destfilename, String thedbfile, boolean flash) throws Exception
	{
		DebugState.out.println("No debug files will be written.");
		Vector nativelist = new Vector();
		Vector filelist = new Vector();
		// Copies the array into a Vector so the full build can grow the list when it expands
		// directories.
		for (int i = 0; i < sourcefilelist.length; i++)
		{
			filelist.addElement(sourcefilelist[i]);
		}
		doBuild(filelist, destfilename, thedbfile, null, null, nativelist, flash, DEFAULT_TARGET_OFFSET);
		return;
	}

	// shortcut for String[] instead of Vector for the list of files
	public void doBuild(String[] sourcefilelist, String destfilename, String thedbfile, boolean flash, int targetaddress) throws Exception
	{
		DebugState.out.println("No debug files will be written.");
		Vector nativelist = new Vector();
		Vector filelist = new Vector();
		for (int i = 0; i < sourcefilelist.length; i++)
		{
			filelist.addElement(sourcefilelist[i]);
		}
		doBuild(filelist, destfilename, thedbfile, null, null, nativelist, flash, targetaddress);
		return;
	}

	public byte[] getJiBletImage(JiBDB db, UserNativeMethodTable table) throws TINIConvertorException, JiBDBException, DisassemblerException
	{
		int currentlength, offset, i;
		byte[] b;
		ByteArrayOutputStream mem;
		DataOutputStream ds;
		Disassembler dis;

		currentlength = 0;
		offset = 0;

		try
		{
			mem = new ByteArrayOutputStream();
			ds = new DataOutputStream(mem);

			if (DebugMessages)
				db.DumpDB(new PrintWriter(DebugState.out, true));

			if (DebugMessages)
				CodeAttribute.showModifiedByteCodes();

			// Every class is modified before any offset is computed, because the offset table
			// below uses each class's modified length.
			for (i = 0; i < Classes.size(); i++)
			{
				dis = (Disassembler)Classes.elementAt(i);
				if (DebugMessages && printDisassembly)
					dis.output();
				dis.doAllModifications(db);
				if (DebugMessages)
					dis.printStats();
				if (DebugMessages)
					dis.printMethodDispatchTable();
				if (DebugMessages)
					dis.printInterfaceTable();
				if (DebugMessages)
					dis.printInterfaceArray();
				if (DebugMessages)
					dis.printStringBlock();
			}

			if (InfoMessages)
			{
				DebugState.out.print("Using ROM API Version: ");
				DebugState.out.println(db.GetVersion());
			}

			// offset is each class's position within the class data, written as 3 bytes MSB first
			currentlength = 0;
			if (InfoMessages)
				DebugState.out.println("Writing Class Offsets");
			// The blob starts with a two-byte class count, high byte first, as DataOutputStream
			// writes it.
			ds.writeShort(Classes.size());
			currentlength += 2;
			for (i = 0; i < Classes.size(); i++)
			{
				// Offsets are three bytes, high byte first, unlike the little-endian blocks around
				// them.
				ds.write((offset >> 16) & 0xFF);
				ds.write((offset >> 8) & 0xFF);
				ds.write(offset & 0xFF);
				// Each class adds 2 plus its modified and info block lengths: classes of 100+20
				// and 50+10 get offsets 0 and 122.
				offset += 2;
				dis = (Disassembler)Classes.elementAt(i);
				offset += dis.getModifiedLength() + dis.getInfoBlockLength();
			}
			// currentlength ends at 2 + 3n plus the bytes writeNewClass reports; it is only a
			// running total, and the returned array's length is taken from the stream.
			currentlength += (Classes.size() * 3);

			// currentlength tracks the overall length
			for (i = 0; i < Classes.size(); i++)
			{
				dis = (Disassembler)Classes.elementAt(i);
				if ((i == mainClassIndex) && (InfoMessages))
					DebugState.out.println("Writing Application: " + dis.getClassName());
				if (InfoMessages)
					DebugState.out.println("Writing: " + dis.getClassName());
				// Classes are written in the same order as the offset table, so each offset points
				// at its own class.
				currentlength += dis.writeNewClass(ds, db, table);
			}

		} catch (IOException e)
		{
			DebugState.out.println(e);
			e.printStackTrace();
			throw new TINIConvertorException("Error: IOException caught!");
		}

		b = mem.toByteArray();
		if (InfoMessages)
			DebugState.out.println("Total Application length: " + b.length);

		return b;
	}

	public String getMainStartClass()
	{
		return mainStartClass;
	}

	public static void main(String args[]) throws Exception
	{
		main(args, System.out);
	}

	public static void main(String args[], PrintStream ps) throws Exception
	{
		// Set before the banner so the banner also goes to ps.
		DebugState.out = ps;

		TINIConvertor thetinic;
		GetOpt go;
		int i;
		String destfilename = null;
		String thedbfile = null;
		String thedbgfile = null;
		String outputdbfile = null;
		boolean flash = false;
		int targetaddress = DEFAULT_TARGET_OFFSET;
		Vector sourcefilenames;
		Vector nativelibraries;

		sourcefilenames = new Vector();
		nativelibraries = new Vector();

		DebugState.out.println("TINIConvertor + ZIP");
		DebugState.out.println("Version " + TINIConvertorVersion);
		DebugState.out.println("built on or around " + TINIConvertorDate);
		DebugState.out.println(Disassembler.Version + ", " + Disassembler.Date);
		DebugState.out.println("JiBDB 0.60 for TINI, November 10, 2000");
		DebugState.out.println(TINIConvertorCopyright);

		try
		{
			thetinic = new TINIConvertor();

			thetinic.setInfoMessages(true);
			// Letters followed by a colon take an argument; -v and -l are plain flags.
			go = new GetOpt(args, "f:o:d:vm:lt:n:");
			while ((i = go.getopt()) != -1)
			{
				switch (i)
				{
					case 'o':
						destfilename = go.optArgGet();
						break;
					case 'f':
						// Options with a null argument are dropped with a message, not added to
						// the list.
						if (go.optArgGet() != null)
							sourcefilenames.addElement(go.optArgGet());
						else
							System.out.println("Null filename ignored");
						break;
					case 'd':
						thedbfile = go.optArgGet();
						break;
					case 'm':
						// Accepts the class name with dots or slashes, since FindApplication
						// changes dots to slashes.
						thetinic.setMainStartClass(go.optArgGet());
						break;
					case 'n':
						if (go.optArgGet() != null)
							nativelibraries.addElement(go.optArgGet());
						else
							System.out.println("Null filename ignored");
						break;
					case 'l':
						flash = true;
						break;
					case 't':
						{
							String str;
							str = go.optArgGet();
							try
							{
								// Integer.decode accepts hex with 0x or #, and octal with a
								// leading 0: "0x70100" gives 459008. A bad value leaves the
								// address unchanged.
								targetaddress = Integer.decode(str).intValue();
							} catch (NumberFormatException e)
							{
								DebugState.out.println("Target address " + str + " invalid.");
							}
						}
						break;
					case 'v':
						thetinic.printDisassembly = true;
						thetinic.setDebugMessages(true);
						// Turns on global debugging through DebugState as well as this converter's
						// own messages.
						DebugState.debugOn = true;
						break;
				}
			}

			if (thetinic.getMainStartClass() == null)
				DebugState.out.println("MainStartClass: First available.");
			else
				DebugState.out.println("MainStartClass: " + thetinic.getMainStartClass());

			DebugState.out.println("Target address: 0x" + Integer.toHexString(targetaddress));

			if (nativelibraries.size() != 0)
			{
				// Print out a list of names for the files to add
				DebugState.out.println("Native binaries to add:");
				for (i = 0; i < nativelibraries.size(); i++)
				{
					DebugState.out.println((String)nativelibraries.elementAt(i));
				}
			}

			// A build needs at least one -f, plus -o and -d. No option sets outputdbfile or
			// thedbgfile, so a command-line build writes only the image.
			if (sourcefilenames.size() != 0 && destfilename != null && thedbfile != null)
			{
				thetinic.doBuild(sourcefilenames, destfilename, thedbfile, outputdbfile, thedbgfile, nativelibraries, flash, targetaddress, ps);
			} else
			{
				DebugState.out.println("USAGE: TINIConvertor -f <classfile/ZIPfile/directory> -o <outfile> -d <JiBDB>");
				DebugState.out.println("Other options");
				DebugState.out.println("-v (verbose output)");
				DebugState.out.println("-m <class containing the static void main() to execute>");
				DebugState.out.println("-n <native file>");
				DebugState.out.println("-l (use flash file format)");
				DebugState.out.println("-t <target address> (starting address, defaults to 0x" + Integer.toHexString(DEFAULT_TARGET_OFFSET) + ")");
				// Thrown after the usage text, so a caller of main can tell that no build ran.
				throw new TINIConvertorException("See usage for TINIConvertor for command line options");
			}

		} catch (Exception e)
		{
			DebugState.out.println("Uncaught exception: " + e);
			e.printStackTrace();
			// Rethrown after printing, so callers of main still see the failure.
			throw e;
		}
	}

	public void setDebugMessages(boolean debugMessages)
	{
		DebugMessages = debugMessages;
	}

	public void setInfoMessages(boolean infoMessages)
	{
		InfoMessages = infoMessages;
	}

	/**
	 * null means the first application found after sorting is used.
	 */
	public void setMainStartClass(String mainStartClass)
	{
		this.mainStartClass = mainStartClass;
	}

}
