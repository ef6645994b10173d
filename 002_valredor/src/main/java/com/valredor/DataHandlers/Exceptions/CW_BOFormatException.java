/*
 * Checked exception with optional detail message, passed to Exception.
 */
package com.valredor.DataHandlers.Exceptions;

public class CW_BOFormatException extends java.lang.Exception {
	public CW_BOFormatException() {
		super();
	}
	public CW_BOFormatException(String s) {
		super(s);
	}
}
