package com.valredor.DataHandlers.swift.pimovm;

/**
 * PIMOCompilationException describes exceptions that resulted from the process
 * of loading a Program.
 */
public class PIMOCompilationException extends PIMOException {
	/**
	 * Creates a new compilation Exception without a message.
	 */
	public PIMOCompilationException(){super();}
	
	/**
	 * Create a new compilation Exception with a message.
	 */
	public PIMOCompilationException(String msg){super(msg);}
	
	/**
	 * Creates a new PIMO compilation Exception, the value of trace determines
	 * if any trace info will be carried with the new Exception
	 * @param copyTarget the Exception that is being copied
	 * @param trace indicate of any trace info should be carried along 
	 */
  public PIMOCompilationException(PIMOException copyTarget, boolean trace){
  	// The no-argument super() has already recorded a trace here. With trace=true, copyTarget's
  	// trace replaces it.
  	super();
		if (trace){
		  // This assigns the same StringBuffer as copyTarget, so later appends show up in both
		  // exceptions.
		  message = copyTarget.message;
		  stackTraceInfo = copyTarget.stackTraceInfo;
		}
		else{
			message = copyTarget.message;
		}
  }
  
  /**
	 * Creates a new PIMOCompilationException from a Throwable object, taking over
	 * its message.
	 * @param copyTarget the Exception that you wanted to copy from
	 * @param trace true if you want to carry along its stack trace
	 */
	public PIMOCompilationException(Throwable copyTarget, boolean trace){
		super();
		// A null cause message is appended as the text "null".
		message.append(copyTarget.getMessage());
		if (trace){
			getStackTrace(copyTarget);
		}
	}
}
