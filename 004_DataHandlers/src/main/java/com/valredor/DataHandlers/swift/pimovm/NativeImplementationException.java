package com.valredor.DataHandlers.swift.pimovm;

/**
 * NativeImplementationException describes Exceptions
 * thrown by native static calls
 */
public class NativeImplementationException extends PIMOException {
	/**
	 * Create a new Exception without message.
	 */
	public NativeImplementationException(){ super();}

	/**
	 * Create a new Exception with message and stack trace.
	 * @param msg the message
	 */
	public NativeImplementationException(String msg){ super(msg);}

	/**
	 * Create a new Exception copied from another one.
	 * You can specify whether you want to carry along the stack
	 * or not.
	 * @param copyTarget the Exception that you wanted to copy from
	 * @param trace true if you want to carry along stack trace
	 */
  public NativeImplementationException(PIMOException copyTarget, boolean trace){
	  // super() has already recorded this constructor's own stack trace. Only trace=true swaps it
	  // for the trace of copyTarget.
	  super();
		if (trace){
		  // The message buffer is shared with copyTarget, not copied, so appending to either
		  // exception changes both.
		  message = copyTarget.message;
		  stackTraceInfo = copyTarget.stackTraceInfo;
		}
		else{
			message = copyTarget.message;
		}
  }

  /**
	 * Create a new Exception from a Throwable, taking over its message.
	 * You can specify if you want to carry along its stack trace or not.
	 * @param copyTarget the Exception that you wanted to copy from
	 * @param trace true if you want to carry along stack trace
	 */
	public NativeImplementationException(Throwable copyTarget, boolean trace){
		super();
		// A null cause message is appended as the text "null".
		message.append(copyTarget.getMessage());
		if (trace){
			// The cause's trace is added after this exception's own recorded trace.
			getStackTrace(copyTarget);
		}
	}
	
}
