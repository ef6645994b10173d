/*
 * Checked exception with optional detail message, passed to Exception.
 */
package com.valredor.DataHandlers.Exceptions;

public class CW_SubscriptionException extends java.lang.Exception {
	public CW_SubscriptionException() {
		super();
	}
	public CW_SubscriptionException(String s) {
		super(s);
	}
}
