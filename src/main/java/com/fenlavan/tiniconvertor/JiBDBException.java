package com.fenlavan.tiniconvertor;

/**
 * The <tt>JiBDBException</tt> class is an exception for JiB database errors.
 */
public class JiBDBException extends Exception
{
	/**
	 * Set by both constructors; it replaces the message toString() would normally give.
	 */
	String reason;
	/**
	 * Construct a JiBDBException with an unknown reason
	 */
	public JiBDBException()
	{
		reason = new String("Unknown JiB Database Exception.");
	}
	/**
	 * Construct a JiBDBException with a more detailed error message
	 */
	public JiBDBException(String s)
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
