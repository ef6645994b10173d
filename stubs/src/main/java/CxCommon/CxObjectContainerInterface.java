// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon;

import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

public interface CxObjectContainerInterface {
	int getObjectCount();
	BusinessObjectInterface getBusinessObject(int index);
	void insertBusinessObject(BusinessObjectInterface bo) throws CxObjectInvalidAttrException;
	void setBusinessObject(int index, BusinessObjectInterface bo) throws CxObjectInvalidAttrException;
	void removeBusinessObjectAt(int index) throws CxObjectNoSuchAttributeException;
}
