/*
 * Stores one local variable entry as given: start PC, length, name, descriptor and index.
 */
package com.fenlavan.tiniconvertor;

class DBLocalVariable {
    int PC, Length, Index;
    String Name, Descriptor;

    DBLocalVariable(int PC, int Length, String Name, String Descriptor, int Index) {
	this.PC=PC;
	this.Length=Length;
	this.Name=Name;
	this.Descriptor=Descriptor;
	this.Index=Index;
    }
}
