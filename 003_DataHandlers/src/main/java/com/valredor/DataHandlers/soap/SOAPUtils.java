/*
 * Static helpers for reading and writing SOAP-encoded DOM elements: finding the first element
 * child, checking a node's namespace and the encoding root flag, following href references, and
 * extracting simple values. Reading and writing types both go through one shared
 * SOAPMappingRegistry, which maps between xsi:type QNames and Java classes. Values are accepted
 * only if their mapped Java class name is in a fixed whitelist. getASIValue separately parses
 * "name=value;..." property strings.
 */
package com.valredor.DataHandlers.soap;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPUtils {

	/**
	 * Read from the "newline" system property rather than "line.separator", so it is "\n" unless
	 * that property is set.
	 */
	static String newline = (System.getProperty("newline", "\n"));

	/**
	 * Single registry shared by every static method; getElementValue and
	 * createTypeAttributeForSimpleType both query it under the SOAP encoding style.
	 */
	static SOAPMappingRegistry smr = new SOAPMappingRegistry();
		
	
    /**
     * Entries are compared against Class.getName(), which is why primitives appear as "int",
     * "float" and so on beside their wrapper names.
     */
    static String[] cwldSupportedJavaClassArray = { 
		"java.lang.String",
	    "java.lang.Integer", "int", 
	    "java.math.BigDecimal", 
	    "java.lang.Float" , "float", 
	    "java.lang.Double" , "double", 
	    "java.lang.Boolean" , "boolean", 
	    "java.lang.Long" , "long", 
	    "java.lang.Short" , "short",  
	    "java.lang.Byte" , "byte", 
	    "java.util.GregorianCalendar", 
	    "java.util.Date" 
    };  
    static Vector cwldSupportedJavaClass = new Vector(Arrays.asList(cwldSupportedJavaClassArray));

    
	public static String getNewline() {
		return newline;
	}
 
	public static SOAPMappingRegistry getSOAPMappingRegistry() {
		return smr;
	}

	public static boolean isElementNode(Node n) {
		if (n.getNodeType() != Node.ELEMENT_NODE) {
		    return false;
		}
		return true;
	}
	
	/**
	 * Skips text, comment and other non-element nodes; returns null for an empty list or one with
	 * no element node.
	 */
	public static Element getFirstElement(NodeList elements) {
		Node n = null;
		Element e = null;
		int len = elements.getLength();
		for (int i = 0; i < len; i++) {
			n = elements.item(i);
			if (isElementNode(n)) {
				e = (Element)n;
				break;
			}
		}
		return e;
	}
	
	public static boolean isSerializationRoot(Element bodyElem) {
		String index  = bodyElem.getAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", "root");
		// A missing or empty root attribute counts as a root. Only the value "0" marks a non-root,
		// so "1", "true" or any other text returns true.
		if (index == null || index.length() <= 0) {
		    return true;
		}
		if (index.compareToIgnoreCase("0") == 0) {
		    return false;
		}
		return true;

	}

	/**
	 * Both URIs are trimmed and compared ignoring case, so " urn:A " against "URN:a" gives 0. A
	 * null or blank value on either side gives -1, and any other difference gives 1.
	 */
	public static int checkNamespace(Node n, String expected) {
		String actual = n.getNamespaceURI();
		if (actual == null || expected == null) {
	    	return -1;  // not provided.
		}

		String a = actual.trim();
		String b = expected.trim();

		if (a.length() <= 0 || b.length() <= 0) {
		    return -1; // not provided.
		}
		if (a.compareToIgnoreCase(b) != 0) {
		    return 1; // do not match.
		}

		return 0; // match
	}
	
	/** Returns the element itself if it has no href attribute.
	 *  Else, returns the element whose ID the href refers to.
	 *  Throws an exception if no element has that ID.
	 */
	public static Element getReferencedElement(Element in) 
		throws IllegalArgumentException {
		
		Element out;
		String idStr = DOMUtils.getAttribute(in, "href");
		String namespace = in.getNamespaceURI();
	    if (idStr != null) {
		    // There is an href attribute; strip a leading '#'.
		    if (idStr.length() > 0 && idStr.charAt(0) == '#') {
		        idStr = idStr.substring(1);
		    }
		    Document doc = in.getOwnerDocument();
		    // The ID is searched from the document element down, so the referenced element may sit
		    // anywhere in the document, not only under the referring one.
		    out = DOMUtils.getElementByID(doc.getDocumentElement(), idStr);
		    if (out == null) {
			    throw new IllegalArgumentException(
			        "Element" + ((namespace == null)? " ":
			        "Namespace: "+ namespace) + " Name: " + in.getNodeName()
			         + " refers to non-existent ID: " 
			         + idStr);
		    }
	    } else {
	    	out=in;
	    }
	    	
	    return out;
	}
	/*
	 * Get the value of the given simple element node.
	 * If it has an xsi:type attribute, the mapped java type must be
	 * one of the datatypes supported by CW, else an
	 * IllegalArgumentException is thrown.
	 */
	public static String getElementValue(Element in) 
		throws IllegalArgumentException {
			
		QName qName = SoapEncUtils.getTypeQName(in);

		if (qName != null) {
			XMLJavaMappingRegistry mr = (XMLJavaMappingRegistry) smr;
	    	// Only an element with an xsi:type is checked. The mapped class name must be in the
	    	// whitelist, otherwise the method throws before reading any data.
	    	Class javaClass = mr.queryJavaType(qName, "http://schemas.xmlsoap.org/soap/encoding/");	
	    	String javaClassName = javaClass.getName();
	    	if (!cwldSupportedJavaClass.contains(javaClass.getName())) {
	    		String namespace =in.getNamespaceURI();
    			throw new IllegalArgumentException (
	    			"Element: "
	    			+ ((namespace == null)? "": " Namespace: "+ namespace) 
	    			+ " Name:" + in.getNodeName()
	    			+ " ValreDor does not supports java datatype: " 
	    			+ javaClassName);
	    	}
		}
	    // With or without a type attribute, the result is the element's child character data as
	    // text.
	    return DOMUtils.getChildCharacterData(in);
	}
	

	public static void createTypeAttributeForSingleCard(Element e, String namespacePrefix, String type) {
		e.setAttribute("xsi:type",namespacePrefix+":"+type);
	}
	
	/**
	 * With prefix "ns1", type "Order" and maxOccurrs 5, this writes xsi:type="SOAP-ENC:Array" and
	 * arrayType="ns1:Order[5]".
	 */
	public static void createTypeAttributeForMultiCard(Element e, String namespacePrefix, 
			int maxOccurrs, String type) {
		e.setAttribute("xsi:type", "SOAP-ENC:Array");
		e.setAttributeNS("http://schemas.xmlsoap.org/soap/encoding/","SOAP-ENC:arrayType",
				namespacePrefix+":"+type+"["+Integer.toString(maxOccurrs)+"]");
	}
 	
	/** Create xsi:type attribute for a simple type element*/
	public static void createTypeAttributeForSimpleType(Element e, String cwldType)
		throws IllegalArgumentException {
	
		Class javaClass;
		
		
		try
		{
			// Names are matched case-sensitively. "LongText" and "String" both map to
			// java.lang.String, and any other name throws IllegalArgumentException.
			if (cwldType.equals("Boolean"))
			{
				javaClass = Class.forName("java.lang.Boolean");
  		 	}
			else 
			if (cwldType.equals("Date"))
			{
				javaClass = Class.forName("java.util.Date");
		 	}
			else if (cwldType.equals("Double"))
			{
				javaClass = Class.forName("java.lang.Double");
		 	}
			else if (cwldType.equals("Float"))
			{
				javaClass = Class.forName("java.lang.Float");
		 	}
			else if (cwldType.equals("Integer"))
			{
				javaClass = Class.forName("java.lang.Integer");
		 	}
			else if (cwldType.equals("LongText"))
			{
				javaClass = Class.forName("java.lang.String");
		 	}
			else if (cwldType.equals("String"))
			{
				javaClass = Class.forName("java.lang.String");
		 	}
			else
			{
				throw new IllegalArgumentException("Cannot load java class for ValreDor data-type: "
			             + cwldType);
			}	
		}
		catch(ClassNotFoundException cnfe)
		{
			throw new IllegalArgumentException("Cannot load java class for ValreDor data-type: "
												+ cwldType);
		}
		
		// Whatever prefix the registry's QName carries is dropped. Only its local part is written,
		// always behind the "xsd" prefix.
		QName qName = smr.queryElementType(javaClass, "http://schemas.xmlsoap.org/soap/encoding/");
		String type = qName.getLocalPart();
		
		
		e.setAttribute("xsi:type",
				"xsd"+":"+type);
	} //createTypeAttributeForSimpleType
	
	/** Given asi string and a name, extracts name property value from ASI*/
	
	public static String getASIValue(String asi, String name)
	{
		if(asi==null) return null;
		StringTokenizer asiTokens = new StringTokenizer(asi,";");
		String token;
		String propValue = null;
		
		while (asiTokens.hasMoreTokens())
		{
			token = asiTokens.nextToken();
			token = token.trim();
			
			// Tokens without '=' or starting with '=' are skipped. The key is the text before the
			// first '=', compared ignoring case, so spaces before '=' must match.
			if(token.indexOf('=')>0)
			{
				StringTokenizer propTokens = new StringTokenizer(token,"=");

				if(propTokens.hasMoreTokens())
				{
					token = propTokens.nextToken();

					if(token.compareToIgnoreCase(name)==0)
					{ 
						if(propTokens.hasMoreTokens())
						{
							// After the key, the delimiters are switched to none, so the rest of
							// the token comes back with its leading '='. For "Name=a=b" this
							// returns "a=b", and the first matching key wins.
							propValue = propTokens.nextToken("").substring(1);
							break;
						}
					}
				} // has more tokens
			} // found the = sign
		} // tokens
		
		return propValue;	
	} // getASIValue
}
