/*
 * Holds the SOAP-to-BO meta-objects, keyed by SOAP body namespace and body name compared without
 * regard to case. Body namespace, body name, BO name and verb must all be present.
 */
package com.valredor.DataHandlers.soap;

import com.valredor.DataHandlers.soap.exceptions.DuplicateMOException;
import com.valredor.DataHandlers.soap.exceptions.InvalidMOException;

public class SOAPToBOMOList extends MOList
{
    public void addConfigMO(ConfigMO configMO)
        throws DuplicateMOException, InvalidMOException
    {
        String message = null;        		
        String invalidMoNm = "Meta-object: " + configMO.moName;
        
        // Unlike the BO-to-SOAP list, this method does not call trim(). The fields must already be
        // non-null, for example after setConfigMO, or length() throws NullPointerException.
        if (configMO.bodyNS.length() == 0)
            message =  " SOAP body namespace not specified.";
        else if (configMO.bodyName.length() == 0)
            message =  " SOAP body name not specified.";
        else if (configMO.boName.length() == 0)
            message =  "SOAP BO name not specified.";
        else if (configMO.boVerb.length() == 0)
            message =  "SOAP BO Verb not specified.";
			
        if (message != null)
            throw new InvalidMOException(invalidMoNm + message);

       // check for duplicate entry 
       if (getConfigMO(configMO.bodyNS, configMO.bodyName) == null)
       {
           list.addElement(configMO);
       }
       else
       {
           String s = invalidMoNm 
               + " Duplicate entries found for Body Namespace: " 
               + configMO.bodyNS
               + " body-name: " + configMO.bodyName;         
           throw new DuplicateMOException(s);
       }
    }

    public ConfigMO getConfigMO(String bodyNS, String bodyName)
    {
        int listSize = list.size();
        ConfigMO cfgMO = null, tempObj;
        // Returns the first entry whose namespace and body name both match ignoring case, or null.
        for (int i = 0; i < listSize && cfgMO == null; i++)
        {
            tempObj = (ConfigMO)list.elementAt(i);
            if (tempObj.bodyNS.compareToIgnoreCase(bodyNS) == 0 && 
                tempObj.bodyName.compareToIgnoreCase(bodyName) == 0)
            {
                //found the matching object
                cfgMO = tempObj;
                break; //no point continue, get-out
            }
        }

        return cfgMO;
    }
}
