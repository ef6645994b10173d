package com.valredor.DataHandlers.soap.exceptions;

/**
 * SOAP data handler exception class
 */
public class DuplicateMOException extends Exception
{

	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public DuplicateMOException() {
	  super();
	}

	public DuplicateMOException(String msg) {
	  super(msg);
	}
}
