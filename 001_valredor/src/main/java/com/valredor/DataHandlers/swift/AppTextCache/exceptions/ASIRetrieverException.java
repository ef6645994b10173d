/*
 * Checked exception that carries only a message string, with no wrapped cause.
 */
package com.valredor.DataHandlers.swift.AppTextCache.exceptions;

public class ASIRetrieverException extends Exception {
	public ASIRetrieverException() {
		super();
	}

	public ASIRetrieverException(String message) {
		super(message);
	}
}
