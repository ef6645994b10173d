/*
 * Keeps meta-object settings for turning business objects into SOAP, keyed by business object name
 * and verb with case ignored. addConfigMO trims and validates an entry, then uses getConfigMO to
 * reject a second entry with the same key.
 */
package com.valredor.DataHandlers.soap;

import com.valredor.DataHandlers.soap.exceptions.DuplicateMOException;
import com.valredor.DataHandlers.soap.exceptions.InvalidMOException;

public class BOToSOAPMOList extends MOList{
    public void addConfigMO(ConfigMO mo)
      throws DuplicateMOException, InvalidMOException
    {
    	String errorStr = null;
    	String name = "Meta-object: " + mo.moName;
    	
    	// Check that all fields are non-empty
    	mo.trim(); // Remove leading/trailing white-space
    	
    	if(mo.boName.length() <= 0) {
    		errorStr = "SOAP BO name not specified.";
    	}
    	else if(mo.boVerb.length() <= 0) {
    		errorStr = "SOAP BO Verb not specified.";
    	}
    	else if(mo.bodyNS.length() <= 0) {
    		errorStr = "SOAP body name-space not specified.";
    	}
		// Only the first missing field is reported, checked in the order name, verb, namespace.
		if (errorStr != null)
			throw new InvalidMOException(name + errorStr);

    	// Check for duplication
    	if (getConfigMO(mo.boName, mo.boVerb) == null) {
    	    list.addElement(mo);
    	} else {
    		throw new DuplicateMOException(name + " Duplicate entries found for bo name: " +
		               mo.boName + " verb: " + mo.boVerb);
    	}
		}

	public ConfigMO getConfigMO(String boName, String boVerb) {
		int count = list.size();
		ConfigMO mo;
		// Null arguments match entries whose field is empty.
		if (boName == null) boName = "";
		if (boVerb == null) boVerb = "";
		for (int i =0; i < count; i++) {
			mo = (ConfigMO)list.elementAt(i);
			if ( (mo.boName.compareToIgnoreCase(boName) == 0) && 
				 (mo.boVerb.compareToIgnoreCase(boVerb) == 0) ) {
				return mo;
			}
		}
		return null;
	}
}
