/*
 * Checked exception with an optional message and no added behavior.
 */
package com.valredor.DataHandlers.swift.exceptions;

public class SWIFTFormatException  extends Exception  {

	public SWIFTFormatException()
	{
		super();
	}

	public SWIFTFormatException(String s)
	{
		super(s);
	}
}
