/*
 * Converts between XML messages and a wrapper business object holding a header child
 * (MessageControlDocument) and a payload child (ServiceContent), using the inherited xml handler
 * for each document. Outbound, the payload is serialized first, its text is stored as the string
 * Body inside the header, and only the header is serialized. Inbound, the header is parsed, its
 * Body text is parsed as a second document, both children are set on the wrapper, Body is blanked,
 * the verb is set to Create and key links are filled. Attributes match XML elements through
 * app-text: the first ';' token is the element name, the rest are name=value properties.
 */
package com.valredor.DataHandlers.text;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 *  This DataHandler provides the following options:
 *  <br/><b>TopBOPrefix (required):</b> This option is used to define a prefix to all top-level wrapper business object names.
 *        Wrapper names are assembled as {TopBOPrefix}_{PIPIndicatorCode}_{ObjectName} for PIP-specific signals
 *        and as {TopBOPrefix}_{ObjectName} otherwise.
 *        TopBOPrefix is required for this data handler to function correctly.
 */
public class tpi_rnif extends xml {
	/**
	 * Wrapper attribute that holds the header child; the same name is used to read it, to create
	 * it with makeNewAttrObject and to set it.
	 */
	private final String MCD_ATTRIBUTE_NAME = "MessageControlDocument";
	private final String SERVICE_CONTENT_ATTRIBUTE_NAME = "ServiceContent";
	/**
	 * Element names, not attribute names, walked from the header object itself. So the header
	 * object needs an attribute whose app-text element name is MessageControlDocument, then
	 * ManifestInfo, then ServiceContentInfo, ending at the string leaf Body.
	 */
	private final String[] SERVICE_CONTENT_PATH = { "MessageControlDocument", "ManifestInfo", "ServiceContentInfo", "Body" };
	/**
	 * Read only when the payload doctype is listed in the PIPSpecificSignals option, to put the
	 * PIP code into the wrapper name.
	 */
	private final String[] PIP_CODE_PATH = { "MessageControlDocument", "ProcessInfo", "PIPIndicatorCode" };

	
	public tpi_rnif() {
		super();
	}
	
	/** Public API **/
	
	public String getStringFromBO(BusinessObjectInterface boi, Object connectorOptions) throws Exception {
		// Options are set up only when they arrive as a business object; otherwise this is skipped
		// and the handler's current options apply.
		if (connectorOptions instanceof BusinessObjectInterface) 
			setupOptions((BusinessObjectInterface) connectorOptions);
		
		// The payload must be serialized before the header, because its XML text becomes the Body
		// value inside the header.
		String boServiceContent = super.getStringFromBO(getServiceContentObj(boi), connectorOptions);
		
		// Place XML content into MCD object
		BusinessObjectInterface mcd = getMessageControlDocumentObj(boi);
		// The path is walked with createIfAbsent true, so an unpopulated ManifestInfo or
		// ServiceContentInfo is created rather than causing a failure.
		setElementValue(mcd, SERVICE_CONTENT_PATH, boServiceContent);
		
		// Only the header object is written out; the payload travels inside it as escaped Body
		// text.
		String xmlOut = super.getStringFromBO(mcd, connectorOptions);
		
		if (getBooleanOption("InsertCRLF"))
			xmlOut = insertCRLF(xmlOut);
		
		return xmlOut;
	}
	
	
	public InputStream getStreamFromBO(BusinessObjectInterface boi, Object connectorOptions) throws Exception {
		if (connectorOptions instanceof BusinessObjectInterface) 
			setupOptions((BusinessObjectInterface) connectorOptions);
		
		// getStringFromBO runs the option setup again and does the CRLF pass, so only the charset
		// conversion is added here.
		String xmlOut = getStringFromBO(boi, connectorOptions);
		
		// Uses the configured encoding when one is set, otherwise the platform default charset.
		if (getEncoding() != null)
		    return new ByteArrayInputStream(xmlOut.getBytes(getEncoding()));
		else
		    return new ByteArrayInputStream(xmlOut.getBytes());
	}
	
