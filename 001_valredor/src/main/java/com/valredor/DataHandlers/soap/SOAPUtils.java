/*
 * Static helpers that the SOAP data handlers use to read and write SOAP-encoded elements for
 * business object attributes. On the reading side they find the first element child, test the
 * encoding "root" attribute, compare namespaces, follow href references to their target element
 * and return an element's text after checking that its declared type maps to a supported Java
 * class. On the writing side they set xsi:type and array type attributes. A single static
 * SOAPMappingRegistry, shared by all callers, maps between XML types and Java classes in both
 * directions.
 */
package com.valredor.DataHandlers.soap;

import java.util.Arrays;
import java.util.Vector;

import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPUtils
{
    /**
     * The default here is "\n", while MOList falls back to "\r\n".
     */
    static String newline = System.getProperty("newline", "\n");

    static SOAPMappingRegistry smr = new SOAPMappingRegistry();

    /* cwldSupportedJavaClassArray[] and cwldSupportedJavaClass
     * is the list of java data types that we support
     */
    static String[] cwldSupportedJavaClassArray = {
        "java.lang.String",
        "java.lang.Integer",
        "int",
        "java.math.BigDecimal",
		"java.lang.Float",
		"float",
		"java.lang.Double",
		"double",
		"java.lang.Boolean",
		"boolean",
		"java.lang.Long",
		"long",
		"java.lang.Short",
		"short",
        "java.lang.Byte",
		"byte",
		"java.util.GregorianCalendar",
		"java.util.Date"
    };

    /**
     * getElementValue searches this by Class.getName(), so primitive types must appear as "int",
     * "float" and so on.
     */
    static Vector cwldSupportedJavaClass = 
        new Vector(Arrays.asList(cwldSupportedJavaClassArray));

    public static String getNewline()
    {
        return newline;
    }

    public static SOAPMappingRegistry getSOAPMappingRegistry()
    {
        return smr;
    }

    public static boolean isElementNode(Node node)
    {
        return (node.getNodeType() == Node.ELEMENT_NODE);
    }

    /**
     * Returns null when the list has no element node, for example when it holds only text or
     * whitespace.
     */
    public static Element getFirstElement(NodeList nodelist)
    {
        Element element = null;

        for(int i = 0; i < nodelist.getLength(); i++)
        {
            Node node = nodelist.item(i);
            if (isElementNode(node))
            {
                element = (Element)node;
                break;
            }
        }

        return element;
    }

	/**
	 * Returns false only when the SOAP-encoding "root" attribute equals "0". An absent or empty
	 * attribute, or any other value such as "1", counts as a root.
	 */
	public static boolean isSerializationRoot(Element bodyElement)
	{
        String serializeRoot = bodyElement.getAttributeNS(
            "http://schemas.xmlsoap.org/soap/encoding/",
            "root");

        //if not present being root is default
        if ((serializeRoot != null && serializeRoot.length() > 0))
        {
            //has the attribute
            if (serializeRoot.compareToIgnoreCase("0") == 0)
            {
                 return false;
            }
        }

        return true;
	}

    /**
     * Check if node is in expected namespace 
     *        0 - names-spaces are equal
     *        1 - names-spaces are not equal
     *        -1 - unable to find Namespace strings
     */
    public static int checkNamespace(Node node, String expNamespace)
    {
	    // Both namespaces are trimmed and compared ignoring case, so " urn:A " and "URN:a" return
	    // 0.
	    String nodeNamespace = node.getNamespaceURI();
        if (nodeNamespace == null || expNamespace == null)
        {
            return -1;
        }
        else 
        {
            String s1 = nodeNamespace.trim();
            String s2 = expNamespace.trim();
            if (s1.length() > 0 && s2.length() > 0)
            {
                if (s1.compareToIgnoreCase(s2) == 0)
                {
                    return 0;
                }
                else 
                {
                    return 1;
                }
			}
			else 
			{
             return -1;
            }
		}
	}

	public static Element getReferencedElement(Element elemWithHref)
		throws IllegalArgumentException
	{
		Element workingElem = null;
		// When there is no href, the element itself is returned as the referenced element.
		String href =
            DOMUtils.getAttribute(
            	elemWithHref,
              "href");

		String ns = elemWithHref.getNamespaceURI();
		
        
		//if href found look for corresponding element  
		if (href != null)
		{
			// A leading '#' is stripped, so "#id5" is looked up as the ID "id5". An empty href is
			// passed on unchanged.
			if (!href.equals("") && href.charAt(0) == '#')
			{
				href = href.substring(1);
			}

			// The search starts at the root element of the owning document, so the target can be
			// anywhere in that document.
			workingElem = DOMUtils.getElementByID(
				elemWithHref.getOwnerDocument().getDocumentElement(), href);

			if (workingElem == null)
            {
                String msg = "Element" + 
                (ns == null? 
                    " " :
                    ("Namespace: " + ns)) +
                " Name: " + elemWithHref.getNodeName() +
                " refers to non-existent ID: " + href;
				throw new IllegalArgumentException(msg);
            }
		}
		else 
		{
			workingElem = elemWithHref;
		}

		return workingElem;
	}

	public static String getElementValue(Element elem)
		throws IllegalArgumentException
	{
        QName qname;
        Class javaClass;
        String javaClassName;
        String ns;

		// Without a declared type QName, no type check is made and the text is returned directly.
		qname = SoapEncUtils.getTypeQName(elem);
		if (qname != null)
		{
            
            javaClass = ((XMLJavaMappingRegistry) smr).queryJavaType(
                qname,
				"http://schemas.xmlsoap.org/soap/encoding/");;
            javaClassName = javaClass.getName();

            //Each soap element representing BO attribute 
            //must have an associated java class
            
            if (cwldSupportedJavaClass.contains(javaClass.getName()))
            {
                ; //process attribute
            }
            else 
            {
                //NOT OK, we don't support this java data type is ICS
                String msg = "Element: " +
                ((ns = elem.getNamespaceURI()) == null?
                    "" : (" Namespace: " + ns)) + " Name:" +
                    elem.getNodeName() +
                    " ValreDor does not supports java datatype: " + javaClassName;
		        throw new IllegalArgumentException(msg);
            }
		}
        
		// Returns the element's child character data as a string. The caller converts it to the
		// attribute type.
		return DOMUtils.getChildCharacterData(elem);
	}

	public static void createTypeAttributeForSingleCard(
		Element elem,
		String nsPrefix,
		String xsdToSoapType
	) {
        // The attribute is set by its qualified name without a namespace. For example, prefix
        // "xsd" and type "string" give xsi:type="xsd:string".
        elem.setAttribute(
            "xsi:type",
            nsPrefix + ":" + xsdToSoapType);    
	}

	public static void createTypeAttributeForMultiCard(
		Element elem,
		String nsPrefix,
		int eleCount,
		String xsdToSoapType)
	{
        // Marks the element as a SOAP-encoded array. For example, prefix "ns1", type "Item" and a
        // count of 3 give the arrayType "ns1:Item[3]".
        elem.setAttribute("xsi:type", "SOAP-ENC:Array");		
        elem.setAttributeNS("http://schemas.xmlsoap.org/soap/encoding/",
                "SOAP-ENC:arrayType", 
                nsPrefix + ":" + xsdToSoapType + "[" + Integer.toString(eleCount) + "]");
	}

	public static void createTypeAttributeForSimpleType(
		Element elem,
		String xsdType)
		throws IllegalArgumentException
	{
		Class javaClass;
		// Map the ValreDor attribute type to the matching java class

		try
		{
            // Maps the ValreDor type names, matched by exact case, to Java classes. LongText and
            // String both map to String, and any other name throws IllegalArgumentException.
            if ("Boolean".equals(xsdType))
            {
                javaClass = Class.forName("java.lang.Boolean");
            }
            else if ("Date".equals(xsdType))
            {
                javaClass = Class.forName("java.util.Date");
            }
            else if ("Double".equals(xsdType))
            {
                javaClass = Class.forName("java.lang.Double");
            }
            else if ("Float".equals(xsdType))
            {
                javaClass = Class.forName("java.lang.Float");
            }
            else if ("Integer".equals(xsdType))
            {
                javaClass = Class.forName("java.lang.Integer");
            }
            else if ("LongText".equals(xsdType))
            {
                javaClass = Class.forName("java.lang.String");
            }
            else if ("String".equals(xsdType))
            {
                javaClass = Class.forName("java.lang.String");
            }
            else 
            {
                throw new IllegalArgumentException(
                    "Cannot load java class for ValreDor data-type: " + xsdType);
            }
        }
        catch(ClassNotFoundException e)
        {
            throw new IllegalArgumentException(
                    "Cannot load java class for ValreDor data-type: " + xsdType);
        }

		// Only the local part of the registry's QName is used, and it always gets the "xsd:"
		// prefix, whatever namespace the QName carries.
		QName qname = smr.queryElementType(javaClass, "http://schemas.xmlsoap.org/soap/encoding/");
		
        elem.setAttribute(
            "xsi:type",
        	"xsd:" + qname.getLocalPart());
	}
}
