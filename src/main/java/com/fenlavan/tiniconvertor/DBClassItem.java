/*
 * Keeps one class's record for the database: name, superclass, tag, optional source file name, and
 * ordered lists of methods, native methods, instance fields, static fields and interfaces. Each
 * Add call appends to a Vector, and most also index the new item in a Hashtable. Overloads that
 * take a boolean instead of a tag number items from per-kind counters. Lookups from a name to a
 * tag use the hashtables where one exists; lookups from a tag back to a name or descriptor scan
 * the Vectors. Any lookup that finds nothing throws JiBDBException.
 */
package com.fenlavan.tiniconvertor;

import java.util.Hashtable;
import java.util.Vector;

public class DBClassItem {
    /**
     * SourceFile stays null unless the four-argument constructor or setSourceFileName supplies it.
     */
    private String Name, SuperClass, SourceFile;
    /**
     * The Next*Tag counters hand out sequential tags for the overloads that take no tag, and a
     * wide field uses up two numbers.
     */
    private int Tag, NextMethodTag, NextInstanceFieldTag, NextStaticFieldTag, NextInterfaceTag;
    /**
     * The Vectors keep insertion order, which the tag-to-name scans and the string arrays below
     * follow.
     */
    private Vector Methods, NativeMethods, InstanceFields, StaticFields, Interfaces;

    // INSTANT ACCESS
    private Hashtable hashtableMethods, hashtableInstanceFields, hashtableStaticFields;

    // performance cheat
    private String [] cachedMethodDispatchStrings;

    public DBClassItem(String Name, String SuperClass, int Tag) {
	this.SourceFile=null;
	// new String throws NullPointerException on a null argument, so Name and SuperClass must be
	// non-null.
	this.Name=new String(Name);
	this.SuperClass=new String(SuperClass);
	this.Tag=Tag;
	this.NextMethodTag=0;
	this.NextInstanceFieldTag=0;
	this.NextStaticFieldTag=0;
	this.NextInterfaceTag=0;

	this.Methods = new Vector();
	this.hashtableMethods = new Hashtable();

	this.NativeMethods= new Vector();

	this.InstanceFields = new Vector();
	this.hashtableInstanceFields = new Hashtable();

	this.StaticFields = new Vector();
	this.hashtableStaticFields = new Hashtable();

	this.Interfaces = new Vector();
    }

    public DBClassItem(String Name, String SuperClass, int Tag, String SourceFile) {
	this(Name, SuperClass, Tag);
	this.SourceFile=new String(SourceFile);
    }

    /**
     * Takes the tag as given and does not advance NextInstanceFieldTag.
     */
    public void AddInstanceField(String name, String descriptor, int Tag) {
	DBItem newField=new DBItem(name, descriptor, Tag);
	InstanceFields.addElement(newField);
	hashtableInstanceFields.put(name, newField);
    }

    /**
     * Example: adding an int, then a long, then an int gives tags 0, 1 and 3, because the long
     * also uses number 2.
     */
    public void AddInstanceField(String name, String descriptor, boolean isWide) {
	DBItem newField=new DBItem(name, descriptor, NextInstanceFieldTag);
	InstanceFields.addElement(newField);
	hashtableInstanceFields.put(name, newField);
	NextInstanceFieldTag++;
	if(isWide) NextInstanceFieldTag++;
    }

    /**
     * Interfaces added here are numbered 0, 1, 2 in the order they arrive; the tagged overload
     * does not advance this counter.
     */
    public void AddInterface(String Name) {
	DBItem newInterface=new DBItem(Name, NextInterfaceTag);
	Interfaces.addElement(newInterface);
	NextInterfaceTag++;
    }

    public void AddInterface(String Name, int Tag) {
	DBItem newInterface=new DBItem(Name, Tag);
	Interfaces.addElement(newInterface);
    }

