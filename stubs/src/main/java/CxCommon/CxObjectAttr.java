// Stand-in for the connector agent's BO runtime (host API, not project code):
// one attribute of a BO definition, as read from the repository file.
package CxCommon;

public class CxObjectAttr {
	static final String[] TYPE_NAMES = { null, "Boolean", "Integer", "Float", "Double", "String", "Date", "LongText" };

	String name = "";
	String typeName = "String";
	String cardinality = "1";
	String appText = "";
	String defaultValue = null;
	int maxLength = 0;
	boolean key = false;
	boolean required = false;

	public String getName() { return name; }
	public String getTypeName() { return typeName; }
	public int getTypeNum() {
		for (int i = 1; i < TYPE_NAMES.length; i++)
			if (TYPE_NAMES[i].equals(typeName))
				return i;
		return 0;
	}
	public String getAppText() { return appText; }
	public String getDefault() { return defaultValue; }
	public int getMaxLength() { return maxLength; }
	public String getCardinality() { return cardinality; }
	public boolean isMultipleCard() { return "n".equalsIgnoreCase(cardinality); }
	public boolean isObjectType() { return getTypeNum() == 0; }
	public boolean isKeyAttr() { return key; }
	public boolean isRequiredAttr() { return required; }
}
