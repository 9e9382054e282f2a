/*
 * Generic record of a name, up to two further strings and an integer tag; each string is copied.
 */
package com.fenlavan.tiniconvertor;

class DBItem {
    String Name, Name2, Name3;
    int Tag;

    DBItem(String Name, int Tag) {
	this.Name=new String(Name);
	// Items built without a second string get "__" here, and Name3 stays null except in the
	// four-argument form.
	this.Name2=new String("__");
	this.Tag=Tag;
    }

    DBItem(String Name, String Name2, int Tag) {
	this.Name=new String(Name);
	this.Name2=new String(Name2);
	this.Tag=Tag;
    }

    DBItem(String Name, String Name2, String Name3, int Tag) {
	this.Name=new String(Name);
	this.Name2=new String(Name2);
	this.Name3=new String(Name3);
	this.Tag=Tag;
    }
}
