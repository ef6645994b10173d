// Stand-in for the connector agent's BO runtime (host API, not project code):
// a business object, an instance of a BO definition of the repository (see BusObjSpec).
// Unset values are null (ignore), blank is "", primitive values are held as Strings.
package CxCommon;

import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import java.util.Locale;

public class BusinessObject extends CxObjectBase implements BusinessObjectInterface, Cloneable {
	private final BusObjSpec spec;
	private Object[] values;
	private String verb = "";
	private Locale locale;
	BusinessObject parent;

	public BusinessObject(String boName) throws BusObjSpecNameNotFoundException {
		spec = BusObjSpec.get(boName);
		if (spec == null)
			throw new BusObjSpecNameNotFoundException("No business object definition named " + boName);
		values = new Object[spec.attrs.size()];
	}

	public String getName() { return spec.name; }
	public String getVerb() { return verb; }

	public void setVerb(String verb) throws BusObjInvalidVerbException {
		if (!spec.verbs.isEmpty() && !spec.verbs.containsKey(verb))
			throw new BusObjInvalidVerbException("Verb " + verb + " is not supported by " + spec.name);
		this.verb = verb;
	}

	public String getAppText() { return spec.appText; }
	public String getVerbAppText(String verb) { return (String) spec.verbs.get(verb); }
	public String getBusinessObjectVersion() { return spec.version; }
	public int getAttrCount() { return values.length; }

	public CxObjectAttr getAttrDesc(int position) throws CxObjectNoSuchAttributeException {
		if (position < 0 || position >= values.length)
			throw new CxObjectNoSuchAttributeException("No attribute " + position + " in " + spec.name);
		return (CxObjectAttr) spec.attrs.get(position);
	}

	public CxObjectAttr getAttrDesc(String attrName) throws CxObjectNoSuchAttributeException {
		return getAttrDesc(index(attrName));
	}

	public String getAttrName(int position) throws CxObjectNoSuchAttributeException {
		return getAttrDesc(position).getName();
	}

	public int getAttributeIndex(String attrName) {
		for (int i = 0; i < values.length; i++)
			if (((CxObjectAttr) spec.attrs.get(i)).name.equals(attrName))
				return i;
		return -1;
	}

	private int index(String attrName) throws CxObjectNoSuchAttributeException {
		int i = getAttributeIndex(attrName);
		if (i < 0)
			throw new CxObjectNoSuchAttributeException("No attribute " + attrName + " in " + spec.name);
		return i;
	}

	public int getAttributeType(int position) {
		return position < 0 || position >= values.length ? -1 : ((CxObjectAttr) spec.attrs.get(position)).getTypeNum();
	}

	public int getAttributeType(String attrName) {
		return getAttributeType(getAttributeIndex(attrName));
	}

	public Object getAttrValue(int position) throws CxObjectNoSuchAttributeException {
		getAttrDesc(position);
		return values[position];
	}

	public Object getAttrValue(String attrName) throws CxObjectNoSuchAttributeException {
		return values[index(attrName)];
	}

	public Object getAttrValue(String attrName, int index) throws CxObjectNoSuchAttributeException {
		Object v = getAttrValue(attrName);
		return v instanceof CxObjectContainer ? ((CxObjectContainer) v).getBusinessObject(index) : v;
	}

	// A name, or a path of names separated by '.' through single child objects.
	public Object getAttribute(String attrName) {
		int dot = attrName.indexOf('.');
		int i = getAttributeIndex(dot < 0 ? attrName : attrName.substring(0, dot));
		if (i < 0 || dot < 0)
			return i < 0 ? null : values[i];
		return values[i] instanceof BusinessObject ? ((BusinessObject) values[i]).getAttribute(attrName.substring(dot + 1)) : null;
	}

	public void setAttrValue(int position, Object value) throws CxObjectNoSuchAttributeException, CxObjectInvalidAttrException {
		CxObjectAttr attr = getAttrDesc(position);
		if (value == null) {
			values[position] = null;
		} else if (!attr.isObjectType()) {
			if (value instanceof BusinessObjectInterface || value instanceof CxObjectContainerInterface)
				throw new CxObjectInvalidAttrException("Attribute " + attr.name + " of " + spec.name + " holds no object");
			values[position] = String.valueOf(value);
		} else if (value instanceof CxObjectContainer) {
			((CxObjectContainer) value).owner = this;
			for (int i = 0; i < ((CxObjectContainer) value).getObjectCount(); i++)
				((CxObjectContainer) value).setBusinessObject(i, ((CxObjectContainer) value).getBusinessObject(i));
			values[position] = value;
		} else if (value instanceof BusinessObject) {
			if (attr.isMultipleCard()) {
				if (values[position] == null) {
					CxObjectContainer c = new CxObjectContainer(attr.typeName);
					c.owner = this;
					values[position] = c;
				}
				((CxObjectContainer) values[position]).insertBusinessObject((BusinessObject) value);
			} else {
				((BusinessObject) value).parent = this;
				values[position] = value;
			}
		} else if ("".equals(value)) {
			values[position] = value;
		} else {
			throw new CxObjectInvalidAttrException("Attribute " + attr.name + " of " + spec.name + " holds a " + attr.typeName + ", not " + value);
		}
	}

	public void setAttrValue(String attrName, Object value) throws CxObjectNoSuchAttributeException, CxObjectInvalidAttrException {
		setAttrValue(index(attrName), value);
	}