    /**
     * Linear scan that matches name and descriptor together. Only the first matching method
     * receives the entry, and a miss throws.
     */
    public void AddLineNumbers(String MethodName, String descriptor, int PC, int LineNumber) throws JiBDBException {
	int loop;
	DBMethodItem tempItem;

	for(loop=0;loop<Methods.size();loop++) {
	    tempItem=(DBMethodItem)Methods.elementAt(loop);
	    if ( (tempItem.Name).equals(MethodName) && (tempItem.Name2).equals(descriptor)) {
		tempItem.AddLineNumbers(PC, LineNumber);
		return;
	    } // if
	} // for

    	throw new JiBDBException("Method \"" + MethodName + "\" not found in JiBDB");
    }

    /**
     * Appends to Methods only, with no hashtableMethods entry. getMethodTag therefore does not
     * find this method, while the scans of Methods do.
     */
    public DBMethodItem AddMethod(String name, String descriptor, int Tag) {
	DBMethodItem newMethod;
	newMethod=new DBMethodItem(name, descriptor, Tag);
	Methods.addElement(newMethod);
	return newMethod;
    }

    /**
     * Indexed under name followed by descriptor; for example "run" and "()V" give the key
     * "run()V", the same key getMethodTag builds.
     */
    public DBMethodItem AddMethod(String name, String descriptor, int Tag, boolean isSynchronized) {
	DBMethodItem newMethod;
	newMethod=new DBMethodItem(name, descriptor, Tag, isSynchronized);
	Methods.addElement(newMethod);
	hashtableMethods.put(name + descriptor, newMethod);
	return newMethod;
    }

    /**
     * Takes NextMethodTag and advances it by one; methods have no wide case.
     */
    public DBMethodItem AddMethod(String name, String descriptor, boolean isSynchronized) {
	DBMethodItem newMethod=null;
	newMethod=new DBMethodItem(name, descriptor, NextMethodTag, isSynchronized);
	Methods.addElement(newMethod);
	hashtableMethods.put(name + descriptor, newMethod);
	NextMethodTag++;
	return newMethod;
    }

    /**
     * The duplicate check compares names only, so a second native with the same name but a
     * different descriptor also throws.
     */
    public void AddNativeMethod(String name, String descriptor, int Tag) throws JiBDBException {
	DBMethodItem newNativeMethod;
	int loop;
	boolean found;

	found=false;
	for(loop=0;loop<NativeMethods.size();loop++) {
	    if(name.equals(((DBMethodItem)NativeMethods.elementAt(loop)).Name)) {
		found=true;
		break;
	    } // if
	} // for
	if(found==false) {
	    newNativeMethod=new DBMethodItem(name, descriptor, Tag);
	    NativeMethods.addElement(newNativeMethod);
	} else
	    throw new JiBDBException("duplicate native method " + name + " in DBClassItem::AddNativeMethod()");
    }

    public void AddStaticField(String Name, String descriptor, int Tag) {
	DBItem newField;
	newField=new DBItem(Name, descriptor, Tag);
	StaticFields.addElement(newField);
	hashtableStaticFields.put(Name, newField);
    }

    /**
     * Counts numbers the same way as AddInstanceField but on a separate counter, so static and
     * instance tags both start at 0.
     */
    public void AddStaticField(String Name, String descriptor, boolean isWide) {
	DBItem newField;
	newField=new DBItem(Name, descriptor, NextStaticFieldTag);
	StaticFields.addElement(newField);
	hashtableStaticFields.put(Name, newField);
	NextStaticFieldTag++;
	if(isWide) NextStaticFieldTag++;
    }

    public String [] getCachedMethodDispatchStrings() {
	return cachedMethodDispatchStrings;
    }

    /**
     * Hashtable lookup by field name alone; a missing name throws rather than returning a
     * sentinel.
     */
    public int getInstanceFieldTag(String name) throws JiBDBException {
	Object o=hashtableInstanceFields.get(name);
	if (o!=null) return ( ((DBItem)o).Tag );
	throw new JiBDBException("Instance Field \"" + name + "\" not found in JiBDB");
    }

