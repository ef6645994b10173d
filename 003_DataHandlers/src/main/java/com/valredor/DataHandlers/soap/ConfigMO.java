/*
 * Holds one meta-object's SOAP mapping settings, which setConfigMO fills from the meta-object's
 * default attribute values. All string fields start as "", so trimming, length checks and lookups
 * work before it is filled.
 */
package com.valredor.DataHandlers.soap;

import CxCommon.BusinessObjectInterface;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

public class ConfigMO {
public String moName;
public String bodyName;
public String msgPartName;
public String bodyNS;
public String boName;
public String boVerb;
public String bodyNSPrefix;
public boolean typeInfo;

	public ConfigMO() {
		moName = "";
		bodyName = "";
		msgPartName = "";
		bodyNS = "";
		boName = "";
		boVerb = "";
		bodyNSPrefix = "";
		typeInfo = false;
	}
	
	/**
	 * bodyNSPrefix is not shown in this text.
	 */
	public String toString() {
		return new String(" Meta-Object = " + moName + SOAPUtils.getNewline() +
                          " BodyName    = " + (bodyName == null ? "" : bodyName) + SOAPUtils.getNewline() +
		                  " BodyNS      = " + (bodyNS == null ? "" : bodyNS) + SOAPUtils.getNewline() +
		                  " BOName      = " + (boName == null ? "" : boName) + SOAPUtils.getNewline() +
		                  " BOVerb      = " + (boVerb == null ? "" : boVerb) + SOAPUtils.getNewline() +
		                  " MsgPartName = " + (msgPartName == null ? "" : msgPartName) + SOAPUtils.getNewline() +
		                  " TypeInfo    = " + (typeInfo ? "True" : "False"));
	}

/**
 * Replaces null with "" and trims the body, business object and message part fields; moName and
 * bodyNSPrefix are left as they are.
 */
public void trim() {
	if (this.bodyName == null) this.bodyName = ""; else this.bodyName = this.bodyName.trim();
	if (this.bodyNS == null) this.bodyNS = ""; else this.bodyNS = this.bodyNS.trim();
	if (this.boName == null) this.boName = ""; else this.boName = this.boName.trim();
	if (this.boVerb == null) this.boVerb = ""; else this.boVerb = this.boVerb.trim();
	if (this.msgPartName == null) this.msgPartName = ""; else this.msgPartName = this.msgPartName.trim();
}

/**
* Set new values for configMo from the attrs
*
* @param bo
* 	meta-object business object
*/

public void setConfigMO(BusinessObjectInterface bo) throws CxObjectNoSuchAttributeException {
	String value = "";
	this.moName = bo.getName();
	// BodyName, BodyNS, BOName and BOVerb are required; a missing one propagates
	// CxObjectNoSuchAttributeException to the caller.
	bodyName = bo.getDefaultAttrValue("BodyName");
	bodyNS = bo.getDefaultAttrValue("BodyNS");
	boName = bo.getDefaultAttrValue("BOName");
	boVerb = bo.getDefaultAttrValue("BOVerb");
	try {
		// If the attribute is absent, msgPartName keeps its previous value.
		msgPartName = bo.getDefaultAttrValue("MsgPartName");
	}
	// The attribute is optional in the meta-object
	catch (CxObjectNoSuchAttributeException e) {
	}
	try {
		value = bo.getDefaultAttrValue("TypeInfo");
	}
	// The attribute is optional in the meta-object
	catch (CxObjectNoSuchAttributeException e) {
	}
	if (value == null) value = "";
	else value = value.trim();
	// Only "true", with case and surrounding spaces ignored, enables the flag: " TRUE " gives
	// true, while "yes" or a missing attribute gives false.
	typeInfo = (0 == value.compareToIgnoreCase("true"));
	// Normalises the values just read, turning any null into "".
	this.trim();
}

}
