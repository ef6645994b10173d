// Stand-in for the connector agent's utilities (host API, not project code):
// BO creation over the repository files, connector properties from system properties,
// trace and log to standard error.
package AppSide_Connector;

import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainer;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.SetDefaultFailedException;

public final class JavaConnectorUtil {
	private JavaConnectorUtil() {
	}

	public static void traceWrite(int level, String msg) {
		if (isTraceEnabled(level))
			System.err.println("[Trace " + level + "] " + msg);
	}

	public static boolean isTraceEnabled(int level) {
		return level <= Integer.getInteger("TraceLevel", 0).intValue();
	}

	public static void logMsg(String msg) {
		System.err.println(msg);
	}

	public static void logMsg(String msg, int level) {
		System.err.println("[Log " + level + "] " + msg);
	}

	public static BusinessObjectInterface createBusinessObject(String boName) throws BusObjSpecNameNotFoundException {
		return new BusinessObject(boName);
	}

	public static CxObjectContainerInterface createContainer(String boTypeName) {
		return new CxObjectContainer(boTypeName);
	}

	public static String getBlankValue() {
		return "";
	}

	public static boolean isBlankValue(Object value) {
		return "".equals(value);
	}

	public static String getConfigProp(String propName) {
		return System.getProperty(propName);
	}

	// Gives the unset attributes that have a default their default; a required attribute
	// left without a value fails.
	public static void initAndValidateAttributes(BusinessObjectInterface bo) throws SetDefaultFailedException {
		bo.setDefaultAttrValues();
		for (int i = 0; i < bo.getAttrCount(); i++) {
			try {
				if (bo.getAttrDesc(i).isRequiredAttr() && !bo.getAttrDesc(i).isObjectType() && bo.isIgnore(i))
					throw new SetDefaultFailedException("Required attribute " + bo.getAttrName(i) + " of " + bo.getName() + " has no value");
			} catch (CxCommon.Exceptions.CxObjectNoSuchAttributeException e) {
				throw new SetDefaultFailedException(e.getMessage());
			}
		}
	}
}
