/*
 * Pairs a name, copied into a new String, with an integer tag.
 */
package com.fenlavan.tiniconvertor;

class DBFieldItem {
    String Name;
    int Tag;

    DBFieldItem(String Name, int Tag) {
	this.Name=new String(Name);
	this.Tag=Tag;
    }
}
