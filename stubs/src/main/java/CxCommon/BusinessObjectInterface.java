// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon;

import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

public interface BusinessObjectInterface {
	String getName();
	String getVerb();
	void setVerb(String verb) throws BusObjInvalidVerbException;
	String getAppText();
	String getVerbAppText(String verb);
	String getBusinessObjectVersion();
	int getAttrCount();
	CxObjectAttr getAttrDesc(int position) throws CxObjectNoSuchAttributeException;
	CxObjectAttr getAttrDesc(String attrName) throws CxObjectNoSuchAttributeException;
	String getAttrName(int position) throws CxObjectNoSuchAttributeException;
	int getAttributeIndex(String attrName) throws CxObjectNoSuchAttributeException;
	int getAttributeType(int position);
	int getAttributeType(String attrName);
	Object getAttrValue(int position) throws CxObjectNoSuchAttributeException;
	Object getAttrValue(String attrName) throws CxObjectNoSuchAttributeException;
	Object getAttribute(String attrName);
	void setAttrValue(int position, Object value) throws CxObjectNoSuchAttributeException, CxObjectInvalidAttrException;
	void setAttrValue(String attrName, Object value) throws CxObjectNoSuchAttributeException, CxObjectInvalidAttrException;
	void setAttributeWithCreate(String attrPath, Object value) throws CxObjectNoSuchAttributeException, CxObjectInvalidAttrException;
	String getDefaultAttrValue(int position);
	String getDefaultAttrValue(String attrName) throws CxObjectNoSuchAttributeException;
	void setDefaultAttrValues();
	boolean isBlank(int position);
	boolean isIgnore(int position);
	boolean isIgnore(String attrName);
	Object makeNewAttrObject(int position);
	Object makeNewAttrObject(String attrName);
	BusinessObjectInterface getParentBusinessObject();
	void setLocale(java.util.Locale locale);
	Object clone();
	String dump();
}
