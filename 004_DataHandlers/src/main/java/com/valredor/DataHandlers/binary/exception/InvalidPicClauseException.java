package com.valredor.DataHandlers.binary.exception;

/**
 * Thrown to indicate that the Application Specific 
 * Information is invalid
 * 
 */
public class InvalidPicClauseException extends Exception 
{

    /**
     * Constructs a new InvalidPicClauseException with no detail message.
     */
    public InvalidPicClauseException() {
    	super();
	}
	
    /**
     * Constructs a new InvalidPicClauseException with the specified detail message.
     * 
     * @param detail
     *          The Message of the Exception
     */
	public InvalidPicClauseException(String detail) {
		// Checked exception. The detail message is the only context carried; there is no cause
		// constructor.
		super(detail);
	}

}
