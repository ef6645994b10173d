package com.valredor.DataHandlers.xml;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;
import com.valredor.DataHandlers.soap.BOToSOAPMOList;
import com.valredor.DataHandlers.soap.ConfigMO;
import com.valredor.DataHandlers.soap.MOList;
import com.valredor.DataHandlers.soap.SOAPToBOMOList;
import com.valredor.DataHandlers.soap.SOAPUtils;
import com.valredor.DataHandlers.soap.exceptions.DuplicateMOException;
import com.valredor.DataHandlers.soap.exceptions.InvalidMOException;
import com.valredor.DataHandlers.soap.exceptions.SOAPDataHandlerException;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.apache.soap.Body;
import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.Header;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * SOAP Data Handler is used to retrieve, parse and store SOAP messages. It
 * implements <code>getBO (String sText)</code> method of the <code>DataHandler</code>
 * class to create and populate a Business Object class from the SOAP Payload.
 * It also implements <code>getStringFromBO (BusinessObjectInterface boi)</code>
 * to create a SOAP Payload from the contents of a Business Object Class.
 * <P>
 * Using the <A HREF="com.valredor.DataHandlers.soap.ConfigMO">ConfigMO </A>
 * class, the user can specify the following:
 * <UL>
 * <LI>The Business Object's class name and verb.</LI>
 * <LI>The SOAP body's namespace.</LI>
 * <LI>Whether the body entry should be serialized with the message parts as
 * child elements.</LI>
 * <LI>Whether the message parts is to include all child elements, or a single
 * element</LI>
 * <LI>Whether the parts should have xsi:type attributes.</LI>
 * </UL>
 * <P>
 * For getBO () there must be a list of ConfigMO objects created that can be
 * found from the SOAP body's namespace URI and local name. For getStringFromBO
 * () there must be a list of ConfigMO objects that can be found using the
 * Business Object's class name and verb.
 * <P>
 */

public class soap extends DataHandler {
	/**
	 * SOAPToBOList class to hold a list of ConfigMO objects.
	 * 
	 * This object is initialized by configure() the first time getBO() or
	 * getStringFromBO() is called.
	 * 
	 * @see com.valredor.DataHandlers.soap.SOAPToBOMOList SOAPToBOMOList
	 */
	private static SOAPToBOMOList soapToBOList = null;

	/**
	 * BOToSOAPList class to hold list of ConfigMO objects.
	 * 
	 * This object is initialized by configure() the first time getBO() or
	 * getStringFromBO() is called.
	 * 
	 * @see com.valredor.DataHandlers.soap.BOToSOAPMOList BOToSOAPMOList
	 */
	private static BOToSOAPMOList boToSOAPList = null;

	/**
	 * SOAP class constructor.
	 * 
	 * @throws Exception
	 *             Construction failed.
	 */
	public soap() throws Exception {
		super();
	}

	/**
	 * <code>configure</code> initializes the default SOAP mapping methods and
	 * is called before getStringFromBO() and getBO() is called.
	 * <p>
	 * 
	 * This method creates the <code>BOToSOAPMOList</code> for mapping the
	 * <code>getStringFromBO</code> method and the
	 * <code>SOAPToBOMOList</code> for the mapping the <code>getBO</code>
	 * method.
	 * <p>
	 * 
	 * The method sets the <code>SOAPToBOMOList</code> and the
	 * <code>BOToSOAPMOList</code> classes from the SOAP options:
	 * <code>SOAPToBOConfigMO</code> and the <code>BOToSOAPConfigMO</code>
	 * respectively.
	 * <p>
	 * 
	 * For example:
	 * <p>
	 * 
	 * BOToSOAPConfigMO=boToSoap
	 * <p>
	 * This states that boToSoap is the name of the business object class that
	 * knows the B2B mapping routing from BO to SOAP.
	 * <p>
	 * 
	 * SOAPToBOConfigMO=soapToBO
	 * <p>
	 * This states that soapToBO is the name of the business object class that
	 * knows the B2B mapping information from SOAP to BO.
	 * <p>
	 * 
	 * @throws Exception
	 *             An error occured when creating the configuration objects.
	 */
	private void configure() throws Exception {

		traceWrite("Entering configure", 4);

		// Initialize data member to default mapping
		// routines if not already initialized.

		if (soapToBOList != null && boToSOAPList != null) {
			// Both lists are static and shared by every instance. Once both exist, later calls
			// return here, so options passed to a later getBO or getStringFromBO never reload the
			// mapping lists.
			return;
		}

		SOAPToBOMOList myToBOList = new SOAPToBOMOList();
		BOToSOAPMOList myToSOAPList = new BOToSOAPMOList();

		String sMetaObject;

		// check in options and create the list

		sMetaObject = getOption("SOAPToBOConfigMO");
		loadConfigMO(sMetaObject, myToBOList);

		sMetaObject = getOption("BOToSOAPConfigMO");
		loadConfigMO(sMetaObject, myToSOAPList);

		// The static fields are only assigned after both loads succeed. If either load throws,
		// both stay as they were and the next call rebuilds both.
		soapToBOList = myToBOList;
		boToSOAPList = myToSOAPList;

	}

	/**
	 * loadConfigMO. This method loads the configuration meta-object into memory
	 * for either the SOAP to BO or from the BO to SOAP transform.
	 * 
	 * @param sConfigMO
	 *            The name of the config meta-object to load.
	 * @param ConfigList
	 *            The list of config meta-objects to load.
	 */
	private void loadConfigMO(String sConfigMO, MOList ConfigList) throws BusObjSpecNameNotFoundException, CxObjectNoSuchAttributeException, InvalidMOException, DuplicateMOException {
		traceWrite("Reading Meta-Object: " + sConfigMO, 4);

		BusinessObjectInterface myConfigBO = JavaConnectorUtil.createBusinessObject(sConfigMO);

		// Go thru the config MO and read each child Config MO, So
		// add it to the list. Skip the class attribute, that was not
		// set with this SOAP tabular config MO format. It was done
		// by setupOptions. I don't know how to distinguish between
		// [ConfigMO] type and the [soapConfigMO]

		for (int i = 0; i < myConfigBO.getAttrCount() - 1; i++) {
			// The loop stops one short of getAttrCount(), so the last attribute of the config
			// meta-object is never read as a child meta-object.
			CxObjectAttr attrDesc = myConfigBO.getAttrDesc(i);

			// Only object-typed attributes are read. Each one's type name is itself created as a
			// meta-object whose values fill one ConfigMO.
			if (attrDesc.isObjectType()) {
				// get the BO name
				String sChildMOName = attrDesc.getTypeName();

				BusinessObjectInterface childBO = JavaConnectorUtil.createBusinessObject(sChildMOName);

				ConfigMO newConfigMO = new ConfigMO();
				traceWrite("Reading default attribute values of child Meta-object name: " + sChildMOName, 4);
				try {
					newConfigMO.setConfigMO(childBO);
				} catch (CxObjectNoSuchAttributeException e) {
					throw new InvalidMOException("Meta Object: " + sConfigMO + " Invalid child MO: " + sChildMOName + " Error: " + e.getMessage());
				}
				ConfigList.addConfigMO(newConfigMO);

				traceWrite("Using default values: " + newConfigMO.toString(), 4);
			}
		}
	}

