/*
 * Holds one PC value and its source line number; DBMethodItem sorts lists of these by PC.
 */
package com.fenlavan.tiniconvertor;

class DBLineNumber {
    public int PC, LineNumber;

    DBLineNumber(int PC, int LineNumber) { this.PC=PC; this.LineNumber=LineNumber; }
}
