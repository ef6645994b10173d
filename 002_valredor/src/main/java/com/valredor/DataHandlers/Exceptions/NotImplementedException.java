/*
 * Checked error; Main catches it from getByteArrayFromBO to report a handler that writes nothing.
 */
package com.valredor.DataHandlers.Exceptions;

public class NotImplementedException extends Exception {
	public NotImplementedException() {
		super();
	}
	public NotImplementedException(String s) {
		super(s);
	}
}
