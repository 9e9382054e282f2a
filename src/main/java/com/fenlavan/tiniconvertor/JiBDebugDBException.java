package com.fenlavan.tiniconvertor;

/**
 * The <tt>JiBDebugDBException</tt> class is an exception subclass for JiBDebugDB classes.
 */
public class JiBDebugDBException extends Exception
{
	/**
	 * Both constructors are package-private, so only classes in this package can create this
	 * exception.
	 */
	String reason;
	/**
	 * Construct a JiBDebugDBException with an unknown reason
	 */
	JiBDebugDBException()
	{
		// Used when there is no detail to give, as in the lookup methods of JiBDebugDB.
		reason = new String("Unknown JiB Debug Database Exception.");
	}
	/**
	 * Construct a JiBDebugDBException with a more detailed error message
	 */
	JiBDebugDBException(String s)
	{
		reason = new String(s);
	}
	/**
	 * generate a String representation of this exception
	 */
	public String toString()
	{
		return new String(reason);
	}
}
