/*
 * Walks a directory tree for files whose names contain ".class", disassembles each one and adds it
 * to a JiBDB, then saves that database with a version string. main needs exactly three arguments
 * and passes them to go. go builds a fresh JiBDB, collects paths with Recurse, orders them with
 * ClassSort.sort and hands each one to AddFile. AddFile keeps every Disassembler in
 * classDisassemObjects, which go resets before its loop and getClasses returns afterwards. Any
 * exception from AddFile leaves go before SaveDB, so nothing is saved.
 */
package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class BuildJiBDB
{
  JiBDB newDB;
  /**
   * Null until go runs, so getClasses returns null before then; afterwards it holds one
   * Disassembler per file, in the sorted order.
   */
  Vector classDisassemObjects; /*all of the disassembly objects are stored
                                 in this vector*/
  public boolean debugMessages=false;

  void AddFile(String theFile,JiBDB db) throws JiBDBException
  {
    Disassembler disasBytes;


    try {
      FileInputStream classFile = new FileInputStream(theFile);
      DataInputStream input =
        new DataInputStream(classFile);

      System.out.println("Adding file: "+theFile);

      disasBytes  = new Disassembler(input);
      // The disassembler is stored before disassemble runs, so it stays in the vector even if
      // disassembling or the database insert then throws.
      classDisassemObjects.addElement(disasBytes);
      disasBytes.disassemble();
      disasBytes.setFileName(theFile);
      classFile.close();

      try {
        disasBytes.AddClassToDB(db,null,false);
      }
      catch(JiBDBException e) {
        System.out.println("Could not Add class "+
                           disasBytes.ClassNameString+
                           " JiBDB Error: "+e);
        throw e;
      }

    }
    catch(IOException e) {
      System.out.println("Could not open: "+theFile);
      System.out.println(e);
      // Only the message is kept, so callers see a JiBDBException instead of the original
      // IOException.
      throw new JiBDBException(e.getMessage());
    }
    catch(DisassemblerException e) {
      System.out.println("Could not Add class "+
                         theFile+
                         " Disassembler Error: "+e);
      throw e;
    }
  }

  private Vector Recurse(String pathName, Vector classFiles)
  {
    File file = new File(pathName);
    // Recurse is only reached with paths already known to be directories, either from go's
    // isDirectory check or from the branch below.
    String[] pathlist = file.list();
    String newPath = file.getAbsolutePath()+File.separatorChar;
    File tempFile;

    for(int i=0; i<pathlist.length; i++)
    {
      tempFile = new File(newPath+pathlist[i]);
      if(tempFile.isDirectory())
      {
        System.out.println("directory: "+tempFile.getAbsolutePath());
        // The return value can be ignored because the same vector is appended to in place.
        Recurse(newPath+pathlist[i],classFiles);
      }
      else if(pathlist[i].indexOf(".class")>(-1))
      {
        // The match is a substring test, so a name like "A.class.bak" is collected too.
        classFiles.addElement(newPath+pathlist[i]);
        System.out.println(newPath+pathlist[i]);
      }
    }
    return classFiles;
  }

  public Vector getClasses()
  {
    return classDisassemObjects;
  }


  public void go(String directory, String database,String version) throws JiBDBException
  {

    Vector classFiles;
    File sourceDirectory=new File(directory);

    newDB = new JiBDB();
    newDB.debugMessages=debugMessages;

    newDB.SetVersion(version);

    classFiles=new Vector();

    // A non-directory only prints a message; the empty list still flows on and an empty database
    // is saved.
    if(!sourceDirectory.isDirectory())
    {
      System.out.println(directory+" is not a directory.");
    }
    else
    {
      classFiles = Recurse(directory,classFiles);
    }

    String[] classFileNames=new String[classFiles.size()];
    classFiles.copyInto(classFileNames);
    // Files are added in this order: alphabetical by path, with a path containing java/lang/System
    // swapped into the last place.
    ClassSort.sort(classFileNames);

    //print the sorted list
    for(int i=0;i<classFileNames.length; i++)
    {
      System.out.println(classFileNames[i]);
    }

    // Reset here so a second call to go does not keep disassemblers from an earlier run.
    classDisassemObjects=new Vector();
    for(int i=0; i<classFileNames.length;i++)
    {
      AddFile(classFileNames[i],newDB);
    }

  newDB.SaveDB(database);
  }

  public static void main(String[] args)
  {
    if(args.length!=3)
    {
      System.out.println(
      "USAGE: BuildJiBDB <directory> <outfile> <version>");
      System.exit(0);
    }
    try{
      BuildJiBDB worker = new BuildJiBDB();
      worker.go(args[0],args[1],args[2]);
    }
    catch(Exception e){
      System.out.println("BuildJiBDB Unhandled exception: "+e);
      e.printStackTrace();
    }
    // Exits with status 0 even after an exception has been caught and printed.
    System.exit(0);
  }
}
