package com.valredor.DataHandlers.binary.exception;

/**
 * Thrown to indicate that the amount of data corresponding to 
 * an element in the application specific information is invalid.
 * 
 */
public class InvalidDataLengthException extends Exception 
{

    /**
     * Constructs a new InvalidDataLengthException with no detail message.
     */
    public InvalidDataLengthException() {
    	super();
	}
	
    /**
     * Constructs a new InvalidDataLengthException with the specified detail message.
     * 
     * @param detail
     *          The Message of the Exception
     */
	public InvalidDataLengthException(String detail) {
		// Checked, so throwers must declare it. The message should name the element, because no
		// cause is attached.
		super(detail);
	}

}
