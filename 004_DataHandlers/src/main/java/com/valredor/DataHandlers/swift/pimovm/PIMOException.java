package com.valredor.DataHandlers.swift.pimovm;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * PIMOException describes exceptions that could occur in parts of the pimo vm.
 * During compilation time if any exceptions raise, then PIMOCompilationException
 * will be thrown. Otherwise ProcessorInternalException will be thrown.
 */
public class PIMOException extends Exception {
	/**
	 * The message is a mutable buffer so callers can add context as the exception travels up the
	 * stack.
	 */
	protected StringBuffer message;
	protected String stackTraceInfo;

	/**
	 * Creates a new PIMOException without a message.
	 */
	public PIMOException() {
		super();
		message = new StringBuffer();
		// The trace is recorded when the exception is constructed, so it shows where it was
		// created rather than where it was thrown.
		captureStackTrace();
	}

	/**
	 * Creates a new PIMOException with a message.
	 * @param msg the message for the Exception
	 */
	public PIMOException(String msg) {
		super();
		message = new StringBuffer(msg);
		captureStackTrace();
	}

	/**
	 * Append new message with carraige return before it to this Exception's message.
	 * @param newMsg
	 */
	public void append(String newMsg) {
		append(newMsg,true);
	}
	
	/**
	 * Append a message before or after the current message, carraige return will
	 * be used to seperate the two messages.
	 * @param newMsg the new message for the Exception
	 * @param afterPrevMsg specifies if the newMsg is append after the current msg
	 * or otherwise.
	 */
	public void append(String newMsg, boolean afterPrevMsg) {
		if (message != null) {
			if (afterPrevMsg) {
				// The separator is "\n\r": a newline followed by a carriage return.
				message.append("\n\r");
				message.append(newMsg);
			} else {
				// For example, with the message "x", append("y", false) gives "y\n\rx".
				message.insert(0, newMsg + "\n\r");
			}
		}
		else{
			// This branch is reached only when a subclass has set message to null. newMsg then
			// becomes the whole message.
			message = new StringBuffer(newMsg);	
		}
	}

	/**
	 * @return the message of this Exception.
	 */
	public String getMessage() {
		return message.toString();
	}
	
	/**
	 * @return the string representation of this object
	 */
	public String toString() {
		return message.toString();
	}

	/**
	 * @return String representation of the recorded stack trace.
	 */
	public String getPIMOStackTrace() {
		return stackTraceInfo;
	}
 
	public void captureStackTrace() {
		getStackTrace(this);
	}
	
	public void getStackTrace(Throwable target){
			StringWriter temp = new StringWriter();
			target.printStackTrace(new PrintWriter(temp));
			// Each call adds to the stored trace instead of replacing it.
			stackTraceInfo = stackTraceInfo + temp.toString();
	}
}