	/**
	 *
	 * Creates new Business Object namespace from a string buffer that holds the
	 * SOAP XML document. This method looks for BO mapping config objects to
	 * determine which Business Object to be created based on the namespace URI
	 * of the BODY child Element. The case does matter. There must be a match
	 * for data to exist in the BO.
	 *
	 */
	public BusinessObjectInterface getBO(String sMessage, Object propOverride) throws Exception {
		traceWrite("Entering getBO()", 4);

		// NB: propOverride can have java.util.properties,
		// or business object instance overrides.
		if (propOverride instanceof BusinessObjectInterface) {
			traceWrite("Using config object (" + propOverride.toString() + ") to set properties for class com.valredor.DataHandlers.xml.soap", 5);
			setupOptions((BusinessObjectInterface) propOverride);
		}

		configure();

		DocumentBuilder builder = XMLParserUtils.getXMLDocBuilder();
		// do not resolve external entities of the incoming message
		builder.setEntityResolver(new EntityResolver() {
			// Every external entity resolves to an empty input, so the parser never opens the
			// system id named in the message.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document document = builder.parse(new InputSource(new StringReader(sMessage)));

		if (document == null) {
			throw new Exception("Cannot parse the SOAP message.");
		}

		Envelope env = Envelope.unmarshall(document.getDocumentElement());
		Body b = env.getBody();
		if (b == null) {
			throw new Exception("SOAP Message has no body.");
		}

		Vector v = b.getBodyEntries();
		if (v == null || v.size() <= 0) {
			throw new Exception("SOAP Body has not elements.");
		}
		// Only the first body entry is mapped. Any further entries in the body are ignored.
		Element root = (Element) v.elementAt(0);

		BusinessObjectInterface bo;

		if (Constants.Q_ELEM_FAULT.matches(root)) {
			bo = readFault(root);
		} else {
			bo = readBO(root);
		}

		// look for the header entry and if found set the BO header entry.
		Header h = env.getHeader();
		if (h != null) {
			// Headers are read after the body because readHeader needs the BO created from the
			// body (or the fault) to find its header attribute.
			readHeader(h, bo);
		}

		return bo;
	}

	/**
	 * Read header from the message and set the BO with the header entries. It
	 * looks for the right attribute in the Header Parent BO to set the BO type
	 * accordingly.
	 * 
	 * @param header
	 *            DOM element holding the header entries.
	 * @param bo
	 *            Business Object instance to be updated with the header
	 *            entries.
	 */
	private void readHeader(Header header, BusinessObjectInterface bo) throws SOAPDataHandlerException, CxObjectNoSuchAttributeException, BusObjSpecNameNotFoundException, CxObjectInvalidAttrException {
		// convert header into list of elements and see if the BO is having a
		// child BO for header.
		ConfigMO cMO = new ConfigMO();

		// This one ConfigMO is reused for every header entry. Only bodyNS is reset per entry, so
		// nothing else on it may depend on the previous entry.
		cMO.bodyName = "soap:header";
		cMO.typeInfo = false;

		// To verify whether the BO has attribute for Header
		// Get the list of header elements from the SOAP message.
		Vector v = header.getHeaderEntries();
		// With no header entries the header attribute of the BO is left untouched, and no header
		// BO is created.
		if (v == null || v.size() <= 0)
			return;

		// Header has some entries, find the attribute with matching app text.
		int pos = getHeaderPos(bo);

		if (pos < 0) {
			// no attribute to contain header entries exists.
			// raise an error
			throw new SOAPDataHandlerException("SOAP Message has header entries. Cannot find an attribute of type Header container BO in the BO: " + bo.getName() + " There should be an " + " attribute with app-specific-info soap_location=SOAPHeader");
		}

		// The header container must be a single-card child BO whose app text has
		// soap_location=SOAPHeader. getHeaderPos returns the first such attribute.
		CxObjectAttr attr = bo.getAttrDesc(pos);
		BusinessObjectInterface headerBO = JavaConnectorUtil.createBusinessObject(attr.getTypeName());

		// set the single card object with this new BO.
		bo.setAttrValue(pos, headerBO);

		// headerBO is attached to the parent before it is filled. Child BOs set on it below
		// therefore show up through bo as well.
		traceWrite("Header container BO found in BO-Name: " + bo.getName() + " attribute name: " + attr.getName(), 4);

		// now for each header entry, find the corresponding child BO
		// and set the values to the that BO. The child BO contains
		// attribute with name of the headers and attribute-specific-information
		// namespace
		for (int i = 0; i < v.size(); i++) {
			// Each header entry must match an attribute of headerBO by local name. getAttrDesc
			// throws if there is none, so an unknown header fails the whole message.
			Element header_entry = (Element) v.elementAt(i);

			traceWrite("Reading Header: :" + header_entry.getNamespaceURI() + ":" + header_entry.getLocalName(), 4);

			// Get attribute that has the same local name as Element's local
			// name.

			attr = headerBO.getAttrDesc(header_entry.getLocalName());

			// Header entries are always read into child BOs, never into simple attributes.
			if (!attr.isObjectType()) {
				throw new SOAPDataHandlerException("Cannot read header: " + header_entry.getLocalName() + " BO name: " + headerBO.getName() + " attribute: " + header_entry.getLocalName() + " should be child BO.");
			}

			cMO.bodyNS = SOAPUtils.getASIValue(attr.getAppText(), "elem_ns");

			// When the attribute has no elem_ns, an empty namespace is checked against the element
			// instead.
			if (cMO.bodyNS == null) {
				cMO.bodyNS = "";
			}

			// check namespace
			if (SOAPUtils.checkNamespace(header_entry, cMO.bodyNS) > 0) {
				// A positive result from checkNamespace is treated as a mismatch here and in
				// readBO and readElement.
				throw new SOAPDataHandlerException("Namespace of header element: " + header_entry.getNamespaceURI() + ":" + header_entry.getLocalName() + " does not matches app-text elem_ns of attribute: " + headerBO.getName() + "." + attr.getName());
			}

			// read the mustUnderstand and Actor values
			String mustUnderstand = header_entry.getAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand");
			String actor = header_entry.getAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "actor");

			// create an instance of BO for Child Business Object.
			BusinessObjectInterface childBO = JavaConnectorUtil.createBusinessObject(attr.getTypeName());

			// set the must Understand and Actor attributes.
			if (mustUnderstand != null && mustUnderstand.length() > 0) {
				// Empty or absent mustUnderstand and actor values are not copied, so the child BO
				// keeps its own values for them.
				childBO.setAttrValue("mustUnderstand", mustUnderstand);
			}
			if (actor != null && actor.length() > 0) {
				childBO.setAttrValue("actor", actor);
			}

			// trim() is called after bodyNS changes so that readElement sees the trimmed values.
			cMO.trim();
			readElement(header_entry, childBO, cMO);

			// set this BO as current attribute's object.
			headerBO.setAttrValue(attr.getName(), childBO);
		}
	}

	/**
	 * This method is called from getBO() method to parse the SOAP document into
	 * BO value using config meta object to determine how to map the BO
	 * attributes.
	 *
	 * @param root
	 *            BODY child element that contains the main root element for
	 *            this message.
	 * @return a new Business Object for this message and set attributes with
	 *         values.
	 * @exception Error
	 *                getting values and setting attribute values.
	 */
	private BusinessObjectInterface readBO(Element root) throws BusObjSpecNameNotFoundException, BusObjInvalidVerbException, CxObjectInvalidAttrException, CxObjectNoSuchAttributeException, IllegalArgumentException, SOAPDataHandlerException {
		// get the object name and verb from the config info
		// and instantiate a new object for it.

		ConfigMO currentConfigMO = soapToBOList.getConfigMO(root.getNamespaceURI(), root.getLocalName());

		// The lookup key is the namespace URI and local name of the first body entry. Both must
		// match a SOAP-to-BO config meta-object.
		if (currentConfigMO == null) {
			throw new SOAPDataHandlerException("No config Meta-Object found for Body-Namespace: " + root.getNamespaceURI() + " Body Name: " + root.getLocalName());
		}

		// The verb is set before any attribute is read, so even an early return below yields a BO
		// with its configured verb.
		BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject(currentConfigMO.boName);

		// if verb is blank or null, the value of verb will not be set
		// overriding the default verb of the object
		bo.setVerb(currentConfigMO.boVerb);

		Element rootChild = root;

		// With a message part name set, the body entry must wrap exactly one part element, and the
		// BO is read from that part.
		if (currentConfigMO.msgPartName != null && currentConfigMO.msgPartName.length() > 0) {
			// if no child exists, just return the object
			rootChild = DOMUtils.getFirstChildElement(root);
			// An empty body entry gives a BO that has only its verb set.
			if (rootChild == null)
				return bo;

			// The part name is compared ignoring case, but its namespace must still pass
			// checkNamespace.
			if (SOAPUtils.checkNamespace(rootChild, currentConfigMO.bodyNS) > 0 || currentConfigMO.msgPartName.compareToIgnoreCase(rootChild.getLocalName()) != 0) {
				throw new IllegalArgumentException("Element " + currentConfigMO.msgPartName + " not found. Check Config Meta-Object: " + currentConfigMO.moName);
			}
		}

		// now read root chid element into the business objects
		readElement(rootChild, bo, currentConfigMO);

		return bo;
	}

	/**
	 * This method reads DOM Element into the business object.
	 * 
	 * @param element
	 *            DOM element to be converted into Business Object.
	 * @param bo
	 *            business object instance to be updated with the DOM element.
	 * @param configMO
	 *            To provide necessary information on how to read DOM Element.
	 */
	private void readElement(Element element, BusinessObjectInterface bo, ConfigMO configMO) throws CxObjectNoSuchAttributeException, BusObjSpecNameNotFoundException, CxObjectInvalidAttrException, SOAPDataHandlerException {
		// A null element leaves the BO unchanged. readHeader and readBO both rely on this.
		if (element == null)
			return;

		String sBOName = bo.getName();
		String ns = element.getNamespaceURI();

		traceWrite("Reading BO" + sBOName + " from Element " + ((ns == null) ? "" : "Namespace: " + ns) + " Name: " + element.getLocalName(), 4);

		// Children are taken from the element returned by getReferencedElement, which may differ
		// from the element passed in.
		Element child = SOAPUtils.getReferencedElement(element);
		child = DOMUtils.getFirstChildElement(child);

		// loop through and populate Element fields into BO fields
		while (child != null) {
			String sName = child.getLocalName();
			// An element without a local name is looked up as "". The lookup below then fails
			// unless the BO has such an attribute.
			if (sName == null)
				sName = "";

			traceWrite("Processing Element: " + sName, 4);

			// check if the node type element type
			if (!SOAPUtils.isSerializationRoot(child)) {
				// Elements that are not serialization roots are skipped without a namespace or
				// attribute check.
				traceWrite("Element: " + sName + " is not a serialization node. Ignoring this Element.", 4);
				child = DOMUtils.getNextSiblingElement(child);
				continue;
			}

			// checking namespace.
			if (SOAPUtils.checkNamespace(child, configMO.bodyNS) > 0) {
				throw new SOAPDataHandlerException("Invalid namespace. Element: " + sName + " should have namespace specified in meta-object: " + configMO.bodyNS);
			}

			// getAttrDesc method in the try block sucks, the method throws the
			// InterchangeExceptions as if this a base of all
			CxObjectAttr attr;
			try {
				// Every other child element must name an attribute of the BO. An unknown element
				// aborts the whole read.
				attr = bo.getAttrDesc(sName);
			} catch (CxObjectNoSuchAttributeException e) {
				ns = child.getNamespaceURI();
				throw new SOAPDataHandlerException("Cannot read Element " + ((ns == null) ? "" : " NameSpace: " + ns) + " Name: " + sName + " Error: " + e.getMessage());
			}

			// The referenced element, not the child itself, is what gets read into the attribute.
			Element referencedChild = SOAPUtils.getReferencedElement(child);

			if (!attr.isObjectType()) {
				// simple type call simple read function
				readSimpleTypeElement(referencedChild, bo, attr, configMO);
			} else if (attr.isMultipleCard()) {
				// array type call array read function
				readArrayTypeElement(referencedChild, bo, attr, configMO);
			} else {
				// complex type call complex read function
				readComplexTypeElement(referencedChild, bo, attr, configMO);
			}

			// continue with the next child
			child = DOMUtils.getNextSiblingElement(child);
		} // end while ( child != null )
	} // end readElement

	/**
	 * convert a single simple type element into the simple type attribute.
	 * 
	 * @param e
	 *            Element instance representing simple type element.
	 * @param bo
	 *            Parent Business Object
	 * @param attr
	 *            Attribute descriptor of the Child BO
	 * @param configMO
	 *            ConfigMO instance. for future enhancement.
	 * @throws CxObjectInvalidAttrException
	 * @throws CxObjectNoSuchAttributeException
	 * @throws IllegalArgumentException
	 */
	private void readSimpleTypeElement(Element e, BusinessObjectInterface bo, CxObjectAttr attr, ConfigMO configMO) throws CxObjectInvalidAttrException, CxObjectNoSuchAttributeException, IllegalArgumentException {
		String attrName = attr.getName();
		String boName = bo.getName();

		String value;

		// An element with no child nodes at all becomes the connector's blank value.
		if (e.hasChildNodes() == false) {
			value = JavaConnectorUtil.getBlankValue();
		} else {
			// An element that has children but no value becomes "", which is distinct from the
			// blank value above.
			value = SOAPUtils.getElementValue(e);
			if (value == null) {
				value = "";
			}
		}

		traceWrite("Setting attribute " + boName + " : " + attrName + " = " + value, 4);
		bo.setAttrValue(attrName, value);
	}

	/**
	 * Convert a single complex type element into the complex type attribute.
	 * 
	 * @param e
	 *            Element instance representing complex type element.
	 * @param bo
	 *            Parent Business Object
	 * @param attr
	 *            Attribute descriptor of the Child BO
	 * @param configMO
	 *            ConfigMO instance. for future enhancement.
	 * @throws CxObjectInvalidAttrException
	 * @throws CxObjectNoSuchAttributeException
	 * @throws IllegalArgumentException
	 */
	private void readComplexTypeElement(Element e, BusinessObjectInterface bo, CxObjectAttr attr, ConfigMO configMO) throws CxObjectNoSuchAttributeException, BusObjSpecNameNotFoundException, CxObjectInvalidAttrException, SOAPDataHandlerException {
		// if child nodes are empty, dont create an object
		// just return saying there is no object for this.
		if (e.hasChildNodes() == false) {
			// An empty element leaves the attribute unset. Whitespace text counts as a child node,
			// so an element holding only whitespace still creates an empty child BO.
			return;
		}

		String sName = attr.getName();
		// create a new business object
		String subObjectTypeName = attr.getTypeName();
		BusinessObjectInterface newBO = JavaConnectorUtil.createBusinessObject(subObjectTypeName);

		// recursively call readElement for the sub element
		readElement(e, newBO, configMO);

		// set attribute value
		bo.setAttrValue(sName, newBO);
	}

	/**
	 * Convert an array SOAP element into multi-card child BO.
	 * 
	 * @param e
	 *            Element instance representing array type element.
	 * @param bo
	 *            Parent Business Object
	 * @param attr
	 *            Attribute descriptor of the Child BO
	 * @param configMO
	 *            ConfigMO instance. for future enhancement.
	 * @throws CxObjectInvalidAttrException
	 * @throws CxObjectNoSuchAttributeException
	 * @throws IllegalArgumentException
	 */
	private void readArrayTypeElement(Element e, BusinessObjectInterface bo, CxObjectAttr attr, ConfigMO configMO) throws CxObjectNoSuchAttributeException, BusObjSpecNameNotFoundException, CxObjectInvalidAttrException, SOAPDataHandlerException {
		BusinessObjectInterface newBO;

		String subObjectTypeName = attr.getTypeName();

		String sName = attr.getName();

		// Every child element becomes one item, whatever its name. Non-element nodes between items
		// are skipped.
		Element currentArrayElement = DOMUtils.getFirstChildElement(e);

		while (currentArrayElement != null) {
			// content refers to the Element children which are serialized
			newBO = JavaConnectorUtil.createBusinessObject(subObjectTypeName);
			readElement(currentArrayElement, newBO, configMO);

			// add the child BO to the container of the attribute
			CxObjectContainerInterface bc = (CxObjectContainerInterface) bo.getAttrValue(sName);

			// if bc is null, no items exist as of yet
			if (bc == null) {
				// The container is created on the first item only. An array element with no child
				// elements therefore leaves the attribute null, not an empty container.
				bc = JavaConnectorUtil.createContainer(subObjectTypeName);
				bo.setAttrValue(sName, bc);
			}

			bc.insertBusinessObject(newBO);

			currentArrayElement = DOMUtils.getNextSiblingElement(currentArrayElement);
		}
	}

	/**
	 * Read Fault element and create BO with exceptions thrown by the SOAP
	 * server.
	 * 
	 * @param root
	 *            DOM Element holding the fault exception.
	 * @return Business Object instance representing SOAP Fault object.
	 * @throws BusObjSpecNameNotFoundException
	 * @throws BusObjInvalidVerbException
	 * @throws CxObjectInvalidAttrException
	 * @throws CxObjectNoSuchAttributeException
	 * @throws IllegalArgumentException
	 * @throws SOAPDataHandlerException
	 */
	private BusinessObjectInterface readFault(Element root) throws BusObjSpecNameNotFoundException, BusObjInvalidVerbException, CxObjectInvalidAttrException, CxObjectNoSuchAttributeException, IllegalArgumentException, SOAPDataHandlerException {
		// We are guaranteed that we just have a set of
		// local elements as per the SOAP specification.
		// Loop through each child element looking for
		// the mandatory elements. We also need to ignore
		// any extra elements. First, declare a bunch of
		// variables for each of the elements we are
		// interested in.
		Element faultcode = null;
		Element faultstring = null;
		Element faultactor = null;
		Element faultdetail = null;

		String faultcodestr = "";
		String faultstringstr = "";
		String faultactorstr = "";

		// Description of the fault, built up while reading the
		// elements and used if no fault mapping is configured.
		String faultStr = "";

		// Only SOAP 1.1 fault children are recognised: elements with no namespace or with the SOAP
		// 1.1 envelope namespace. If a name repeats, the last occurrence wins.
		for (Element child = DOMUtils.getFirstChildElement(root); child != null; child = DOMUtils.getNextSiblingElement(child)) {
			String namespaceURI = child.getNamespaceURI();
			String localName = child.getLocalName();

			// Without namespace support the local name is null, so the tag name is used instead.
			if (localName == null) {
				localName = child.getTagName();
			}

			// SOAP 1.2 Elements (Code, SubCode, Reason, Detail) and attributes
			// (Role)
			// are not handled at this time
			if (namespaceURI == null || namespaceURI.equals("http://schemas.xmlsoap.org/soap/envelope/")) {
				if (localName.equals("faultcode")) {
					faultcode = child;
				} else if (localName.equals("faultstring")) {
					faultstring = child;
				} else if (localName.equals("faultactor")) {
					faultactor = child;
				} else if (localName.equals("detail")) {
					faultdetail = child;
				}
			}
		}

		// Cehck to make sure we have the mandatory subelements
		if (faultcode == null) {
			// faultcode and faultstring are mandatory. Their absence is reported before any config
			// lookup.
			throw new IllegalArgumentException("A '" + Constants.Q_ELEM_FAULT + "' element must contain a: '" + "faultcode" + "' element.");
		}
		if (faultstring == null) {
			throw new IllegalArgumentException("A '" + Constants.Q_ELEM_FAULT + "' element must contain a: '" + "faultstring" + "' element.");
		}
		// faultactor is optional if the source
		// of the fault is the ultimate destination.

		// faultcode, faultstring, and faultactor should be strings,
		// so we don't translode them.
		faultcodestr = DOMUtils.getChildCharacterData(faultcode);
		// faultStr always starts with a space, for example " Fault Code = x Fault String = y".
		faultStr = faultStr + " Fault Code = " + faultcodestr;

		faultstringstr = DOMUtils.getChildCharacterData(faultstring);
		faultStr = faultStr + " Fault String = " + faultstringstr;

		if (faultactor != null) {
			faultactorstr = DOMUtils.getChildCharacterData(faultactor);
			faultStr = faultStr + " Fault Actor = " + faultactorstr;
		}

		ConfigMO currentConfigMO = getFaultConfigMO(faultdetail);

		// When no fault mapping exists, the fault is reported as an exception carrying faultStr
		// rather than returned as a BO.
		if (currentConfigMO == null) {
			throw new SOAPDataHandlerException(faultStr);
		}

		BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject(currentConfigMO.boName);

		// if verb is blank or null, the value of verb will not be set
		// overriding the default verb of the object
		bo.setVerb(currentConfigMO.boVerb);

		bo.setAttrValue("faultcode", faultcodestr);
		bo.setAttrValue("faultstring", faultstringstr);
		// faultactor is always set, as "" when the message has none. The fault BO must therefore
		// have faultcode, faultstring and faultactor attributes.
		bo.setAttrValue("faultactor", faultactorstr);

		if (faultdetail == null) {
			// Without a detail element the detail attribute is left unset.
			return bo;
		}

		// now read the fault details into the object.
		CxObjectAttr attr = bo.getAttrDesc("detail");

		// The fault BO must have a detail attribute, which is read like any other single-card
		// child BO.
		readComplexTypeElement(faultdetail, bo, attr, currentConfigMO);

		return bo;
	}

	/**
	 * Fault mappings are keyed by a namespace and the body name "soap:fault". The namespace is the
	 * one of the first element inside detail, or the SOAP 1.1 envelope namespace when detail is
	 * absent or empty.
	 */
	private ConfigMO getFaultConfigMO(Element faultDetail) {
		// If meta object config list does not contain custom mapping
		// for fault, then use the default mapping.

		if (faultDetail == null) {
			return soapToBOList.getConfigMO("http://schemas.xmlsoap.org/soap/envelope/", "soap:fault");
		}

		Node faultRoot = DOMUtils.getFirstChildElement(faultDetail);

		if (faultRoot == null) {
			return soapToBOList.getConfigMO("http://schemas.xmlsoap.org/soap/envelope/", "soap:fault");
		}

		// check in the meta object list for the mapping for this
		// type of fault message.

		String faultNameSpace = faultRoot.getNamespaceURI();

		// If the detail element's namespace has no mapping, this returns null. It does not fall
		// back to the envelope-namespace mapping.
		return soapToBOList.getConfigMO(faultNameSpace, "soap:fault");
	}

	/* ======================================================================= */
	// Non an operative section
	/* ======================================================================= */

	public void getBO(Reader stream, BusinessObjectInterface bo, Object configObject) throws NotImplementedException {
		// The stream-based entry points below are not supported. Only the String-based getBO and
		// getStringFromBO are.
		throw new NotImplementedException("This method is not implemented by SOAP DataHandler.");
	}

	public BusinessObjectInterface getBO(Reader stream, Object configObject) throws NotImplementedException {
		throw new NotImplementedException("This method is not implemented by SOAP DataHandler.");
	}

	public String getBOName(Reader stream) throws NotImplementedException {
		throw new NotImplementedException("This method is not implemented by SOAP DataHandler.");
	}

	/**
	 * This method creates the SOAP formatted message from the Business Object
	 * using the ConfigMO for mapping.
	 * 
	 * @param bo
	 *            BusinessObjectInstance to be serialized to SOAP message.
	 * @param propOverride
	 *            Either BusinessObjectInstance or java.util.Properties object
	 *            for overriding default object definition.
	 */
	public String getStringFromBO(BusinessObjectInterface bo, Object propOverride) throws Exception {
		traceWrite("Entering getStringFromBO()", 4);
		StringWriter sw = new StringWriter();

		// NB: propOverride can have java.util.properties,
		// or business object instance overrides.
		if (propOverride instanceof BusinessObjectInterface) {
			traceWrite("Using config object (" + propOverride.toString() + ") to set properties for class com.valredor.DataHandlers.text.xml.soap", 5);
			setupOptions((BusinessObjectInterface) propOverride);
		}

		configure();

		String boName = bo.getName();
		// A null name or verb is looked up as "", so only a config meta-object keyed on "" can
		// match it.
		if (boName == null) {
			boName = "";
		}

		String BOVerb = bo.getVerb();
		if (BOVerb == null) {
			BOVerb = "";
		}

		// BO-to-SOAP config meta-objects are keyed by BO name and verb, not by namespace.
		ConfigMO currentConfigMO = boToSOAPList.getConfigMO(boName, BOVerb);

		if (currentConfigMO == null) {
			throw new Exception("No meta-object specified for bo: " + boName + " Verb: " + bo.getVerb());
		}

		// This Document only acts as an element factory. Elements are handed to the Envelope, not
		// appended to the document.
		Document doc = XMLParserUtils.getXMLDocBuilder().newDocument();

		Envelope env = new Envelope();

		Header h;
		Body b;

		// hPos is passed to composeBody so that the header attribute is never written into the
		// body, even when it is blank or ignored and no header is emitted.
		int hPos = getHeaderPos(bo);
		// create a header
		if (hPos >= 0 && bo.getAttrValue(hPos) != null && bo.isBlank(hPos) == false && bo.isIgnore(hPos) == false) {
			BusinessObjectInterface hBO = (BusinessObjectInterface) bo.getAttrValue(hPos);
			h = composeHeader(hBO, doc);
			env.setHeader(h);
		}

		// The body is built after the header, but both use the same Document.
		b = composeBody(bo, doc, currentConfigMO, hPos);
		env.setBody(b);

		// setting the encoding style for the envelop is equivalent to setting
		// it for everything in the envelop.
		env.setAttribute(new QName("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle"), "http://schemas.xmlsoap.org/soap/encoding/");

		// marshall the envelop to string.
		env.marshall(sw, new XMLJavaMappingRegistry(), new SOAPContext());

		return sw.toString();
	}

	/**
	 * @param hBO
	 * @param doc
	 * @return
	 */
	private Header composeHeader(BusinessObjectInterface hBO, Document doc) throws CxObjectNoSuchAttributeException {
		// pos numbers header prefixes across all header attributes. For example, two single-card
		// headers followed by a container of three give hns0, hns1, hns2, hns3, hns4.
		int pos = 0;

		traceWrite("Composing header using Header Parent business Object: " + hBO.getName(), 4);
		Header h = new Header();
		Vector headerEntries = new Vector();

		ConfigMO cMO = new ConfigMO();

		cMO.bodyName = "soap:header";
		cMO.typeInfo = false;

		// As elsewhere, the last attribute of the header container BO is never examined.
		int bSize = hBO.getAttrCount() - 1;

		for (int i = 0; i < bSize; i++) {
			CxObjectAttr attr = hBO.getAttrDesc(i);

			// if the attribute is not of BO type then continue with
			// next
			if (attr.isObjectType() == false || hBO.isIgnore(i) || hBO.isBlank(i)) {
				continue;
			}
			// if the attribute does not have the value, continue to next
			Object value = hBO.getAttrValue(i);
			if (value == null) {
				continue;
			}

			String attrName = attr.getName();

			// initialize the configMO for child attribute.
			cMO.bodyNS = SOAPUtils.getASIValue(attr.getAppText(), "elem_ns");
			cMO.trim();

			// create the Element for header
			Element e;

			if (attr.isMultipleCard()) {
				CxObjectContainerInterface bc = (CxObjectContainerInterface) value;
				int count = bc.getObjectCount();
				for (int j = 0; j < count; j++) {
					BusinessObjectInterface subBO = bc.getBusinessObject(j);
					// cMO is updated just before each element is built, because
					// composeHeaderElement reads bodyNS and bodyNSPrefix from it.
					cMO.bodyNSPrefix = "hns" + pos++;
					e = composeHeaderElement(subBO, attrName, doc, cMO);
					headerEntries.addElement(e);
				}
			} else {
				BusinessObjectInterface subBO = (BusinessObjectInterface) value;
				cMO.bodyNSPrefix = "hns" + pos++;
				e = composeHeaderElement(subBO, attrName, doc, cMO);
				headerEntries.addElement(e);
			}
		}

		// When every header attribute is skipped, the header is still set, with an empty entry
		// list.
		h.setHeaderEntries(headerEntries);
		return h;
	}

	/**
	 * Creates Element with header values populated from the BO instance.
	 * 
	 * @param subBO
	 *            Business Object instance to create the element.
	 * @param attrName
	 *            Name to be used for the Element
	 * @param doc
	 *            Document instance to create the element.
	 * @param cMO
	 *            Configuration Meta Object for creating element
	 * @return Element for header entry.
	 */
	private Element composeHeaderElement(BusinessObjectInterface subBO, String attrName, Document doc, ConfigMO cMO) throws CxObjectNoSuchAttributeException {
		// Attributes turned into SOAP-ENV attributes are listed here so that they are not also
		// written as child elements.
		Vector attrToExclude = new Vector();

		traceWrite("Composing Header: " + attrName + " Using BO-Name:" + subBO.getName(), 4);

		Element e;

		// Each header entry gets its own prefix bound to the namespace from the attribute's
		// elem_ns.
		e = doc.createElementNS(cMO.bodyNS, cMO.bodyNSPrefix + ":" + attrName);

		// set mustUnderstand and actor attributes
		int attrIdx;

		try {
			// A missing mustUnderstand attribute is not an error. A blank one is not excluded, so
			// composeElement writes it as an empty child element.
			attrIdx = subBO.getAttributeIndex("mustUnderstand");

			CxObjectAttr attr = subBO.getAttrDesc(attrIdx);

			if (attr.isObjectType() == false && subBO.isIgnore(attrIdx) == false && subBO.isBlank(attrIdx) == false) {
				String attrValueStr = (String) subBO.getAttrValue(attrIdx);
				if (attrValueStr != null) {
					e.setAttribute("SOAP-ENV:mustUnderstand", attrValueStr);
					attrToExclude.addElement(new Integer(attrIdx));
				}
			}
		} catch (CxObjectNoSuchAttributeException ex) {
			// Ignore the exception, this attribute not found in BO instance.
		}

		try {
			attrIdx = subBO.getAttributeIndex("actor");

			CxObjectAttr attr = subBO.getAttrDesc(attrIdx);

			if (attr.isObjectType() == false && subBO.isIgnore(attrIdx) == false && subBO.isBlank(attrIdx) == false) {
				String attrValueStr = (String) subBO.getAttrValue(attrIdx);
				if (attrValueStr != null) {
					e.setAttribute("SOAP-ENV:actor", attrValueStr);
					attrToExclude.addElement(new Integer(attrIdx));
				}
			}
		} catch (CxObjectNoSuchAttributeException ex) {
			// Ignore the exception, this attribute not found in BO instance.
		}

		// The leading newline text node only affects layout. Every composed element starts with
		// one.
		e.appendChild(doc.createTextNode(SOAPUtils.getNewline()));
		// populate the element with fields from BO
		composeElement(subBO, e, cMO, attrToExclude, false);

		return e;
	}

	/**
	 * Get the attribute that contains the header entries as child BO.
	 * 
	 * @param bo
	 *            Business Object
	 */
	private int getHeaderPos(BusinessObjectInterface bo) {
		// get the attribute
		int b_Size = bo.getAttrCount() - 1;

		// The loop stops one short of getAttrCount(), so the last attribute can never be the
		// header container. Multi-card and simple attributes are skipped.
		for (int i = 0; i < b_Size; i++) {
			try {
				CxObjectAttr attr = bo.getAttrDesc(i);

				if (attr.isMultipleCard()) {
					continue;
				}

				if (attr.isObjectType() == false) {
					continue;
				}

				String appText = attr.getAppText();

				if (appText == null) {
					continue;
				}

				appText = SOAPUtils.getASIValue(appText, "soap_location");
				if (appText == null) {
					continue;
				}

				// soap_location is compared ignoring case. The first match wins and -1 means none
				// was found.
				if (appText.compareToIgnoreCase("SOAPHeader") == 0) {
					return i;
				}
			} catch (CxObjectNoSuchAttributeException e) {
				// this should not happen.
				continue;
			}
		}

		return -1;
	}

	/**
	 * This method creates Body instance from the business object instance with
	 * values of object properties.
	 * 
	 * @param bo
	 *            BusinessObjectInstance to be serialized to SOAP message body.
	 * @param doc
	 *            Document instance to be used for creating the elements.
	 * @param configMO
	 *            Configuration Meta Object used for creating the body.
	 */
	private Body composeBody(BusinessObjectInterface bo, Document doc, ConfigMO configMO, int hPos) throws CxObjectNoSuchAttributeException {
		traceWrite("Entering composeBody()", 4);

		Body b = new Body();
		Vector bodyEntries = new Vector();
		Vector attrToExclude = new Vector();
		Element e;

		// bo name is already initialized.
		// each attribute will be initialized for each iteration

		if (hPos >= 0)
			attrToExclude.addElement(new Integer(hPos));

		// The body always uses the prefix ns1. Nested multi-part elements reuse it with bodyNS.
		configMO.bodyNSPrefix = "ns1";

		// A config body name of soap:fault, in any case, switches to fault serialisation. The
		// message part and the exclusion list are then not used.
		if (configMO.bodyName.compareToIgnoreCase("soap:fault") == 0) {
			e = doc.createElement("SOAP-ENV:Fault");
			e.appendChild(doc.createTextNode(SOAPUtils.getNewline()));
			composeFault(bo, e, configMO);
		} else {
			e = doc.createElementNS(configMO.bodyNS, configMO.bodyNSPrefix + ":" + configMO.bodyName);
			e.appendChild(doc.createTextNode(SOAPUtils.getNewline()));

			if (configMO.msgPartName != null && configMO.msgPartName.length() > 0) {
				// The part element is created without a namespace, but its name carries the ns1
				// prefix.
				Element mPartElem = doc.createElement(configMO.bodyNSPrefix + ":" + configMO.msgPartName);

				if (configMO.typeInfo)
					SOAPUtils.createTypeAttributeForSingleCard(mPartElem, configMO.bodyNSPrefix, configMO.boName);

				e.appendChild(mPartElem);
				e.appendChild(doc.createTextNode(SOAPUtils.getNewline()));

				mPartElem.appendChild(doc.createTextNode(SOAPUtils.getNewline()));
				// populate this with the values of BO
				composeElement(bo, mPartElem, configMO, attrToExclude, false);
			} else {
				composeElement(bo, e, configMO, attrToExclude, false);
			}
		}

		bodyEntries.addElement(e);

		b.setBodyEntries(bodyEntries);

		return b;
	}

	/**
	 * Only the last entry, faultactor, may be missing from the BO. A missing faultcode or
	 * faultstring rethrows the exception.
	 */
	private void composeFault(BusinessObjectInterface bo, Element e, ConfigMO configMO) throws CxObjectNoSuchAttributeException, IllegalArgumentException {
		// Get the parts of the String object and add them in item.
		// Elements are:
		// faultcode (required by exceptions thrown by the service code)
		// faultstring (required if exceptions are thrown)
		// faultactor (optional if the Server. is the ultimate recipient)
		// detail (optional IFF faultcode value is in error)

		// Get the elements from the Object and add them to the fault
		String[] faultElements = { "faultcode", "faultstring", "faultactor" };
		String s;

		for (int i = 0; i < faultElements.length; i++) {
			try {
				s = (String) bo.getAttrValue(faultElements[i]);
				Node child = e.getOwnerDocument().createElement("SOAP-ENV:" + faultElements[i]);
				e.appendChild(child);
				child.appendChild(e.getOwnerDocument().createTextNode(s));
				e.appendChild(e.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));
			} catch (CxObjectNoSuchAttributeException ex) {
				// Relies on faultactor being last in faultElements. Reordering the array changes
				// which attribute is optional.
				if (i < faultElements.length - 1)
					throw ex;
			}
		}

		// now add detail node in the fault message.
		// The BO should have an attribute for detail.
		CxObjectAttr attrDesc;
		Object detail;
		try {
			attrDesc = bo.getAttrDesc("detail");
			// A BO without a detail attribute gets a fault with no detail element.
			detail = bo.getAttribute("detail");
		} catch (CxObjectNoSuchAttributeException e1) {
			return;
		}

		// detail must be a single-card child BO. Any other kind of attribute is rejected.
		if (!attrDesc.isObjectType() || attrDesc.isMultipleCard()) {
			throw new IllegalArgumentException("BO-name: " + bo.getName() + " detail attribute should be of type single-card child BO.");
		}

		// A null detail still produces an empty SOAP-ENV:detail element, because composeElement
		// returns early on null.
		BusinessObjectInterface detailBO = (BusinessObjectInterface) detail;

		// now create the detail elemnt to set in the fault element.
		Element faultDetail = e.getOwnerDocument().createElement("SOAP-ENV:detail");

		e.appendChild(faultDetail);
		faultDetail.appendChild(e.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));
		e.appendChild(e.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));

		// populate this with the values of BO
		composeElement(detailBO, faultDetail, configMO, null, true);

	}

	/**
	 * Read Business Object into the DOM element.
	 * 
	 * @param bo
	 *            Business Object instance holding data to be set to the DOM
	 *            element.
	 * @param root
	 *            DOM element to be updated
	 */
	private void composeElement(BusinessObjectInterface bo, Element root, ConfigMO configMO, Vector attrToExclude, boolean multiPart) throws CxObjectNoSuchAttributeException, IllegalArgumentException {
		traceWrite("Entering composeElement()", 4);

		// A null BO adds nothing. composeComplexTypeElement and composeFault depend on this.
		if (bo == null) {
			return;
		}

		String boName = bo.getName();
		// The last attribute is never serialised, matching the readers, which never expect it
		// either.
		int b_Size = bo.getAttrCount() - 1;

		for (int i = 0; i < b_Size; i++) {
			// Exclusions are attribute indexes, such as the header position or the mustUnderstand
			// and actor indexes.
			if (attrToExclude != null && attrToExclude.contains(new Integer(i))) {
				continue;
			}

			CxObjectAttr attr = bo.getAttrDesc(i);

			String attrName = bo.getAttrName(i);
			Object value = bo.getAttrValue(attrName);

			String attrTypeStr = attr.getTypeName();

			traceWrite("Processing bo: " + boName + " attribute: " + attrName, 4);

			// check if the attribute is to be ignore.
			if (bo.isIgnore(attrName)) {
				// Ignored attributes produce neither an element nor a newline.
				traceWrite("Ignoring BO Name: " + boName + " attribute: " + attrName, 4);
				continue;
			}

			if (attr.isObjectType()) {
				if (attr.isMultipleCard()) {
					// process Array
					composeArrayTypeElement(root, attrName, attrTypeStr, value, configMO, multiPart);
				} else {
					// process single-card child BO
					composeComplexTypeElement(root, attrName, attrTypeStr, value, configMO, multiPart);
				}
			} else {
				try {
					composeSimpleTypeElement(root, attrName, attrTypeStr, value, configMO, multiPart);
				} catch (IllegalArgumentException ex) {
					throw new IllegalArgumentException("Cannot process BO Name: " + bo.getName() + " attribute: " + attrName + " Error: " + ex.getMessage());
				}
			}

			// add a new line after each element.
			Text newLineNode = root.getOwnerDocument().createTextNode(SOAPUtils.getNewline());
			// The newline is added even when the attribute wrote no element, such as a null child
			// BO or an empty array.
			root.appendChild(newLineNode);
		} // for (int i=0;i<b_Size;i++)
	}

	/**
	 * Convert a simple type attribute value into a simple type element.
	 * 
	 * @params are self explanatory.
	 */
	private void composeSimpleTypeElement(Element root, String attrName, String attrTypeStr, Object value, ConfigMO configMO, boolean multiPart) throws IllegalArgumentException {
		String valueStr;

		// Check if the value is of String class else raise exception.

		if (value != null && (value instanceof String) == false) {
			// Simple attributes must hold Strings or null. Anything else is reported with the BO
			// and attribute name by composeElement.
			throw new IllegalArgumentException("Attribute does not contains java.lang.String object");
		}

		Element newElement;

		if (multiPart) {
			newElement = root.getOwnerDocument().createElementNS(configMO.bodyNS, configMO.bodyNSPrefix + ":" + attrName);
		} else {
			newElement = root.getOwnerDocument().createElement(attrName);
		}

		root.appendChild(newElement);

		if (configMO.typeInfo) {
			SOAPUtils.createTypeAttributeForSimpleType(newElement, attrTypeStr);
		}

		// Unlike child BOs, a null simple value still produces an empty element, with its type
		// attribute when typeInfo is set.
		if (value == null) {
			return;
		}

		// check if a blank value, no need to create any text node.
		if (JavaConnectorUtil.isBlankValue(value)) {
			// A blank value also gives an empty element, so on reading it comes back as the blank
			// value again.
			return;
		}

		valueStr = (String) value;

		Text textNode = root.getOwnerDocument().createTextNode(valueStr);
		newElement.appendChild(textNode);
	}

	private void composeComplexTypeElement(Element root, String attrName, String attrTypeStr, Object value, ConfigMO configMO, boolean multiPart) throws CxObjectNoSuchAttributeException {
		// if there is no child object, dont create an element
		if (value == null) {
			// A null child BO produces no element at all, so on reading the attribute stays unset.
			return;
		}

		BusinessObjectInterface childBO = (BusinessObjectInterface) value;

		// create a new Element and attach
		Element newElement;

		if (multiPart) {
			newElement = root.getOwnerDocument().createElementNS(configMO.bodyNS, configMO.bodyNSPrefix + ":" + attrName);
		} else {
			newElement = root.getOwnerDocument().createElement(attrName);
		}

		root.appendChild(newElement);
		newElement.appendChild(root.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));

		// set the attribute to know the type of this element
		if (configMO.typeInfo) {
			SOAPUtils.createTypeAttributeForSingleCard(newElement, configMO.bodyNSPrefix, attrTypeStr);
		}

		// Children of a child BO are always written unqualified, whatever the parent's multiPart
		// flag.
		composeElement(childBO, newElement, configMO, null, false);
	}

	private void composeArrayTypeElement(Element root, String attrName, String attrTypeStr, Object value, ConfigMO configMO, boolean multiPart) throws CxObjectNoSuchAttributeException {
		CxObjectContainerInterface bc = (CxObjectContainerInterface) value;

		// if there is no object, dont do anything
		if (bc == null || bc.getObjectCount() <= 0) {
			// Both a null container and an empty container produce no element, so on reading the
			// attribute stays null.
			return;
		}

		Element newElement;

		if (multiPart) {
			newElement = root.getOwnerDocument().createElementNS(configMO.bodyNS, configMO.bodyNSPrefix + ":" + attrName);
		} else {
			newElement = root.getOwnerDocument().createElement(attrName);
		}

		root.appendChild(newElement);

		newElement.appendChild(root.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));

		// Add the type attribute info to the child elements
		if (configMO.typeInfo) {
			SOAPUtils.createTypeAttributeForMultiCard(newElement, configMO.bodyNSPrefix, bc.getObjectCount(), attrTypeStr);
		}

		for (int j = 0; j < bc.getObjectCount(); j++) {
			// Every array member is written as an unqualified element named item. The reader
			// accepts any element name for array members.
			composeComplexTypeElement(newElement, "item", attrTypeStr, bc.getBusinessObject(j), configMO, false);
			newElement.appendChild(root.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));
		}
	}

	/**
	 * Converts the BusinessObject into InputStream. This method is not
	 * implemented by this DataHandler.
	 * 
	 * @notimplemented
	 */
	public InputStream getStreamFromBO(BusinessObjectInterface bo, Object propOverride) throws NotImplementedException {
		// Stream output is not supported. Callers must use getStringFromBO.
		throw new NotImplementedException("This method is not implemented by SOAP DataHandler.");
	}

}