	public void getBO(Reader in, BusinessObjectInterface boOut, Object connectorOptions) throws Exception {
		if (connectorOptions instanceof BusinessObjectInterface) 
			setupOptions((BusinessObjectInterface) connectorOptions);
		
		// Create the MCD child object and populate it from the XML
		BusinessObjectInterface mcd = (BusinessObjectInterface) boOut.makeNewAttrObject(MCD_ATTRIBUTE_NAME);
		super.getBO(in, mcd, connectorOptions);
		
		setMessageControlDocumentObj(boOut, mcd);
		
		// The path is walked with createIfAbsent false, so a missing intermediate object throws,
		// and a null or non-String Body throws.
		String xmlContent = getElementValue(mcd, SERVICE_CONTENT_PATH);
		BusinessObjectInterface serviceContent = (BusinessObjectInterface) boOut.makeNewAttrObject(SERVICE_CONTENT_ATTRIBUTE_NAME);
		// The Body text is parsed as a separate, complete XML document into the ServiceContent
		// child.
		super.getBO(new StringReader(xmlContent), serviceContent, connectorOptions);
		// After this, Body is blanked, so the wrapper holds the payload only once, as the parsed
		// object.
		setServiceContentObj(boOut, serviceContent);
		
		// Remove XML content from MCD object
		setElementValue(mcd, SERVICE_CONTENT_PATH, "");
		
		// The verb is always Create, whatever the message carries.
		setWrapperVerb(boOut);
		
		// Runs last, because key-link values are read from wrapper attributes named by each key's
		// ref property.
		setKeyLinkValuesInWrapper(boOut);
	}
	
	public BusinessObjectInterface getBO(Reader in, Object connectorOptions) throws Exception {
		if (connectorOptions instanceof BusinessObjectInterface) 
			setupOptions((BusinessObjectInterface) connectorOptions);
		
		// Here the inherited parser chooses and creates the header object type from the XML
		// itself; the payload below is created the same way.
		BusinessObjectInterface mcd = super.getBO(in, connectorOptions);
		
		traceWrite("Converted XML to MCD object: " + mcd.getName(), 4);
		
		String xmlContent = getElementValue(mcd, SERVICE_CONTENT_PATH);
		BusinessObjectInterface serviceContent = super.getBO(new StringReader(xmlContent), connectorOptions);
		
		// The wrapper type is then named from the payload object name, the raw Body XML (for its
		// doctype) and the header (for the PIP code).
		traceWrite("Converted service content body to object: " + serviceContent.getName(), 4);
		
	    // Create the wrapper object
		BusinessObjectInterface wrapper = JavaConnectorUtil.createBusinessObject(getWrapperObjectName(serviceContent.getName(), xmlContent, mcd));
		
		// Populate wrapper with MCD and service content objects
		setMessageControlDocumentObj(wrapper, mcd);
		setServiceContentObj(wrapper, serviceContent);
		
		// Remove XML content from MCD object
		setElementValue(mcd, SERVICE_CONTENT_PATH, "");
		
		setWrapperVerb(wrapper);
		
		setKeyLinkValuesInWrapper(wrapper);
		
		return wrapper;
	}
	
	public String getBOName(String doctype) throws NotImplementedException, MalformedDataException {
		String boPrefix = getOption("BOPrefix");
		if (boPrefix == null) boPrefix = "";
		
		// The inherited name builder reads BOPrefix, so BOPrefix is swapped to TopBOPrefix for the
		// call and put back afterwards; an unset option becomes an empty string.
		String topBOPrefix = getOption("TopBOPrefix");
		if (topBOPrefix == null) topBOPrefix = "";
		
		// Let the default handler build the name with TopBOPrefix in place of BOPrefix, then restore BOPrefix
		setOption("BOPrefix", topBOPrefix); 
		
		// Get the default name
		String defaultName = super.getBOName(new StringReader(doctype));
		
		// Restores the value read at the start; a BOPrefix that was unset comes back as an empty
		// string, not null.
		setOption("BOPrefix", boPrefix);

		return defaultName;
	}
	
