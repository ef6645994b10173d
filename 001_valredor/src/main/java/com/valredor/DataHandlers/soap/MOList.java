/*
 * Base for the two meta-object lists: it holds ConfigMO entries in a Vector, and each subclass
 * decides which fields are required and which pair of fields forms the lookup key. A ConfigMO is
 * usually filled from a meta-object business object's default attribute values and then trimmed,
 * so the subclasses can compare its strings without null checks.
 */
package com.valredor.DataHandlers.soap;

import CxCommon.BusinessObjectInterface;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.soap.exceptions.DuplicateMOException;
import com.valredor.DataHandlers.soap.exceptions.InvalidMOException;

import java.util.Vector;

public abstract class MOList
{
    /**
     * A non-static inner class, so creating one needs an enclosing MOList instance.
     */
    public class ConfigMO
    {
       public String moName;
       public String bodyName;
       public String msgPartName; 
       public String bodyNS;
       public String boName;
       public String boVerb;
       public String bodyNSPrefix;
       /**
        * Becomes true only when the TypeInfo default value, after trimming, equals "true" ignoring
        * case.
        */
       public boolean typeInfo = false;

       /**
        * moName is printed as it is, other null strings are printed as empty, and each line ends
        * with the configured newline.
        */
       public String toString()
       {
           return " Meta-Object = " + moName + newline +
			  " BodyName    = " +
               (bodyName == null? "" : bodyName) + newline + 
			  " BodyNS      = " + 
              (bodyNS == null? "" : bodyNS) + newline +
			  " BOName      = " + 
              (boName == null? "" : boName) + newline +
			  " BOVerb      = " + 
              (boVerb == null? "" : boVerb) + newline +
			  " MsgPartName = " + 
              (msgPartName == null? "" : msgPartName)	+ newline +
			  " TypeInfo    = " + 
              (typeInfo? "True" : "False");
       }

       /**
        * Does not touch moName or bodyNSPrefix. Those two can still be null afterwards.
        */
       public void trim()
       {
          if (bodyName == null) bodyName = "";
          else bodyName = bodyName.trim();

          if (bodyNS == null) bodyNS = "";
          else bodyNS = bodyNS.trim();

          if (boName == null) boName = "";
          else boName = boName.trim();

          if (boVerb == null) boVerb = "";
          else boVerb = boVerb.trim();

          if (msgPartName == null) msgPartName = "";
          else msgPartName = msgPartName.trim();
       }

       /**
        * BodyName, BodyNS, BOName and BOVerb are required. A missing one throws out of this method
        * and leaves the fields read before it already set.
        */
       public void setConfigMO(BusinessObjectInterface bo) 
           throws CxObjectNoSuchAttributeException
       {
           moName = bo.getName();
           bodyName = bo.getDefaultAttrValue("BodyName");
           bodyNS  = bo.getDefaultAttrValue("BodyNS");
           boName  = bo.getDefaultAttrValue("BOName");
           boVerb  = bo.getDefaultAttrValue("BOVerb");

           try
           {
                msgPartName  = bo.getDefaultAttrValue("MsgPartName");
           }
           catch(CxObjectNoSuchAttributeException e)
           {
               // MsgPartName and TypeInfo are optional
           }
           try
           {
                String s = bo.getDefaultAttrValue("TypeInfo");                
                typeInfo = (s == null? "" : s).trim()
                           .compareToIgnoreCase("true") == 0;
           }
           catch(CxObjectNoSuchAttributeException e)
           {
           }

           // Trims last, so optional attributes that were absent also end up as empty strings.
           trim();
       }
    }

    protected Vector list;
    /**
     * Read from the "newline" system property. The static block below falls back to "\r\n".
     */
    static String newline = System.getProperty("newline");

    static 
    {
       if (newline == null) newline = "\r\n";
    }

    /** Creates an empty list */
    public MOList()
    {
        list = new Vector();
    }
   
    public abstract void addConfigMO(ConfigMO configMO) 
        throws DuplicateMOException, InvalidMOException;

    public abstract ConfigMO getConfigMO(String s1, String s2);
}
