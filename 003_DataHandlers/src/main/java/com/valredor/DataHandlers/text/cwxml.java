package com.valredor.DataHandlers.text;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;
import CxCommon.ReturnStatusDescriptor;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.CW_BOFormatException;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.cwxml.CWXMLReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Converts business objects to and from an XML form in which every element name carries a
 * namespace prefix equal to its business object type name. The type names collected in "hash" must
 * be declared on the root element, because nested objects declare no namespaces of their own.
 */
public class cwxml extends DataHandler {
    
    /* have a list of namespaces */
    private HashSet hash = new HashSet();    

    /**
    *   Internal string constants.
    */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
    *   Default parser.
    */
    private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";
    /**
    *   Prefix for trace massages.
    */
    private static final String TRACE_PREFIX = "cwxml: ";

    /**
    *   The size of the string buffer in bytes.
    */
    private static final int DEFAULTBUFFERSIZE = 1024 * 1024 * 2;

    /**
    *   Strings to be used for escaping special characters in the data.
    */
    private static final String AMPERSAND_ESCAPE_STRING   = "&amp;";
    private static final String RIGHTANGLE_ESCAPE_STRING  = "&gt;";
    private static final String LEFTANGLE_ESCAPE_STRING   = "&lt;";
    private static final String SINGLEQUOTE_ESCAPE_STRING = "&apos;";
    private static final String DOUBLEQUOTE_ESCAPE_STRING = "&quot;";
    
    /**
     * whether ignored attributes are written as empty elements
    */
    private boolean includeEmpty = false;
    
    private static final String URI_VALREDOR = "http://www.ibm.com/websphere/valredor/2002/BOSchema";
    private static final String URI_W3_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    private static final String URI_W3_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";

    /**
    * <p>This method collects the type names of the nested business objects
    * into the namespace hash. It calls itself recursively once for each
    * type name it finds that is not already contained in the hash.</p>
    *
    * @param boi BusinessObject currently being converted (in the recursive
    * call case this is a nested business object).
    */  
    private void processNames (BusinessObjectInterface boi) throws Exception {
        try {
            // get all the nameSpaces for this level
            int i = 0;
            // The loop stops one short of getAttrCount(), so the final attribute is never visited.
            // The serializers use the same bound and write ObjectEventId separately after their
            // loops.
            int attrCount = boi.getAttrCount() - 1;
            CxObjectAttr cxAttr;

            for (i = 0; i < attrCount; i++) {
                cxAttr     = boi.getAttrDesc(i);

                if (!cxAttr.isObjectType() || boi.isIgnore(i)) {
                    // don't need them for the basic types
                    // ignoring means, we cannot know the type of possible subObjects
                    continue;
                }
                String currentNameSpace = cxAttr.getTypeName();
                // Each type name is recursed into only once, which also stops the walk from
                // looping when a type nests itself.
                if (!hash.contains(currentNameSpace)) {
                    hash.add(currentNameSpace);
                }
                else {
                    // this is OK, already processed
                    continue;
                }
                // process subBOs
                if (cxAttr.isMultipleCard()) {
                    // Only the first element of a multiple-cardinality container is searched for
                    // further types. Types that appear only in later elements are not collected
                    // here. An empty container contributes its own type name but nothing below it.
                    if (((CxObjectContainerInterface) boi.getAttrValue(i)).getObjectCount() > 0)
                        processNames(((CxObjectContainerInterface) boi.getAttrValue(i)).getBusinessObject(0));
                } 
                else {
                    processNames((BusinessObjectInterface) boi.getAttrValue(i));
                }
            } // end FOR
        }
        catch (Exception ex) {
            // Every failure, including one from a nested call, becomes a CW_BOFormatException that
            // keeps only the message, not the cause.
            throw new CW_BOFormatException(ex.getMessage());
        } //end try
    } // end method processNames
    
