package com.valredor.DataHandlers.text;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import java.io.StringReader;
import java.util.Vector;

public class RnifElement extends xml {

	/**
	 * Value of the XML Element/Attribute for this XML path.
	 */
	private String xmlValue;

	/**
	 * XML Path for the element/attribute in the RNIF BO that this object 
	 * represents.
	 */
	private String path;

	/**
	 * ID of the parent xml node element for this element.
	 */
	private String parentId;

	/**
	 * ID value of this xml node element.
	 */
	private String selfId;

	/**
	 * Represents if the value of the xml leaf element represented by this object is CData or not.
	 */
	private boolean isCData;

	/**
	 * Attribute name of the XSD attributes of the Hidden Child business object.
	 * If the value of this field is not null, then the corresponding element's
	 * value will be set to the the attribute specified by this field. 
	 */
	private String attributeNameInWrapperBo;

	/**
	 * Holds the BO value of the xml value for this RnifElement object.
	 */
	private BusinessObjectInterface boValue;

	/**
	 * List of names that will be used to create the 1st priority element filters.
	 */
	private Vector filterVector;

	/**
	 * If this object represents a Hidden Child BO in the parent wrapper BO,
	 * then the XML text for that Hidden Child might now belong to the same 
	 * XSD as the parent wrapper BO. To handle such cases, customBoPrefix 
	 * should have the BOPrefix for that XSD.
	 */
	private String customBoPrefix;

	public RnifElement(String path,String parentId,String selfId)
	{
		this(path,parentId,selfId,null);
	}

	public RnifElement(String path,String parentId,
		String selfId,String attrNameInWrapperBo)
	{
		this.path = path;
		this.selfId = selfId;
		this.parentId = parentId;
		this.xmlValue = null;
		this.boValue = null;
		this.attributeNameInWrapperBo = attrNameInWrapperBo;
		// isCData is true exactly when a wrapper-BO attribute name is given, so the three-argument
		// constructor always yields false.
		this.isCData = (attributeNameInWrapperBo != null);
		this.filterVector = null;
		this.customBoPrefix = null;
	}

	// javadoc taken from super class is enough.
	public String[] getAllFilters() {
		// Returns null, not an empty array, when no filter was added.
		if (filterVector == null || filterVector.size() == 0)
			return null;

		String[] filters = new String[filterVector.size()];
		filterVector.toArray (filters);
		return filters;
	}

	// javadoc taken from super class is enough.
	public boolean isCData() {
		return isCData;
	}

	// javadoc taken from super class is enough.
	public String getParentId() {
		return parentId;
	}

	// javadoc taken from super class is enough.
	public String getPath() {
		return path;
	}

	// javadoc taken from super class is enough.
	public String getSelfId() {
		return selfId;
	}

	// javadoc taken from super class is enough.
	public void addFilter(String ruleName,String ruleValue) {
		// Filters are stored flat as name, value pairs. Two calls give [n1, v1, n2, v2], so
		// getAllFilters always returns an even-length array.
		if (filterVector == null)
			filterVector = new Vector(6,10);

		filterVector.add(ruleName);
		filterVector.add(ruleValue);
	}

	// javadoc taken from super class is enough.
	public String getAttributeNameInWrapperBo() {
		return attributeNameInWrapperBo;
	}

	// javadoc copied from super class is enough.
	public BusinessObjectInterface getBoValue(BusinessObjectInterface commonObj, 
		Object MDObj) throws Exception
	{
		// The parsed BO is cached after the first non-empty parse, and MDObj is ignored from then
		// on. Empty XML leaves boValue null, so a later call fetches and parses again.
		if (boValue == null)
		{
			String xmlVal = getXmlValue(commonObj);
			if (xmlVal == null || xmlVal.length() == 0)
				boValue = null;
			else
				boValue = super.getBO(new StringReader(xmlVal), MDObj);
		}
		return boValue;
	}

	// javadoc copied from super class is enough.
	public BusinessObjectInterface getBoValue()
	{
		// This overload never parses; it only returns what getBoValue(commonObj, MDObj) has
		// already cached.
		if (boValue == null)
			JavaConnectorUtil.traceWrite ( 4,
				"Failure in returning cashed BO Value as it was not processed yet." +
				"Returning null.");
		return boValue;
	}

	// javadoc copied from super class is enough.
	public BusinessObjectInterface getBoValue(BusinessObjectInterface commonObj, 
		Object MDObj, String customBoPrefix) throws Exception
	{
		if (boValue == null)
		{
			String xmlVal = getXmlValue(commonObj);
			if (xmlVal == null || xmlVal.length() == 0)
				boValue = null;
			else
			{
				// The prefix is recorded only when there is XML to parse.
				this.customBoPrefix = customBoPrefix;

				// BOPrefix is swapped only for the nested getBoValue call below, so the parse uses
				// the custom prefix. The finally restores the previous value even when the parse
				// throws. If a BO is already cached, the customBoPrefix argument has no effect.
				String originalTlo = getOption("BOPrefix");
				setOption ("BOPrefix", this.customBoPrefix);
				try {
					boValue = getBoValue(commonObj, MDObj);
				} finally {
					setOption ("BOPrefix", originalTlo);
				}
			}
		}
		return boValue;
	}

	// javadoc copied from super class is enough.
	public String toString()
	{
		return "[RNIF ELEMENT DUMP]\n" +
			"Path: " + ((path == null) ? "null" : path) + "\n" +
			"Filter: " + ((filterVector == null) ? "null" : filterVector.toString()) + "\n" +
			"Parent Id: " + ((parentId == null) ? "null" : parentId) + "\n" +
			"Self Id: " + ((selfId == null) ? "null" : selfId) + "\n" +
			"Is CData: " + String.valueOf(isCData) + "\n" + 
			"XML Value: " + ((xmlValue == null) ? "null" : xmlValue) + "\n" +
			"BO Value: " + ((boValue == null) ? "null" : boValue.toString()) + "\n" +
			"[END OF RNIF ELEMENT DUMP]";
	}

	// javadoc copied from super class is enough.
	public String getXmlValue() {

		// This overload never fetches; it only returns what getXmlValue(commonObj) has already
		// cached.
		if (xmlValue == null)
			JavaConnectorUtil.traceWrite ( 4,
				"Failure in returning cashed XML Value as it was not " +
				"processed yet.Returning null.");
		return xmlValue;
	}

	/**
	 * Gets value of the XML Element/Attribute for this XML element.
	 * This function gets the value by checking the cached value.
	 * If cached value is null or empty, it gets the value by using 
	 * getElementValue() method of tpi_rnif_mcd2.
	 *
	 * @param commonObj The commonObject BO which is passed by Connman
	 *                  to the get/setBO() methods of this class.
	 */
	public String getXmlValue(BusinessObjectInterface commonObj) {

		// An empty string counts as not cached, so each call fetches again until a non-empty value
		// is obtained.
		if (xmlValue == null || xmlValue.length() == 0)
			xmlValue = tpi_rnif_mcd2.getElementValue(commonObj, getPath(), 
				this.getAllFilters());
		return xmlValue;
	}

	// javadoc copied from super class is enough.
	public String getCustomBoPrefix()
	{
		return customBoPrefix;
	}
}
