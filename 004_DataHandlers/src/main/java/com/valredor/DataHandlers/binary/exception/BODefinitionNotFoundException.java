package com.valredor.DataHandlers.binary.exception;

/**
 * Thrown to indicate that a Business Object Definition with the specified 
 * name is not found.
 * 
 */
public class BODefinitionNotFoundException extends Exception {

    /**
     * A public static constant that plays no part in how the exception behaves.
     */
    public static final String COPYRIGHT = "(C) Copyright Sample Works Ltd. 2002."; 

    /**
     * Constructs a new BODefinitionNotFoundException.
     */
    public BODefinitionNotFoundException(){
        super();
    }
    
    /**
     * Constructs a new BODefinitionNotFoundException with the specified detail message.
     * 
     * @param detail
     *          The Message of the Exception
     */
    public BODefinitionNotFoundException(String detail){
        // Checked, so throwers must declare it. The detail message is the only context carried; no
        // cause is kept.
        super(detail);
    }

}
