/*
 * Holds the BO-to-SOAP meta-objects, keyed by business object name and verb compared without
 * regard to case. Entries must have a BO name, verb and body namespace, and a second entry with
 * the same name and verb is rejected.
 */
package com.valredor.DataHandlers.soap;

import com.valredor.DataHandlers.soap.exceptions.DuplicateMOException;
import com.valredor.DataHandlers.soap.exceptions.InvalidMOException;

public class BOToSOAPMOList extends MOList
{
    public void addConfigMO(ConfigMO configMO)
        throws DuplicateMOException, InvalidMOException
    {
        String message = null;
        String invalidMoNm = "Meta-object: " + configMO.moName;

        // Turns null fields into empty strings, so the length checks below see "" rather than
        // null. The body name is not required in this direction.
        configMO.trim();
        if (configMO.boName.length() <= 0) 
            message = "SOAP BO name not specified.";
        else if (configMO.boVerb.length() <= 0) 
            message = "SOAP BO Verb not specified.";
        else if (configMO.bodyNS.length() <= 0) 
            message = "SOAP body name-space not specified.";
			
        // Only the first missing field, checked in the order name, verb, namespace, is reported.
        if (message != null)
            throw new InvalidMOException(invalidMoNm + message);

        // check for duplicate entry 
        if (getConfigMO(configMO.boName, configMO.boVerb) == null)
        {
            list.addElement(configMO);
        }
        else
        {
            String s = invalidMoNm 
                + " Duplicate entries found for bo name: " + configMO.boName
                + " verb: " + configMO.boVerb;
            throw new DuplicateMOException(s);
        }
    }
    
    public ConfigMO getConfigMO(String boName, String boVerb)
    {

        int listSize = list.size();
        ConfigMO cfgMO = null, tempObj;
        // Returns the first match, or null when none matches or the list is empty.
        for (int i = 0; i < listSize && cfgMO == null; i++)
        {
            tempObj = (ConfigMO)list.elementAt(i);
            if (tempObj.boName.compareToIgnoreCase(boName) == 0 &&
                tempObj.boVerb.compareToIgnoreCase(boVerb) == 0)
            {
                //found the matching object
                cfgMO = tempObj;
                break; //no point continue, get-out
            }
        } //for

        return cfgMO;
    }

}
