/*
 * Signals failures while programs run, built from a message, a Throwable's message, or another
 * PIMOException with or without its recorded trace.
 */
package com.valredor.DataHandlers.swift.pimovm;

/**
 * ProcessorInternalException describes exceptions raised inside the processor.
 */
public class ProcessorInternalException extends PIMOException {
	public ProcessorInternalException(){super();}
	public ProcessorInternalException(String msg){super(msg);}
  public ProcessorInternalException(Throwable copyTarget, boolean trace){
  	super();
		message.append(copyTarget.getMessage());
		if (trace){
			getStackTrace(copyTarget);
		}
  }
  
  public ProcessorInternalException(PIMOException copyTarget, boolean trace){
  	super();
		// Assigns the same StringBuffer, so later appends show in both exceptions.
		message = copyTarget.message;
		if (trace){
			stackTraceInfo = copyTarget.stackTraceInfo;
		}
  }
}