    /**
     * Returns the field itself, so a caller's changes alter this list without updating the
     * matching hashtable.
     */
    public Vector getInstanceFieldsVector() {
    	return InstanceFields;
    }

    public Vector getInterfacesVector() {
    	return Interfaces;
    }

    /**
     * Finds only methods added through the overloads that fill hashtableMethods.
     */
    public int getMethodTag(String name, String descriptor) throws JiBDBException {
	Object o=hashtableMethods.get(name + descriptor);
	if (o!=null) return ( ((DBMethodItem)o).Tag );
	throw new JiBDBException("Method \"" + name + "\" not found in JiBDB");
    }

    public Vector getMethodsVector() {
    	return Methods;
    }

    public String getName() {
    	return Name;
    }

    public Vector getNativeMethodsVector() {
    	return NativeMethods;
    }

    public String getSourceFileName() {
	return SourceFile;
    }

    public int getStaticFieldTag(String name) throws JiBDBException
    {
	Object o=hashtableStaticFields.get(name);

   	if (o!=null) return ((DBItem)o).Tag;

	throw new JiBDBException("Static Field \"" + name + "\" not found in JiBDB for class "
				 + Name);
    }

    public Vector getStaticFieldsVector() {
    	return StaticFields;
    }

    public String getSuperClass() {
    	return SuperClass;
    }

    public int getTag() {
    	return Tag;
    }

    /**
     * Reverse lookup by linear scan; returns the descriptor of the first field whose tag matches.
     */
    public String instanceFieldDescriptorFromNumber(int Tag) throws JiBDBException {
	int loop;
	DBItem tempItem;

	for(loop=0;loop<InstanceFields.size();loop++) {
	    tempItem=(DBItem)InstanceFields.elementAt(loop);
	    if(tempItem.Tag==Tag) return tempItem.Name2;
	} // for

	throw new JiBDBException("Instance Field \"" + Tag + "\" not found in JiBDB");
    }

    public String instanceFieldNameFromNumber(int Tag) throws JiBDBException {
	int loop;
	DBItem tempItem;

	for(loop=0;loop<InstanceFields.size();loop++) {
	    tempItem=(DBItem)InstanceFields.elementAt(loop);
	    if(tempItem.Tag==Tag) return tempItem.Name;
	} // for

	throw new JiBDBException("Instance Field \"" + Tag + "\" not found in JiBDB");
    }

    /**
     * Names come back in insertion order; a class with no interfaces gives an empty array.
     */
    public String[] interfaceStrings() throws JiBDBException {
	String returnStrings[];
	int loop;

	returnStrings = new String[Interfaces.size()];

	for(loop = 0; loop < Interfaces.size(); loop++) {
	    returnStrings[loop]=((DBItem)Interfaces.elementAt(loop)).Name;
	}
	return returnStrings;
    }

    /**
     * The first interface whose name matches supplies the tag.
     */
    public int interfaceTag(String name) throws JiBDBException {
	DBItem tempItem;
	for(int loop=0;loop<Interfaces.size();loop++) {
	    tempItem=(DBItem)Interfaces.elementAt(loop);
	    if(tempItem.Name.equals(name)) return tempItem.Tag;
	}

	throw new JiBDBException("Interface Method \"" + name + "\" not found in JiBDB");
    }

    /**
     * The name must be the method name and descriptor joined, because nativeMethodObject compares
     * it against Name + Name2. A lookup failure becomes false.
     */
    public boolean isNative(String name) {
	try { nativeMethodObject(name); return true; } catch(JiBDBException jibdbe) { }
	return false;
    }

    /**
     * Takes the same joined name-and-descriptor form as isNative; an unknown method reads as not
     * synchronized.
     */
    public boolean isSynchronized(String name) {
	try { return methodObject(name).isSynchronized; } catch(JiBDBException jibdbe) { }
	return false;
    }

