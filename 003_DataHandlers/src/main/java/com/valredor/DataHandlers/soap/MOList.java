package com.valredor.DataHandlers.soap;

import com.valredor.DataHandlers.soap.exceptions.DuplicateMOException;
import com.valredor.DataHandlers.soap.exceptions.InvalidMOException;

import java.util.Vector;

/**
* Holds the list of ConfigMO
*/
public abstract class MOList{
    //list of ConfigMO
    protected Vector list;

    // Add the mo into the list
    abstract public void addConfigMO(ConfigMO mo) throws DuplicateMOException, InvalidMOException;
    /**
     * Each subclass uses its own pair of keys: BO name and verb, or body namespace and body name.
     */
    abstract public ConfigMO getConfigMO(String bodyName, String bodyNamespace);
    public MOList() {
		list = new Vector();    
	}
}
