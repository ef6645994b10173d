package com.valredor.DataHandlers.binary.exception;

/**
 * Thrown to indicate that a Attribute corresponding 
 * to the name of the element in the format is not 
 * found in the BusinessObjectDefinition for which 
 * the CWFormatter and the CWParser have been initialized.
 * 
 */
public class AttributeNotFoundException extends Exception {
    /**
     * A public static constant, so it is part of the class's API, but it has no effect on how the
     * exception behaves.
     */
    public static final String COPYRIGHT = "(C) Copyright Sample Works Ltd. 2002."; 

    /**
     * Constructs a new AttributeNotFoundException.
     */
    public AttributeNotFoundException(){
        super();
    }

    /**
     * Constructs a new AttributeNotFoundException with the specified detail message.
     * 
     * @param detail
     *          The Message of the Exception
     */
    public AttributeNotFoundException(String detail){
        // Checked exception: any method that throws this must declare it. The detail becomes
        // getMessage(), and no cause can be attached.
        super(detail);
    }
}
