package com.fenlavan.tiniconvertor;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class contains the debug database defined for the Java in a Box ROM Converter.
 * The database is stored in a special text file that is human-readable and
 * protected by a hash value appended to the file.
 * The database consists of an entry for each fully qualified class name.  This entry
 * contains the unique class tag and the source file and list of methods for the class.
 * The method list includes the method's unique tag, a list of line number attachments
 * to actual bytecode offsets and a list of local variables.
 */

public class JiBDebugDB
{
	/**
	 * The first line of the file must contain this text, followed by the separator and the version
	 * in hex.
	 */
	static final String DBVersionString = "JiB ROM API Debug Database Version";
	static final String DBSeparator = ":";
	/**
	 * Source file name of a class that has no SourceFile attribute.
	 */
	static final String DBNullField = "__";
	/**
	 * Everything above this line is hashed; the line that follows it holds the hash.
	 */
	static final String DBHashDelimiter = "----------------------------";

	/**
	 * Tag for the next class added; changeTag() can reset it, and LoadDB() does not change it.
	 */
	int NextClassTag;
	Vector Classes; // Vector of DBClassItem objects.
	/**
	 * Two bytes read as a four-digit hex version; GetVersion() and SetVersion() must keep the same
	 * byte order.
	 */
	byte[] Version = new byte[2];

	/**
	 * class constructor
	 */
	public JiBDebugDB()
	{
		Classes = new Vector();
	}

	/**
	 * <p>This constructor simply loads the DB found at the specified filename.  This
	 * would be useful to get an initialized debug DB.</p>
	 *
	 * @param filename file to load the debug DB from.
	 *
	 * @exception JiBDebugDBException If the debug database cannot be opened or is corrupt
	 */
	public JiBDebugDB(String filename) throws JiBDebugDBException
	{
		Classes = new Vector();
		LoadDB(filename);
	}

	/**
	 * Add a new class to the DB.
	 *
	 * @param className fully-qualified name of class (e.g. java/lang/Object)
	 * @param superClassName fully-qualified name of super class (e.g. java/lang/Object)
	 * @param sourcename name of the sourcefile for the class
	 *
	 * @exception JiBDebugDBException If the class was already present
	 */
	public DBClassItem AddClass(String className, String superClassName, String sourcename) throws JiBDebugDBException
	{
		// Class names must be unique because lookups return the first class whose name matches.
		if (classExists(className) == false)
		{
			DBClassItem NewClass = new DBClassItem(className, superClassName, NextClassTag, sourcename);
			Classes.addElement(NewClass);
			NextClassTag++;
			return NewClass;
		}
		throw new JiBDebugDBException("Attempted addition of duplicate class \"" + className + "\"");
	}

	/**
	 * compute and save the hash code for the database file.
	 *
	 * @param filename file to compute and save the hash for.
	 *
	 * @exception IOException if the file could not be opened/created/closed
	 */
	private void AddHash(String filename) throws IOException
	{
		DBHash MyHash = new DBHash();
		FileReader MyFileReader;
		LineNumberReader MyFileLineReader;
		String Temp;
		byte[] temp_buff;

		try
		{
			MyFileReader = new FileReader(filename);
			MyFileLineReader = new LineNumberReader(MyFileReader);
			while ((Temp = MyFileLineReader.readLine()) != null)
			{
				// Line ends are dropped, so the hash covers only the text of each line;
				// VerifyHash() must hash the same way to match.
				temp_buff = Temp.getBytes("UTF8");
				for (int i = 0; i < temp_buff.length; i++)
				{
					MyHash.hashByte(temp_buff[i]);
				}
			}
			MyFileReader.close();
			// Opened in append mode so the delimiter and hash come after the dumped text, which is
			// what VerifyHash() expects.
			FileWriter MyFileWriter = new FileWriter(filename, true);
			PrintWriter WrappedMyFileWriter = new PrintWriter(MyFileWriter, true);
			WrappedMyFileWriter.println(DBHashDelimiter);
			WrappedMyFileWriter.println(MyHash.getHash());
			MyFileWriter.close();
		}
		catch (IOException e)
		{
			DebugState.out.println("JiBDebugDB file " + filename + " could not be opened.");
			DebugState.out.println(e.toString());
			throw e;
		}
	}

