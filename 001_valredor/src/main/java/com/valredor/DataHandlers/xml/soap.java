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
import org.apache.soap.Utils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;


public class soap extends DataHandler
{
   private static SOAPToBOMOList soapToBOList = null;
   private static BOToSOAPMOList boToSOAPList = null;

   public soap()
      throws Exception
   {
   }

// Builds the static configuration lists once from the configured Meta-Objects.
   private void configure() throws Exception
   {
   traceWrite("Entering configure",4);
   // Both lists are assigned only after both loads succeed, so a failed load leaves them null and
   // the next call retries. Once set, they are never rebuilt, so config Meta-Object names passed
   // in later calls are ignored.
   if ((soapToBOList != null) && (boToSOAPList != null)) // static object have been created already
      return;

   // Create the data structures here
   SOAPToBOMOList tempSoapToBOList = new SOAPToBOMOList();
   BOToSOAPMOList tempBoToSOAPList = new BOToSOAPMOList();

    // Load the configuration Meta-Object names from the options
    String soapToBOMOConfigMO = getOption("SOAPToBOConfigMO");
    String bOToSoapMOConfigMO = getOption("BOToSOAPConfigMO");

    // The lists are loaded into temporaries first so that the shared static fields never hold a
    // half-filled list.
    loadConfigMO(soapToBOMOConfigMO, tempSoapToBOList);
    loadConfigMO(bOToSoapMOConfigMO, tempBoToSOAPList);
  
    // Assign it to the static Objects
    soapToBOList = tempSoapToBOList;
    boToSOAPList = tempBoToSOAPList;
}
          
    // Method to load the value of configuration Meta-Object
    private void loadConfigMO(String configMOName, MOList list)
      throws BusObjSpecNameNotFoundException, CxObjectNoSuchAttributeException, InvalidMOException, DuplicateMOException
    {
        // 1. Create the Meta-Object
        traceWrite("Reading Meta-Object: " + configMOName,4);
        BusinessObjectInterface boConfigMO = JavaConnectorUtil.createBusinessObject(configMOName);

        // 2. Walk all attributes of the specified Business Object except the last one
        int attrCount = boConfigMO.getAttrCount() - 1;
        for (int index = 0 ; index < attrCount ; index++)
        {
            CxObjectAttr attr = boConfigMO.getAttrDesc(index);
            // Only object-typed attributes name a child Meta-Object to load. Simple attributes at
            // this level are skipped.
            if (!attr.isObjectType()) continue; // cannot handle other than single and multiple card entry

            String configMOName1 = attr.getTypeName();
            BusinessObjectInterface boConfigMO1 = JavaConnectorUtil.createBusinessObject(configMOName1);
            traceWrite("Reading default attribute values of child Meta-object name: " + configMOName1,4);

            // 3. Add the default value to the List
            MOList.ConfigMO configMO = list.new ConfigMO();
            configMO.setConfigMO(boConfigMO1); // Initialize this MO
            list.addConfigMO(configMO);
            
            traceWrite("Using default values: " + configMO.toString(),4);
        }
    }
    
