package com.valredor.DataHandlers.text;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handles RNIF messages as a wrapper object with an MCD header child and a service content child.
 * The service content travels as an XML string inside the header's Body element.
 */
public class tpi_rnif extends xml 
{
	// Constants
	private final String MCD_ATTRIBUTE_NAME = "MessageControlDocument";
	private final String SERVICE_CONTENT_ATTRIBUTE_NAME = "ServiceContent";
	private final String SERVICE_CONTENT_PATH[] = { 
	MCD_ATTRIBUTE_NAME,
	"ManifestInfo",
	"ServiceContentInfo",
	"Body" };
	private final String PIP_CODE_PATH[] = { 
	MCD_ATTRIBUTE_NAME,
	"ProcessInfo" , 
	"PIPIndicatorCode" };
	private final String BOS_WITH_LONG_NAMES = "BOsWithLongNames";
	private final String END_OF_LIST = "end";


	/**
	 * Performs character substitution for long-named BOs.
	 * @param xml The XML string to be adjusted
	 * @param direction Indicates whether we're generating an outbound or inbound message
	 * @param doctype The doctype of the XML string
	 * @return String containing the adjusted XML string
	 */
	private String char80LimitRemedy(String xml,String direction,String doctype) {

		int pointer = 0;
		String current, substitute = null;
		// check for substitution logic for doctype in BO
		String opt = getExtendedOption(doctype);

		if ((opt!=null) && opt.length()!=0){    
			StringTokenizer tok = new StringTokenizer(opt,";");
			
			// each substitution is given as 'internal=tag'
			while(tok.hasMoreTokens()) {
				String sub = tok.nextToken();
				int index = sub.indexOf("=");

				// A token without "=" stops all processing. Pairs applied before it are kept and
				// pairs after it are ignored.
				if (index == -1) {  // no "=", no substitution.
					return xml;
				}

				// Outbound replaces the left side with the right side. Any other direction
				// reverses the pair, so "in" undoes what "out" did.
				if (direction.equals("out")) {
					current = sub.substring(0,index).trim();
					substitute = sub.substring(index+1).trim();
				}
				else {
					current = sub.substring(index+1).trim();
					substitute = sub.substring(0,index).trim();			            
				}

				StringBuffer tempXML = new StringBuffer(xml); 	  	      	      
				// Each pair is applied to the output of the previous pair, so pair order matters
				// when one name is part of another. The first search runs on xml, which still
				// holds the same text as tempXML at this point.
				pointer = xml.indexOf(current);

				// find occurances of current name
				while(pointer!=-1){
					// replace with substitute name
					tempXML.replace(pointer,pointer+current.length(),substitute);  		    			
					// The search resumes after the inserted substitute, so a substitute that
					// contains the current name is not matched again and the loop ends.
					pointer = tempXML.toString().indexOf(current,pointer+substitute.length());
				}
				
				xml = tempXML.toString();
			} // end while 
		} 
		return xml;
	}

	/**
	 * Extracts the DOCTYPE property from the specified XML string.
	 * @param xml Input XML string
	 * @return String containing the extracted DOCTYPE
	 * @throws Exception
	 */
	public String extractDoctype(String xml) throws Exception {  
		int startIndex = xml.indexOf("<!DOCTYPE");
		if (startIndex < 0) {
			throw new Exception("Failed to locate DOCTYPE identifier in XML message");
		}	
		// This takes the word after "<!DOCTYPE", ending at the next space or '>'. Example:
		// '<!DOCTYPE Foo SYSTEM "f.dtd">' gives "Foo", and "<!DOCTYPE Foo>" gives "Foo".
		startIndex = xml.indexOf(' ',startIndex) + 1;
		int spaceIndex = xml.indexOf(' ', startIndex);
		return xml.substring(startIndex, spaceIndex < 0 ? xml.indexOf('>', startIndex) : Math.min(spaceIndex, xml.indexOf('>', startIndex)));
	}
	
