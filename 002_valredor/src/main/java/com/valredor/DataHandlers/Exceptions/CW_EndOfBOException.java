/*
 * Checked exception with a no-argument constructor and a message one.
 */
package com.valredor.DataHandlers.Exceptions;

public class CW_EndOfBOException extends Exception {
	public CW_EndOfBOException() {
	}
	public CW_EndOfBOException(String s) {
		super(s);
	}
}
