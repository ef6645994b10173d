// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon;

import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

public abstract class CxObjectBase extends CxCommonObjectBase {
	public abstract int getAttrCount();
	public abstract CxObjectAttr getAttrDesc(int position) throws CxObjectNoSuchAttributeException;
	public abstract void setAttrValue(int position, Object value) throws CxObjectNoSuchAttributeException, CxObjectInvalidAttrException;
}