	/**
	 * Adds '\n' before each '<' whose nearest earlier non-space output character is '>', unless
	 * CDATA is adjacent. Example: "<a><b/>" gives "<a>\n<b/>". At i=3 the output is "<a>", the
	 * look-back finds '>', the ahead window is "<b/>" and the behind window is "<a>", so a newline
	 * is appended. The first '<' gets none because the output is empty.
	 */
	public String insertCRLF(String s) throws Exception {
		StringBuffer out = new StringBuffer();
		
		for (int i = 0; i < s.length(); i++) {
			char tc = s.charAt(i);
			
			if (tc == '<') {
				// Look back past spaces for the last character written
				char lastNonWhitespace = 0;
				// Only ' ' is skipped; tabs and newlines count as the last character. If the
				// output is all spaces, the result stays ' ' and no newline is added.
				for (int j = out.length() - 1; j >= 0; j--) {
					lastNonWhitespace = out.charAt(j);
					if (lastNonWhitespace != ' ') break;
				}
				
				if (lastNonWhitespace == '>') {
					// We are immediately preceeding a tag, if CDATA is not nearby, we can insert a newline
					boolean cdataEndingOnLine, cdataStartingOnLine;		
					// The lookahead window is up to 10 characters from the '<', clamped at the end
					// of the input.
					int foreLimit = Math.min(s.length(), i + 10);
					
					String cdataSectionCandidateAfter = s.substring(i, foreLimit);
					// The behind window is taken from the output, which already includes any
					// newlines inserted earlier.
					String cdataSectionCandidateBefore = out.substring(Math.max(0, out.length() - 10), out.length());

					cdataStartingOnLine = cdataSectionCandidateAfter.startsWith("<![CDATA");
					cdataEndingOnLine = cdataSectionCandidateBefore.endsWith("]]>");
					
					
					if (cdataStartingOnLine || cdataEndingOnLine) {
						// CDATA section tag next to the current position -- do not interrupt its flow with a newline
					} else {
						// No CDATA action going on: we should insert a newline
						out.append('\n');
					}
				}
			}
			
			out.append(tc);
		}
		
		return out.toString();
	}
	
	/**
	 * Sets the attribute verb of the supplied object to "Create"
	 * @param wrapper
	 * @throws Exception
	 */
	private void setWrapperVerb(BusinessObjectInterface wrapper) throws Exception {
		wrapper.setVerb("Create");
	}
	
	private boolean isKeyLink(CxObjectAttr attr) throws Exception {
		// Case-insensitive match on the app-text property type=key; if the property is absent,
		// null never equals "key", so the attribute is not a key link.
		return "key".equalsIgnoreCase(getPropertyValue(attr.getAppText(), "type"));
	}
	
	private String getKeyLinkValue(CxObjectAttr attr, BusinessObjectInterface boi) throws Exception {
		// Locate the source attribute for the key value
		String keySourceAttrName = getPropertyValue(attr.getAppText(), "ref");
		if (keySourceAttrName == null)
			throw new Exception("Unable to determine value for key: property 'ref' not found in app-text");
		
		// The attribute is looked up by the name given in ref. A non-String value throws
		// ClassCastException, which the caller rewraps, and a null value is passed on as a null
		// key.
		Object value = boi.getAttribute(keySourceAttrName);
		
		return (String) value;
	}
	
