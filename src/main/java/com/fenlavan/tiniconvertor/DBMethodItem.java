/*
 * Holds one method's name, descriptor (Name2), tag, synchronized flag and two growing lists of
 * line-number and local-variable entries. DBClassItem creates these records and appends line
 * numbers through AddLineNumbers in whatever order they come. sortLineNumbersByPC then puts the
 * line numbers in ascending PC order once.
 */
package com.fenlavan.tiniconvertor;

import java.util.Vector;

class DBMethodItem {

    String Name, Name2, Name3;
    int Tag;
    boolean isSynchronized;
    /**
     * Set by the first sort and never cleared, so all line numbers should be added before
     * sortLineNumbersByPC is called.
     */
    boolean Sorted=false;
    public Vector LineNumbers;
    public Vector LocalVariables;

    DBMethodItem(String Name, int Tag) {
	this.LineNumbers=new Vector();
	this.LocalVariables=new Vector();
	this.Name=new String(Name);
	// Without a descriptor, Name2 defaults to "__", and this text becomes part of any joined
	// name-and-descriptor key.
	this.Name2=new String("__");
	this.Tag=Tag;
    }

    DBMethodItem(String Name, String Name2, int Tag) {
	this.LineNumbers=new Vector();
	this.LocalVariables=new Vector();
	this.Name=new String(Name);
	this.Name2=new String(Name2);
	this.Tag=Tag;
    }

    DBMethodItem(String Name, String Name2, int Tag, boolean isSynchronized) {
	this.LineNumbers=new Vector();
	this.LocalVariables=new Vector();
	this.Name=new String(Name);
	this.Name2=new String(Name2);
	this.Tag=Tag;
	this.isSynchronized=isSynchronized;
    }

    DBMethodItem(String Name, String Name2, String Name3, int Tag) {
	this.LineNumbers=new Vector();
	this.LocalVariables=new Vector();
	this.Name=new String(Name);
	this.Name2=new String(Name2);
	this.Name3=new String(Name3);
	this.Tag=Tag;
    }

    public void AddLineNumbers(int PC, int LineNumber) {
	DBLineNumber newLineNumber;

	newLineNumber = new DBLineNumber(PC, LineNumber);
	LineNumbers.addElement(newLineNumber);
    }

    public void AddLocalVariables(int PC, int Length, String Name, String Descriptor, int Index) {
	DBLocalVariable newLocalVariable;

	newLocalVariable = new DBLocalVariable(PC, Length, Name, Descriptor, Index);
	LocalVariables.addElement(newLocalVariable);
    }

    public Vector getLineNumbers() {
    	return LineNumbers;
    }

    public Vector getLocalVariables() {
    	return LocalVariables;
    }

    /**
     * In-place selection sort. For PCs [8,3,5], step 0 swaps 8 and 3 to give [3,8,5], and step 1
     * swaps 8 and 5 to give [3,5,8].
     */
    public void sortLineNumbersByPC() {
	int loopi, loopj;
	int MinPosition;

	Object Temp1, Temp2;

	if(!Sorted) {
	    for(loopi=0;loopi<LineNumbers.size();loopi++) {
		MinPosition=loopi;
		for(loopj=loopi;loopj<LineNumbers.size();loopj++) {
		    // The strict < keeps the earliest of equal PCs as the minimum.
		    if( ((DBLineNumber)LineNumbers.elementAt(loopj)).PC < ((DBLineNumber)LineNumbers.elementAt(MinPosition)).PC) {
			MinPosition=loopj;
		    }
		}
		if(loopi!=MinPosition) {
		    Temp1=LineNumbers.elementAt(loopi);
		    Temp2=LineNumbers.elementAt(MinPosition);
		    // Each remove is followed by an insert at the same index, so the size never changes.
		    // MinPosition is never below loopi, so the first remove and insert leave MinPosition
		    // pointing at the same slot.
		    LineNumbers.removeElementAt(loopi);
		    LineNumbers.insertElementAt(Temp2, loopi);
		    LineNumbers.removeElementAt(MinPosition);
		    LineNumbers.insertElementAt(Temp1, MinPosition);
		}
	    }
	}

	Sorted=true;
    }
}
