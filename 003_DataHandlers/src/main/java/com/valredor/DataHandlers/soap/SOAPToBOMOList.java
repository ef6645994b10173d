/*
 * Keeps meta-object settings for mapping incoming SOAP bodies to business objects, keyed by body
 * namespace and body name with case ignored. addConfigMO validates an entry and uses getConfigMO
 * to refuse a duplicate key.
 */
package com.valredor.DataHandlers.soap;

import com.valredor.DataHandlers.soap.exceptions.DuplicateMOException;
import com.valredor.DataHandlers.soap.exceptions.InvalidMOException;

public class SOAPToBOMOList extends MOList {
    public void addConfigMO(ConfigMO mo) throws DuplicateMOException, InvalidMOException {
    	String errorStr = null;
    	String name = "Meta-object: " + mo.moName;
    	// Lengths are checked without trimming, so a value of only spaces passes. The first empty
    	// field is reported, in the order namespace, body name, BO name, verb.
    	if (mo.bodyNS.length() == 0)
    		errorStr = " SOAP body namespace not specified.";
    	else if (mo.bodyName.length() == 0)
    		errorStr = " SOAP body name not specified.";
    	else if (mo.boName.length() == 0)
    		errorStr = "SOAP BO name not specified.";
    	else if (mo.boVerb.length() == 0)
    		errorStr = "SOAP BO Verb not specified.";
		if (errorStr != null)
			throw new InvalidMOException(name + errorStr);
    	if (getConfigMO(mo.bodyNS, mo.bodyName) == null) {
    	    list.addElement(mo);
    	} else
    		throw new DuplicateMOException(name + " Duplicate entries found for Body Namespace: " +
		               mo.bodyNS + " body-name: " + mo.bodyName);
	}

	/* 
	This returns the ConfigMO whose body namespace and body name both match
	the arguments, ignoring case.
	*/
    public ConfigMO getConfigMO(String bodyNS, String bodyName) {
		int count = list.size();
		ConfigMO mo = null;
		// Null arguments match entries with an empty field, since they are compared as "".
		if (bodyNS == null) bodyNS = "";
		if (bodyName == null) bodyName = "";
		for (int i =0; i < count; i++) {
			mo = (ConfigMO)list.elementAt(i);
			if ( (mo.bodyNS.compareToIgnoreCase(bodyNS) == 0) && 
				     (mo.bodyName.compareToIgnoreCase(bodyName) == 0)  ) {
				return mo;
			}
		}
		return null;
	}
}
