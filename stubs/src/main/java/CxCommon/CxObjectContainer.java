// Stand-in for the connector agent's BO runtime (host API, not project code):
// the value of a multiple-cardinality attribute, a list of child BOs of one type.
package CxCommon;

import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import java.util.ArrayList;
import java.util.List;

public class CxObjectContainer implements CxObjectContainerInterface {
	private final String typeName;
	private final List list = new ArrayList();
	BusinessObject owner;

	public CxObjectContainer(String boTypeName) {
		typeName = boTypeName;
	}

	public int getObjectCount() {
		return list.size();
	}

	public BusinessObjectInterface getBusinessObject(int index) {
		return index >= 0 && index < list.size() ? (BusinessObjectInterface) list.get(index) : null;
	}

	public void insertBusinessObject(BusinessObjectInterface bo) throws CxObjectInvalidAttrException {
		setBusinessObject(list.size(), bo);
	}

	public void setBusinessObject(int index, BusinessObjectInterface bo) throws CxObjectInvalidAttrException {
		if (index < 0)
			throw new CxObjectInvalidAttrException("No index " + index + " in a container");
		while (list.size() <= index)
			list.add(null);
		list.set(index, bo);
		if (bo instanceof BusinessObject)
			((BusinessObject) bo).parent = owner;
	}

	public void removeBusinessObjectAt(int index) throws CxObjectNoSuchAttributeException {
		if (index < 0 || index >= list.size())
			throw new CxObjectNoSuchAttributeException("No index " + index + " in a container of " + list.size());
		list.remove(index);
	}

	CxObjectContainer copy(BusinessObject newOwner) {
		CxObjectContainer c = new CxObjectContainer(typeName);
		c.owner = newOwner;
		for (int i = 0; i < list.size(); i++) {
			BusinessObject bo = (BusinessObject) list.get(i);
			c.list.add(bo == null ? null : bo.copy(newOwner));
		}
		return c;
	}
}
