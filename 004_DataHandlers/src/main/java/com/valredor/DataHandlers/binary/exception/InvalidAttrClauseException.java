package com.valredor.DataHandlers.binary.exception;

/**
 * Thrown to indicate that the Attribute Type in the 
 * MetaData has an invalid or unsupported type
 * 
 */
public class InvalidAttrClauseException extends Exception 
{

    /**
     * Constructs a new InvalidAttrClauseException with no detail message.
     */
    public InvalidAttrClauseException() {
    	super();
	}
	
    /**
     * Constructs a new InvalidAttrClauseException with the specified detail message.
     * 
     * @param detail
     *          The Message of the Exception
     */
	public InvalidAttrClauseException(String detail) {
		// Checked exception. The detail is returned by getMessage(); no constructor accepts a
		// cause, so the underlying stack trace is not chained.
		super(detail);
	}

}