	/**
	 * This method does not return the Wrapper BO. Instead, it populates
	 * the MCD and service content attributes of the specified wrapper BO.
	 */
	public void getBO(Reader is, BusinessObjectInterface boiData, Object cx) throws Exception {
	
		//Do the options that need to be set
		if (cx instanceof BusinessObjectInterface) { 
			setupOptions((BusinessObjectInterface) cx);
		}
		
		// The MCD header is parsed first because the service content arrives as an XML string
		// inside it, at ManifestInfo/ServiceContentInfo/Body.
		BusinessObjectInterface mcd = (BusinessObjectInterface) boiData.makeNewAttrObject(MCD_ATTRIBUTE_NAME);
		super.getBO(is, mcd, cx);
		setMessageControlDocumentObj(boiData, mcd);

		String content = getElementValue(mcd, SERVICE_CONTENT_PATH);
		String longBOs = getExtendedOption(BOS_WITH_LONG_NAMES);
		if ( (longBOs!=null) && longBOs.length()!=0 ){
			String doctype = extractDoctype(content);
			// This is a substring test, so a doctype whose name appears inside any listed name
			// also gets substitution.
			if ( longBOs.indexOf(doctype) != -1 )
				content = char80LimitRemedy(content,"in",doctype);
		}

		BusinessObjectInterface service = (BusinessObjectInterface) boiData.makeNewAttrObject(SERVICE_CONTENT_ATTRIBUTE_NAME);
		super.getBO(new StringReader(content), service, cx);
		setServiceContentObj(boiData, service);

		// The body text is cleared only after it has been parsed into its own object, so the
		// wrapper does not carry the content twice.
		setElementValue(mcd, SERVICE_CONTENT_PATH, "");
		
		setWrapperVerb(boiData); // set verb of wrapper
		// Key links run last because they read values from the wrapper after both children are in
		// place.
		setKeyLinkValuesInWrapper(boiData); // link items if required
	}
	
	/**
	 * This method returns the Wrapper BO parsed from the specified Reader.
	 * @param is Reader object containing XML to be parsed
	 * @param cx Connector context
	 * @return BusinessObjectInterface of wrapper generated from XML
	 * @throws Exception
	 */
	public BusinessObjectInterface getBO(Reader is, Object cx) throws Exception {
		//Do the options that need to be set
		if (cx instanceof BusinessObjectInterface)
			setupOptions((BusinessObjectInterface) cx);
		
		BusinessObjectInterface mcd = super.getBO(is, cx);
		traceWrite("Converted XML to MCD object: " + mcd.getName(), 4);

		String content = getElementValue(mcd, SERVICE_CONTENT_PATH);
	
		
		String longBOs = getExtendedOption(BOS_WITH_LONG_NAMES);
		if ( (longBOs!=null) && longBOs.length()!=0 ){
			String doctype = extractDoctype(content);
			if ( longBOs.indexOf(doctype) != -1 ) {
				//doctype requires 80 char limit adjustments
				//doing the substitution here.
				content = char80LimitRemedy(content,"in",doctype);
			}
		}

		BusinessObjectInterface service = super.getBO(new StringReader(content), cx);
		traceWrite("Converted service content body to object: " + service.getName(), 4);

		// Create wrapper object for RNIF message
		// Note: stage BOs shall be prepended with the PIP code if Signals are
		// PIP specific.
		BusinessObjectInterface wrapper = JavaConnectorUtil.createBusinessObject(getWrapperObjectName(content, mcd));
		setMessageControlDocumentObj(wrapper, mcd);
		setServiceContentObj(wrapper, service);
		// This runs after the wrapper is built from the content, because the content is needed to
		// derive the wrapper name.
		setElementValue(mcd, SERVICE_CONTENT_PATH, "");
		setWrapperVerb(wrapper); // set verb of wrapper
		setKeyLinkValuesInWrapper(wrapper); // link items if required
	
		return wrapper;
	}