    /**
     * Linear scan by tag; the first method with that tag is returned.
     */
    private DBMethodItem methodObject(int Tag) throws JiBDBException {
	DBMethodItem tempItem = null;
	int loop;

	for(loop=0;loop<Methods.size();loop++) {
	    tempItem=(DBMethodItem)Methods.elementAt(loop);
	    if (tempItem.Tag==Tag) return tempItem;
	}

	throw new JiBDBException("Class Object for \"" + Tag + "\" not found");
    }

    private DBMethodItem methodObject(String name) throws JiBDBException {
	DBMethodItem tempItem = null;
	int loop;

	for(loop=0;loop<Methods.size();loop++) {
	    tempItem=(DBMethodItem)Methods.elementAt(loop);
	    if ( ((tempItem.Name) + (tempItem.Name2)).equals(name)) return tempItem;
	}

	throw new JiBDBException("Method Object for \"" + name + "\" not found");
    }

    /**
     * Each entry is the name followed by the descriptor, e.g. "main([Ljava/lang/String;)V", in the
     * order of Methods.
     */
    public String[] methodStrings() throws JiBDBException {
	DBMethodItem tempItem;
	String returnStrings[];
	int loop;

	returnStrings = new String[Methods.size()];

	for(loop = 0; loop < Methods.size(); loop++) {
	    tempItem=(DBMethodItem)Methods.elementAt(loop);
	    returnStrings[loop]= tempItem.Name + tempItem.Name2;
	}

	return returnStrings;
    }

    private DBMethodItem nativeMethodObject(String name) throws JiBDBException {
	DBMethodItem tempItem = null;
	int loop;

	for(loop=0;loop<NativeMethods.size();loop++) {
	    tempItem=(DBMethodItem)NativeMethods.elementAt(loop);
	    if ( (tempItem.Name + tempItem.Name2).equals(name)) return tempItem;
	}

	throw new JiBDBException("Method Object for \"" + name + "\" not found");
    }

    /**
     * Compares name and descriptor separately, whereas nativeMethodObject compares the joined
     * string.
     */
    public int nativeMethodTag(String name, String descriptor) throws JiBDBException {
	int loop;
	DBMethodItem tempItem;

	for(loop=0;loop<NativeMethods.size();loop++) {
	    tempItem=(DBMethodItem)NativeMethods.elementAt(loop);
	    if ( (tempItem.Name.equals(name)) && (tempItem.Name2.equals(descriptor)) ) return tempItem.Tag;
	}
	
	throw new JiBDBException("Native Method \"" + name + descriptor + "\" not found in JiBDB");
    }

    public void setCachedMethodDispatchStrings(String [] value) {
	cachedMethodDispatchStrings = value;
    }

    public void setSourceFileName(String SourceFile) {
	this.SourceFile=new String(SourceFile);
    }

    public void setTag(int Tag) {
	this.Tag=Tag;
    }

    /**
     * Same scan as instanceFieldDescriptorFromNumber, run over StaticFields.
     */
    public String staticFieldDescriptorFromNumber(int Tag) throws JiBDBException {
	int loop;
	DBItem tempItem;

	for(loop=0;loop<StaticFields.size();loop++) {
	    tempItem=(DBItem)StaticFields.elementAt(loop);
	    if(tempItem.Tag==Tag) return tempItem.Name2;
	} // for

	throw new JiBDBException("Static Field \"" + Tag + "\" not found in JiBDB");
    }

    public String staticFieldNameFromNumber(int Tag) throws JiBDBException {
	int loop;
	DBItem tempItem;

	for(loop=0;loop<StaticFields.size();loop++) {
	    tempItem=(DBItem)StaticFields.elementAt(loop);
	    if(tempItem.Tag==Tag) return tempItem.Name;
	} // for

	throw new JiBDBException("Static Field \"" + Tag + "\" not found in JiBDB");
    }
}