    /**
    * <p>Takes a BusinessObject and ReturnStatusDescriptor and returns a 
    *    String of the converted data.</p>
    */  
    public String getStringFromBO(BusinessObjectInterface boi, Object rsd) throws Exception {
        String dataString = null;      // BusinessObject in String format.
        int Status ;

        if (boi == null) {
          throw new CW_BOFormatException("The top level BusinessObject is NULL!");
        }

        try {
            // The initial capacity is 1024 * 1024 * 2 = 2,097,152 chars and is reserved on every
            // call. StringBuffer counts chars, not bytes.
            StringBuffer buffer = new StringBuffer(DEFAULTBUFFERSIZE);

            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(NEWLINE);
            
            // if ReturnStatusDescriptor is not null, construct ReturnStatusDescriptorString
            if (rsd != null) {
                // The status descriptor goes into a CWRSD processing instruction between the
                // prolog and the root element.
                Status = ((ReturnStatusDescriptor)rsd).getStatus();
        
                String rsdString = null;
                String Description = ((ReturnStatusDescriptor)rsd).getErrorString();
                // prepare Instruction, Status, Description
                rsdString = "<?CWRSD status=\"" + Status + "\" " +
                     "description=\"" + Description + "\"?>";

                buffer.append(rsdString).append(NEWLINE);

            }
            buildDocument(boi, buffer, "");
            // Encoding and then decoding as UTF-8 returns an equal string for well-formed text. An
            // unpaired surrogate comes back as '?'.
            dataString = new String(buffer.toString().getBytes("UTF8"), "UTF8");
        }
        catch (Exception ex) {
            throw ex;
        }
        return dataString;
    }

    /**
    * <p>Takes a BusinessObject and ReturnStatusDescriptor and returns a
    *    stream of the converted data.</p>
    */      public InputStream getStreamFromBO(BusinessObjectInterface boi, Object rsd) throws Exception{
      // The stream bytes are UTF-8, which matches the encoding declared in the XML prolog.
      return new ByteArrayInputStream(getStringFromBO(boi, rsd).getBytes("UTF8"));
    }

    /**
    * <p>Reads the data from the Reader and, with the ReturnStatusDescriptor,
    * converts it into the supplied BusinessObject. </p>
    */      public void getBO(Reader inputReader, BusinessObjectInterface boi, Object rsd) throws Exception{
    //pass off to the parse data routine
        parseData(inputReader, boi, rsd);
    }

    /**
    * <p>Reads the data from the Reader and, with the ReturnStatusDescriptor,
    * converts it into a BusinessObject. </p>
    */
    public BusinessObjectInterface getBO(Reader inputReader, Object rsd) throws Exception {
      return parseData(inputReader, null, rsd);
    }

    /**
    * <p>Parses the data with a SAX parser (Xerces unless org.xml.sax.driver
    *    is set) into a business object using a CWXMLReader handler.
    */
    protected BusinessObjectInterface parseData(Reader inputReader, 
                                             BusinessObjectInterface boi, 
                                             Object rsd) throws Exception {
        String parserName = null;
        XMLReader xmlReader = null;

        traceWrite(TRACE_PREFIX + "parseData begin", 1);
        
        // When org.xml.sax.driver is set, the no-argument factory reads it itself. parserName then
        // holds the property value only for the trace message.
        if ((parserName = System.getProperty("org.xml.sax.driver")) == null) {
                parserName = DEFAULT_PARSER_NAME;

            traceWrite(TRACE_PREFIX
                    + "System Property org.xml.sax.driver not set. "
                    + "Using Default Parser '" + parserName + "'", 2 );

            xmlReader = XMLReaderFactory.createXMLReader( parserName );
        }
        else {
            xmlReader = XMLReaderFactory.createXMLReader();    
        }
        traceWrite(TRACE_PREFIX + "parseData: parser '" + parserName + "'", 2);

        // refuse external entities in incoming documents
        try {
            // Both features are set in one try block. If the first is rejected, the second is not
            // attempted, and parsing continues with the parser's own defaults.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException ex) {
            // the parser does not support these features
        }

        // The same handler receives content and error callbacks, so parse errors are reported
        // through CWXMLReader.
        CWXMLReader dh = new CWXMLReader(boi, false, TRACE_PREFIX, rsd);
        xmlReader.setContentHandler(dh);
        xmlReader.setErrorHandler(dh);

        try {
            xmlReader.parse(new InputSource(inputReader));
            // The result always comes from the handler, not from the argument. When getBO(Reader,
            // Object) passes null, this is the only source of the object.
            boi = dh.getBO();
            traceWrite(TRACE_PREFIX + "parseData succeeded: " 
                   + boi.getName() + "." + boi.getVerb(), 
                 1);
        }
        catch (SAXException ex) {
            traceWrite(TRACE_PREFIX + "parseData failed: " + ex, 
                 1);
            // SAXException constructor could have saved an embedded exception,
            // so use that as the exception to rethrow if it is available.
            Exception savedex = ex.getException();

            // The order of checks is: an embedded cause is rethrown as is, then a message becomes
            // MalformedDataException, and only then is the original SAXException rethrown.
            if (savedex != null) {
                throw savedex;
            }
            // No embedded exception. Convert it to a MalformedDataException
            // if there's a message.
            String message = ex.getMessage();

            if (message != null) {
                throw new MalformedDataException(message);
            }
            // Well, we don't really know what happened so just rethrow ex.
            throw ex;
        }
        return boi;
    }


