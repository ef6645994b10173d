package com.valredor.DataHandlers.xml;

import AppSide_Connector.CwBiDiEngine;
import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;

import java.io.StringReader;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class (SAX DefaultHandler) parses XML and sets appropriate
 * values into the BusinessObjectInterface.
 */
public class XMLResolver extends DefaultHandler {
	// Holds all "double-up" elements
	protected Stack _stackDoubleUp = null;

	// Holds our DataHandler, we get it passed in at constructor time
	protected DataHandler _dh;

	// Holds DataHandler option setting
	protected boolean _failOnError = false;

	// The top-most BO
	protected BusinessObjectInterface _topBO;

	// The current BO
	protected BusinessObjectInterface _curBO;

	// The last element's name
	protected String _elementName;

	// The current attribute's specification
	protected CxObjectAttr _attrSpec;

	// Keeps track of all of the _nextIndexKeeper values on the stack
	// (so we know where children are located in a BO)
	protected Stack _indexStack;

	// Spot in the BO to start looking for vars
	protected int _nextIndex;

	// Holds cdata chars
	protected StringBuffer _dataSegment;

	// Do we have a data attribute in the current element?
	protected int _dataAttribute = 0;

	// Name of MIXED element
	protected String _mixedElementName = null;

	// Do we have a wrapper for a given element that we are looking for
	// in a parent BO?
	protected int _isWrapper = 0;

	// Do we have the special version of the wrapper we need for type substitution
	protected boolean _isTypeSubWrapper = false;

	// Elements that we are looking for more than once consecutively
	// NOTE! All containers are part of this, in case they are
	// double-upped without a wrapper.
	protected String _doubleUpName = null;

	// Used for flagging whether we should skip over data segments -- we resolve
	// the BOs in-line with element parsing, because we want to run on big
	// documents
	protected boolean _zeroDataSegment = false;

	// boolean is set when parsing choice list of elements instead of sequence
	protected boolean _isChoiceList = false;

	// boolean set when parsing first element in wrapper list
	protected boolean _isFirstElementinWrapper = false;

	/**
	 * Holds Java connector property settings for how to handle undefined
	 * elements in the incoming XML stream.
	 */

	private boolean _ignoreUndefinedElementsFlag = false;

	/**
	 * Holds Java connector property settings for how to handle undefined
	 * attributes in the incoming XML stream.
	 */

	private boolean _ignoreUndefinedAttributesFlag = false;

	/**
	 * State flag - Used to track whether we are currently processing
	 * 'undefined' elements.
	 */

	private boolean _ignoreUndefinedElementsState = false;

	/**
	 * Member variable to hold the name of the current undefined element.
	 */

	private String _ignoredElement = "";
	// elements of the ignored element's name opened inside it
	private int _ignoredDepth = 0;

	// keep track of last Start Element
	private String _lastStartElem = "";

	private static final String _bidiDefaultStyle = "ILYNN";

	private String _metaBidiStyle; 
	/*
	 * ------------------------------------------------------------ This
	 * method creates the XML Resolver We use SAX here, so we need
	 * DataHandler properties and the top BO object.
	 */


	/**
	 * Public constructor
	 * 
	 * @param boi the Business Object being built
	 * @param dh Data Handler constructing business object
	 */
	public XMLResolver(BusinessObjectInterface boi, DataHandler dh) {
		_topBO = boi;
		_dh = dh;
		_indexStack = new Stack();
		_nextIndex = 0;

		String sFailOnNonFatalParseError = "";

		sFailOnNonFatalParseError = _dh.getOption("FailOnNonFatalParseError");
		// Only the value false, in any case, turns non-fatal parser errors into trace messages. A
		// missing or different value makes them fail the parse.
		if (sFailOnNonFatalParseError != null && sFailOnNonFatalParseError.compareToIgnoreCase("false") == 0) {
			_failOnError = false;
		} else {
			// Defaults to true
			_failOnError = true;
		}

		String sIgnoreUndefinedElements = "";

		sIgnoreUndefinedElements = _dh.getOption("IgnoreUndefinedElements");
		// Undefined elements are ignored only when the option is true; by default they stop the
		// parse.
		if (sIgnoreUndefinedElements != null && sIgnoreUndefinedElements.compareToIgnoreCase("true") == 0) {
			// Set to True
			_ignoreUndefinedElementsFlag = true;
		} else {
			// Set to False (default)
			_ignoreUndefinedElementsFlag = false;
		}

		String sIgnoreUndefinedAttributes = "";

		sIgnoreUndefinedAttributes = _dh.getOption("IgnoreUndefinedAttributes");
		// Undefined attributes are ignored unless the option is false.
		if (sIgnoreUndefinedAttributes != null && sIgnoreUndefinedAttributes.compareToIgnoreCase("false") == 0) {
			// Set to False
			_ignoreUndefinedAttributesFlag = false;
		} else {
			// Set to True (default)
			_ignoreUndefinedAttributesFlag = true;
		}

	}

	/*
	 * ------------------------------------------------------------ This
	 * method handles the startDocument event from the SAX parser
	 */
	public void startDocument() {
		_stackDoubleUp = new Stack();

		// Each document starts building at the top BO, with empty text and no MIXED or double-up
		// state.
		_curBO = _topBO;
		_elementName = "";
		_attrSpec = null;
		_dataSegment = new StringBuffer(0);
		JavaConnectorUtil.traceWrite(4, "Entering startDocument() method on "
				+ _topBO.getName() + " object");
		_mixedElementName = null;
		_doubleUpName = null;
	}



	/*
	 * ------------------------------------------------------------ This
	 * method will extract the element name or wrapper list info from the
	 * specified app text for an attribute. The form could be just the element
	 * name but may also include other parts of the AppText.
	 * 
	 * The Element Name parameter is kept in a parameter name/value pair and
	 * is not guaranteed to be the first entry in the string.
	 * 
	 * For example, which are valid, are: "elem_name=CustomerElement"
	 * "elem_name=CustomerElement;type=integer"
	 * "type=string;elem_name=CustomerElement"
	 * 
	 * @param appText Application Specific Information string of data attribute
	 * whose element name or wrapper info is to be extracted.
	 * 
	 * @return the element name or wrapper info.
	 */
	private String getElementNameOrWrapperInfo(String appText) {
		int iNameValStart = 0;

		String strElementNameOrWrapperInfo = "";
		String strWorkingVar = "";

		iNameValStart = appText.indexOf("elem_name");
		if (iNameValStart != -1) {
			// The 10 skips "elem_name=": in "type=string;elem_name=Cust" the key is at 12 and the
			// value starts at 22, giving "Cust". Without elem_name, the ASI up to its first ';' is
			// taken, so "Cust;type=string" gives "Cust".
			iNameValStart = iNameValStart + 10; // length of elem_name = is 10 characters
		} else {
			iNameValStart = 0;
		}

		strWorkingVar = appText;

		strWorkingVar = strWorkingVar.substring(iNameValStart);

		if (strWorkingVar.indexOf(';') != -1) {
			strElementNameOrWrapperInfo = strWorkingVar.substring(0, strWorkingVar.indexOf(';'));
		} else {
			// Only one name/value pair left, or the ASI is used as-is.
			strElementNameOrWrapperInfo = strWorkingVar;
		}

		return strElementNameOrWrapperInfo;
	}