    /**
    * Method which returns the business object generated from the first body
    * entry of the message data.
    *
    * @param data      A String containing a fully formed SOAP Message.
    * @param configObj CW Business object representing the configuration properties to be applied
    */
    public BusinessObjectInterface getBO(String data, Object configObj) throws Exception
    {
        traceWrite("Entering getBO()",4);
        
        // configObj must be an instance of BusinessObjectInterface
        if (configObj instanceof BusinessObjectInterface)
        {
            // Read the configuration from the BO
            traceWrite("Using config object (" + configObj.toString() + ") to set properties for class com.valredor.DataHandlers.xml.soap",5);
            setupOptions((BusinessObjectInterface)configObj);
        }
                        
        // Create the Config Mapping list for this Meta-Object
        configure();

        // 1. Parse the SOAP XML Message
        InputSource inputSource = new InputSource(new StringReader(data));
    
        DocumentBuilder docBuilder = XMLParserUtils.getXMLDocBuilder();
        // Do not resolve external entities
        docBuilder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                // Each external entity is given empty content rather than null. A SAX resolver
                // that returns null lets the parser fall back to its default resolution.
                return new InputSource(new StringReader(""));
            }
        });
        Document parsedDoc = docBuilder.parse(inputSource);
        
        if (parsedDoc == null)
        {
            throw new Exception ("Cannot parse the SOAP message.");
        }
        
        // 2. Unmarshall the XML doc into SOAP Envelope
        Envelope sEnv = Envelope.unmarshall(parsedDoc.getDocumentElement());
        // Headers are checked for mustUnderstand before the body is read, so a header that demands
        // handling fails the whole call.
        if (sEnv.getHeader() != null) Utils.checkMustUnderstands(sEnv.getHeader());
        // 3. Get the Body from the SOAP Envelope
        Body sBody = sEnv.getBody();
    
        if (sBody == null)
        {
            throw new Exception ("SOAP Message has no body.");
        }
        // 4. Get the Body Entries from the SOAP Body
        java.util.Vector<?> sBodyEntries = sBody.getBodyEntries();
    
        if (sBodyEntries == null || sBodyEntries.size() <= 0)
        {
            throw new Exception ("SOAP Body has not elements.");
        }
        
        // 5. Get the First Element
        Element bodyElement = (Element)sBodyEntries.elementAt(0);
        BusinessObjectInterface bo = null;
        // 6. Check if this is a Fault Element
        if (Constants.Q_ELEM_FAULT.matches(bodyElement)) {
          bo = readFault(bodyElement);
        }
        else {
          bo = readBO(bodyElement); //Try to read element
        }
        // The locale is copied only when both the BO and the configured locale exist.
        if (bo != null && getLocale() != null) bo.setLocale(getLocale());
        return bo;
    }
      
    /**
    * Method to read a Element and populate a Business Object
    */
    private BusinessObjectInterface readBO(Element bodyElement)
      throws BusObjSpecNameNotFoundException, BusObjInvalidVerbException, 
      CxObjectInvalidAttrException, CxObjectNoSuchAttributeException, IllegalArgumentException, SOAPDataHandlerException
    {
        // 1. Get the Meta-Object Name and Verb from the Configuration file
        MOList.ConfigMO configMO = soapToBOList.getConfigMO(bodyElement.getNamespaceURI(), bodyElement.getLocalName());
        if (configMO == null)
        {
            throw new SOAPDataHandlerException("No config Meta-Object found for Body-Namespace: " + bodyElement.getNamespaceURI() + " Body Name: " +bodyElement.getLocalName());
        }
        
        // 2. Create the BO (prepare to hand back to the caller)
        BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject(configMO.boName);
        bo.setVerb(configMO.boVerb);

        // 3. Now the complex part. Process all the Elements under the Body specified in config Meta-Object (including the body Name/verb).
        Element refElem = bodyElement;
        
        if (configMO.msgPartName != null && configMO.msgPartName.length() > 0) 
        {
            // Process the Element with specified MsgPart Name.
            refElem = DOMUtils.getFirstChildElement(refElem); // go to first child element
            // When a message part is configured and the body element has no child element, the BO
            // comes back with only its verb set.
            if (refElem == null) return bo; // this is an empty soap body element
            // A positive result from checkNamespace means the part is in the wrong namespace. The
            // part name is matched without regard to case, so "Order" and "order" both match a
            // configured "order".
            if (SOAPUtils.checkNamespace(refElem, configMO.bodyNS) > 0 ||
                  configMO.msgPartName.compareToIgnoreCase(refElem.getLocalName()) != 0)
            {
                throw new IllegalArgumentException("Element " + configMO.msgPartName + " not found. Check Config Meta-Object: " + configMO.moName);
            }
        }
        readElement(refElem, bo, configMO);
        return bo;
    }
    
    // Utility method to read an element and popoulate attribute of business object
    private void readElement(Element refElem, BusinessObjectInterface targetBo, MOList.ConfigMO configMO)
      throws CxObjectNoSuchAttributeException, BusObjSpecNameNotFoundException, CxObjectInvalidAttrException, SOAPDataHandlerException
    {        
        // 1. Sanity check. Check if refElem is null
        if (refElem == null)
        {
            return;
        }
        String boName = targetBo.getName();
        String nameSpace = refElem.getNamespaceURI();
        traceWrite("Reading BO"+ boName + " from Element " + (nameSpace == null?"":"Namespace: "+nameSpace) + " Name: " + refElem.getLocalName(),4);
        
        // 2. Get the First child Element. This will give us the first tag
        refElem = DOMUtils.getFirstChildElement(SOAPUtils.getReferencedElement(refElem));// this can be a framework element
        
        while (refElem != null)
        {
            // 2.1. Get the Name of the Element
            String refElemName = refElem.getLocalName();
            if (refElemName == null) refElemName = "";
            traceWrite("Processing Element: " + refElemName,4);
            // 2.2. Check if the current Element is a serialization root
            if (!SOAPUtils.isSerializationRoot(refElem))
            {
                traceWrite("Element: " + refElemName + " is not a serialization node. Ignoring this Element.",4);
            }
            else // the current Element is serialization root
            {
                // 2.3. Check if current element has correct namespace specified in meta-object
                if (SOAPUtils.checkNamespace(refElem, configMO.bodyNS) > 0)
                {
                    throw new SOAPDataHandlerException ("Invalid namespace. Element: " + refElemName + " should have namespace specified in meta-object: " + configMO.bodyNS);
                }
                 CxObjectAttr attr = null;
                 try {
                     // The attribute is looked up by the element's local name. An element with no
                     // matching attribute fails the whole read, and the error carries the
                     // element's namespace.
                     attr = targetBo.getAttrDesc(refElemName); // Cannot use object level for this use attribute level
                 }
                 catch (CxObjectNoSuchAttributeException e) {
                    String internalNamespace = refElem.getNamespaceURI();
                    throw new SOAPDataHandlerException("Cannot read Element "+
                                 ((internalNamespace == null)?"":" NameSpace: "+internalNamespace)+
                                 " Name: " + refElemName+
                                 " Error: "+e.getMessage());
                 }
                
                // 2.4. Get the value of the attribute
                Element refElem1 = SOAPUtils.getReferencedElement(refElem);
                if (!attr.isObjectType())
                {
                    // 2.4.1. If the attribute is of simple type
                    readSimpleTypeElement(refElem1, targetBo, attr, configMO);
                }
                else if (attr.isMultipleCard())
                {
                    // 2.4.2. If the attribute is of complex type and is of array type
                    readArrayTypeElement(refElem1, targetBo, attr, configMO);
                }
                else
                {
                    // 2.4.3. The attribute is of complex type
                    readComplexTypeElement(refElem1, targetBo, attr, configMO);
                }
            }
            // 3. Get the next sibling element
            refElem = DOMUtils.getNextSiblingElement(refElem);        
        }
    }
    
    // Utility method to read an single element, find its corresponding attribute, and set its content
    private void readSimpleTypeElement(Element refElem, BusinessObjectInterface bo, CxObjectAttr attr, MOList.ConfigMO configMO)
        throws CxObjectInvalidAttrException,  CxObjectNoSuchAttributeException, IllegalArgumentException
    {
        String attrName = attr.getName();
        String boName = bo.getName();
      
        String attrValue = "";
        // An element with no child nodes is stored as the connector's blank value. An element that
        // has children but yields no text is stored as an empty string, so the two cases stay
        // distinct.
        if(!refElem.hasChildNodes()) { // get the blank string
            attrValue = JavaConnectorUtil.getBlankValue(); // get the string for blank value
        }
        else {
            attrValue = SOAPUtils.getElementValue(refElem);            
            if (attrValue == null) attrValue = "";
        }        
        traceWrite("Setting attribute " + boName + " : "+ attrName +" = " + attrValue,4);
        
        bo.setAttrValue(attrName, attrValue);
   }
   
    // Utility method to read an single element, find its corresponding attribute, and set it content
    private void readComplexTypeElement(Element refElem, BusinessObjectInterface bo, CxObjectAttr attr, MOList.ConfigMO configMO)
        throws CxObjectNoSuchAttributeException, BusObjSpecNameNotFoundException, CxObjectInvalidAttrException, SOAPDataHandlerException
    {
       // If ref elem has no sub elements then return
       if (!refElem.hasChildNodes()) return;
         
       String attrName = attr.getName();
         
       // 1. Create the business object from bo type
       BusinessObjectInterface bo1 = JavaConnectorUtil.createBusinessObject(attr.getTypeName());
         
       // 2. Invoke the readElement
       readElement(refElem, bo1, configMO);
        
       // 3. Put this bo back to main MO
       bo.setAttrValue(attrName, bo1);
    }

   // Populates a container object and sets it on the parent containee attribute
   private void readArrayTypeElement(Element refElem, BusinessObjectInterface bo, CxObjectAttr attr, MOList.ConfigMO configMO)
      throws CxObjectNoSuchAttributeException, BusObjSpecNameNotFoundException, CxObjectInvalidAttrException, SOAPDataHandlerException
   { 
        String attrType = attr.getTypeName();
        String attrName = attr.getName();
 
        // Every child element becomes one entry, whatever its name.
        refElem = DOMUtils.getFirstChildElement(refElem); // this cannot be a framework element hence no need to get referenced element
        while (refElem != null)
        { 
           BusinessObjectInterface bo1 = JavaConnectorUtil.createBusinessObject(attrType);

           readElement(refElem, bo1, configMO); // always treat this body as simple anonymous son 
            
           // The container is created only when the first entry arrives. An array element with no
           // child elements therefore leaves the attribute unset. An existing container is
           // appended to, not replaced.
           CxObjectContainerInterface coci = (CxObjectContainerInterface)bo.getAttrValue(attrName);
           if (coci == null) {
               coci = JavaConnectorUtil.createContainer(attrType);
               bo.setAttrValue(attrName, coci);
           }
           coci.insertBusinessObject(bo1);        
           refElem = DOMUtils.getNextSiblingElement(refElem);
        }
   }
   
    /**
     * Builds a BO from a SOAP Fault. Which Meta-Object is used depends on the namespace of the
     * first element inside detail.
     */
    private BusinessObjectInterface readFault(Element bodyElement)
        throws BusObjSpecNameNotFoundException, BusObjInvalidVerbException, 
        CxObjectInvalidAttrException, CxObjectNoSuchAttributeException, IllegalArgumentException, SOAPDataHandlerException
    {
        Element faultCodeElement = null;
        Element faultStringElement = null;
        Element faultActorElement = null;
        Element faultDetailElement = null;

        String faultCode = "";
        String faultString = "";
        String faultActor = "";
        
        Element curElement;
        String tagName, namespace;
        String faultMsg = "";
        
        for (curElement = DOMUtils.getFirstChildElement(bodyElement); 
             curElement != null;
             curElement = DOMUtils.getNextSiblingElement(curElement)) {
            namespace = curElement.getNamespaceURI();
            tagName = curElement.getLocalName();
            // Nodes built without namespace awareness have no local name, so the full tag name is
            // used instead.
            if (tagName == null) tagName = curElement.getTagName();
            
            // All elements have to be in the same namesapce
            // except for the detail element.
            if ((namespace == null) || (namespace.equals(Constants.NS_URI_SOAP_ENV))) {
                if (tagName.equals("faultcode")) {
                    faultCodeElement = curElement;
                }
                else if (tagName.equals("faultstring")) {
                    faultStringElement = curElement;
                }
                else if (tagName.equals("faultactor")) {
                    faultActorElement = curElement;
                }
                else if (tagName.equals("detail")) {
                    faultDetailElement = curElement;
                }
            }
        }

        // faultcode must be present in the <Fault>.
        if (faultCodeElement != null) {
            faultCode = DOMUtils.getChildCharacterData(faultCodeElement);
            faultMsg = faultMsg + " Fault Code = " + faultCode;
        }
        else {
            throw new IllegalArgumentException("A '" + 
                                               Constants.Q_ELEM_FAULT +
                                               "' element must contain a: '"+
                                               "faultcode' element.");
        }

        // faultstring must be present in the <Fault>.
        if (faultStringElement != null) {
            faultString = DOMUtils.getChildCharacterData(faultStringElement);
            faultMsg = faultMsg + " Fault String = " + faultString;
        }
        else {
            throw new IllegalArgumentException("A '" + 
                                               Constants.Q_ELEM_FAULT +
                                               "' element must contain a: '"+
                                               "faultstring" + "' element.");
        }

        // faultactor is optional. When it is absent, the attribute below receives the empty string
        // it was initialised to.
        if (faultActorElement != null) {
            faultActor = DOMUtils.getChildCharacterData(faultActorElement);
            faultMsg = faultMsg + " Fault Actor = " + faultActor;
        }
    
        MOList.ConfigMO configMO = getFaultConfigMO(faultDetailElement);
        // With no matching Meta-Object, the fault becomes an exception carrying the collected
        // text. For example, faultcode "SOAP-ENV:Server" and faultstring "boom" give " Fault Code
        // = SOAP-ENV:Server Fault String = boom".
        if (configMO == null) throw new SOAPDataHandlerException (faultMsg);
        
        BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject(configMO.boName);
        bo.setVerb(configMO.boVerb);
                
        bo.setAttrValue("faultcode", faultCode);
        bo.setAttrValue("faultstring", faultString);
        bo.setAttrValue("faultactor", faultActor); // if null the empty string should be assigned
        
        if (faultDetailElement != null)
        {
            // The target BO must have a "detail" attribute whenever the Fault carries a detail
            // element.
            readComplexTypeElement(faultDetailElement, bo, bo.getAttrDesc("detail"), configMO);
        }
        return bo;
    }
 
    /**
     * Every fault lookup uses the key "soap:fault". Only the namespace varies: the namespace of
     * the first element inside detail, or the SOAP envelope namespace when there is no detail or
     * it is empty.
     */
    private MOList.ConfigMO getFaultConfigMO(Element faultDetailElement)
    {
        MOList.ConfigMO configMO = null;
        if (faultDetailElement == null)
        {
            configMO = soapToBOList.getConfigMO(Constants.NS_URI_SOAP_ENV, "soap:fault");
        }
        else
        {
            Node detailChildNode = DOMUtils.getFirstChildElement(faultDetailElement);
            if (detailChildNode == null) configMO = soapToBOList.getConfigMO(Constants.NS_URI_SOAP_ENV, "soap:fault");
            else configMO = soapToBOList.getConfigMO(detailChildNode.getNamespaceURI(),"soap:fault");
        }
        return configMO;
    }
   /**
    * Declaring the Not Implemented methods here. these methods are not
    * supported by this DataHandler.
    */
   /**
    * Method which will populate a provided business object with the attributes
    * as found in the SOAP message.
    */
    public void getBO(Reader stream,  BusinessObjectInterface bo, Object configObject) throws NotImplementedException
    {
        throw  new NotImplementedException("This method is not implemented by " 
                                              + "SOAP DataHandler.");
    }

   /**
    * Method which will return the BusinessObject found in the SOAP message 
    * represented as an InputStreamReader.
    * 
    */
    public BusinessObjectInterface getBO(Reader stream, Object configObject) 
                                       throws NotImplementedException
    {
        throw  new NotImplementedException("This method is not implemented by " 
                                              + "SOAP DataHandler.");
    }

   /**
    * Method which will return the SOAP message as a String from the provided CW 
    * Business Object.
    *
    * @param bo         CW Business object representing the data from which the
    *                   message is to be generated.
    * @param configObj  CW Business object representing the configuration properties to be applied
    */
    public String getStringFromBO(BusinessObjectInterface bo, Object configObj) throws Exception
    {
        traceWrite("Entering getStringFromBO()",4);
        
        //bo cannot be null
        StringWriter strWriter = new StringWriter();
        // configObj must be an instance of BusinessObjectInterface
        if (configObj instanceof BusinessObjectInterface)
        {
            // Read the configuration from the BO
            traceWrite("Using config object (" + configObj.toString() + ") to set properties for class com.valredor.DataHandlers.text.xml.soap",5);
            setupOptions((BusinessObjectInterface)configObj);
        }
 
        // Create the Config Mapping list for this Meta-Object
        configure();

        // 1. Get the name and verb of the specified bo and get its mapped Meta-Object name
        String boName = bo.getName();if (boName == null) boName = "";
        // Null names and verbs are looked up as empty strings.
        String boVerb = bo.getVerb(); if (boVerb == null) boVerb = "";
        
        MOList.ConfigMO configMO = boToSOAPList.getConfigMO(boName, boVerb);
        if (configMO == null)
        {
            throw new Exception ("No meta-object specified for bo: " + boName + " Verb: " + bo.getVerb());
        }
                
        Document doc = XMLParserUtils.getXMLDocBuilder().newDocument();
        
        // 2. Create the SOAP Envelope and SOAP Body and Body Entry Vector
        Envelope sEnv = new Envelope();
        Body sBody = new Body();
        
        java.util.Vector<Element> sBodyEntries = new java.util.Vector<Element>();
        
        // Overwride the Namespace prefix
        configMO.bodyNSPrefix = "ns1";
        
        // 3. Create the first element which will be added to the Body Entry
        Element firstElement = null;
        
        // treat the body name as soap:fault if present
        if (configMO.bodyName.compareToIgnoreCase("soap:fault") == 0) { // Fault Message
            firstElement = doc.createElement("SOAP-ENV:Fault");
            // Newline text nodes only format the output. They carry no data, and the reader skips
            // them because it walks elements only.
            firstElement.appendChild(doc.createTextNode(SOAPUtils.getNewline()));
            composeFault(bo, firstElement, configMO);
        }
        else {
        // 4. Create the element and add the namespace attribute. The string "ns1" is default Namespace prefix.
            firstElement = doc.createElementNS(configMO.bodyNS, configMO.bodyNSPrefix +":"+ configMO.bodyName);
            firstElement.appendChild(doc.createTextNode(SOAPUtils.getNewline()));
            if (configMO.msgPartName != null && configMO.msgPartName.length() > 0) 
            {
                  // Process the Element with specified MsgPart Name.
                  Element nextElement = doc.createElement((configMO.bodyNSPrefix +":"+ configMO.msgPartName));
                  if (configMO.typeInfo)  
                       SOAPUtils.createTypeAttributeForSingleCard(nextElement, configMO.bodyNSPrefix, boName);
                  firstElement.appendChild(nextElement);
                  firstElement.appendChild(doc.createTextNode(SOAPUtils.getNewline()));

                  nextElement.appendChild(doc.createTextNode(SOAPUtils.getNewline()));
                  composeElement(bo, nextElement, configMO);
            }
            else
            {
              composeElement(bo, firstElement, configMO);
            }
        }
        sBodyEntries.addElement(firstElement);
            
        // Set the body entries
        sBody.setBodyEntries(sBodyEntries);
        
        // 5. Marshall the XML to a string
        sEnv.setBody(sBody);
        // Set the encoding style
        sEnv.setAttribute(new QName("http://schemas.xmlsoap.org/soap/envelope/","encodingStyle"),
                         "http://schemas.xmlsoap.org/soap/encoding/");
                           
        sEnv.marshall(strWriter, new XMLJavaMappingRegistry(), new SOAPContext());
        
        // 6. Return the elements as String
        return strWriter.toString();    
    }
    
    private void composeFault(BusinessObjectInterface bo, Element parentElement, MOList.ConfigMO configMO)
        throws CxObjectNoSuchAttributeException, IllegalArgumentException
    {
        String attrName[] = { "faultcode", "faultstring", "faultactor"};
        
        // Attributes are written in a fixed order: faultcode, faultstring, faultactor.
        for (int index = 0; index < 3; index++)
        {
            try {
                String attrValue = (String)bo.getAttrValue(attrName[index]);
                Element elem = parentElement.getOwnerDocument().createElement("SOAP-ENV:"+attrName[index]);
                parentElement.appendChild(elem);
                elem.appendChild(parentElement.getOwnerDocument().createTextNode(attrValue));
                parentElement.appendChild(parentElement.getOwnerDocument().createTextNode(SOAPUtils.getNewline())); // put a new Line character
            }
            catch (CxObjectNoSuchAttributeException e)
            {
                // A BO without faultactor still produces a Fault. A BO missing faultcode or
                // faultstring fails.
                if (index < 2) throw e; // faultcode and faultstring attributes are required
            }
        }
        CxObjectAttr attr;
        BusinessObjectInterface detailBO;
        try {
          attr = bo.getAttrDesc("detail");
          detailBO = (BusinessObjectInterface)bo.getAttribute("detail");
        }
        catch (CxObjectNoSuchAttributeException e)
        {
            // A BO with no detail attribute produces a Fault with no detail element.
            return; // detail attribute is optional
        }
        
          if (!attr.isObjectType()) throw new IllegalArgumentException("Detail attribute should be of business object type." +
                "bo-name: " + bo.getName() + " bo-verb: " + bo.getVerb());
            Element detailElement = parentElement.getOwnerDocument().createElement("SOAP-ENV:" + "detail");
            // The prefix is declared on detail so that the prefixed child names written by the
            // compose helpers resolve inside the Fault.
            detailElement.setAttribute("xmlns:" + configMO.bodyNSPrefix, configMO.bodyNS);
            parentElement.appendChild(detailElement);
            detailElement.appendChild(parentElement.getOwnerDocument().createTextNode(SOAPUtils.getNewline())); // put a new Line character
            parentElement.appendChild(parentElement.getOwnerDocument().createTextNode(SOAPUtils.getNewline())); // put a new Line character
            // If the detail value is null, composeElement returns at once and detail is written
            // empty.
            composeElement(detailBO, detailElement, configMO);
    }
    
    private void composeElement(BusinessObjectInterface bo, Element parentElement, MOList.ConfigMO configMO)
        throws CxObjectNoSuchAttributeException, IllegalArgumentException
    {        
        // 1. process the bo recursively
        traceWrite("Entering composeElement()",4);
        
        // A null child BO produces nothing.
        if (bo == null) return;
        
        String boName = bo.getName();

        int attrCount = bo.getAttrCount() - 1;
        for (int index = 0; index < attrCount; index++)
        {
            CxObjectAttr attr = bo.getAttrDesc(index);
            String attrName = bo.getAttrName(index);        
            Object attrValue = bo.getAttrValue(attrName);
    
            traceWrite("Processing bo: " + boName + " attribute: " + attrName, 4);
            
            // 2. check the attribute
            if (bo.isIgnore(attrName))
            {
                traceWrite("Ignoring BO Name: " + boName + " attribute: " + attrName, 4);
                // An ignored attribute gets no element and no trailing newline.
                continue;
            }
            
            // 3. process the attribute
            if (!attr.isObjectType()) 
            {
                // This is a simple type objects such as string, int, double so on.
                try {
                    composeSimpleTypeElement(parentElement, attr, attrValue, configMO);
                }
                catch (IllegalArgumentException e)
                {
                    // The exception is rethrown with the BO and attribute names added, so nested
                    // failures show where they happened.
                    throw new IllegalArgumentException ("Cannot process BO Name: " + bo.getName() + " attribute: " + attrName + " Error: " + e.getMessage());
                }
            }
            else 
            {
               // This is an object type of attribute. 
               if (!attr.isMultipleCard())
               {
                   // Try for single card object. this can be a framework element
                   composeComplexTypeElement(parentElement, attr, attrValue, configMO);
               }
               else // This is an array of object type
               {
                   composeArrayTypeElement(parentElement, attr, attrValue, configMO);
               }
            }

            // Append a new line after every attribute
            parentElement.appendChild(parentElement.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));    
        }
    }
    
    // Helper method to process simple objects
    private void composeSimpleTypeElement(Element elem, CxObjectAttr attr, Object attrValue, MOList.ConfigMO configMO)
        throws IllegalArgumentException
    {
        // Get the name and value
        String attrName = attr.getName();
        String attrType = attr.getTypeName();
        
        // Simple attributes must hold a String or null. Any other type fails.
        if (attrValue != null && !(attrValue instanceof String))
        {
            throw new IllegalArgumentException ("Attribute does not contains java.lang.String object");
        }
        
        // Build the element name with prefix
        String elemName = attrName;
        // Element names get a prefix only in fault messages. There they sit under detail, which
        // declares the prefix.
        if (configMO.bodyName.compareToIgnoreCase("soap:fault") == 0) // fault message then this will have a ns
           elemName = configMO.bodyNSPrefix + ":" + attrName;       
        // Create the element and set its text value
        Element newElem = elem.getOwnerDocument().createElement(elemName);
        elem.appendChild(newElem);
              
        // Set the attribute for the element to specify the object type
        if (configMO.typeInfo) SOAPUtils.createTypeAttributeForSimpleType(newElem, attrType);
        
        // Null and blank values still produce an element, just an empty one. The reader turns an
        // empty element back into the blank value.
        if (attrValue != null && !JavaConnectorUtil.isBlankValue(attrValue)) // blank values get no text
            newElem.appendChild(elem.getOwnerDocument().createTextNode((String)attrValue));

    }
    
    // This method process the complex Type objects. The method creates a Element and appends to the parent Element
    private void composeComplexTypeElement(Element elem, CxObjectAttr attr, Object attrValue, MOList.ConfigMO configMO)
        throws CxObjectNoSuchAttributeException
    {
        // Get the name and value
        String attrName = attr.getName();
 
        // A null child BO produces no element at all, unlike a null simple value, which still
        // produces one.
        if (attrValue == null) return; // ignore attribute value
        BusinessObjectInterface boValue = (BusinessObjectInterface)attrValue;

        //Build the element name with prefix
        String elemName = attrName;
        if (configMO.bodyName.compareToIgnoreCase("soap:fault") == 0) // fault message then this will have a ns
           elemName = configMO.bodyNSPrefix + ":" + attrName;       
       
        // Create the element and set its text value
        Element newElem = elem.getOwnerDocument().createElement(elemName);
        elem.appendChild(newElem);
        newElem.appendChild(newElem.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));
        // Set the attribute for the element to specify the object type
        if (configMO.typeInfo) SOAPUtils.createTypeAttributeForSingleCard(newElem, configMO.bodyNSPrefix, attr.getTypeName());
        
        // Process its attribute
        composeElement(boValue, newElem, configMO);
    }
   
   // This method creates a array Element, and the process its attribute
   private void composeArrayTypeElement(Element elem, CxObjectAttr attr, Object attrValue, MOList.ConfigMO configMO)
        throws CxObjectNoSuchAttributeException
    {
        if (attrValue == null) return; // no value in this attribute
        
        CxObjectContainerInterface coci = (CxObjectContainerInterface)attrValue;
        
        // A container with no entries produces no element. When read back, the attribute is then
        // left unset rather than given an empty container.
        if (coci == null || coci.getObjectCount() <= 0) return;
        
        String attrName = attr.getName();
        String attrType = attr.getTypeName();

        //Build the element name with prefix
        String elemName = attrName;
        if (configMO.bodyName.compareToIgnoreCase("soap:fault") == 0) // fault message then this will have a ns
           elemName = configMO.bodyNSPrefix + ":" + attrName;       
       
        // Create the Root array element
        Element arrayElem = elem.getOwnerDocument().createElement(elemName);
        elem.appendChild(arrayElem);
        arrayElem.appendChild(arrayElem.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));
                
        // With typeInfo set, the array element records the entry count, for example 2 for a
        // container of two BOs.
        if (configMO.typeInfo) SOAPUtils.createTypeAttributeForMultiCard(arrayElem, configMO.bodyNSPrefix, coci.getObjectCount(), attrType);

        // Create each Element for that array
        for (int index = 0; index < coci.getObjectCount(); index++)
        {
            BusinessObjectInterface boContainerValue = coci.getBusinessObject(index);
            
            // Each entry is written as an element with the same name as the array. For example,
            // attribute "items" with two entries gives an "items" element holding two "items"
            // elements.
            composeComplexTypeElement(arrayElem, attr, boContainerValue,  configMO);
            arrayElem.appendChild(elem.getOwnerDocument().createTextNode(SOAPUtils.getNewline()));
        }
    }  

    /**
    * Method which will return the SOAP Message as a InputStream from the provided
    * CW business object.
    */
    public InputStream getStreamFromBO(BusinessObjectInterface bo,  Object configObject)
                                      throws NotImplementedException
    {
        throw  new NotImplementedException("This method is not implemented by " 
                                              + "SOAP DataHandler.");
    }

    // Not supported by this DataHandler
    public String getBOName(Reader stream) throws NotImplementedException
    {
        throw new NotImplementedException("This method is not implemented by " +
                                                        "SOAP DataHandler.");
    }
}