	public void setAttrValue(String attrName, int index, Object value) throws CxObjectNoSuchAttributeException, CxObjectInvalidAttrException {
		int i = index(attrName);
		CxObjectAttr attr = getAttrDesc(i);
		if (attr.isMultipleCard() && value instanceof BusinessObject) {
			if (values[i] == null)
				setAttrValue(i, new CxObjectContainer(attr.typeName));
			((CxObjectContainer) values[i]).setBusinessObject(index, (BusinessObject) value);
		} else {
			setAttrValue(i, value);
		}
	}

	// A path of names separated by '.', each but the last a child object (the last of its list)
	// that is created where it is unset.
	public void setAttributeWithCreate(String attrPath, Object value) throws CxObjectNoSuchAttributeException, CxObjectInvalidAttrException {
		int dot = attrPath.indexOf('.');
		if (dot < 0) {
			setAttrValue(attrPath, value);
			return;
		}
		int i = index(attrPath.substring(0, dot));
		CxObjectAttr attr = getAttrDesc(i);
		Object child = values[i];
		if (child instanceof CxObjectContainer)
			child = ((CxObjectContainer) child).getBusinessObject(((CxObjectContainer) child).getObjectCount() - 1);
		if (!(child instanceof BusinessObject)) {
			child = makeNewAttrObject(i);
			if (child == null)
				throw new CxObjectInvalidAttrException("Attribute " + attr.name + " of " + spec.name + " is not an object");
			setAttrValue(i, child);
		}
		((BusinessObject) child).setAttributeWithCreate(attrPath.substring(dot + 1), value);
	}

	public String getDefaultAttrValue(int position) {
		return position < 0 || position >= values.length ? null : ((CxObjectAttr) spec.attrs.get(position)).defaultValue;
	}

	public String getDefaultAttrValue(String attrName) throws CxObjectNoSuchAttributeException {
		return getDefaultAttrValue(index(attrName));
	}

	// Gives each unset primitive attribute that has a default its default, in child objects too.
	public void setDefaultAttrValues() {
		for (int i = 0; i < values.length; i++) {
			CxObjectAttr attr = (CxObjectAttr) spec.attrs.get(i);
			if (values[i] == null && !attr.isObjectType() && attr.defaultValue != null && attr.defaultValue.length() > 0)
				values[i] = attr.defaultValue;
			else if (values[i] instanceof BusinessObject)
				((BusinessObject) values[i]).setDefaultAttrValues();
			else if (values[i] instanceof CxObjectContainer)
				for (int j = 0; j < ((CxObjectContainer) values[i]).getObjectCount(); j++)
					if (((CxObjectContainer) values[i]).getBusinessObject(j) != null)
						((CxObjectContainer) values[i]).getBusinessObject(j).setDefaultAttrValues();
		}
	}

	public boolean isBlank(int position) {
		return position >= 0 && position < values.length && "".equals(values[position]);
	}

	public boolean isIgnore(int position) {
		return position < 0 || position >= values.length || values[position] == null;
	}

	public boolean isIgnore(String attrName) {
		return isIgnore(getAttributeIndex(attrName));
	}

	public Object makeNewAttrObject(int position) {
		if (position < 0 || position >= values.length || !((CxObjectAttr) spec.attrs.get(position)).isObjectType())
			return null;
		try {
			return new BusinessObject(((CxObjectAttr) spec.attrs.get(position)).typeName);
		} catch (BusObjSpecNameNotFoundException e) {
			return null;
		}
	}

	public Object makeNewAttrObject(String attrName) {
		return makeNewAttrObject(getAttributeIndex(attrName));
	}

	public BusinessObjectInterface getParentBusinessObject() { return parent; }
	public void setLocale(Locale locale) { this.locale = locale; }

	public Object clone() {
		return copy(null);
	}

	BusinessObject copy(BusinessObject newParent) {
		BusinessObject bo;
		try {
			bo = (BusinessObject) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
		bo.parent = newParent;
		bo.values = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof BusinessObject)
				bo.values[i] = ((BusinessObject) values[i]).copy(bo);
			else if (values[i] instanceof CxObjectContainer)
				bo.values[i] = ((CxObjectContainer) values[i]).copy(bo);
			else
				bo.values[i] = values[i];
		}
		return bo;
	}

	public String dump() {
		StringBuffer sb = new StringBuffer();
		dump(sb, "");
		return sb.toString();
	}

	private void dump(StringBuffer sb, String indent) {
		sb.append(indent).append("Name: ").append(spec.name).append('\n');
		sb.append(indent).append("Verb: ").append(verb).append('\n');
		for (int i = 0; i < values.length; i++) {
			String name = ((CxObjectAttr) spec.attrs.get(i)).name;
			Object v = values[i];
			if (v instanceof BusinessObject) {
				sb.append(indent).append("Attribute: ").append(name).append('\n');
				((BusinessObject) v).dump(sb, indent + "  ");
			} else if (v instanceof CxObjectContainer) {
				CxObjectContainer c = (CxObjectContainer) v;
				for (int j = 0; j < c.getObjectCount(); j++) {
					sb.append(indent).append("Attribute: ").append(name).append('[').append(j).append("]\n");
					if (c.getBusinessObject(j) != null)
						((BusinessObject) c.getBusinessObject(j)).dump(sb, indent + "  ");
				}
				if (c.getObjectCount() == 0)
					sb.append(indent).append("Attribute: ").append(name).append(" = (empty)\n");
			} else {
				sb.append(indent).append("Attribute: ").append(name).append(" = ")
					.append(v == null ? "CxIgnore" : "".equals(v) ? "CxBlank" : "\"" + v + "\"").append('\n');
			}
		}
	}
}