	/*
	 * ------------------------------------------------------------ Retrieves
	 * the namespace element value from the app text associated with data
	 * attribute. See method header of getElementNameOrWrapperInfo() for examples
	 * of how app text can vary.
	 * 
	 * The Element NS parameter is kept in a parameter name/value pair and is
	 * not guaranteed to be the first entry in the string.
	 * 
	 * @param appText Application Specific Information string of data attribute
	 * whose namespace is to be extracted.
	 * 
	 * @return namespace element value or "noNamespace" if no value is specified.
	 */

	private String getElementNSValue(String appText, String BOAppText) {
		String elemNSNameVal = "noNamespace"; // Default value
		int BONSValStart = 0, BONSValEnd = 0;

		BONSValStart = appText.indexOf("elem_ns");
		// length of elem_ns = is 8 characters
		BONSValEnd = appText.indexOf(';', BONSValStart);
		if (BONSValEnd == -1) {
			BONSValEnd = appText.length();
		}

		if (BONSValStart != -1) {
			// The 8 skips "elem_ns="; the value runs to the next ';' or to the end.
			elemNSNameVal = appText.substring(BONSValStart + 8, BONSValEnd);
		} else if (BOAppText.indexOf("target_ns") != -1) {
			// If elem_ns is not specified, the qualified targetnamespace will
			// be used instead
			BONSValStart = BOAppText.indexOf("target_ns");
			// length of target_ns = is 10 characters
			BONSValEnd = BOAppText.indexOf(';', BONSValStart);
			if (BONSValEnd == -1) {
				BONSValEnd = BOAppText.length();
			}

			// The 10 skips "target_ns=" in the BO's app text.
			elemNSNameVal = BOAppText.substring(BONSValStart + 10, BONSValEnd);
		}

		return elemNSNameVal;
	}

	private boolean wrapperListContainsName(String wrapperNameList,
			String searchString) {
		// Each character is a separate delimiter, so "(A,B)*" yields A and B. A match on the first
		// token sets _isFirstElementinWrapper, which this method never clears.
		String delims = "(,|*?+ )";
		StringTokenizer st = new StringTokenizer(wrapperNameList, delims);
		int tokenIndex = 0;
		while (st.hasMoreTokens()) {
			String delim = st.nextToken();
			if (searchString.equals(delim)) {
				if (tokenIndex == 0) {
					_isFirstElementinWrapper = true;
				}
				return true;
			}
			tokenIndex++;
		}
		return false;
	}

	/**
	 * Returns true when objAttr is object-typed and its BO type has an attribute whose element
	 * name equals elementName. A BO is created on each call, and any failure is rethrown as
	 * SAXException.
	 */
	public boolean isRecursive(CxObjectAttr objAttr, String elementName)
	throws Exception {
		if (objAttr.isObjectType()) {
			try {
				BusinessObjectInterface recurseBO = null;
				recurseBO = JavaConnectorUtil.createBusinessObject(objAttr
						.getTypeName());

				for (int pos = 0; pos < recurseBO.getAttrCount(); pos++) {
					String remoteAppText = recurseBO.getAttrDesc(pos)
					.getAppText();

					String remoteElemName = getElementNameOrWrapperInfo(remoteAppText);
					if (remoteElemName.equals(elementName)) {
						return true;
					}
				}

			} catch (Exception ex) {
				throw new SAXException(ex);
			}
		}
		return false;
	}

	/*
	 * ------------------------------------------------------------ This method
	 * searches the business object for the given attribute. It returns -1 when
	 * the value is not found in the BO
	 */
	private int getElementIndex(String qName, String uri, String searchString,
			BusinessObjectInterface bo, boolean checkRecursive) {
		int i = 0;
		boolean foundMatch = false;
		JavaConnectorUtil
		.traceWrite(5, "Entering getElementIndex( " + searchString
				+ " ). search starts at position " + _nextIndex);
		try {
			// This will get updated if the search string is
			// found in a wrapper
			_isWrapper = 0; 
			_isTypeSubWrapper = false;// reset it here
			// With checkRecursive, a search string equal to the parent BO's app text is refused,
			// so an element is not matched back into its own parent type.
			if (bo.getParentBusinessObject() != null
					&& searchString.equals(bo.getParentBusinessObject()
							.getAppText()) && checkRecursive) {
				// No recursion
				return -1;
			}

			// The search starts at _nextIndex, so attributes before the current position are not
			// matched again. It stops before the last attribute, which is never matched.
			for (i = _nextIndex; i < bo.getAttrCount() - 1; i++) {
				CxObjectAttr attr = bo.getAttrDesc(i);

				if (checkRecursive) {
					if (this.isRecursive(attr, searchString)) {
						return -1;
					}
				}
				String appText = attr.getAppText();
				String currElementNameOrWrapperInfo = getElementNameOrWrapperInfo(appText);
				String currElementNSValue = getElementNSValue(appText, bo
						.getAppText());
				boolean currentElementSpecifiesWrapper = this
				.attributeSpecifiesWrapper(appText);

				if (currentElementSpecifiesWrapper) {
					foundMatch = false;

					if (wrapperListContainsName(
							currElementNameOrWrapperInfo, searchString)) {
						foundMatch = true;
					} else {
						// Recursively search through our wrapper
						// element, if applicable
						BusinessObjectInterface childbo = JavaConnectorUtil
						.createBusinessObject(bo.getAttrDesc(i)
								.getTypeName());

						// The nested search reads _nextIndex as its start position. It must start
						// at 0 in the wrapper's type, and the outer position is restored
						// afterwards.
						int holdNext = _nextIndex;
						_nextIndex = 0;
						int foundIndex = this.getElementIndex(qName, uri,
								searchString, childbo, checkRecursive);
						_nextIndex = holdNext;

						if (foundIndex != -1) {
							foundMatch = true;
						}
					}

					if (appText.indexOf(',') != -1) {
						_isChoiceList = true;
					}
					// This is set for every wrapper attribute examined, matched or not. Callers
					// that need the earlier value save and restore it.
					_isWrapper = 1;

					// This flag makes startElement compare the xsi:type value
					// with the xsiType in the app text when searching the
					// wrapped elements
					if (appText.indexOf("typeSub=true") != -1) {
						_isTypeSubWrapper = true;
					}

					if (foundMatch) {
						JavaConnectorUtil.traceWrite(5,
								"Found a wrapper in position " + i
								+ " for element <" + searchString
								+ ">.");

						return i;
					}
				} else { // This is not wrapper
					// A name with a prefix is compared with the qualified tag name, and a plain
					// name with the local name. Both also need compareNS to accept the namespace.
					if (currElementNameOrWrapperInfo.indexOf(':') != -1) {
						// name parameter carries the qualified name for this
						// element as opposed to local name
						// This is what we use in 'element name element'
						// Note: the qualified name and namespace sent as input
						// for this function must have been set correctly by
						// startElement function
						if ((qName.equals(currElementNameOrWrapperInfo))
								&& this.compareNS(uri, currElementNSValue)) {
							// If the element name and namespace supplied as
							// input matches one of the elements in the BO,
							// the element has been found.
							// Note that Seach closely resembles the xml
							// instance at this point. If the xml carries the
							// same element name & namespace twice, only the first
							// one in the sequence will be matched.
							// If one of the two carry a namespace different
							// than the originaly provided one, it will not be
							// matched.
							return i;
						}
					} else if (currElementNameOrWrapperInfo.indexOf(':') == -1) {
						// name parameter carries the local name for this
						// element.
						// This is what we use in
						// 1. Non-elem_name element and
						// 2. CW_type_attr element

						if (searchString.equals(currElementNameOrWrapperInfo)
								&& this.compareNS(uri, currElementNSValue)) {
							// If the element name and namespace supplied as
							// input matches one of the elements in the BO,
							// the element has been found.
							// Note that Seach closely resembles the xml
							// instance at this point. If the xml carries the
							// same element name & namespace twice, only the first
							// one in the sequence will be matched.
							// If one of the two carry a namespace different than
							// the originaly provided one, it will not be matched.

							if (currentElementSpecifiesWrapper == false) {
								return i;
							}
						}
					}
				}
			}
			return -1;
		} catch (Exception e) {

			// Any failure, including a child BO that cannot be created, is reported as not found.
			return -1;
		}
	}