	/**
	 * Dump the content of the runtime DB to the specified writer object.
	 *
	 * @param str PrintWriter object where the database is to be written.
	 */
	public void DumpDB(PrintWriter str)
	{
		// Section headers and entries are on separate lines, and entries start with a space;
		// LoadDB() relies on that leading space.
		str.println(DBVersionString + DBSeparator + GetVersion());
		for (int i = 0;i < Classes.size();i++)
		{
			DBClassItem MyClass = (DBClassItem)Classes.elementAt(i);
			str.println("Class");
			// The tag is written in hex and LoadDB() reads it back in base 16; PCs and line
			// numbers below are written in decimal.
			str.println(" " + MyClass.getName() + DBSeparator + MyClass.getSuperClass() + DBSeparator + toHexString(MyClass.getTag()));
			str.println("SourceFile");
			// The trailing separator keeps the line non-empty when the name is empty; LoadDB() reads
			// a line with no name token back as an empty name.
			str.println(" " + MyClass.getSourceFileName() + DBSeparator);

			for (int j = 0;j < MyClass.getMethodsVector().size();j++)
			{
				str.println("Method");
				DBMethodItem MyMethod = (DBMethodItem)MyClass.getMethodsVector().elementAt(j);
				str.println(" " + MyMethod.Name + DBSeparator + MyMethod.Name2 + DBSeparator + toHexString(MyMethod.Tag));
				Vector MyLineNumbers = MyMethod.getLineNumbers();
				// The header is left out when a method has no entries, so readers must accept a
				// method with no sections after it.
				if (MyLineNumbers.size() > 0)
				{
					str.println("LineNumbers");
				}
				for (int k = 0;k < MyLineNumbers.size();k++)
				{
					DBLineNumber MyLineNumber = (DBLineNumber)MyLineNumbers.elementAt(k);
					str.print(" " + MyLineNumber.PC + DBSeparator);
					str.println(MyLineNumber.LineNumber);
				}
				Vector MyLocalVariables = MyMethod.getLocalVariables();
				if (MyLocalVariables.size() > 0)
				{
					str.println("LocalVariables");
				}
				for (int l = 0;l < MyLocalVariables.size();l++)
				{
					DBLocalVariable MyLocalVariable = (DBLocalVariable)MyLocalVariables.elementAt(l);
					str.print(" " + MyLocalVariable.PC + DBSeparator + MyLocalVariable.Length + DBSeparator);
					str.print(MyLocalVariable.Name + DBSeparator + MyLocalVariable.Descriptor + DBSeparator);
					str.println(MyLocalVariable.Index);
				}
			}
		}
	}
	public String GetVersion()
	{
		String Retval = "";

		// Pads each byte to two hex digits, e.g. {1, 10} gives "010a".
		if ((Version[0] & 0xff) < 16) Retval += "0";
		Retval += Integer.toHexString(Version[0] & 0xff);
		if ((Version[1] & 0xff) < 16) Retval += "0";
		Retval += Integer.toHexString(Version[1] & 0xff);
		return(Retval);
	}