    /**
    * <p>This method converts business objects to XML documents and can
    * call itself recursively when one business object has nested business
    * objects as attributes.</p>
    *
    * @param boi BusinessObject currently being converted (in the recursive
    * call case this is a nested business object).
    * @param buffer StringBuffer into which to write the XML document.
    * @param indent String used to indent the XML document elements.
    */  
    private void buildDocument (BusinessObjectInterface boi, 
                                  StringBuffer buffer, 
                                  String indent) throws Exception {
        traceWrite(TRACE_PREFIX + "buildDocument begin: " 
               + boi.getName() + ", verb " + boi.getVerb(), 
             1);
        // The namespace set is instance state. It is cleared and refilled for each top-level
        // document, so two documents built at the same time on one instance would share it.
        hash.clear();
        processNames(boi);
        
        //  Get the business object name.
        String boName = boi.getName();
        String boAttrName;
        String elementName;
        // The leading space separates the namespace from the schema file inside schemaLocation.
        // For boName "Order" this gives "<URI_VALREDOR>/Order file:Order.xsd".
        String xsiString = " file:" + boName + ".xsd" ;
        // add namespaces!
        buffer.append(indent).append(
              "<" + boName  + ":" + boName 
            + " xmlns:" + boName + "=\"" + URI_VALREDOR + "/" + boName +"\"").append(NEWLINE);     

        String tmp = "";
        Iterator i = hash.iterator();
        while (i.hasNext()) {
            tmp = (String) i.next();
            // xmlns:<name>="<URI_VALREDOR>/<name>"
            buffer.append(indent).append(" xmlns:" + tmp + "=\"" + URI_VALREDOR + "/" + tmp + "\"").append(NEWLINE);               
        }
        // added the schema locations and version and delta to the header 
        buffer.append(indent).append(
              " xmlns:xsi=\"" + URI_W3_INSTANCE + "\"" 
            + "\n xsi:schemaLocation=\"" + URI_VALREDOR + "/" + boName + xsiString + "\" "
            + " version=\""  + (boi.getBusinessObjectVersion() == null ? "" : boi.getBusinessObjectVersion())  + "\""
            + " delta=\"false\" "
            + " verb=\"" + (boi.getVerb() == null ? "" : boi.getVerb()) + "\">"
        ).append(NEWLINE);

        String nextIndent = indent + "  ";
        int attrCount = boi.getAttrCount();
        try {
            for (int idx = 0; idx < (attrCount - 1); idx++) {
                CxObjectAttr cxAttr = boi.getAttrDesc(idx);
                boAttrName = cxAttr.getName();
                elementName = boName + ":" + boAttrName;           
                traceWrite(TRACE_PREFIX + "buildDocument attr: " + elementName, 3);
                
                if (boi.isIgnore(idx)) {
                    if (includeEmpty) {
                        buffer.append(nextIndent)
                              .append("<" + elementName + "/>")
                              .append(NEWLINE);
                    }
                } 
                else {
                    Object attrValue = boi.getAttrValue(idx);
                    
                    if (cxAttr.isObjectType()) {
                        if (cxAttr.isMultipleCard()) {
                            CxObjectContainerInterface cl = (CxObjectContainerInterface) attrValue;
                            int count = cl.getObjectCount();

                            // An empty list is written on one line as <x size="0"></x>. A
                            // non-empty list puts each child on its own lines.
                            buffer.append(nextIndent)
                                  .append("<" + elementName + " size=\"" + count + "\">")
                                  .append(count == 0 ? "" : NEWLINE);

                            for (int j = 0; j < count; j++) {
                                BusinessObjectInterface boi_ = cl.getBusinessObject(j);
                                
                                // Null slots are skipped, but the size attribute still counts
                                // them, since it comes from getObjectCount().
                                if (boi_ != null)
                                    processChildBO(boi_, buffer, nextIndent + "  ");
                            }
                            buffer.append(count == 0 ? "" : nextIndent)
                                  .append("</" + elementName + ">")
                                  .append(NEWLINE);
                        } 
                        else {
                            buffer.append(nextIndent)
                                  .append("<" + elementName + ">")
                                  .append(NEWLINE);

                            // A null single child still produces an empty open and close pair on
                            // separate lines.
                            if (attrValue != null)
                            processChildBO((BusinessObjectInterface) attrValue, 
                                         buffer, 
                                         nextIndent + "  ");
                            buffer.append(nextIndent)
                                  .append("</" + elementName + ">")
                                  .append(NEWLINE);
                        }
                    } 
                    else {
                        // Create the XML entry.
                        buffer.append(nextIndent)
                              .append("<" + elementName + ">"
                                    + escape(attrValue.toString()) 
                                    + "</" + elementName + ">")
                              .append(NEWLINE);
                    }
                }
            }
            
            // process the ObjectEventId
            buffer.append(nextIndent).append(
                  "<" + boName + ":ObjectEventId>" 
                + (boi.getAttrValue("ObjectEventId")==null?"":boi.getAttrValue("ObjectEventId")) 
                + "</" + boName + ":ObjectEventId>").append(NEWLINE);
            
            buffer.append(indent).append(
                  "</" + boName + ":" + boName + ">").append(NEWLINE);
        }        
        catch (CxObjectNoSuchAttributeException nsax) {
            // A missing attribute is reported as CW_BOFormatException naming this object. Other
            // exceptions are traced and rethrown unchanged, so a nested failure is traced once at
            // each level it passes through.
            throw new CW_BOFormatException(
                    "Error accessing attribute for business object " +
                    boName + ": " +
                    nsax.toString());
        }
        catch (Exception ex) {
            traceWrite(TRACE_PREFIX + "buildDocument failed: " + ex, 
                 1);
            throw ex;
        }
        traceWrite(TRACE_PREFIX + "buildDocument succeeded: " 
               + boName + ", verb " + boi.getVerb(), 
             1);
    }  