	/*
	 * ------------------------------------------------------------ This method
	 * searches the business object for the given attribute. It returns -1 when
	 * the value is not found in the BO
	 */
	private int getElementIndex(String qName, String uri, String searchString,
			BusinessObjectInterface bo, boolean checkRecursive, String typeName) {
		// This is the same search as above, except that wrapper contents are not searched. When
		// typeName is given, a plain-name match must also carry an xsiType equal to it.
		int i = 0;
		JavaConnectorUtil
		.traceWrite(5, "Entering getElementIndex2( " + searchString
				+ " , " + typeName + " ). search starts at position "
				+ _nextIndex);
		try {
			// This will get updated if the search string is
			// found in a wrapper
			_isWrapper = 0; 
			// check parent to make sure no recursion
			if (bo.getParentBusinessObject() != null
					&& searchString.equals(bo.getParentBusinessObject()
							.getAppText()) && checkRecursive) {
				return -1;
			}

			for (i = _nextIndex; i < bo.getAttrCount() - 1; i++) {
				CxObjectAttr attr = bo.getAttrDesc(i);

				// Check just the top level, so that we don't
				// recursively call ourselves
				if ((checkRecursive) && (attr.isObjectType())) {
					if (this.isRecursive(attr, searchString)) {
						return -1;
					}
				}
				String appText = attr.getAppText();
				// name parameter carries the local name for this element
				// This is what we use in
				// 1. Non-elem_name element and
				// 2. CW_type_attr element
				String currElementNameOrWrapperInfo = getElementNameOrWrapperInfo(appText);
				String currElementNSValue = getElementNSValue(appText, bo
						.getAppText());
				boolean specifiesWrapper = this
				.attributeSpecifiesWrapper(appText);

				if (specifiesWrapper
						&& wrapperListContainsName(
								currElementNameOrWrapperInfo, searchString)) {
					JavaConnectorUtil.traceWrite(5,
							"Found a wrapper in position " + i
							+ " for element <" + searchString + ">.");

					if (appText.indexOf(',') != -1) {
						_isChoiceList = true;
					}
					_isWrapper = 1;
					return i;
				} else if (currElementNameOrWrapperInfo.indexOf(':') != -1) {
					// This is what we use in 'element name element'
					// Note: the qualified name and namespace sent as input for
					// this
					// function must have been set correctly by startElement
					// function
					if ((qName.equals(currElementNameOrWrapperInfo))
							&& this.compareNS(uri, currElementNSValue)) {
						// If the element name and namespace supplied as input
						// matches one of the elements in the BO,
						// the element has been found.
						// Note that Seach closely resembles the xml instance at
						// this
						// point. If the xml carries the same element name &
						// namespace twice, only the first
						// one in the sequence will be matched.
						// If one of the two carry a namespace different than
						// the originaly provided one, it will not
						// be matched.
						if (!specifiesWrapper) {
							return i;
						}
					}
				} else if (currElementNameOrWrapperInfo.indexOf(':') == -1) {
					if (searchString.equals(currElementNameOrWrapperInfo)
							&& this.compareNS(uri, currElementNSValue)) {
						if (!specifiesWrapper) {
							// compare xsi type of the element in the XML to the
							// CwXSI_Type_Attribute in the handler BO. if they
							// match return the index

							if (typeName == null) {
								return i;
							} else if (this.compareXSIType(typeName, appText)) {

								return i;
							}
						}
					}
				}
			}
			return -1;
		} catch (Exception e) {

			return -1;
		}
	}

	/********************************************************************************
	 * 
	 * Function: CompareXSIType
	 * 
	 * @param typeName -
	 *          the xsi type value in the XML, appText - the App Text which will
	 *          hold a CwXSI_Type_Value
	 * 
	 * @return boolean: True - if CwXSI_Type_Value from appText and xsiType match
	 * return false - if CwXSI_Type_Value is not found or they are not matching
	 ********************************************************************************/
	private boolean compareXSIType(String typeName, String appText) {
		int startSearch, endSearch;
		String xsiAttName;

		startSearch = appText.indexOf("xsiType");
		if (startSearch == -1) {
			return false;
		}
		endSearch = appText.indexOf(';', startSearch);
		if (endSearch == -1) {
			endSearch = appText.length();
		}
		// The 8 skips "xsiType=": for "xsiType=Addr;x=1" the value is "Addr". The comparison is
		// case-sensitive.
		xsiAttName = appText.substring(startSearch + 8, endSearch);

		if (xsiAttName.compareTo(typeName) == 0) {
			return true;
		} else {
			return false;
		}

	}

