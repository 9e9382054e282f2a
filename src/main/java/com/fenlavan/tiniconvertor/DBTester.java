/*
 * Command-line round trip: loads a database file, prints its dump to standard output, then saves
 * it to a second file.
 */
package com.fenlavan.tiniconvertor;

import java.io.PrintWriter;

class DBTester {
    public DBTester(String inputFile, String outputFile) {
	JiBDB theJiBDB=new JiBDB();
	PrintWriter theOutput;

	// A load or save failure ends the process with status 1; a full run ends with status 0 from
	// main.
	try { theJiBDB.LoadDB(inputFile); } catch(JiBDBException jibdbe) { jibdbe.toString(); System.exit(1); }

	theOutput=new PrintWriter(System.out);

	theJiBDB.DumpDB(theOutput);

	theOutput.flush();

	try { theJiBDB.SaveDB(outputFile); } catch(JiBDBException jibdbe) { jibdbe.toString(); System.exit(1); }
    }

    public static void main(String Arguments[]) {
	if(Arguments.length!=2) {
	    System.out.println("USAGE: DBTester <infile> <outfile>");
	    System.exit(1);
	}

	new DBTester(Arguments[0], Arguments[1]);

	System.exit(0);
    }
}