    /**
    * <p>This method handles nested (Child) business objects. It appends
    * the business object's XML document to the existing StringBuffer.</p>
    *
    * @param BusinessObject being added - basically the same as in
    * buildDocument() (the other part of the recursion).
    * @param buffer StringBuffer to append this business object's XML
    * document to.
    * @param indent String appending auto-indenting.
    */  
    private void processChildBO (BusinessObjectInterface boi, 
                                 StringBuffer buffer, 
                                 String indent) throws Exception {
        traceWrite(TRACE_PREFIX + "processChildBO begin: " 
               + boi.getName() + ", verb " + boi.getVerb(), 
             1);

        String boName  = boi.getName();
        String boAttrName;
        String elementName;

        String tmp = indent + "  ";
        // A child element declares no namespaces, so its prefix must already have been declared on
        // the root element, from the set collected by processNames.
        buffer.append(indent).append(
              "<" + boName  + ":" + boName 
            + " version=\""  + (boi.getBusinessObjectVersion() == null ? "" : boi.getBusinessObjectVersion())  + "\""
            + " delta=\"false\" "
            + " verb=\"" + (boi.getVerb() == null ? "" : boi.getVerb()) + "\">").append(NEWLINE);

        int attrCount = boi.getAttrCount();
        try {        
            // The loop bound matches buildDocument: the final attribute is left to the
            // ObjectEventId step below.
            for (int idx = 0; idx < (attrCount - 1); idx++) {
                CxObjectAttr cxAttr = boi.getAttrDesc(idx);
                boAttrName = cxAttr.getName();

                elementName = boName + ":" + boAttrName;           
                traceWrite(TRACE_PREFIX + "processChildBO attr: " + elementName, 
                         3);
                
                if (boi.isIgnore(idx)) {
                    if (includeEmpty) { // have to print ignore attributes
                        buffer.append(tmp)
                              .append("<" + elementName + "/>")
                              .append(NEWLINE);
                    }
                } 
                else {
                    Object attrValue = boi.getAttrValue(idx);
                    
                    if (cxAttr.isObjectType()) {
                        if (cxAttr.isMultipleCard()) {
                            CxObjectContainerInterface cl = (CxObjectContainerInterface) attrValue;
                            int count = cl.getObjectCount();

                            buffer.append(tmp)
                                  .append("<" + elementName + " size=\"" + count + "\">")
                                  .append(count == 0 ? "" : NEWLINE);

                            for (int j = 0; j < count; j++) {
                                BusinessObjectInterface boi_ = cl.getBusinessObject(j);

                                // indent + "    " equals tmp + "  ", so list children are indented
                                // the same as a single child.
                                if (boi_ != null)
                                    processChildBO(boi_, buffer, indent + "    ");
                            }
                            buffer.append(count == 0 ? "" : tmp)
                                  .append("</" + elementName + ">")
                                  .append(NEWLINE);
                        } 
                        else {
                            buffer.append(tmp)
                                  .append("<" + elementName + ">").append(NEWLINE);

                            if (attrValue != null)
                            processChildBO((BusinessObjectInterface) attrValue, 
                                           buffer, 
                                           tmp + "  ");
                            buffer.append(tmp)
                                  .append("</" + elementName + ">")
                                  .append(NEWLINE);
                        }
                    } 
                    else {
                        // Create the XML entry.
                        buffer.append(tmp)
                              .append("<" + elementName + ">"
                                    + escape(attrValue.toString()) 
                                    + "</" + elementName + ">")
                              .append(NEWLINE);
                    }
                }
            }
            // process the ObjectEventId
            buffer.append(tmp).append(
                  "<" + boName + ":ObjectEventId>" 
                + (boi.getAttrValue("ObjectEventId")==null?"":boi.getAttrValue("ObjectEventId")) 
                + "</" + boName + ":ObjectEventId>").append(NEWLINE);
            
            buffer.append(indent).append(
                  "</" + boName + ":" + boName + ">") .append(NEWLINE);
        }
        catch (CxObjectNoSuchAttributeException nsax) {
            throw new CW_BOFormatException(
                        "Error accessing attribute for business object " +
                        boName + ": " +
                        nsax.toString());
        }
        catch (Exception ex) {
            traceWrite(TRACE_PREFIX + "processChildBO failed: " + ex, 
                 1);
            throw ex;
        }
        traceWrite(TRACE_PREFIX + "processChildBO succeeded: " 
               + boName + ", verb " + boi.getVerb(), 
             1);
    }


    /**  Escape the XML special characters in the input String.
    */
    private String escape(String inbuf) {
        //check for a null string
        if (inbuf == null)
            return null;

        int len = inbuf.length();
        // Allocate the buffer outside the loop so it's only done once.
        StringBuffer buf = new StringBuffer();
        char c;

        // Each character is replaced independently, so an existing "&amp;" in the input becomes
        // "&amp;amp;" and is never left as is. Both quote characters are escaped even though
        // element text would not require it.
        for (int i = 0; i < len; i++) {
            c = inbuf.charAt(i);
            if (c == '&') {
                buf.append(AMPERSAND_ESCAPE_STRING);
                continue;
            }
            if (c == '<') {
                buf.append(LEFTANGLE_ESCAPE_STRING);
                continue;
            }
            if (c == '>') {
                buf.append(RIGHTANGLE_ESCAPE_STRING);
                continue;
            }
            if (c == '\"') {
                buf.append(DOUBLEQUOTE_ESCAPE_STRING);
                continue;
            }
            if (c == '\'') {
                buf.append(SINGLEQUOTE_ESCAPE_STRING);
                continue;
            }
            buf.append(c);            
        }
        return buf.toString();
    }

}
