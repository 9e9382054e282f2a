/*
 * Feeds bytes into a CRC32 checksum and renders the result as eight uppercase hex digits.
 */
package com.fenlavan.tiniconvertor;

import java.util.zip.CRC32;

class DBHash {
    CRC32 HashValue;

    public DBHash() {
	HashValue=new CRC32();
    }

    public String getHash() {
	String theString="";
	long tempLong;

	tempLong=HashValue.getValue();
	theString=theString + Long.toHexString(tempLong);

	while(theString.length()<8) theString="0" + theString;
	return theString.toUpperCase();
    }

    public void hashByte(byte theByte) { HashValue.update(theByte); }
}