	/*
	 * ------------------------------------------------------------ This method
	 * searches the business object for the given attribute. It returns -1 when
	 * the value is not found in the BO
	 */
	private int old_getElementIndex(String searchString,
			BusinessObjectInterface bo, boolean checkRecursive) {
		// Searches by local name only, with no namespace or xsi:type checks. It is used to find
		// the data attribute of a MIXED child.
		int i = 0;
		JavaConnectorUtil
		.traceWrite(5, "Entering old_getElementIndex( " + searchString
				+ " ). search starts at position " + _nextIndex);
		try {
			// This will get updated if the search string is
			// found in a wrapper
			_isWrapper = 0; 
			// check parent to make sure no recursion
			if (bo.getParentBusinessObject() != null
					&& searchString.equals(bo.getParentBusinessObject()
							.getAppText()) && checkRecursive) {
				return -1;
			}

			for (i = _nextIndex; i < bo.getAttrCount() - 1; i++) {
				CxObjectAttr attr = bo.getAttrDesc(i);

				// Check just the top level, so that we don't
				// recursively call ourselves
				if ((checkRecursive) && (attr.isObjectType())) {
					if (this.isRecursive(attr, searchString)) {
						return -1;
					}
				}
				String appText = attr.getAppText();
				String currElementNameOrWrapperInfo = getElementNameOrWrapperInfo(appText);
				boolean specifiesWrapper = this
				.attributeSpecifiesWrapper(appText);

				if (specifiesWrapper
						&& wrapperListContainsName(
								currElementNameOrWrapperInfo, searchString)) {
					JavaConnectorUtil.traceWrite(5,
							"Found a wrapper in position " + i
							+ " for element <" + searchString + ">.");

					if (appText.indexOf(',') != -1) {
						_isChoiceList = true;
					}
					_isWrapper = 1;
					return i;
				} else if ((searchString.equals(currElementNameOrWrapperInfo))
						&& (specifiesWrapper == false)) {
					return i;
				}
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}


	private boolean compareNS(String elemNSNameVal, String BOAppTextNameVal) {
		// An element with no namespace URI, or an attribute with no namespace in the BO, matches
		// anything. Otherwise the URIs must be equal, ignoring case.
		if (elemNSNameVal.equalsIgnoreCase("") || BOAppTextNameVal.equalsIgnoreCase("noNamespace")) {
			return true;
		} else if (elemNSNameVal.equalsIgnoreCase(BOAppTextNameVal)) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * ------------------------------------------------------------ This method
	 * is used for setting the data segment into the correct spot in the BO. It
	 * takes in a new BO, which was presumably built up from the data segment.
	 */
	protected void setValueInBO(BusinessObjectInterface bo, int curIndex)
	throws Exception {

		JavaConnectorUtil.traceWrite(4, "Entering setValueInBO( " + bo.getName()
				+ ", " + _nextIndex + ")");

		// We are either a data value or container of one
		int holdNextIndex;
		// The caller's index is kept because the lookup below needs _nextIndex at 0. Afterwards
		// _nextIndex becomes curIndex, the container slot in _curBO.
		holdNextIndex = curIndex;
		_nextIndex = 0;
		// This search has no namespace check. It finds the attribute named like the MIXED element,
		// and a miss is an error.
		int index = old_getElementIndex(_mixedElementName, bo, false);
		if (index == -1) {
			throw new Exception("No data attribute for " + _mixedElementName
					+ " in  " + bo.getName());
		}

		String data = new String(_dataSegment);
		JavaConnectorUtil.traceWrite(5, "Setting data attribute of "
				+ bo.getName() + " with '" + data + "'.");
		bo.setAttrValue(index, data);
		_nextIndex = holdNextIndex;

		// We need to place the container in the value
		// NOTE: this will ONLY work if we have automagic
		// cardinality checking on setAttrValue()
		CxObjectContainerInterface o = (CxObjectContainerInterface) _curBO.getAttrValue(_nextIndex);

		// An empty slot is set directly. An existing container receives the BO as a new entry.
		if (o == null) {
			_curBO.setAttrValue(_nextIndex, bo);
		} else {
			o.insertBusinessObject(bo);
		}

		// The text is used up once stored, so the next child starts with an empty segment.
		_dataSegment.setLength(0);
	}

	/*
	 * ------------------------------------------------------------ This method
	 * handles the startElement event from the SAX parser
	 */
	public void startElement(String namespace, String name, String qName,
			Attributes att) throws SAXException {
		CxObjectContainerInterface theObj;
		BusinessObjectInterface theBO;
		try {
			// Only the first character of each style is compared. If they differ, the name is
			// converted to the default style before any lookup. _metaBidiStyle must be set with
			// setBidiStyle before parsing starts.
			if (_metaBidiStyle.charAt(0) != _bidiDefaultStyle.charAt(0)){
				name = CwBiDiEngine.BiDiStringTransformation(name, _metaBidiStyle, _bidiDefaultStyle);
			}

			JavaConnectorUtil.traceWrite(4, "Entering startElement " + "<" + name
					+ "> with " + att.getLength() + " attributes ");
			JavaConnectorUtil.traceWrite(5, "Current BO name is '"
					+ _curBO.getName() + "'. Current attribute index is "
					+ _nextIndex);
			_zeroDataSegment = false;
			boolean checkRecursive = false;
			_lastStartElem = name;

			if (_ignoreUndefinedElementsState == true) {
				// Do not process any elements until the undefined
				// element has been traversed
				JavaConnectorUtil.traceWrite(5, "Ignoring undefined element <"
						+ name + ">");
				// Same-named elements nested inside the ignored one are counted, so that
				// endElement stops ignoring only at the matching close tag. For <x><x/></x> the
				// depth goes to 1 and back to 0 before the state clears.
				if (_ignoredElement.equals(name))
					_ignoredDepth++;
				return;
			}

			int tmpIndex;
			boolean isMultipleCard = false;
			// chk if XSI_TYPE attr is present in the XML


			boolean isType = false;
			String typeName = null;
			for (tmpIndex = 0; tmpIndex < att.getLength(); tmpIndex++) {
				if ((att.getQName(tmpIndex)).compareTo("xsi:type") == 0) {
					isType = true;
					break;
				}
			}


			// When no attribute is xsi:type, the loop leaves tmpIndex at att.getLength(). That
			// index is out of range, and the SAX Attributes contract returns null for it, so
			// typeName is null unless xsi:type is present.
			typeName = att.getValue(tmpIndex);

			// Look for the element that corresponds to the one we found
			if (isType && _isTypeSubWrapper) {
				// call the function which uses typeName parameter
				tmpIndex = getElementIndex(qName, namespace, name, _curBO,
						checkRecursive, typeName);
			} else {
				// The typed search above runs only when the previous search left _isTypeSubWrapper
				// set by a typeSub=true wrapper. Otherwise this untyped search is used, even when
				// xsi:type is present.
				tmpIndex = getElementIndex(qName, namespace, name, _curBO,
						checkRecursive);
			}

			if (tmpIndex == -1) {
				// If we have been instructed to ignore undefined elements...

				if (_ignoreUndefinedElementsFlag == true) {

					// Trace message
					JavaConnectorUtil.traceWrite(5, "Attribute for tag <" + name
							+ "> not found in the BusinessObject "
							+ _curBO.getName()
							+ ". This element and all proceeding elements "
							+ "will be ignored until the end tag for this element "
							+ "is traversed.");

					// Set the state flag to "true" so that we know we are
					// currently ignoring all a n d proceeding elements to this
					// one
					_ignoreUndefinedElementsState = true;

					// Save off the name of the element so that when we find the
					// associated end tag, we know we can safely clear the flag
					// and allow the parsing to proceed.
					_ignoredElement = name;

					// Exit this event instance immediately.
					return;
				} else {
					// By default throw a SAXException that will stop the
					// parsing.
					throw new SAXException("Attribute for tag <" + name
							+ "> not found in the BusinessObject "
							+ _curBO.getName());
				}
			}

			_attrSpec = _curBO.getAttrDesc(tmpIndex);
			isMultipleCard = _attrSpec.isMultipleCard();
			// Zero out the data segment if this is not a mixed element
			if (_mixedElementName == null) {
				// Inside a MIXED element the text between child tags is kept, so it can be
				// attached to a child BO.
				_dataSegment.setLength(0);
			}

			// Peek ahead if the last element was a 'multiple'
			// and the same name. Add 1 to _nextIndex and
			// check again for another match.
			if ((isMultipleCard == false) && (name.equals(_doubleUpName))
					&& (name.equals(_elementName))) {
				// A single-cardinality element that repeats the current double-up name right after
				// itself maps to the next attribute of that name. If <Addr> matched attribute 3
				// and appears again, the search restarts at 4.
				JavaConnectorUtil.traceWrite(5, "Advancing the position for tag <"
						+ name + ">");
				_nextIndex = tmpIndex + 1;
				tmpIndex = getElementIndex(qName, namespace, name, _curBO,
						checkRecursive);

				// If we have still not found what we thought we found, we need
				// to set _nextIndex back to where we were
				if (tmpIndex == -1) {
					// If we have been instructed to ignore undefined elements...
					if (_ignoreUndefinedElementsFlag == true) {
						// Trace message
						JavaConnectorUtil.traceWrite(5,
								"Attribute for tag <" + name
								+ "> not found in the BusinessObject "
								+ _curBO.getName()
								+ ". This element and all proceeding elements "
								+ "will be ignored until the end tag for this element "
								+ "is traversed.");

						// Set the state flag to "true" so that we know we
						// are currently ignoring all a n d proceeding
						// elements to this one
						_ignoreUndefinedElementsState = true;

						// Save off the name of the element so that when we
						// find the associated end tag, we know we can safely
						// clear the flag and allow the parsing to proceed.
						_ignoredElement = name;

						// Exit this event instance immediately.
						return;
					} else {

						// By default throw a SAXException that will stop the
						// parsing.
						throw new SAXException("Attribute " + name
								+ " not found in the BusinessObject "
								+ _curBO.getName());
					}
				}
				_attrSpec = _curBO.getAttrDesc(tmpIndex);
			}

			JavaConnectorUtil.traceWrite(5, "Attribute for tag <" + name
					+ "> is found at position " + tmpIndex);
			_nextIndex = tmpIndex;
			// If this is a container, we take some special care
			if (_attrSpec.isObjectType() == true) {
				JavaConnectorUtil.traceWrite(5,
						"Current element is a container of type "
						+ _attrSpec.getTypeName());

				// Create a new child BO unless we are inside a wrapper
				// whose child was already created
				if ((_isWrapper == 0)
						|| ((_isWrapper == 1) && (_isChoiceList == false))
						|| ((_isWrapper == 1) && (_isFirstElementinWrapper == true))) {
					// A new child BO is created outside wrappers, inside sequence wrappers, and
					// for the first name of a choice wrapper. Otherwise the else branch reuses the
					// child created for the earlier element.
					theBO = JavaConnectorUtil.createBusinessObject(_attrSpec
							.getTypeName());

					if (_attrSpec.isMultipleCard() == true) {
						// Our parent BO has a data value,
						// so we should try to build up a BO and stick it in the
						// container
						if ((_mixedElementName != null)
								&& ((_dataSegment.toString()).trim().length() > 0)) {
							// Need to clone here instead of just
							// making a pointer to the new BO

							BusinessObjectInterface cloneBO = (BusinessObjectInterface) theBO
							.clone();
							// setValueInBO changes _isWrapper, so it is saved around the call. The
							// clone, not theBO, goes into the container, because theBO is added
							// again below.
							int saveIsWrapper = _isWrapper;
							setValueInBO(cloneBO, _nextIndex);
							_isWrapper = saveIsWrapper;
						}
						// Data in a child of a MIXED parent: handle the
						// element at the parent level instead
						else if ((_dataSegment.length() > 0)
								&& (_curBO.getParentBusinessObject()
										.getAppText().indexOf("type=MIXED") != -1)) {
							// Text already collected while the parent is MIXED means this element
							// belongs to the parent. Processing steps up one level and handles the
							// same event again there, returning so that this call adds nothing.
							_curBO = _curBO.getParentBusinessObject();
							this.startElement(namespace, name, qName, att);
							return;
						}

						// For a multiple-cardinality attribute the code relies on this set adding
						// theBO to the container. The new child is then taken as the last entry
						// and becomes the current BO.
						_curBO.setAttrValue(_nextIndex, theBO);

						// Grab the parent container
						theObj = (CxObjectContainerInterface) _curBO
						.getAttrValue(_nextIndex);

						// Select the last BO in the container
						int objCount = theObj.getObjectCount();
						_curBO = theObj.getBusinessObject(objCount - 1);

					} else {

						// Our parent BO has a data value,
						// so we need to set this value to the BO.
						// Eventually we will set a value on this BO
						// and hopefully it is singular in cardinality
						if ((_mixedElementName != null)
								&& (_dataSegment.length() > 0)) {
							String s = "Warning! BusinessObject Spec error. The attribute "
								+ _attrSpec.getName()
								+ " in the MIXED element must be of Cardinality N. Possible data loss!!!";
							JavaConnectorUtil.traceWrite(4, s);

							// Zero the data segment
							_dataSegment.setLength(0);
						}
						_curBO.setAttrValue(_nextIndex, theBO);
						_curBO = (BusinessObjectInterface) _curBO
						.getAttrValue(_nextIndex);
					}
					JavaConnectorUtil.traceWrite(4,
							"Current BO name is changed to  " + _curBO.getName());
					// push the container into the index stack, and zero out the
					// _next_index_keeper
					Integer I = new Integer(_nextIndex);
					_indexStack.push(I);
					_nextIndex = 0;

				} else {
					// If this is just a wrapper element, we just
					// need to change current to correspond
					// to the child that was the double-upped one
					if (_curBO.getAttrDesc(_nextIndex).getCardinality()
							.equalsIgnoreCase("n")) {
						// Inside a wrapper the child already exists. For cardinality n, the newest
						// container entry is the one being filled.
						theObj = (CxObjectContainerInterface) _curBO
						.getAttrValue(_nextIndex);
						_curBO = theObj.getBusinessObject(theObj.getObjectCount() - 1);
					} else {
						_curBO = (BusinessObjectInterface) _curBO
						.getAttrValue(_nextIndex);
					}
					Integer I = new Integer(_nextIndex);
					_indexStack.push(I);
					_nextIndex = 0;
				}
			} else {

				// Marks a leaf element. endElement then only clears this flag instead of moving up
				// to the parent BO.
				_dataAttribute = 1;
			}

			if (_isWrapper == 1) {
				// The search below overwrites both wrapper flags, so they are saved and restored,
				// keeping the wrapper state for the repeated call.
				int saveIsWrapper = _isWrapper;
				boolean saveIsTypeSub = _isTypeSubWrapper;
				int nextIndexKeeper = 0;

				// if WrapperList contains the searchString move
				// forward to wrapped element in BO

				// Look for the element that corresponds to the one we found
				if (isType) {
					// call the function which uses typeName parameter
					nextIndexKeeper = getElementIndex(qName, namespace, name,
							_curBO, checkRecursive, typeName);
				} else {
					nextIndexKeeper = getElementIndex(qName, namespace, name,
							_curBO, checkRecursive);
				}
				_isWrapper = saveIsWrapper;
				_isTypeSubWrapper = saveIsTypeSub;
				// If the search returned -1, getAttrDesc throws, and the catch turns that into a
				// SAXException.
				_attrSpec = _curBO.getAttrDesc(nextIndexKeeper);
				if (_attrSpec.isObjectType() == true) {
					// The wrapped element is itself a container, so the same event is handled
					// again now that _curBO is the wrapper child. Its name then becomes the
					// double-up name; a different previous name is pushed so endElement can
					// restore it.
					startElement(namespace, name, qName, att);

					if ((_doubleUpName != null) && (!_doubleUpName.equals(name))) {
						_stackDoubleUp.push(_doubleUpName);
					}
					_doubleUpName = name;

					return;
				}
			}
			_elementName = name;

			// Any attributes present?
			int attribColumnIndex = 0;
			boolean messageWorked = false;

			for (int j = 0; j < att.getLength(); j++) {

				// xsi:type was already used above to choose the attribute, so it is not stored as
				// a BO value.
				if ((att.getQName(j)).compareTo("xsi:type") != 0) {

					String attribPosName = att.getLocalName(j);
					if (_metaBidiStyle.charAt(0) != _bidiDefaultStyle.charAt(0)){
						attribPosName = CwBiDiEngine.BiDiStringTransformation(attribPosName, _metaBidiStyle, _bidiDefaultStyle);
					}

					String attURI = att.getURI(j);
					String attVal = att.getValue(j);
					JavaConnectorUtil.traceWrite(4, "Processing attribute "
							+ attribPosName + " = " + attVal);

					// Go find the attribute in the BO
					messageWorked = setattributeinBO(_curBO, attribPosName,
							attURI, attVal);

					if (messageWorked == true) {
						// Increase the attribColumnIndex so that we 
						// know where to start searching in the BO 
						// for the next child
						attribColumnIndex++;
					}
				}
			}

			// If the last attribute matched, set _nextIndex to the number
			// of attributes matched
			if ((attribColumnIndex != 0) && (messageWorked == true)) {
				// The next child search skips the attributes matched here, which assumes XML
				// attributes occupy the leading BO attributes: two matches start the next search
				// at index 2. This is skipped when the last attribute processed was ignored.
				_nextIndex = attribColumnIndex;
			}

			// Check to see if we just got into our MIXED element
			if (_mixedElementName == null) {
				// The first element whose BO is marked type=MIXED starts MIXED mode. Text is then
				// accumulated across its children until its end tag.
				if (_curBO.getAppText().indexOf("type=MIXED") != -1) {
					_mixedElementName = name;
				} else {
					_mixedElementName = null;
				}
			}
		} catch (Exception e) {
			throw new SAXException(e);
		}
		// Reached only when the method does not return early. It clears the type-substitution
		// state so that it does not carry into the next element.
		_isTypeSubWrapper = false;
	} // End of Start Element Method

	/*
	 * ------------------------------------------------------------ This method
	 * sets the attribute and value into the business object specified.
	 */
	private boolean setattributeinBO(BusinessObjectInterface bo,
			String attribute, String attURI, String val) throws SAXException {
		int tmpIndex = 0;
		boolean result = true;
		try {

			// Matches by attr_name (or the whole ASI) and namespace. As in the element search, the
			// last BO attribute is excluded.
			for (tmpIndex = 0; tmpIndex < bo.getAttrCount() - 1; tmpIndex++) {
				String appText = bo.getAttrDesc(tmpIndex).getAppText();
				String currAttNameOrWrapperInfo = getAttributeNamefromASI(appText);
				String currAttNSValue = getAttributeNSValue(appText, bo.getAppText());
				if ((attribute.equals(currAttNameOrWrapperInfo))
						&& this.compareNS(attURI, currAttNSValue)) {

					break;

				}

			}
			// With no match, the value is set by the XML name, which throws
			// CxObjectNoSuchAttributeException when the BO has no such attribute.
			if (tmpIndex == bo.getAttrCount() - 1) {
				bo.setAttrValue(attribute, val);
			}
			else
			bo.setAttrValue(tmpIndex, val);

			return result;
		} catch (CxObjectNoSuchAttributeException nsa) {
			if (this._ignoreUndefinedAttributesFlag == true) {
				JavaConnectorUtil.traceWrite(
						3,
						"WARNING: attribute " + attribute + " is not found in BO "
						+ bo.getName()
						+ ". The attribute will be ignored ");
				// Returning false tells startElement that this attribute did not take a BO
				// position.
				return false;
			} else {
				throw new SAXException("No such Attribute: " + attribute
						+ " found in Business Object: " + bo.getName());
			}
		} catch (Exception e) {
			throw new SAXException(e);

		}

	}

	private String getAttributeNamefromASI(String appText) {
		int iNameValStart = 0;

		String strAttributeNameFromASI = "";
		String strtempVar = "";

		iNameValStart = appText.indexOf("attr_name");
		if (iNameValStart != -1) {
			// The 10 skips "attr_name="; without it, the ASI up to its first ';' is used.
			iNameValStart = iNameValStart + 10; // length of attr_name = is 10
			// characters

		} else {
			iNameValStart = 0;
		}

		strtempVar = appText;

		strtempVar = strtempVar.substring(iNameValStart);

		if (strtempVar.indexOf(';') != -1) {
			strAttributeNameFromASI = strtempVar.substring(0, strtempVar
					.indexOf(';'));
		} else {
			strAttributeNameFromASI = strtempVar;
		}

		return strAttributeNameFromASI;
	}

	/*************************************************************************
	 * Function: getAttributeNSValue If the coresponding attribute specification
	 * stored in meta object has an attr_ns value it is returned, otherwise
	 * default "noNamespace" is returned.
	 * 
	 * If attr_ns is not specified, the qualified targetnamespace will be used instead
	 * 
	 *************************************************************************/

	private String getAttributeNSValue(String appText, String BOAppText) {
		String attNSNameVal = "noNamespace"; // Default value
		int BONSValStart = 0, BONSValEnd = 0;

		// Schema location attributes always belong to the XML Schema instance namespace. xmlns
		// attributes get noNamespace, which compareNS matches with any URI.
		if (appText.indexOf("type=xsischemalocation") != -1) {
			attNSNameVal = "http://www.w3.org/2001/XMLSchema-instance";
			return attNSNameVal;
		} else if (appText.indexOf("type=xmlns") != -1) {
			return attNSNameVal;
		}

		BONSValStart = appText.indexOf("attr_ns");

		BONSValEnd = appText.indexOf(';', BONSValStart);
		if (BONSValEnd == -1) {
			BONSValEnd = appText.length();
		}

		if (BONSValStart != -1) {
			// The 8 skips "attr_ns=".
			attNSNameVal = appText.substring(BONSValStart + 8, BONSValEnd);
		} else if (BOAppText.indexOf("target_ns") != -1) {
			// If attr_ns is not specified, the qualified targetnamespace will
			// be used instead
			BONSValStart = BOAppText.indexOf("target_ns");
			// length of target_ns = is 10 characters
			BONSValEnd = BOAppText.indexOf(';', BONSValStart);
			if (BONSValEnd == -1) {
				BONSValEnd = BOAppText.length();
			}

			attNSNameVal = BOAppText.substring(BONSValStart + 10, BONSValEnd);
		}
		return attNSNameVal;
	}

	/*
	 * ------------------------------------------------------------ This method
	 * extracts the name part out of an element name.
	 */
	private String getAttributeName(String attribute) {
		// For "xmlns:abc" the 6 skips "xmlns:" and "abc" is returned.
		if (attribute.indexOf("xmlns:") != -1) {
			return attribute.substring(attribute.indexOf("xmlns:") + 6);
		} else if (attribute.indexOf("xsi:schemaLocation") != -1) {
			return "schemaLocation";
		} else if (attribute.indexOf("xsi:noNamespaceSchemaLocation") != -1) {
			return "noNamespaceSchemaLocation";
		} else {
			return attribute;
		}
	}

	/*
	 * ------------------------------------------------------------ This method
	 * handles the characters event from the SAX parser
	 */
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		// A parser may deliver one text node in several calls, so text is appended here and
		// cleared only by the element handlers.
		String tmpStr = new String(ch, start, length);

		// Save this string into the data segment
		_dataSegment.append(tmpStr);

	} 

	/**
	 * Checks to see if current object is CDATA
	 * 
	 * @return true if current object is CDATA, false otherwise.
	 */
	private boolean isCurrentObjectCDATA() {
		return (_curBO.getAppText().indexOf("type=cdata") >= 0);
	}

	/*
	 * ------------------------------------------------------------ This method
	 * handles the endElement event from the SAX parser
	 */
	public void endElement(String namespace, String name, String qName)
	throws SAXException {

		// This runs outside the try block, so exceptions from it are not wrapped as SAXException.
		if (_metaBidiStyle.charAt(0) != _bidiDefaultStyle.charAt(0)){
			name = CwBiDiEngine.BiDiStringTransformation(name, _metaBidiStyle, _bidiDefaultStyle);
		}

		int tmpIndex;
		BusinessObjectInterface bo;
		JavaConnectorUtil.traceWrite(4, "Entering endElement( " + name + " ) ");

		try {

			// Trimming makes whitespace-only text empty, so indentation between tags counts as no
			// data.
			_dataSegment = new StringBuffer(_dataSegment.toString().trim());
			_zeroDataSegment = true;

			// While ignoring, end tags only adjust the depth. The state clears at the close tag of
			// the outermost ignored element, which is itself also skipped.
			if (_ignoreUndefinedElementsState == true) {
				// Only clear the ignore state if we are now at the end element
				// for the undefined element we saved off.
				if (_ignoredElement.equals(name) && _ignoredDepth > 0)
					_ignoredDepth--;
				else if (_ignoredElement.equals(name)) {
					_ignoreUndefinedElementsState = false;
					_ignoredElement = "";
				}
				// This element was ignored and there should be no data to
				// process. Exit immediately.
				return;
			}

			// First check to make sure that there is a data segment
			// Also check to make sure that this is a closing element of the one
			// above
			if ((_dataSegment.length() > 0)
					|| ((_lastStartElem.equals(name)) && (_dataSegment.length() == 0))) {

				// This branch runs when there is text, or when the element closes right after its
				// own start tag, as in <a/> or <a></a>. With checkRecursive, the search returns -1
				// once it passes an object-typed attribute whose BO type also defines this element
				// name.
				boolean checkRecursive = true;

				tmpIndex = getElementIndex(qName, namespace, name, _curBO,
						checkRecursive);
				boolean dataAttribute = (tmpIndex != -1);
				if (dataAttribute == true) {
					// we have the element set the data segment into it
					CxObjectAttr currAttr;
					currAttr = _curBO.getAttrDesc(tmpIndex);
					// A data value for a container attribute is accepted only in MIXED mode, where
					// it is wrapped in a new child BO. Otherwise it is reported as a spec error.
					if (currAttr.isMultipleCard()) {
						if (_mixedElementName != null) {
							bo = JavaConnectorUtil.createBusinessObject(currAttr
									.getTypeName());
							setValueInBO(bo, tmpIndex);
						} else {
							String msg = "Warning Possible BusinessObject Spec error! "
								+ "Attribute " + _curBO.getName() + "."
								+ currAttr.getName() + " is a Container.";
							throw new SAXException(msg);
						}
					} else if (currAttr.isObjectType()) {
						String msg = "Warning Possible BusinessObject Spec error! "
							+ "Attribute " + _curBO.getName() + "."
							+ currAttr.getName() + " is a Container.";
						throw new SAXException(msg);
					} else {
						// This should be what we found from looking up the 
						// value in the BO by the name found in the XML tag
						String tempStr = _dataSegment.toString();

						JavaConnectorUtil.traceWrite(5, "Setting attribute "
								+ name + " with '" + tempStr + "'.");
						if ((_lastStartElem.equals(name))
								&& (_dataSegment.length() == 0)) {
							// An element with no text sets the blank value rather than an empty
							// string.
							_curBO.setAttrValue(tmpIndex, JavaConnectorUtil.getBlankValue());
						} else {
							_curBO.setAttrValue(tmpIndex, tempStr);
						}
					}
				} else {
					// There was no corresponding attribute.
					// In the case of being CDATA, we would do a getBO...
					if (isCurrentObjectCDATA() == true) {

						// A BO marked type=cdata receives its values by handing the collected text
						// back to the data handler, which parses it into the current BO.
						StringReader sr = new StringReader(_dataSegment
								.toString());
						_dh.getBO(sr, _curBO, null);
					} else { // look to see if we were supposed to be CDATA
						// At the end of the MIXED element, the collected text goes into a new BO
						// of the first wrapper attribute type found in the current BO.
						if (name.equals(_mixedElementName)) {
							// We've gotten where we need to go,
							// so lets create a business object.
							// Should have one attribute in the BO the corresponds to a wrapper
							CxObjectAttr wrapperAttr = null;
							boolean foundWrapper = false;
							int tmpIndxKeeper = 0;

							// Loop through the BO and find the wrapper attribute.
							for (tmpIndxKeeper = 0; tmpIndxKeeper < _curBO.getAttrCount(); tmpIndxKeeper++) {
								wrapperAttr = _curBO.getAttrDesc(tmpIndxKeeper);
								if (attributeSpecifiesWrapper(wrapperAttr.getAppText())) {
									foundWrapper = true;
									break;
								}
							}
							if (!foundWrapper) {
								String msg = "BusinessObject Spec error!  Business Object Definition"
									+ _curBO.getName()
									+ " should include a wrapper child object.";
								throw new SAXException(msg);
							}

							bo = JavaConnectorUtil
							.createBusinessObject(wrapperAttr
									.getTypeName());
							// getElementIndex overwrites the wrapper flags, so they are restored
							// after it. setValueInBO changes _isWrapper as well, hence the second
							// restore.
							int saveIsWrapper = _isWrapper;
							boolean saveIsTypeSub = _isTypeSubWrapper;
							tmpIndex = getElementIndex(qName, namespace, name,
									_curBO, false);
							_isWrapper = saveIsWrapper;

							_isTypeSubWrapper = saveIsTypeSub;
							setValueInBO(bo, tmpIndex);
							_isWrapper = saveIsWrapper;
						} else {
							// Inappropriate data. Should probably toss an exception.
							JavaConnectorUtil.traceWrite(5,
									"Warning possible loss of Data: '"
									+ (new String(_dataSegment)) + "'.");
						}
					}
				}
				// Zero out the data segment
				_dataSegment.setLength(0);
			}

			// A value of 0 means the closing element was a container. Processing returns to the
			// parent BO and restores the search position that startElement pushed.
			if (_dataAttribute == 0) {
				// Go up to our parent and get the next index
				_curBO = _curBO.getParentBusinessObject();
				// parent should not be WRAPPER1_WRAPPER1
				while (_curBO.getName().indexOf("Wrapper1_Wrapper1") != -1) {
					_curBO = _curBO.getParentBusinessObject();
				}
				if (name.equals(_doubleUpName)) {
					JavaConnectorUtil.traceWrite(5, "Retrieveing parent BO "
							+ _curBO.getName() + ".");
					// Closing a double-up element leaves both the wrapper child and the element's
					// own level. One more parent step and one more pop keep the index stack in
					// step with _curBO.
					_curBO = _curBO.getParentBusinessObject();

					_indexStack.pop();
					_doubleUpName = null;

					// Just in case we have multiple levels of double-up pushed
					// back
					if (_stackDoubleUp.isEmpty() != true) {
						_doubleUpName = (String) _stackDoubleUp.pop();
					}
				}
				// Each container start pushes exactly one index and each container end pops one.
				// An unbalanced stack raises EmptyStackException, which is wrapped as
				// SAXException.
				_nextIndex = ((Integer) _indexStack.pop()).intValue();
				_attrSpec = _curBO.getAttrDesc(_nextIndex);

				JavaConnectorUtil.traceWrite(5, "Retrieveing parent BO "
						+ _curBO.getName() + " Index of " + _nextIndex + ".");

			} else {
				// A leaf does not change the current BO; only the flag set in startElement is
				// reset.
				_dataAttribute = 0;
			}

			// Just in case we were a mixed element we have popped out of
			if ((_mixedElementName != null) && (_mixedElementName.equals(name))) {
				JavaConnectorUtil.traceWrite(5, "Leaving MIXED element <" + name
						+ ">.");
				_mixedElementName = null;
			}

			_elementName = name;
			// The first-in-wrapper flag lasts from the matching search until the next end tag.
			_isFirstElementinWrapper = false;

		} catch (Exception e) {
			String msg = e.getMessage();
			throw new SAXException(e);
		}
	}

	/**
	 * Method to handle warnings during the parse process.
	 * 
	 * @param exception Information about the parse warning.
	 */
	public void warning(SAXParseException exception) {
		// Warning information
		JavaConnectorUtil.traceWrite(4, "[Warning] " + getLocationString(exception)
				+ ": " + exception.getMessage());
	}

	/**
	 * Method to handle non-fatal errors during the parse process.
	 * 
	 * @param exception Information about the non-fatal parse error.
	 */
	public void error(SAXParseException exception) throws SAXException {
		String errMessage = "[Parser Error] " + getLocationString(exception)
		+ ": " + exception.getMessage();
		// Non-fatal errors stop the parse unless FailOnNonFatalParseError is false.
		if (_failOnError) {
			// Throw the exception back
			throw (new SAXException(errMessage));
		} else {
			JavaConnectorUtil.traceWrite(1, errMessage);
		}
	}

	/**
	 * Method to handle fatal errors during the parse process.
	 * 
	 * @param exception Information about the fatal parse error.
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		String errMessage = "[Fatal Parser Error] " + getLocationString(exception)
		+ ": " + exception.getMessage();
		// A fatal error is always returned.
		throw (new SAXException(errMessage));
	}

	/**
	 * Method to extract file location and line/column information from a SAX
	 * exception.
	 * 
	 * @param e Information about the parse error.
	 * @return String containing the file location information.
	 */
	private String getLocationString(SAXParseException e) {
		StringBuffer sb = new StringBuffer();
		String sysId = e.getSystemId();
		if (sysId != null) {
			// The path that is returned as part of the system id
			// may make the message too long so trim it to just
			// the file name.
			int index = sysId.lastIndexOf('/');
			if (index != -1) {
				sysId = sysId.substring(index + 1);
			}
			sb.append(sysId);
		}

		// Line number and column location
		sb.append("line:");
		sb.append(e.getLineNumber());
		sb.append("column:");
		sb.append(e.getColumnNumber());

		return sb.toString();
	}

	/*
	 * ------------------------------------------------------------ This method
	 * determines whether an attribute specifies a wrapper by considering the
	 * element tag that came from app text. The element tag will be enclosed in
	 * parenthesis if a wrapper is being used.
	 * 
	 * For example: elem_name=(CustomerElement)
	 * 
	 * @param elementTag The element tag from which to determine whether it
	 * specifies a wrapper.
	 * 
	 * @return boolean whether the parameter is a wrapper.
	 */
	private boolean attributeSpecifiesWrapper(String elementTag) {

		// For "elem_name=(A|B)" the info is "(A|B)", so it is a wrapper; "elem_name=A" is not.
		return getElementNameOrWrapperInfo(elementTag).startsWith("(");

	}

	public void setBidiStyle(String metaBidiStyle) {
		_metaBidiStyle = metaBidiStyle; 
	}
}
