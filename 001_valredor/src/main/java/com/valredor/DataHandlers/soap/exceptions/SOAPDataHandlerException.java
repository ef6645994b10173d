package com.valredor.DataHandlers.soap.exceptions;

/**
 * SOAP data handler exception class
 */
public class SOAPDataHandlerException extends Exception
{

	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public SOAPDataHandlerException() {
	  super();
	}

	public SOAPDataHandlerException(String msg) {
	  super(msg);
	}
}
