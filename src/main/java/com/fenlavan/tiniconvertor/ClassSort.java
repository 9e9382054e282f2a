package com.fenlavan.tiniconvertor;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClassSort {

  /**
   * Reorders classVector in place so each class comes after the classes it checks references
   * against. A class that fails checkReferences() against those already placed is exchanged with
   * the first later class that passes. With cliFlagOn, database classes whose tag lacks bit 0x8000
   * count as placed from the start.
   */
  public static void SortStaticDependencies(Vector classVector, 
  JiBDB database, boolean cliFlagOn) throws JiBDBException
  {
    Hashtable classesChecked=new Hashtable();

    Disassembler outerDisasObj; //disassembly object in outer loop
    Disassembler innerDisasObj; //disassembly object in inner loop

    //first we need to add all the the API names to our symbol table
    //so we do not bother checking the dependencies of API classes.

    if(DebugState.debugOn)
      DebugState.out.println("Sorting static dependencies");
	 
    DBClassItem cls;

    try {
      if(cliFlagOn==true)
      {
	if(DebugState.debugOn)
	  DebugState.out.println("Precaching API classes");
	for(Enumeration e=database.getAllClassObjects();
	e.hasMoreElements();)
	{
	  cls=(DBClassItem)e.nextElement();
	  String name=cls.getName();
	  if((database.classTag(name)&0x8000)==0)
	  {
	    if(DebugState.debugOn)
	      DebugState.out.println("Adding API name: "+name+" to hashtable");
	  classesChecked.put(name,name+"MYKEY");
	  }
	}
      }

      for(int i=0;i<classVector.size();i++)
      {

        int j;
        outerDisasObj=(Disassembler)classVector.elementAt(i);
        // is the class dependent on unintialized classes? 
        if(outerDisasObj.checkReferences(classesChecked)==false)
        {
          //we are going to check the next class until we find some
          //circularity or a class without dependencies
          if(i!=classVector.size()-1)
          {
            j=i+1;
            innerDisasObj=(Disassembler)classVector.elementAt(j);
            while(innerDisasObj.checkReferences(classesChecked)==false)
            {
              //check the next class
              j++;
              if(j<classVector.size())
                innerDisasObj=(Disassembler)classVector.elementAt(j);
              else
              {
                DebugState.out.println("ERROR: "+
                  "Possible class circularity involving: "+
                  outerDisasObj.ClassNameString+
                  " and "+innerDisasObj.ClassNameString);
                // Returns without an exception, leaving the rest of the vector unsorted.
                return;
              }
            }

	    // Class tags in the database are exchanged along with the vector positions, so both keep
	    // the same order.
	    database.swapClassTag(outerDisasObj.ClassNameString,innerDisasObj.ClassNameString);
    
            //we have found a class that depends only on initialized 
            //classes, lets exchange the two classes
            classVector.removeElementAt(i);
            classVector.insertElementAt(innerDisasObj,i);
            classVector.removeElementAt(j);
            classVector.insertElementAt(outerDisasObj,
            j);
            if(DebugState.debugOn)
              DebugState.out.println("Dependency found, Class "+
                outerDisasObj.ClassNameString+
                " reordered, exchanged with "+innerDisasObj.ClassNameString);
            if(DebugState.debugOn)
              DebugState.out.println("Class OK "+i+": "+innerDisasObj.ClassNameString);
          }
          else {
            // The class is still marked as placed after this message.
            DebugState.out.print("ERROR: Class "+
              outerDisasObj.ClassNameString+
              " in main() has dependencies on ");
            DebugState.out.print("class initializers, however no more classes"+
              " are found.  You are missing some class files!");
          }
        }
        else {
	  if(DebugState.debugOn)
            DebugState.out.println("Class OK "+i+": "+outerDisasObj.ClassNameString);
        }

        // Reads slot i after any exchange, so the class now at i is the one recorded.
        String className=((Disassembler)classVector.elementAt(i)).ClassNameString;
	String theKey=className+"MYKEY";
        classesChecked.put(className,theKey);
      }
    }
    catch(JiBDBException e) {
      throw new JiBDBException("Exception while sorting dependencies "+e);
    }
  }

  /**
   *  <p>Simple sort algorithm.</p>
   */
  public static void sort(String[] classes)
  {
    DebugState.out.println("Sorting classes");
    String temp;

    // Ascending, case-sensitive String.compareTo order, with O(n²) comparisons.
    for(int j=0; j<classes.length-1; j++)
      for(int i=j; i<classes.length; i++)
      {
        if(classes[j].compareTo(classes[i])>0)
        {
          temp=classes[i];
          classes[i]=classes[j];
          classes[j]=temp;
        }
      }

      /*Make sure java.lang.System is at the end*/

      String separator=File.separator;
      DebugState.out.println("Looking for java"+separator+"lang"+separator+"System");
      // Every path containing the platform's java/lang/System sequence is swapped to the end, and
      // with several matches the one nearest the front ends up last. The former last entry takes
      // its old slot, so the array is no longer strictly sorted.
      for(int i=classes.length-1; i>=0; i--)
      {
        if(classes[i].indexOf("java"+separator+"lang"+separator+"System")!=-1)
        {
          DebugState.out.println("Found java/lang/System");
          // switch the last item and the java/lang/System item
          temp=classes[classes.length-1];
          classes[classes.length-1]=classes[i];
          classes[i]=temp;
        }
      }
  }
}