	private void setKeyLinkValuesInWrapper(BusinessObjectInterface wrapperObj) throws Exception {
		int attrCount = wrapperObj.getAttrCount();
		
		for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
			try {
				CxObjectAttr attr = wrapperObj.getAttrDesc(attrIndex);
				
				if (isKeyLink(attr)) {
					String key = getKeyLinkValue(attr, wrapperObj);
					
					// The key value overwrites the same wrapper attribute that carries the
					// type=key marker.
					wrapperObj.setAttrValue(attrIndex, key);
					
					traceWrite("Set wrapper key \"" + attr.getName() + "\": " + key, 4);
				}
			} catch (Exception e) {
				// Rethrows with the attribute and object names; only the message of the original
				// exception is kept, not its type or stack trace.
				throw new Exception("An error occurred while processing attribute \"" + wrapperObj.getAttrName(attrIndex) + "\" in object \"" + wrapperObj.getName() + "\": " + e.getMessage());
		    }
		}
		
	}
	
	private String getPropertyValue(String appText, String propertyName) throws Exception {
		// Each ';' token must contain '='. Without one, indexOf gives -1, substring throws, and
		// the token is reported as malformed. The value starts after the first '=', so "ref=a=b"
		// gives "a=b". The first case-insensitive name match wins.
		StringTokenizer tk = new StringTokenizer(appText, ";");
		
		while (tk.hasMoreTokens()) {		
			String propertyPair = tk.nextToken();
			
			try {
				int posEq = propertyPair.indexOf('=');
				
				String name = propertyPair.substring(0, posEq); // Property name from app-text
				String value = propertyPair.substring(posEq + 1);
				
				if (propertyName.equalsIgnoreCase(name)) {
					// We found the property value we are looking for, return it
					return value;
				}
				
			} catch (Exception e) {
				throw new Exception("Malformed name-value pair: " + propertyPair);
			}
		}
		
		// We did not find the property specified by the caller
		return null;
	}
	
	/** Internal **/
	
	private BusinessObjectInterface getServiceContentObj(BusinessObjectInterface wrapper) throws Exception {
		try {
			// A missing attribute, a wrong type (ClassCastException) or a null child
			// (NullPointerException on getName) all land in the catch and become one descriptive
			// error.
			BusinessObjectInterface obj = ((BusinessObjectInterface) wrapper.getAttrValue(SERVICE_CONTENT_ATTRIBUTE_NAME));
			
			traceWrite("Extracted service content object from wrapper " + wrapper.getName() + ": " + obj.getName(), 4);
			
			return obj;
		} catch (Exception e) {
			throw new Exception("Failed to extract service content object from wrapper " + wrapper.getName() +
					". Ensure that attribute " + SERVICE_CONTENT_ATTRIBUTE_NAME + " is defined and specifies a single-cardinal " +
					"child object equivalant to the XML content intended for the trading partner. Error encountered: " +
					e.getMessage());
		}
	}
	
	private void setServiceContentObj(BusinessObjectInterface wrapper, BusinessObjectInterface serviceContent) throws Exception {
		try {
			wrapper.setAttrValue(SERVICE_CONTENT_ATTRIBUTE_NAME, serviceContent);
			
			traceWrite("Set service content object in wrapper " + wrapper.getName() + " = " + serviceContent.getName(), 4);
		} catch (Exception e) {
			throw new Exception("Failed to set service content attribute " + SERVICE_CONTENT_ATTRIBUTE_NAME + " in wrapper " + wrapper.getName() +
					" to object " + serviceContent.getName() + ". Error encountered: " + e.getMessage());
		}
	}
	
	private BusinessObjectInterface getMessageControlDocumentObj(BusinessObjectInterface wrapper) throws Exception {
		try {
			BusinessObjectInterface obj = ((BusinessObjectInterface) wrapper.getAttrValue(MCD_ATTRIBUTE_NAME));
			
			traceWrite("Extracted MCD object from wrapper " + wrapper.getName() + ": " + obj.getName(), 4);
			
			return obj;
		} catch (Exception e) {
			throw new Exception("Failed to extract MCD object from wrapper " + wrapper.getName() +
					". Ensure that attribute " + MCD_ATTRIBUTE_NAME + " is defined and specifies a single-cardinal " +
					"child object equivalant to the XML MCD header. Error encountered: " +
					e.getMessage());
		}
	}
	
	private void setMessageControlDocumentObj(BusinessObjectInterface wrapper, BusinessObjectInterface mcd) throws Exception {
		try {
			wrapper.setAttrValue(MCD_ATTRIBUTE_NAME, mcd);
			
			traceWrite("Set service content object in wrapper " + wrapper.getName() + " = " + mcd.getName(), 4);
		} catch (Exception e) {
			throw new Exception("Failed to set MCD attribute " + MCD_ATTRIBUTE_NAME + " in wrapper " + wrapper.getName() +
					" to object " + mcd.getName() + ". Error encountered: " + e.getMessage());
		}
	}
	
	/**
	 * Linear scan by the app-text element name, not the attribute name. Returns the first match,
	 * or -1 when there is none.
	 */
	private int getElementIndex(BusinessObjectInterface boi, String elementName) throws Exception {
		for (int i = 0; i < boi.getAttrCount(); i++) {
			CxObjectAttr attrDesc = boi.getAttrDesc(i);
			
			if (getElementName(attrDesc).equals(elementName)) {
				traceWrite("Found attribute equivalant to xml element \"" + elementName + "\" in object " +
						"\"" + boi.getName() + "\": " + boi.getAttrName(i), 4);
				return i; // Found!
			}
		}
		
		return -1; // Not found
	}
	
	private String getElementName(CxObjectAttr attrDesc) throws Exception {
		String appText = attrDesc.getAppText();
		// Example: app-text "Body;type=key" gives "Body"; app-text "Body" gives "Body".
		int posSemi = appText.indexOf(';');
		
		if (posSemi < 0) {
			// No properties in app-text: the whole app-text is the element name
			return appText;
		} else {
			return appText.substring(0, posSemi);
		}
	}
	
	/**
	 * Visits every path entry except the last and returns the object that should contain the leaf.
	 * For SERVICE_CONTENT_PATH it descends through MessageControlDocument, ManifestInfo and
	 * ServiceContentInfo and returns the last of these, where Body is then looked up.
	 */
	private BusinessObjectInterface getElementParent(BusinessObjectInterface boi, String[] xmlPath, boolean createIfAbsent) throws Exception {
	    int attrIndex; // Index of current attribute
	    
	    BusinessObjectInterface currentObj = boi; // Current BO
	    
	    // Traverse the business object to the specified location, return last object
	    for (int i = 0; i < xmlPath.length - 1; i++) {
	    	if ((attrIndex = getElementIndex(currentObj, xmlPath[i])) >= 0) {
	    		// Attr found; if it is a child object (type 0) then descend into it and continue
	    		if (currentObj.getAttributeType(attrIndex) == 0) {
	    			BusinessObjectInterface childObj = (BusinessObjectInterface) currentObj.getAttrValue(attrIndex);
	    			
	    			if (childObj == null) {
	    				// BO may not be instantiated
	    				if (createIfAbsent) {
		    				// Attempt to populate this attribute with a new object
		    				childObj = (BusinessObjectInterface) currentObj.makeNewAttrObject(attrIndex);
		    				// The new child is attached to its parent before descent, so later
		    				// writes reach the business object tree.
		    				currentObj.setAttrValue(attrIndex, childObj);
		    			} else {
		    				throw new Exception("Attribute " + currentObj.getAttrName(attrIndex) + " " +
			    					"corresponding to xml element \'" + xmlPath[i] + "\' is not populated.");
		    			}
	    			}
	    			
	    			currentObj = childObj;
	    		} else {
	    			throw new Exception("Attribute " + currentObj.getAttrName(attrIndex) + " corresponding " +
	    					"to xml element \'" + xmlPath[i] + "\' is not a valid child object.");
	    		}
	    	} else {
	    		throw new Exception("Failed to find attribute in object " + currentObj.getName() +
	    				" that corresponds to xml element \'" + xmlPath[i] + "\'.");
	    	}
	    }
	    
	    return currentObj;
	}
	
	private void setElementValue(BusinessObjectInterface boi, String[] xmlPath, String value) throws Exception {
		// The last entry names the leaf; an empty path would index -1 and throw.
		String elementName = xmlPath[xmlPath.length - 1];
		
		BusinessObjectInterface parentBO = getElementParent(boi, xmlPath, true);
		
		int elementIndex = getElementIndex(parentBO, elementName);
		
		if (elementIndex < 0)
			throw new Exception("Failed to find attribute in object " + parentBO.getName() +
    				" that corresponds to xml element \'" + elementName + "\'.");
		
		parentBO.setAttrValue(elementIndex, value);
	}
	
	private String getElementValue(BusinessObjectInterface boi, String[] xmlPath) throws Exception {
		String elementName = xmlPath[xmlPath.length - 1];
		
		BusinessObjectInterface parentBO = getElementParent(boi, xmlPath, false);
		
		int elementIndex = getElementIndex(parentBO, elementName);
		
		if (elementIndex < 0)
			throw new Exception("Failed to find attribute in object " + parentBO.getName() +
    				" that corresponds to xml element \'" + elementName + "\'.");
		
		Object value = parentBO.getAttrValue(elementIndex);
		
		// A null value also fails this check, so an unset leaf is reported as a type error.
		if (!(value instanceof String))
			throw new Exception("Attribute corresponding to XML element " + Arrays.asList(xmlPath) +
					" must be of type 'STRING'.");
		
		return (String)value;
	}
	
	/**
	 * Rebuilt from the option on every call; an unset or empty option gives an empty list, and
	 * StringTokenizer skips empty tokens between repeated ';'.
	 */
	private List listPIPSpecificSignals() {
		List signals = new LinkedList();
		
		String opt = getOption("PIPSpecificSignals");
		
		if ((opt != null && opt.compareTo("") != 0)) {
			for (StringTokenizer tk = new StringTokenizer(opt, ";"); tk.hasMoreTokens(); ) {
				signals.add(tk.nextToken());
			}
		} 
		
		traceWrite("PIP-Specific Signals: " + opt, 4);
		
		return signals;
	}
	
	public String getWrapperObjectName(String contentObjectName, String xml, BusinessObjectInterface mcd) throws Exception {
		String topBOPrefix = getOption("TopBOPrefix");
		
		if (topBOPrefix == null || topBOPrefix.length() == 0)
			throw new Exception("TopBOPrefix property must be specified in configuration meta-object.");
		
		String boPrefix = getOption("BOPrefix");
		
		if (boPrefix == null) boPrefix = "";
		
		// Strips the BOPrefix plus one separator character. Example: BOPrefix "Pre" and
		// "Pre_Order" give substring(4), which is "Order". A name shorter than the prefix plus one
		// throws.
		String boName = boPrefix.length() == 0 ? contentObjectName : contentObjectName.substring(boPrefix.length() + 1);
		
		String doctype = extractDoctype(xml);
		
		traceWrite("Service content doctype: " + doctype, 4);
		
		// Exact, case-sensitive match of the doctype against the option's tokens.
		if (listPIPSpecificSignals().contains(doctype)) {
			// Prepend PIP code to object name
			String pipCode = getElementValue(mcd, PIP_CODE_PATH);
			
			// Example: PIP code "3A4" and "Order" give "3A4_Order".
			boName = pipCode + "_" + boName;
			
			traceWrite("Prepending PIP type to wrapper object name: " + boName, 4);
		}
		
		if (topBOPrefix != null && topBOPrefix.length() > 0) {
			// Prepend top-level BO prefix to object name
			traceWrite("Prepending TopBOPrefix to wrapper object name: " + boName, 4);
			// Continuing the example, TopBOPrefix "Top" gives "Top_3A4_Order"; without a PIP
			// signal it would be "Top_Order".
			boName = topBOPrefix + "_" + boName;
		}
		
		traceWrite("Wrapper object name constructed for doctype '" + doctype + "': " + boName, 4);
		
		return boName;
	}
	
	/**
	 * Takes the token after "<!DOCTYPE " up to the next space or '>'. Example: "<!DOCTYPE Order
	 * SYSTEM ...>" gives "Order", and "<!DOCTYPE Order>" gives "Order" via the '>' branch.
	 */
	public String extractDoctype(String xml) throws Exception {
		String sig = "<!DOCTYPE"; // Signature to search for
		
		int pos = xml.indexOf(sig);
		
		if (pos < 0) throw new Exception("Failed to locate DOCTYPE identifier in XML message");
		
		int leftPos = xml.indexOf(' ', pos) + 1;
		int spacePos = xml.indexOf(' ', leftPos);
		int closePos = xml.indexOf('>', leftPos);
		// The doctype name ends at the first space or '>', whichever is found first
		int rightPos = (spacePos < 0) ? closePos : (closePos < 0 ? spacePos : Math.min(spacePos, closePos));
		
		// When neither a space nor '>' follows, rightPos is -1 and substring throws
		// StringIndexOutOfBoundsException.
		return xml.substring(leftPos, rightPos);
	}
}