	/**
	 * Returns the index of the attribute in boi that corresponds to elementName.
	 * @param boi BusinessObjectInterface to search
	 * @param elementName Name of XML element to find
	 * @throws Exception
	 * @return Index of the attribute in boi that corresponds to elementName
	 */
	private int getElementIndex(BusinessObjectInterface boi, String elementName) throws Exception {
		for (int ix = 0; ix < boi.getAttrCount(); ix++) {
			// Elements are matched by the first app-text token, not by attribute name. The first
			// match wins.
			if (getElementName(boi.getAttrDesc(ix)).equals(elementName)) {
				traceWrite("Found attribute equivalant to xml element \"" + elementName + "\" in object \"" + boi.getName() + "\": " + boi.getAttrName(ix), 4);
				return ix;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first token in the AppText.
	 * @param desc Attribute description
	 * @return String containing XML element name.
	 * @throws Exception
	 */
	private String getElementName(CxObjectAttr desc) throws Exception {
		String elementName = desc.getAppText();
		
		int endIndex = elementName.indexOf( ';' );
		// App text without ';' is used whole as the element name.
		if( endIndex < 0 ) return elementName;
		return elementName.substring( 0, endIndex );			
	}
	
	/**
	 * Returns a handle to table containing the element in path.
	 * @param boi Parent object
	 * @param path Path to find
	 * @param create If true and element not found, perform an auto create 
	 * @return BusinessObjectInterface containing element_name as a child attribute.
	 * @throws Exception
	 */
	private BusinessObjectInterface getElementParent(BusinessObjectInterface boi, String[] path, boolean create) throws Exception {
		BusinessObjectInterface b = boi;
		// This walks every path element except the last. Each step must be a populated child
		// object, or a new child is created when create is true.
		for(int ix = 0; ix < (path.length - 1); ix++) {
			int index = getElementIndex(b, path[ix]);
			if (index < 0) {
				throw new Exception("Failed to find attribute in object " + b.getName() + " that corresponds to xml element '" + path[ix] + "'.");
			} else if (b.getAttributeType(index) != 0) { // 0: child business object
				throw new Exception("Attribute " + b.getAttrName(index) + " corresponding to xml element '" + path[ix] + "' is not a valid child object.");
			}
			BusinessObjectInterface temp = (BusinessObjectInterface) b.getAttrValue(index);
			if (temp == null) {
				if (create) {
					temp = (BusinessObjectInterface) b.makeNewAttrObject(index);
					b.setAttrValue(index, temp);
				} else {
					throw new Exception("Attribute " + b.getAttrName(index) + " corresponding to xml element '" + path[ix] + "' is not populated.");
				}
			}
			b = temp;
		}
		return b;
	}

	/**
	 * Returns the value of the specified element.
	 * @param parent Parent object
	 * @param path Path of element to get value for
	 * @return String containing the value of path
	 * @throws Exception
	 */
	private String getElementValue(BusinessObjectInterface parent, String[] path) throws Exception {
		String elementName = path[path.length - 1];
		BusinessObjectInterface newParent = getElementParent(parent, path, false);
		int index = getElementIndex(newParent, elementName);
		if (index < 0) {
			throw new Exception("Failed to find attribute in object " + newParent.getName() + " that corresponds to xml element '" + elementName + "'.");
		}
		Object temp = newParent.getAttrValue(index);
		// A null value also fails this check, so an unset Body raises the same error.
		if (!(temp instanceof String)) {
			throw new Exception("Attribute corresponding to XML element " + Arrays.asList(path) + " must be of type 'STRING'.");
		}
		return (String) temp;
	}

	/**
	 * Returns the extended option retrieved from the parent <code>DataHandler</code>'s <code>getOption()</code>
	 * method using optionTag and resolving any extensions.
	 * @param optionTag Key
	 * @return String containing option value
	 */
	private String getExtendedOption(final String optionTag) {
		if (optionTag == null) {
			return null;
		}
		
		String o = null;
		String nextOption = optionTag;
		String result = null;

		// Each option value is a ";" list whose last token names the option that continues the
		// list. The chain ends at "end" or at a missing or empty option. Example: BOsWithLongNames
		// = "A=x;B=y;More" and More = "C=z;end" gives "A=x;B=y;C=z".
		do {
			o = getOption(nextOption);
			// This returns what has been collected so far, which is null when the first option is
			// unset.
			if ((o == null) || (o.length() == 0)) {
				return result;
			}

			StringTokenizer st = new StringTokenizer(o.trim(), ";");
			int numTokens = st.countTokens();
			// All tokens except the last are collected. A single-token value adds nothing and is
			// read only as the name of the next option.
			for (int i = 1; i < numTokens; i++) {
				if (result == null) {
					result = st.nextToken().trim();
				} else {
					result += ";" + st.nextToken().trim();
				}
			}

			// the last token names the option that continues the list
			nextOption = st.nextToken().trim();
		} while(!END_OF_LIST.equals(nextOption));
		return result;
	}

	/**
	 * Retrieves the value for an attribute of type key link. This value is the corresponding attribute in object specifed by cx. 
	 * @param desc Attribute description of link
	 * @param cx <code>BusinessObjectInterface</code> containing attribute.
	 * @return String containing value of specified key link. 
	 * @throws Exception
	 */
	private String getKeyLinkValue(CxObjectAttr desc, BusinessObjectInterface cx) throws Exception {
		String appText = desc.getAppText();
		String ref = getPropertyValue(appText, "ref");
		if (ref == null) {
			throw new Exception("Unable to determine value for key: property 'ref' not found in app-text");
		}
		// The ref property names another attribute of the same object, and that attribute's value
		// becomes the key.
		return (String) cx.getAttribute(ref);
	}
	
	/**
	 * Retrieves the MCD BO from the specified wrapper BO.
	 * @param wrapper Wrapper BO
	 * @return Handle to MCD BO to extract.
	 * @throws Exception if the MCD BO cannot be extracted
	 */
	private BusinessObjectInterface getMessageControlDocumentObj(BusinessObjectInterface wrapper) throws Exception {
		try {
			// A missing or non-object value fails here or in getName below, and the failure is
			// rethrown with the expected layout.
			BusinessObjectInterface mcd = (BusinessObjectInterface) wrapper.getAttrValue(MCD_ATTRIBUTE_NAME);			
			traceWrite("Extracted MCD object from wrapper " + wrapper.getName() + ": " + mcd.getName(), 4);
			return mcd;
		} catch (Exception e) {
			throw new Exception("Failed to extract MCD object from wrapper " + wrapper.getName() +
			". Ensure that attribute " + MCD_ATTRIBUTE_NAME + " is defined and specifies " +
			"a single-cardinal child object equivalant to the XML MCD header. " +
			"Error encountered: " + e.getMessage());
		}
	}

	/**
	 * Returns the value specified by name in pairs, where pairs is of the form "name=[value]"
	 * @param pairs Semicolon-separated name-value pairs
	 * @param name Name to look up
	 * @return value, or null if name is not present
	 */
	private String getPropertyValue(String pairs, String name) throws Exception {
		StringTokenizer st = new StringTokenizer(pairs, ";");
		while( st.hasMoreTokens() ) {
			String temp = st.nextToken();
			String key, value;
			try {
				int equalsIndex = temp.indexOf('=');
				// A token without '=' makes substring throw, and that is reported as a malformed
				// pair. Keys match case-insensitively, the first match is returned, and values are
				// not trimmed.
				key = temp.substring( 0, equalsIndex );
				value = temp.substring( equalsIndex + 1);
			} catch (Exception e) {
				throw new Exception("Malformed name-value pair: " + temp);
			}
			if( name.equalsIgnoreCase(key) )
				return value;
		}	
		return null;	
	}

	/**
	 * Retrieves the service content BO from the specified wrapper BO.
	 * @param wrapper Wrapper BO
	 * @return Handle to service content BO to extract.
	 * @throws Exception if the service content BO cannot be extracted
	 */
	private BusinessObjectInterface getServiceContentObj(BusinessObjectInterface wrapper) throws Exception {
		try {
			BusinessObjectInterface content = (BusinessObjectInterface) wrapper.getAttrValue(SERVICE_CONTENT_ATTRIBUTE_NAME);
			traceWrite("Extracted service content object from wrapper " + wrapper.getName() + ": " + content.getName(), 4);
			return content;
		} catch (Exception e) {
			throw new Exception("Failed to extract service content object from wrapper " + wrapper.getName() +
			". Ensure that attribute " + SERVICE_CONTENT_ATTRIBUTE_NAME + " is defined and specifies " +
			"a single-cardinal child object equivalant to the XML content intended for " +
			"the trading partner. Error encountered: " + e.getMessage());
		}
	}
	
	public InputStream getStreamFromBO(BusinessObjectInterface boiData, Object cx) throws Exception {
		//Do the options that need to be set
		if (cx instanceof BusinessObjectInterface)
			setupOptions((BusinessObjectInterface) cx);
		
		String str = getStringFromBO(boiData, cx);
		// This falls back to UTF-8 when no encoding is configured.
		ByteArrayInputStream is =  new ByteArrayInputStream(str.getBytes(getEncoding() != null ? getEncoding() : "UTF-8"));
		return is;		
	}

	
	/**
	 * Composes the outgoing XML message.
	 * @param boiData Wrapper BO
	 * @param cx Connector context
	 * @return String containing XML to send
	 * @throws Exception
	 */
	public String getStringFromBO(BusinessObjectInterface boiData, Object cx) throws Exception {
		String xml;
		
		//Do the options that need to be set
		if (cx instanceof BusinessObjectInterface) {
			setupOptions((BusinessObjectInterface) cx);
		}
		
		BusinessObjectInterface serviceContent = getServiceContentObj(boiData);
		xml = super.getStringFromBO(serviceContent, cx);
		// Replace the XML BO string names with their substitution values,
		// then embed the string back into the MCD BO.

		String longBOs = getExtendedOption(BOS_WITH_LONG_NAMES);
		if ( (longBOs != null) && longBOs.length() != 0 ) {
			String doctype = extractDoctype(xml);
			if ( longBOs.indexOf(doctype) != -1 ) {
				//doctype requires 80 char limit substitutions
				xml = char80LimitRemedy(xml,"out",doctype);
			}
		}

		// Place XML representation of service content in the MCD header object
		BusinessObjectInterface mcd = getMessageControlDocumentObj(boiData);
		// The serialized service content is written back into the MCD held by the wrapper, so that
		// MCD keeps the body text after this call. Missing parent objects on the path are created.
		setElementValue(mcd, SERVICE_CONTENT_PATH, xml);
		
		// Return XML representation of [header, embedded service content]
		return super.getStringFromBO(mcd, cx);
	}

	/**
	 * Returns the name of the stage BO corresponding to the doctype of the specified XML.
	 * @param content Service content XML
	 * @param mcd MCD object of specified XML
	 * @return String containing wrapper BO for specified XML
	 * @throws Exception
	 */
	public String getWrapperObjectName( String content, BusinessObjectInterface mcd ) throws Exception {
		String doctype = extractDoctype(content);
		traceWrite("Service content doctype: " + doctype, 4);
		String topBOName = doctype;
		
		// PIP-specific Signalss affect the wrapper BO naming convention by prepending the PIP code.
		// Example: Signal 3A4 of PIP 3A4 becomes 3A4_3A4.
		if (listPIPSpecificSignals().contains(doctype)) {
			// The PIP code is prepended before the user prefix. Example: prefix "P", PIP code
			// "3A4" and doctype "D" give "P_3A4_D".
			String pipCode = getElementValue(mcd, PIP_CODE_PATH);
			topBOName = pipCode + "_" + topBOName;
			traceWrite("Prepending PIP type to wrapper object name: " + topBOName, 4);
		}

		// Add wrapper BO prefix specified by user, if any.
		String wrapperPrefix = getOption("TopBOPrefix");
		if ((wrapperPrefix != null) && (wrapperPrefix.length() > 0)) {
			traceWrite("Prepending TopBOPrefix to wrapper object name: " + topBOName, 4);
			topBOName = wrapperPrefix + "_" + topBOName;
		}
		
		traceWrite("Wrapper object name constructed for doctype '" + doctype + "': " + topBOName, 4);
		return topBOName;
	}

	private boolean isKeyLink(CxObjectAttr desc) throws Exception {
		String appText = desc.getAppText();
		return "key".equalsIgnoreCase(getPropertyValue(appText, "type"));
	}
	
	/**
	 * Returns a list of PIP-Specific Signals, as specified by the "PIPSpecificSignals" option.
	 * @return List of signal names
	 */
	private List listPIPSpecificSignals() {
		List signals = new LinkedList();
		String temp = getOption("PIPSpecificSignals");
		// Tokens are not trimmed, and matching in contains() is exact, so "A; B" yields " B".
		StringTokenizer st = new StringTokenizer(temp, ";");
		while (st.hasMoreTokens()) { 
			signals.add(st.nextToken());
		}
		traceWrite("PIP-Specific Signals: " + temp, 4);
		return signals;
	}

	/**
	 * Sets the value of the specified element.
	 * 
	 * @param parent Parent object
	 * @param path Path of element to set value for
	 * @param value New value
	 * @throws Exception
	 */
	private void setElementValue(BusinessObjectInterface parent, String[] path, String value) throws Exception {
		String elementName = path[path.length - 1];
		BusinessObjectInterface newParent = getElementParent(parent, path, true);
		int index = getElementIndex(newParent, elementName);
		if (index < 0) {
			throw new Exception("Failed to find attribute in object " + newParent.getName() + " that corresponds to xml element '" + elementName + "'.");
		}
		newParent.setAttrValue(index, value);	
	}

	private void setKeyLinkValuesInWrapper(BusinessObjectInterface wrapper) throws Exception {
		
		int count = wrapper.getAttrCount();
		
		for(int ix = 0; ix < count; ix++) {
			// The first failing attribute stops the loop, and the message names the attribute and
			// the object.
			try {
				CxObjectAttr desc = wrapper.getAttrDesc(ix);
				if (isKeyLink(desc)) {
					String value = getKeyLinkValue(desc, wrapper);
					wrapper.setAttrValue(ix, value);
					traceWrite("Set wrapper key \"" + desc.getName() + "\": " + value, 4);
				}
			} catch (Exception e) {
				throw new Exception("An error occurred while processing attribute \"" +
						wrapper.getAttrName(ix) + "\" in object \"" + wrapper.getName() +
						"\": " + e.getMessage());
			}
		}
	}
	
	/**
	 * Embeds the specified MCD object in the specified wrapper BO.
	 * @param wrapper Wrapper BO
	 * @param mcd MCD to embed
	 * @throws Exception
	 */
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
	 * Embeds the specified service content object in the specified wrapper BO.
	 * @param wrapper Wrapper BO
	 * @param content Service content to embed
	 * @throws Exception
	 */
	private void setServiceContentObj(BusinessObjectInterface wrapper, BusinessObjectInterface content) throws Exception {
		try {
			wrapper.setAttrValue(SERVICE_CONTENT_ATTRIBUTE_NAME, content);
			traceWrite("Set service content object in wrapper " + wrapper.getName() + " = " + content.getName(), 4);
		} catch (Exception e) {
			throw new Exception("Failed to set service content attribute " + SERVICE_CONTENT_ATTRIBUTE_NAME + " in wrapper " + wrapper.getName() +
			" to object " + content.getName() + ". Error encountered: " + e.getMessage());
		}
	}
	
	/**
	 * Sets the verb of the specified wrapper BO to "Create".
	 * @param wrapper Wrapper BO
	 * @throws Exception
	 */
	private void setWrapperVerb(BusinessObjectInterface wrapper) throws Exception {
		// Every wrapper built by the inbound paths gets the verb "Create".
		wrapper.setVerb("Create");
	}
}