	/**
	 * load the debug DB file into the runtime object.
	 *
	 * @param filename name of debug database file to load to run-time object.
	 *
	 * @exception JiBDebugDBException if the file could not be opened or were corrupt.
	 */
	public void LoadDB(String filename) throws JiBDebugDBException
	{
		FileReader MyFileReader = null;
		LineNumberReader MyFileLineReader;
		String Temp;
		String SubTemp;
		StringTokenizer MySt;
		DBClassItem CurClass = null;
		DBMethodItem CurMethod = null;
		int CurSection = 0;
		final int Section_Class = 2;
		final int Section_Method = 3;
		final int Section_LineNumbers = 9;
		final int Section_LocalVariables = 10;
		final int Section_SourceFile = 11;

		try
		{
			//First see if the file is any good...
			if (VerifyHash(filename) == false)
			{
				DebugState.out.println("JiBDebugDB File corrupted: " + filename);
				throw new JiBDebugDBException("JiBDebugDB File corrupted: " + filename);
			}
			Classes = new Vector();
			MyFileReader = new FileReader(filename);
			MyFileLineReader = new LineNumberReader(MyFileReader);

			//Get the Version
			Temp = MyFileLineReader.readLine();
			if (Temp != null)
			{
				// The first line only needs to contain the version text somewhere; the token after
				// the first separator is taken as the version.
				if (Temp.indexOf(DBVersionString) > -1)
				{
					MySt = new StringTokenizer(Temp, DBSeparator);
					MySt.nextToken(); //skip over version string.
					SetVersion(MySt.nextToken());
					while ((Temp = MyFileLineReader.readLine()) != null)
					{
						if (Temp.equals("Class") == true)
						{
							CurSection = Section_Class;
							continue;
						}
						if (Temp.equals("SourceFile") == true)
						{
							CurSection = Section_SourceFile;
							continue;
						}
						if (Temp.equals("Method") == true)
						{
							CurSection = Section_Method;
							continue;
						}
						if (Temp.equals("LineNumbers") == true)
						{
							CurSection = Section_LineNumbers;
							continue;
						}
						if (Temp.equals("LocalVariables") == true)
						{
							CurSection = Section_LocalVariables;
							continue;
						}
						// An empty line throws StringIndexOutOfBoundsException, which is not
						// caught here. Lines that start with anything other than a space or a
						// section name are ignored.
						if (Temp.charAt(0) == ' ')
						{
							// if this starts with a space, then it is an entry to add to a section
							switch (CurSection)
							{
							case Section_SourceFile:
								SubTemp = Temp.trim();
								MySt = new StringTokenizer(SubTemp, DBSeparator);
								// Relies on the "Class" entry coming before this one; if it does
								// not, CurClass is still null.
								CurClass.setSourceFileName(MySt.hasMoreTokens() ? MySt.nextToken() : "");
								break;

							case Section_Class:
								SubTemp = Temp.trim();
								MySt = new StringTokenizer(SubTemp, DBSeparator);
								String MyName = MySt.nextToken();
								String MySuperClassName = MySt.nextToken();
								// Classes read from a file keep their stored tags. NextClassTag is
								// not advanced, so a caller adding classes afterwards sets it with
								// changeTag().
								int MyTag = Integer.parseInt(MySt.nextToken().toUpperCase(), 16);
								CurClass = new DBClassItem(MyName, MySuperClassName, MyTag);
								Classes.addElement(CurClass);
								break;

							case Section_Method:
							{
								SubTemp = Temp.trim();
								MySt = new StringTokenizer(SubTemp, DBSeparator);
								String MyMethName = MySt.nextToken();
								String MyMethName2 = MySt.nextToken();
								int MyMethTag = Integer.parseInt(MySt.nextToken().toUpperCase(), 16);
								// The LineNumbers and LocalVariables entries that follow belong to
								// this method.
								CurMethod = CurClass.AddMethod(MyMethName, MyMethName2, MyMethTag);
								break;
							}

							case Section_LineNumbers:
							{
								SubTemp = Temp.trim();
								MySt = new StringTokenizer(SubTemp, DBSeparator);
								int MyOffset = Integer.parseInt(MySt.nextToken().toUpperCase());
								int MyLineNum = Integer.parseInt(MySt.nextToken().toUpperCase());
								CurMethod.AddLineNumbers(MyOffset, MyLineNum);
								break;
							}

							case Section_LocalVariables:
							{
								SubTemp = Temp.trim();
								MySt = new StringTokenizer(SubTemp, DBSeparator);
								int MyPC = Integer.parseInt(MySt.nextToken().toUpperCase());
								int MyLength = Integer.parseInt(MySt.nextToken().toUpperCase());
								String MyName1 = MySt.nextToken();
								String MyDescr = MySt.nextToken();
								int MyIndex = Integer.parseInt(MySt.nextToken().toUpperCase());
								CurMethod.AddLocalVariables(MyPC, MyLength, MyName1, MyDescr, MyIndex);
								break;
							}
							}
						}
					}
					// Reached only on success; falling out of the if means the first line was not
					// a version header.
					return;
				}
			}
			else
			{
				DebugState.out.println("JiBDebugDB File corrupted: " + filename);
				throw new JiBDebugDBException("JiBDebugDB File corrupted: " + filename);
			}
			// the first line is not a version header
			DebugState.out.println("JiBDebugDB File corrupted: " + filename);
			throw new JiBDebugDBException("JiBDebugDB File corrupted: " + filename);
		}
		catch (IOException e)
		{
			DebugState.out.println("JiBDebugDB file " + filename + " could not be opened.");
			throw new JiBDebugDBException("JiBDebugDB file " + filename + " could not be opened.");
		}
		finally
		{
			if (MyFileReader != null)
				try { MyFileReader.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Save the database to the specified file.
	 *
	 * @param filename file to save database to.
	 *
	 * @exception JiBDebugDBException if the file could not be written.
	 */
	public void SaveDB(String filename) throws JiBDebugDBException
	{
		// A null filename means no save is wanted, not an error.
		if (filename == null)
		{
			DebugState.out.println("No Debug Database saved.");
			return;
		}
		DebugState.out.println("Saving JiBDebugDB to " + filename);
		try
		{
			FileWriter MyFileWriter = new FileWriter(filename);
			PrintWriter WrappedMyFileWriter = new PrintWriter(MyFileWriter, true);
			DumpDB(WrappedMyFileWriter);
			// The writer has to be closed before AddHash reopens the file, so that every dumped
			// line is included in the hash.
			WrappedMyFileWriter.close();
			// PrintWriter keeps write errors to itself, so a short file must not be hashed.
			if (WrappedMyFileWriter.checkError())
				throw new JiBDebugDBException("JiBDebugDB file " + filename + " could not be written.");
			AddHash(filename);
		}
		catch (IOException e)
		{
			DebugState.out.println("JiBDebugDB file " + filename + " could not be opened.");
			throw new JiBDebugDBException("JiBDebugDB file " + filename + " could not be opened.");
		}
	}
	public void SetVersion(String VS)
	{
		// Accepts up to four hex digits; higher bits are dropped, e.g. "10203" keeps only 0x02 and
		// 0x03.
		int Temp = Integer.parseInt(VS.toUpperCase(), 16);
		Version = new byte[2];
		Version[0] = (byte)((Temp >> 8) & 0xff);
		Version[1] = (byte)(Temp & 0xff);
	}

	/**
	 * verify that the debug DB in the specified file has the correct hash value.
	 *
	 * @param filename file to verify the hash for.
	 * @return true if the hash stored in the file matches its content.
	 * @exception IOException if the file could not be read.
	 */
	private boolean VerifyHash(String filename) throws IOException
	{
		boolean RetVal = false;
		FileReader MyFileReader;
		LineNumberReader MyFileLineReader;
		String Temp;
		byte[] temp_buff;
		DBHash MyHash = new DBHash();
		boolean InHashNow = true;

		try
		{
			MyFileReader = new FileReader(filename);
			MyFileLineReader = new LineNumberReader(MyFileReader);
			Temp = MyFileLineReader.readLine();
			// Hashes every line up to the first delimiter. A file with no delimiter leaves Temp
			// null and fails verification.
			while ((InHashNow == true) &&
					(Temp != null))
			{
				if (Temp.equals(DBHashDelimiter) == false)
				{
					temp_buff = Temp.getBytes("UTF8");
					for (int i = 0; i < temp_buff.length; i++)
					{
						MyHash.hashByte(temp_buff[i]);
					}
					Temp = MyFileLineReader.readLine();
				}
				else
					InHashNow = false;
			}
			if (Temp != null)
			{
				Temp = MyFileLineReader.readLine();
				// Only the one line after the delimiter is compared; anything after it is ignored.
				if (Temp != null && Temp.equals(MyHash.getHash()) == true)
					RetVal = true;
			}
			MyFileReader.close();
		}
		catch (IOException e)
		{
			DebugState.out.println("JiBDebugDB file " + filename + " could not be opened.");
			DebugState.out.println(e.toString());
			throw e;
		}
		return(RetVal);
	}

	/**
	 * change the current class tag.
	 *
	 * @param MyTag integer tag value to use.
	 */
	public void changeTag(int MyTag)
	{
		NextClassTag = MyTag;
	}

	/**
	 * return true if the specified class is in the database.
	 *
	 * @param className name of class to check existence for.
	 */
	public boolean classExists(String className)
	{
		for (int i = 0;i < Classes.size();i++)
		{
			DBClassItem Item = (DBClassItem)Classes.elementAt(i);

			if (Item.getName().equals(className) == true)
				return(true);
		}
		return(false);
	}

	/**
	 * Return the DBClassItem for the specified class or throw exception if not found.
	 *
	 * @param className class name.
	 */
	private DBClassItem findClass(String className) throws JiBDebugDBException
	{
		for (int i = 0;i < Classes.size();i++)
		{
			DBClassItem Item = (DBClassItem)Classes.elementAt(i);

			if (Item.getName().equals(className) == true)
				return(Item);
		}
		throw new JiBDebugDBException();
	}

	/**
	 * Return the DBMethodItem for the specified full method signature, which is
	 * the method name followed by its descriptor.
	 *
	 * @param classItem DBClassItem whose method list will be searched.
	 * @param sig method signature (hashtag).
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	private DBMethodItem findMethod(DBClassItem classItem, String sig) throws JiBDebugDBException
	{
		for (int i = 0;i < classItem.getMethodsVector().size();i++)
		{
			DBMethodItem Item = (DBMethodItem)classItem.getMethodsVector().elementAt(i);

			// The signature is the name concatenated with the descriptor, e.g. "main" +
			// "([Ljava/lang/String;)V", with no separator.
			if ((Item.Name + Item.Name2).equals(sig) == true)
				return(Item);
		}
		throw new JiBDebugDBException();
	}

	/**
	 * Return the DBMethodItem for the specified method name and descriptor.
	 *
	 * @param classItem DBClassItem whose method list will be searched.
	 * @param name method name.
	 * @param descr method descriptor.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	private DBMethodItem findMethod(DBClassItem classItem, String name, String descr) throws JiBDebugDBException
	{
		return(findMethod(classItem, name + descr));
	}

	/**
	 * Return the class name for the specified line in the source file.
	 *
	 * @param filename source file name.
	 * @param line line number.
	 * @exception JiBDebugDBException if no class contains the specified line in the source file.
	 */
	public String getClassName(String filename, int line) throws JiBDebugDBException
	{
		// Returns the first class in the list whose source file has any method mapped to this
		// line; the search order matters when several classes share a file.
		for (int i = 0;i < Classes.size();i++)
		{
			DBClassItem Item = (DBClassItem)Classes.elementAt(i);

			if (Item.getSourceFileName().equals(filename) == true)
			{
				//potential hit
				for (int j = 0;j < Item.getMethodsVector().size();j++)
				{
					DBMethodItem MethItem = (DBMethodItem)Item.getMethodsVector().elementAt(j);
					for (int k = 0;k < MethItem.LineNumbers.size();k++)
					{
						DBLineNumber LnItem = (DBLineNumber)MethItem.LineNumbers.elementAt(k);
						if (LnItem.LineNumber == line)
						{
							//hit
							return(Item.getName());
						}
					}
				}
			}
		}
		// if we get here then we must not have found the class.
		throw new JiBDebugDBException();
	}

	/**
	 * return the total number of classes in the database.
	 *
	 * @return total number of classes in the database.
	 */
	int getClassesCount()
	{
		return(Classes.size());
	}

	/**
	 * Return the source file line number for the specified PC in the specified method.
	 *
	 * @param className class name that contains the method.
	 * @param methName full name of the method signature (hashtag)
	 * @param PC program counter within the method.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	public int getLineNumber(String className, String methName, int PC) throws JiBDebugDBException
	{
		DBClassItem classItem = findClass(className);
		DBMethodItem methItem = findMethod(classItem, methName);

		//Sort the line number table first.
		methItem.sortLineNumbersByPC();

		for (int i = 0;i < methItem.LineNumbers.size();i++)
		{
			DBLineNumber LineItem = (DBLineNumber)methItem.LineNumbers.elementAt(i);

			if (PC == LineItem.PC)
			{ //hit
				return(LineItem.LineNumber);
			}

			// A PC before the first marker falls through and fails. A PC past the last marker
			// belongs to the last marker's line, below.
			if (PC < LineItem.PC)
			{
				if (i != 0)
				{
					//This means that we are inbetween two markers.
					return(((DBLineNumber)methItem.LineNumbers.elementAt(i - 1)).LineNumber);
					//We got past a marker.  We take the previous marker's line number
					//since the current pc is > than the previous marker.
				}
			}
		}
		int last = methItem.LineNumbers.size() - 1;
		if ((last >= 0) && (PC > ((DBLineNumber)methItem.LineNumbers.elementAt(last)).PC))
			return(((DBLineNumber)methItem.LineNumbers.elementAt(last)).LineNumber);
		//bad pc value.
		throw new JiBDebugDBException();
	}

	/**
	 * Return the source file line number for the specified PC in the specified method.
	 *
	 * @param className class name that contains the method.
	 * @param name method name
	 * @param descriptor method descriptor
	 * @param PC program counter within the method.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	public int getLineNumber(String className, String name, String descriptor, int PC) throws JiBDebugDBException
	{
		return(getLineNumber(className, name + descriptor, PC));
	}

	/**
	 * Return the local variable descriptor for the specified slot number inside the specified method at the current PC.
	 *
	 * @param className class name that contains the method.
	 * @param methName full name of the method signature (hashtag)
	 * @param PC program counter within the method.
	 * @param SlotIndex java stack slot index value.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	public String getLocalVariableDescriptor(String className, String methName, int PC, int SlotIndex) throws JiBDebugDBException
	{
		DBClassItem classItem = findClass(className);
		DBMethodItem methItem = findMethod(classItem, methName);

		for (int i = 0;i < methItem.LocalVariables.size();i++)
		{
			DBLocalVariable varItem = (DBLocalVariable)methItem.LocalVariables.elementAt(i);
			// Scope is half-open: [PC, PC + Length). With PC 4 and Length 10, offsets 4 through 13
			// are in scope.
			if ((PC >= varItem.PC)
					&& (PC < (varItem.PC + varItem.Length)))
			{
				// then we possibly found our variable...check slot index
				if (SlotIndex == varItem.Index)
				{ //hit
					return(varItem.Descriptor);
				}
			}
		}
		//no variables in slot/pc scope
		throw new JiBDebugDBException();
	}

	/**
	 * Return the local variable slot for the specified variable name inside the
	 * specified method at the current PC.
	 *
	 * @param className class name that contains the method.
	 * @param methName full name of the method signature (hashtag)
	 * @param varName name of the local variable.
	 * @param PC program counter within the method.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	public int getLocalVariableID(String className, String methName, String varName, int PC) throws JiBDebugDBException
	{
		DBClassItem classItem = findClass(className);
		DBMethodItem methItem = findMethod(classItem, methName);

		for (int i = 0;i < methItem.LocalVariables.size();i++)
		{
			DBLocalVariable varItem = (DBLocalVariable)methItem.LocalVariables.elementAt(i);
			if (varItem.Name.equals(varName) == true)
			{
				//We know that we have the right variable, now check PC scope
				if ((PC >= varItem.PC)
						&& (PC < (varItem.PC + varItem.Length)))
				{ //hit
					return(varItem.Index);
				}
			}
		}
		//no variables in slot/pc scope
		throw new JiBDebugDBException();
	}

	/**
	 * Return a list of all of the local variable slots for the specified method that are "live" at the
	 * specified PC.
	 *
	 * @param className class name that contains the method.
	 * @param methName full name of the method signature (hashtag)
	 * @param PC program counter within the method.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	public int[] getLocalVariableList(String className, String methName, int PC) throws JiBDebugDBException
	{
		DBClassItem classItem = findClass(className);
		DBMethodItem methItem = findMethod(classItem, methName);

		// Sized for the worst case and trimmed below. Having no live variables is reported as an
		// exception, not as an empty array.
		int[] RetVal = new int[methItem.LocalVariables.size()];
		int TempCount = 0;
		for (int i = 0;i < methItem.LocalVariables.size();i++)
		{
			DBLocalVariable varItem = (DBLocalVariable)methItem.LocalVariables.elementAt(i);
			if ((PC >= varItem.PC)
					&& (PC < (varItem.PC + varItem.Length)))
			{
				// the variable is live at this PC
				RetVal[TempCount] = varItem.Index;
				TempCount++;
			}
		}
		if (TempCount > 0)
		{
			int[] SmallRetVal = new int[TempCount];
			System.arraycopy(RetVal, 0, SmallRetVal, 0, TempCount);
			return(SmallRetVal);
		}
		throw new JiBDebugDBException();
	}

	/**
	 * Return the local variable name for the variable in the specified slot of the specified method
	 * at the current PC.
	 *
	 * @param className class name that contains the method.
	 * @param methName full name of the method signature (hashtag)
	 * @param SlotIndex java stack slot index value.
	 * @param PC program counter within the method.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	public String getLocalVariableName(String className, String methName, int SlotIndex, int PC) throws JiBDebugDBException
	{
		DBClassItem classItem = findClass(className);
		DBMethodItem methItem = findMethod(classItem, methName);

		for (int i = 0;i < methItem.LocalVariables.size();i++)
		{
			DBLocalVariable varItem = (DBLocalVariable)methItem.LocalVariables.elementAt(i);
			if ((PC >= varItem.PC) &&
					(PC < (varItem.PC + varItem.Length)))
			{
				// then we possibly found our variable...check slot index
				if (SlotIndex == varItem.Index)
				{ //hit
					return(varItem.Name);
				}
			}
		}
		//no variables in slot/pc scope
		throw new JiBDebugDBException();
	}

	/**
	 * Return the local variable name for the variable in the specified slot of the specified method
	 * at the current PC.
	 *
	 * @param className class name that contains the method.
	 * @param name method name
	 * @param descriptor method descriptor
	 * @param SlotIndex java stack slot index value.
	 * @param PC program counter within the method.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	public String getLocalVariableName(String className, String name, String descriptor, int SlotIndex, int PC) throws JiBDebugDBException
	{
		return(getLocalVariableName(className, name + descriptor, SlotIndex, PC));
	}

	/**
	 * Return the method name and signature for the specified method at the specified line in the
	 * specified file.
	 *
	 * @param filename source file name to search in.
	 * @param line source file line number to search for.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	public String getMethDesName(String filename, int line) throws JiBDebugDBException
	{
		for (int i = 0;i < Classes.size();i++)
		{
			DBClassItem Item = (DBClassItem)Classes.elementAt(i);

			if (Item.getSourceFileName().equals(filename) == true)
			{
				//potential hit
				for (int j = 0;j < Item.getMethodsVector().size();j++)
				{
					DBMethodItem MethItem = (DBMethodItem)Item.getMethodsVector().elementAt(j);
					for (int k = 0;k < MethItem.LineNumbers.size();k++)
					{
						DBLineNumber LnItem = (DBLineNumber)MethItem.LineNumbers.elementAt(k);
						if (LnItem.LineNumber == line)
						{
							//hit
							return(MethItem.Name + MethItem.Name2);
						}
					}
				}
			}
		}
		// if we get here then we must not have found the method.
		throw new JiBDebugDBException();
	}

	/**
	 * Return the PC offset for the specified source file and line.
	 *
	 * @param filename source file name to search in for class.
	 * @param line line number in source file.
	 * @exception JiBDebugDBException if the method could not be found.
	 */
	public int getOffset(String filename, int line) throws JiBDebugDBException
	{
		for (int i = 0;i < Classes.size();i++)
		{
			DBClassItem Item = (DBClassItem)Classes.elementAt(i);

			if (Item.getSourceFileName().equals(filename) == true)
			{
				//potential hit
				for (int j = 0;j < Item.getMethodsVector().size();j++)
				{
					DBMethodItem MethItem = (DBMethodItem)Item.getMethodsVector().elementAt(j);
					for (int k = 0;k < MethItem.LineNumbers.size();k++)
					{
						DBLineNumber LnItem = (DBLineNumber)MethItem.LineNumbers.elementAt(k);
						if (LnItem.LineNumber == line)
						{
							//hit
							return(LnItem.PC);
						}
					}
				}
			}
		}
		// if we get here then we must not have found the line.
		throw new JiBDebugDBException();
	}

	/**
	 * Return the source file associated with the specified class name.
	 *
	 * @param classname class name to search for.
	 * @exception JiBDebugDBException if the class could not be found.
	 */
	public String getSourceFilename(String classname) throws JiBDebugDBException
	{
		DBClassItem classItem = findClass(classname);
		return(classItem.getSourceFileName());
	}

	/**
	 * return the hex string for the specified integer, padded to at least 2 digits.
	 *
	 * @param value integer value to convert to hex String.
	 * @return String hex representation of the specified value.
	 */
	public String toHexString(int value)
	{
		String S = "";
		// Pads only for values 0 to 15; negative values get a "0" in front of their full 32-bit
		// hex form.
		if (value < 16)
			S += "0";
		S += Integer.toHexString(value);
		return(S);
	}
}
