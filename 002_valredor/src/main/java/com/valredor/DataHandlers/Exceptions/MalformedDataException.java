/*
 * Checked error from getBOName, e.g. when NameHandlerClass cannot be created as a NameHandler.
 */
package com.valredor.DataHandlers.Exceptions;

public class MalformedDataException extends Exception {
	public MalformedDataException(String s) {
		super(s);
	}
}
