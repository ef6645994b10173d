package com.valredor.DataHandlers.soap.exceptions;

/**
 * SOAP data handler exception class
 */
public class InvalidMOException extends Exception
{

	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public InvalidMOException() {
	  super();
	}

	public InvalidMOException(String msg) {
	  super(msg);
	}
}
