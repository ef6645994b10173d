/*
 * Converts between XML text and business objects in both directions. On input, getBO marks the
 * Reader, scans the first 1000 characters for the XML declaration and the DOCTYPE, and resets the
 * Reader to the start. It then resolves the business object name, stores the prolog in the object
 * and runs a SAX parser whose XMLResolver handlers fill the object. On output, getStringFromBO and
 * getStreamFromBO walk the object's attributes recursively and write markup through one
 * XmlDocumentWriter, guided by ';'-separated app text that is parsed once per class name and
 * cached in appInfo. The prolog fields are shared state: parseProlog writes them, and setProlog
 * and getBOName only read them afterwards.
 */
package com.valredor.DataHandlers.text;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.CW_BOFormatException;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;
import com.valredor.DataHandlers.xml.CWEntityResolver;
import com.valredor.DataHandlers.xml.XMLResolver;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserFactory;

/**
 * Instance fields carry state between calls: the prolog fields hold the result of the most recent
 * parseProlog, and appInfo keeps parsed app text for every class name this instance has written.
 */
public class xml extends DataHandler
{ 
    /**
     * Parser class name used by parseData when the Parser option is empty.
     */
    private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    /**
     * Raw UseNewLine option text, kept only for tracing; the output methods set it to null after
     * logging it.
     */
    private String _useNewLine = "false";
    /**
     * When true, XmlDocumentWriter appends CRLF after every start tag, end tag and text chunk.
     */
    private boolean _useNewLineFlag = false;

    /**
     * Initial capacity, in chars, of the output CharArrayWriter: 2097152 = 2 * 1024 * 1024.
     */
    private static final int DEFAULTBUFFERSIZE = 2097152;
    private int _bufferSize;

    /**
     * Escape setting given to each new AttributeAppInfo that has no escape token of its own; the
     * output methods reset it from the DefaultEscapeBehavior option.
     */
    private boolean default_escape_behavior = true;

    private static final String DEFAULT_ENTITY_RESOLVER_NAME  = "com.valredor.DataHandlers.xml.DefaultEntityResolver";
    
    private static final String AMPERSAND_ESCAPE_STRING = "&amp;";
    private static final String RIGHTANGLE_ESCAPE_STRING = "&gt;";
    private static final String LEFTANGLE_ESCAPE_STRING = "&lt;";
    private static final String SINGLEQUOTE_ESCAPE_STRING = "&apos;";
    private static final String DOUBLEQUOTE_ESCAPE_STRING = "&quot;";
    
    /**
     * Cache from BO class name to BOAppInfo, with initial capacity 17 and load factor 0.6; entries
     * are never removed.
     */
    private HashMap appInfo;
    /**
     * Text between the first "<?" and the first "?>" in the prolog, or "" when none was found.
     */
    private String xmlDecl = null;
    /**
     * Root element name taken from docTypeTag up to its first space, '>' or '['; "" when no
     * DOCTYPE was found.
     */
    private String docType = null;
    /**
     * Text of the DOCTYPE after "<!DOCTYPE " up to its closing '>', internal subset included.
     */
    private String docTypeTag = null;
    
    /**
     * Reads UseNewLine and InitialBufferSize once, at construction; later setupOptions calls do
     * not re-run this parsing.
     */
    public xml()
    {
        super();
    	
    	// Only a value equal to "true" in any letter case turns the newline flag on; any other
    	// non-empty value leaves it false.
    	_useNewLine = super.getOption("UseNewLine");
    	if(_useNewLine.equals(""))
    	{
    		_useNewLine = "false";
    		_useNewLineFlag = false;
    	}
    	else if(_useNewLine.equalsIgnoreCase("true"))
    	{
    		_useNewLineFlag = true;
    	}

    	// A numeric value such as "4096" replaces the default; an empty or non-numeric value keeps
    	// 2097152. A negative number parses and is kept, and the CharArrayWriter constructor then
    	// throws IllegalArgumentException.
    	String bufferSizeString = super.getOption("InitialBufferSize");
        _bufferSize = DEFAULTBUFFERSIZE;
        try
        {
            if (bufferSizeString != null && bufferSizeString.length() > 0)
                _bufferSize = Integer.parseInt(bufferSizeString);
        }
        catch (NumberFormatException nfe)
        {
            // numeric value of property is invalid; keep the default buffer size
        }
        // Load factor 0.6 makes the map grow after 10 entries at capacity 17, since 17 * 0.6 =
        // 10.2.
        appInfo = new HashMap(17, (float) 0.6);

    }
  
    /**
     * Fills a caller-supplied object, so no name resolution is done; the order parseProlog,
     * setProlog, parseData is required because setProlog reads fields that parseProlog sets.
     */
    public void getBO (Reader input, BusinessObjectInterface retBO, Object configObject) throws Exception 
    {
    	//set up option objects.
        if (configObject instanceof BusinessObjectInterface)
        {
            setupOptions ((BusinessObjectInterface) configObject);
        }

        // Requires a Reader that supports mark and reset; parseProlog resets the Reader to the
        // start, so the parser below still sees the whole document.
        parseProlog(input);
        setProlog(retBO);
        parseData(input, retBO);
    }


   /**
    * Determines the business object name, creates the business object
    * and populates its attributes from the data.
    */
    public BusinessObjectInterface getBO (Reader input, Object configObject) throws Exception 
    {
        traceWrite("Entering getBO()",4);

        //set up option objects.
        if (configObject instanceof BusinessObjectInterface)
        {
            setupOptions ((BusinessObjectInterface) configObject);
        }
        // Must run before getBOName, which falls back to the docType field this call sets.
        parseProlog(input);

        // Returns either the super class's name unchanged or the DOCTYPE root name with the
        // BOPrefix option prepended.
        String BOName = getBOName (input);

        if (BOName == null || BOName.length() == 0)
            throw new MalformedDataException ("Error! Unable to determine the Name of the BusinessObject.");

        traceWrite ("Current BO name is '" + BOName + "'",4);
        BusinessObjectInterface retBO;
        
        // The new object starts empty; setProlog and parseData populate it.
        retBO = JavaConnectorUtil.createBusinessObject(BOName);
        
        setProlog(retBO);
        parseData(input, retBO);
        return retBO;
    }


    /**
     * Copies the prolog captured by parseProlog into the DocType and XMLDeclaration attributes; a
     * missing attribute only produces a trace and the parse still continues.
     */
    protected void setProlog (BusinessObjectInterface retBO) throws Exception
    {
        //set appropriate attributes in retBO.
        try
        {
            // These are reference comparisons; they match the "" literal that parseProlog stores
            // when a part is missing.
            if (docTypeTag != "")
                retBO.setAttrValue("DocType", "DOCTYPE " + docTypeTag );

            if (xmlDecl != "")
                retBO.setAttrValue("XMLDeclaration",  xmlDecl);
        }
        catch (CxObjectNoSuchAttributeException e)
        {
            traceWrite ("Warning! Prolog population was not complete. "+
                    "Check for the existence of the XmlDeclaration and the DocType attributes. " +
                    e.getMessage(), 5 );
        }
        catch (CxObjectInvalidAttrException e)
        {
            traceWrite ("Warning! Prolog population was not complete. "+
                    "Check for the existence of the XmlDeclaration and the DocType attributes. " +
                    e.getMessage(), 5 );
        }

    }
    /**
     * Builds a SAX1 parser, sets validation and entity options when the parser also implements
     * XMLReader, and parses the whole Reader into retBO through XMLResolver callbacks.
     */
    protected void parseData(Reader input, BusinessObjectInterface retBO) throws Exception 
    {
        traceWrite("Entering parseData()",4);
 
        // An empty Parser option selects the Xerces class in DEFAULT_PARSER_NAME.
        String parserName =  getOption("Parser");
        if (parserName.length() == 0)
            parserName = DEFAULT_PARSER_NAME;

        traceWrite ("Using '" + parserName + "' to parse the data.", 4);

        // makeParser loads the class by name and throws if it cannot be loaded or instantiated, or
        // is not a SAX Parser. Validation is turned on only when the option equals "true" and the
        // parser is also an XMLReader; external general and parameter entities are turned off
        // under the same XMLReader check.
        Parser parser= ParserFactory.makeParser(parserName);
        //enable validation if requested
        if (getOption("Validation").equalsIgnoreCase("true") && XMLReader.class.isInstance(parser)) 
        	((XMLReader)parser).setFeature("http://xml.org/sax/features/validation", true);
        //external general and parameter entities are not expanded
        if (XMLReader.class.isInstance(parser))
        {
            ((XMLReader)parser).setFeature("http://xml.org/sax/features/external-general-entities", false);
            ((XMLReader)parser).setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        
        // One XMLResolver acts as document, DTD and error handler, and writes what it receives
        // into retBO.
        XMLResolver xmlResolver = new XMLResolver(retBO, this);
        parser.setDocumentHandler(xmlResolver);
        parser.setDTDHandler(xmlResolver);
        parser.setErrorHandler(xmlResolver);

        CWEntityResolver entityResolver = null;
          
        // Get entityResolver class from the configuration.
        String entityResolverName = super.getOption("EntityResolver");
        // The configured class needs a public no-argument constructor and must implement
        // CWEntityResolver; any failure, including a ClassCastException, leaves entityResolver
        // null.
        if (entityResolverName != null  && entityResolverName.length() > 0) 
        {
            try
            {
                entityResolver    = (CWEntityResolver) Class.forName(entityResolverName).newInstance();
                entityResolver.setDataHandler(this);
            }
            catch (Exception e)
            {
                //entityResolver is null. will use default EntitResolver
            }
        }

        // Reached when no EntityResolver option is set or the configured class could not be
        // created.
        if (null == entityResolver) 
        {
            //Could not find a usable setting in the configuration. will use default EntitResolver
            entityResolverName = DEFAULT_ENTITY_RESOLVER_NAME;

            try 
            {
                entityResolver    = (CWEntityResolver) Class.forName(entityResolverName).newInstance();
                entityResolver.setDataHandler(this);
            } 
            catch (Exception e) 
            {			
                // If the default class also fails, entityResolver stays null and the block below
                // sets no resolver on the parser.
                traceWrite ("Warning! Error on '" + entityResolverName + "' newInstance. Error message : " + e.getMessage() + " Default EntitResolver will be used", 5);
            }        		
        }
 
        if (null != entityResolver) 
        {
            traceWrite ("EntityResolver class is set to '"+ entityResolverName +"'", 5);
            parser.setEntityResolver(entityResolver);
        }

        try
        {
            // parseProlog has reset the Reader, so parsing starts at its first character.
            InputSource inputSource= new InputSource(input);
            traceWrite ("Starting the parser.", 4);
            parser.parse(inputSource);
        }
        catch (org.xml.sax.SAXException sxe)
        {
            // Get details on the wrapped exception, if available.
            Exception inner = sxe.getException();

            traceWrite ("Error: SAXException thrown during parse.", 1);
            if (inner != null)
            {
                // A wrapped exception from a handler is rethrown as itself, so callers see the
                // original type.
                throw inner;
            }
            else
            {
                // When the SAXException has neither a cause nor a message, nothing is thrown and
                // the method returns normally.
                String mesg = sxe.getMessage();

                if (mesg != null)
                    throw new Exception (mesg);
            }
        }
    }
  
    /**
     * Tries the super class first; if it gives no name, the name comes from the DOCTYPE root
     * captured by parseProlog, prefixed with BOPrefix and an underscore.
     */
    public String getBOName(Reader inputStream) throws MalformedDataException,NotImplementedException
    {
        traceWrite("Entering getBOName()",4);
        
        //get prefix from the configuration setting.
        String boPrefix = getOption("BOPrefix");
        traceWrite ("BOPrefix option is set to '" + boPrefix + "'",5);

        // An empty prefix becomes null so the DOCTYPE name is used without a prefix; it only
        // affects the DOCTYPE path.
        if (null == boPrefix || 0 == boPrefix.length())
        {
            boPrefix = null;
            traceWrite ("Warning: no BOPrefix is specified. Possible configuration error!",1);
        }
        // Every exception escaping this block, including the MalformedDataException thrown inside
        // it, is rewrapped as a new MalformedDataException that keeps only the message.
        try
        {
            String BOName = null;
            try
            {
                // first, check BOName value from super class
                BOName = super.getBOName(inputStream);
            }
            catch (MalformedDataException mdex)
            {
                // A malformed-data result from the super class ends resolution; any other
                // exception from it falls through to the DOCTYPE path.
                throw mdex;
            }
            catch (Exception e)
            {
                /* name not resolved by the super class; fall back to the DOCTYPE */
            }
            // A name from the super class is returned as is, with no prefix added.
            if (BOName != null && BOName.length() != 0)
            {
                traceWrite  ("Name resolution was done by the super class",4);
                return  BOName;
            }
            else
            {
                // docType stays null if parseProlog was never called on this instance, which leads
                // to the exception below.
                traceWrite  ("Name resolution was done by parsing the DOCTYPE of the incoming xml stream",4);
                //the name is taken from the root element named in the DOCTYPE
                if (docType != "" && docType != null)
                {
                    BOName = docType;
                }

                // A document without a DOCTYPE has docType "", so it ends here.
                if (BOName == null  || BOName.length() == 0)
                {
                    throw new MalformedDataException ("Error: BusinessObject Name cannot be determined from the DOCTYPE in the data sream.");
                }
                // With BOPrefix "App" and DOCTYPE root "Order", the result is "App_Order".
                if (boPrefix != null)
                {
                    BOName = boPrefix + "_" + BOName;
                }

                traceWrite ("getBOName return value = '" + BOName + "'.",5);
                return BOName;
            }
        }
        catch (Exception e)
        {
            // Only the message survives; the stack trace and the type of the cause are dropped.
            throw new MalformedDataException (e.getMessage());
        }
    }


    // Reads the XML declaration and the DOCTYPE from the start of the stream, then resets the stream.
    protected void parseProlog(Reader input) throws IOException
    {
        // Scans the first 1000 characters twice, once for the XML declaration and once for the
        // DOCTYPE, resetting the Reader after each scan. The Reader must support mark, otherwise
        // mark throws IOException.
        boolean foundDocType = false;
        boolean foundXMLDecl = false;
        // Both scan limit and mark read-ahead limit; a prolog element ending past character 1000
        // is reported as not found.
        int docLength = 1000;
        int charsRead;

        StringBuffer docxml = new StringBuffer(docLength);
        char[] cbuf = new char[docLength];

        // The read-ahead limit equals the scan limit, so reset stays valid for everything the
        // loops below can read.
        input.mark(docLength);
        do
        {
            // The requested length shrinks as the buffer fills, so the total read never exceeds
            // docLength. Reads are repeated because one read may return fewer characters than
            // asked for; the loop ends on a match, at end of stream, or when 1000 characters are
            // held.
            charsRead = input.read(cbuf, 0, docLength - docxml.length()); 
            if (charsRead > 0) docxml.append(cbuf, 0, charsRead);
            foundXMLDecl = searchXMLDecl (docxml);
        }
        while (!foundXMLDecl && charsRead != -1 && docxml.length() < docLength);

        // When found, searchXMLDecl has already stored xmlDecl; here only the missing case is
        // recorded.
        if (!foundXMLDecl)
        {
            xmlDecl = "";
            traceWrite ("Warning!  Invalid XML document. No XmlDeclaration found.", 5 );
        }

        // Rewinds the Reader and clears the buffer so the DOCTYPE scan starts again from the first
        // character.
        input.reset ();
        docxml.setLength(0);

        // Same bounded loop as above; searchEndDoctype sets docTypeTag on success.
        do
        {
            charsRead = input.read(cbuf, 0, docLength - docxml.length()); 
            if (charsRead > 0) docxml.append(cbuf, 0, charsRead);
            foundDocType = searchEndDoctype (docxml);
        }
        while (!foundDocType && charsRead != -1 && docxml.length() < docLength);

        if (!foundDocType)
        {
            docTypeTag = "";
            traceWrite ("Warning!  No DOCTYPE tag found.", 5 );
        }

        // This final rewind leaves the Reader at the start for getBOName and the SAX parser.
        input.reset ();

        // Reference check against the "" literal stored above when no DOCTYPE was found.
        if (docTypeTag != "")
        {
            // getLowestEndIndex returns the tag length when no delimiter occurs, so with tag order
            // [ ... ] the cut is at index 5 and docType is "order", while a bare tag order gives
            // "order" whole.
            int space = getLowestEndIndex(docTypeTag, 0);

            if (space != -1)
                docType = docTypeTag.substring(0, space);
            else
                docType = "";
        } 
        else
        {
            docType = "";
        }
    }


    /**
     * Called after each read while the buffer grows; every call rescans the whole buffer.
     */
    public boolean searchXMLDecl (StringBuffer sb)
    {
        String s = sb.toString();
        // Takes the first "<?" and the first "?>" anywhere in the buffer, so a leading processing
        // instruction would be captured in place of an XML declaration.
        int begDecl = s.indexOf("<?");
        int endDecl = s.indexOf("?>");

        //not found, so keep reading.
        if (begDecl == -1  || endDecl == -1) return false;

        if (begDecl != -1  && endDecl != -1)
        {
            // For <?xml version="1.0"?> this stores xml version="1.0", without the delimiters.
            xmlDecl = s.substring(begDecl+2, endDecl);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns false until the buffer holds a complete DOCTYPE, so the caller keeps reading; on
     * success it stores the tag text in docTypeTag.
     */
    public boolean searchEndDoctype (StringBuffer sb)
    {
        String s = sb.toString();

        // The match is case-sensitive.
        int docTypeStart = s.indexOf("<!DOCTYPE");
        int tmpEnd;

        if (docTypeStart == -1) return false;

        // Skips the nine characters of "<!DOCTYPE" plus one separator character; for "<!DOCTYPE
        // order>" the tag starts at 'o'.
        int beginSearchIndex = docTypeStart + 10;        //point to the begin of the 'doctype tag'.

        // The first '>' ends the DOCTYPE unless an internal subset starts before it.
        tmpEnd = s.indexOf('>', beginSearchIndex);    //scan for the first '>'
        if (tmpEnd == -1) return false;

        // Found matching '>' for DOCTYPE tag.
        int bracChar = s.indexOf('[', beginSearchIndex);
        // A '[' after the first '>' belongs to later content, not to this DOCTYPE.
        if (bracChar == -1 || bracChar > tmpEnd)
        {
            //no more brackets, this doctype is done.
            docTypeTag = s.substring(beginSearchIndex, tmpEnd);
            return true;
        }
        // END Found matching '>' for DOCTYPE tag.

        //BEGIN At this point, we have found a '[', so assume we have an internal subset. Therefore we have to find
        //the matching ']' followed by the second '>'
        tmpEnd = s.indexOf(']', bracChar);
        // With an internal subset, the end is the first '>' after the first ']'; for <!DOCTYPE a
        // [<!ELEMENT a ANY>]> the tag becomes a [<!ELEMENT a ANY>].
        if (tmpEnd == -1) return false;

        tmpEnd = s.indexOf('>', tmpEnd);
        if (tmpEnd == -1) return false;

        // Excludes the closing '>' itself.
        docTypeTag = s.substring(beginSearchIndex, tmpEnd);
        return true;
    }	


    /**
     * Returns the smallest index at or after startIndex of '>', ' ' or '['; when none occurs it
     * returns the buffer length, never -1.
     */
    private int getLowestEndIndex (String buffer, int startIndex)
    {
        int[] ends = new int[3];
        int length = buffer.length();
        int ret_val = length;

        // For "order [x]>" the candidates are 8, 5 and 6, so 5 is returned.
        ends[0] = buffer.indexOf('>', startIndex);
        ends[1] = buffer.indexOf(' ', startIndex);
        ends[2] = buffer.indexOf('[', startIndex);

        if (ends[0] != -1  && ends[0] < length)
            ret_val = ends[0];

        if (ends[1] != -1 && ends[1] < ret_val)
            ret_val = ends[1];

        if (ends[2] != -1 && ends[2] < ret_val)
            ret_val = ends[2];

        return ret_val;
    }
 

    /**
     * Serialises aBusObj into XML text in memory. The option set-up in this method must happen
     * before buildDocument, because it sets the escape default read during app text parsing.
     */
    public String getStringFromBO (BusinessObjectInterface aBusObj, Object disposable) throws Exception
    {
        if (aBusObj == null)
            throw new com.valredor.DataHandlers.Exceptions.CW_BOFormatException("The top level BusinessObject is NULL!");

        // Capacity comes from InitialBufferSize; the writer grows past it as needed.
        CharArrayWriter aCharArrayWriter = new CharArrayWriter(_bufferSize);

        traceWrite("Entering getStringFromBO method for business object " + aBusObj.getName(), 4);

        // for populating options in the base class
        if (disposable instanceof BusinessObjectInterface)
        {
            traceWrite("Using config object to set properties for class com.valredor.DataHandlers.text.xml.",5);
            // setupOptions applies the config object's settings before any option below is read.
            setupOptions((BusinessObjectInterface)disposable);
        }

        traceWrite("Property UseNewLine set to: "+_useNewLine, 4);
        // Only the string is cleared; the newline flag set in the constructor still governs the
        // output.
        _useNewLine = null;

        traceWrite("Property InitialBufferSize set to: "+_bufferSize, 4);
        // "true" or "false" in any case is honoured, and anything else means true. The value
        // reaches only AttributeAppInfo objects created later; attributes of classes already
        // cached keep the escape setting they were parsed with.
        String defaultEscapeBehaviorStr= getOption("DefaultEscapeBehavior");

        if (defaultEscapeBehaviorStr.equalsIgnoreCase("true"))
        {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is set to true", 4);
        }
        else if (defaultEscapeBehaviorStr.equalsIgnoreCase("false"))
        {
            default_escape_behavior = false;
            traceWrite("Property DefaultEscapeBehavior is set to false", 4);
        }
        else
        {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is not set. Will use default value: true.", 4);
        }

        try 
        {
            // Each call wraps the writer in a fresh XmlDocumentWriter, so the element stack starts
            // empty.
            buildDocument(aBusObj, aCharArrayWriter);
        } 
        catch (Exception cwd) {
            throw cwd;
        }

        traceWrite("Exiting getStringFromBO method with string:\n" + aCharArrayWriter.toString(), 4);
        return aCharArrayWriter.toString();
    } 

    /**
     * Same serialisation as getStringFromBO, returned as bytes in the handler's encoding, or UTF-8
     * when getEncoding returns null.
     */
    public InputStream getStreamFromBO (BusinessObjectInterface aBusObj, Object disposable) 
    throws Exception
    {
        if (aBusObj == null)
            throw new com.valredor.DataHandlers.Exceptions.CW_BOFormatException("The top level BusinessObject is NULL!");

        CharArrayWriter aCharArrayWriter = new CharArrayWriter(_bufferSize);

        traceWrite("Entering getStreamFromBO method for business object " + aBusObj.getName(), 4);

        // for populating options in the base class
        if (disposable instanceof BusinessObjectInterface)
        {
            traceWrite("Using config object to set properties for class Xworlds.DataHandlers.text.xml.",5);
            setupOptions((BusinessObjectInterface)disposable);
        }

        traceWrite("Property UseNewLine set to: "+_useNewLine, 4);
        _useNewLine = null;

        traceWrite("Property InitialBufferSize set to: "+_bufferSize, 4);

        String defaultEscapeBehaviorStr= getOption("DefaultEscapeBehavior");
        if (defaultEscapeBehaviorStr.equalsIgnoreCase("true"))
        {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is set to true", 4);
        }
        else if (defaultEscapeBehaviorStr.equalsIgnoreCase("false"))
        {
            default_escape_behavior = false;
            traceWrite("Property DefaultEscapeBehavior is set to false", 4);
        }
        else
        {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is not set. Will use default value: true.", 4);
        }

        try 
        {
            buildDocument(aBusObj, aCharArrayWriter);
        }
        catch (Exception cwd)
        {
            throw cwd;
        }

        traceWrite("Exiting getStringFromBO method with string:\n" + aCharArrayWriter.toString(), 4);

        // getBytes throws UnsupportedEncodingException when the encoding name is not supported by
        // the runtime.
        return new ByteArrayInputStream(aCharArrayWriter.toString().getBytes(getEncoding() != null ? getEncoding() : "UTF-8"));
    } 

    /**
     * True when the attribute is not ignored and holds a business object.
     */
    private static boolean attributeIsPopulatedObject(BusinessObjectInterface aBusObj, int attrIndex) throws CxObjectNoSuchAttributeException
    {
        return (!aBusObj.isIgnore(attrIndex) && aBusObj.getAttrDesc(attrIndex).isObjectType());
    }

    /**
     * True when the attribute is not ignored and holds a simple value.
     */
    private static boolean attributeIsPopulatedPrimitive(BusinessObjectInterface aBusObj, int attrIndex) throws CxObjectNoSuchAttributeException
    {
        return (!aBusObj.isIgnore(attrIndex) && !aBusObj.getAttrDesc(attrIndex).isObjectType());
    }

    /**
     * True when attributeName was listed as a value of a cw_mo token in the BO's app text.
     */
    public static boolean attributeRepresentsMetaObject(BOAppInfo boAppInfo, String attributeName)
    {
        if (boAppInfo.isCWMO(attributeName)) return true;
        return false;
    }

    /**
     * Entry point for a top-level object: one XmlDocumentWriter is shared by the whole recursion
     * through the overload below.
     */
    private void buildDocument(BusinessObjectInterface aBusObj, Writer aCharArrayWriter) throws Exception
    {
        buildDocument(aBusObj, new XmlDocumentWriter(aCharArrayWriter));
    }

    /**
     * Writes the attributes of aBusObj in index order, recursing into child objects. Element
     * attributes must come before any text or child element in that order, because
     * XmlDocumentWriter only accepts them while a start tag is open.
     */
    private void buildDocument(BusinessObjectInterface aBusObj, XmlDocumentWriter aCharArrayWriter) throws Exception 
    {
        traceWrite("Entering buildDocument method for business object " + aBusObj.getName(), 4);

        int attrCount = aBusObj.getAttrCount();
        int currentAttr;
        CxObjectAttr attrDescriptionObject;
        String currentAttrName;
        String className =  aBusObj.getName();

        // Creates or fetches the cached BOAppInfo for this class; getAttributeAppInfoValue depends
        // on it being cached first.
        BOAppInfo boAppInfo= getBOAppInfoValue(aBusObj, className, attrCount);

        // The loop bound is attrCount-1, so the attribute with the highest index is never written:
        // for 5 attributes, indexes 0 to 3 are visited.
        try
        {
            //loop through the attributes in the business object and search for populated leaf values. 
            for (currentAttr = 0; currentAttr < attrCount-1; ++currentAttr) 
            {
                attrDescriptionObject= aBusObj.getAttrDesc(currentAttr);
                currentAttrName = attrDescriptionObject.getName();

                // Attributes named by cw_mo tokens are left out of the XML.
                if (attributeRepresentsMetaObject(boAppInfo,currentAttrName)) continue;
                // Ignored attributes produce no output at all.
                if (aBusObj.isIgnore(currentAttr)) continue;

                //If this attribute is actually represented as another BO
                if (aBusObj.getAttrDesc(currentAttr).isObjectType())
                {
                    processObjectAttribute(aBusObj, className, boAppInfo, attrDescriptionObject, currentAttrName, attrCount, currentAttr, aCharArrayWriter);
                }
                else
                {
                    processSimpleAttribute(aBusObj, className, boAppInfo, attrDescriptionObject, currentAttrName, attrCount, currentAttr, aCharArrayWriter);
                }
            } // for currentAttr
        } // try
        catch (CxObjectNoSuchAttributeException e)
        {
            // Other exceptions pass through unchanged; only missing-attribute errors get the BO
            // name added.
            throw new Exception("Error accessing attribute for business object " + aBusObj.getName() + ": " + e.toString());
        }
        catch (Exception e)
        {
            throw e;
        }

        traceWrite("Exiting buildDocument method for business object " + aBusObj.getName(), 4);
    }

    /**
     * Writes a child object attribute, single or multiple, optionally wrapped in an element and
     * optionally inside CDATA markers. The element name comes from the child BO's own app text,
     * not from the parent's attribute app text.
     */
    private void processObjectAttribute(BusinessObjectInterface aBusObj, 
                                        String className, 
                                        BOAppInfo boAppInfo,
                                        CxObjectAttr attrDescriptionObject, 
                                        String currentAttrName, 
                                        int attrCount, int currentAttr, 
                                        XmlDocumentWriter aCharArrayWriter) throws Exception
    {
        // This attribute is represented as another BO
        CxObjectContainerInterface attr2Obj = null;
        BusinessObjectInterface attrObj = null;
        String boAppText;

        // Type and the notag setting come from the parent's attribute app text.
        AttributeAppInfo attrAppInfo = getAttributeAppInfoValue(className, attrCount, currentAttr, attrDescriptionObject);
        int attributeType   = attrAppInfo.type;
        boolean isElement   = attrAppInfo.isElement;


        //if the attribute is an array
        if (attrDescriptionObject.isMultipleCard()) 
        {
            // For a multiple-cardinality attribute the value is a container of objects.
            attr2Obj = (CxObjectContainerInterface) aBusObj.getAttrValue(currentAttr);
            traceWrite("BuildDocument found child object with " + attr2Obj.getObjectCount() + " instance(s) of BO " + aBusObj.getName() + " attribute " + aBusObj.getAttrDesc(currentAttr).getTypeName(), 5);

            int currentAttrObject, currentAttrObjectCount = attr2Obj.getObjectCount();
            // The tag of the first instance is used for every instance; with zero instances the
            // loop below writes nothing.
            boAppText = currentAttrObjectCount == 0 ? "" : getBOTagName(attr2Obj.getBusinessObject(0));

            // A child class whose app text has no bare tag token is written without a wrapping
            // element.
            if (boAppText.equals(""))   isElement = false;

            //loop through all instances of the attribute
            for (currentAttrObject = 0; currentAttrObject != currentAttrObjectCount; ++currentAttrObject) 
            {
                attrObj = attr2Obj.getBusinessObject(currentAttrObject);

                //Create the element
                if (isElement)  aCharArrayWriter.openElement(boAppText);
                // The CDATA markers go through addText, so with UseNewLine on, CRLF is written
                // right after "<![CDATA[" and after the child content.
                if (attributeType == AttributeAppInfo.CDATA_TYPE)
                {
                    //CDATA
                    aCharArrayWriter.addText("<![CDATA[");
                    buildDocument(attrObj, aCharArrayWriter);
                    aCharArrayWriter.addText("]]>");
                }
                else //PCDATA
                {
                    //Recurse into the child BO
                    buildDocument(attrObj, aCharArrayWriter);
                }
                if (isElement)  aCharArrayWriter.closeElement();
            } // for currentAttrObject
        } 
        else // not an array, use one instance
        {

            traceWrite("BuildDocument found child object with  one instance(s) of BO " + aBusObj.getName() + " attribute " + aBusObj.getAttrDesc(currentAttr).getTypeName(), 5);
            // A single-cardinality attribute holds the child object directly.
            attrObj = (BusinessObjectInterface) aBusObj.getAttrValue(currentAttr);
            // Same tag rule as the multiple case: an empty tag drops the wrapping element.
            boAppText = getBOTagName(attrObj);

            if (boAppText.equals(""))	isElement = false;

            //Create the element
            if (isElement) aCharArrayWriter.openElement(boAppText);
            if (attributeType == AttributeAppInfo.CDATA_TYPE)
            {
                //CDATA
                aCharArrayWriter.addText("<![CDATA[");
                buildDocument(attrObj, aCharArrayWriter);
                aCharArrayWriter.addText("]]>");
            }
            else //PCDATA
            {
                //Recurse into the child BO
                buildDocument(attrObj, aCharArrayWriter);
            }

            //Close the element
            if (isElement)  aCharArrayWriter.closeElement();
        }

    
    }

    /**
     * Writes one simple attribute according to its app text type: element text, element attribute,
     * comment, DOCTYPE, processing instruction or CDATA. Any other type value throws.
     */
    private void processSimpleAttribute(BusinessObjectInterface aBusObj, 
                                        String className, 
                                        BOAppInfo boAppInfo, 
                                        CxObjectAttr attrDescriptionObject, 
                                        String currentAttrName, 
                                        int attrCount, int currentAttr, 
                                        XmlDocumentWriter aCharArrayWriter) throws Exception
    {
        traceWrite("Entering method processSimpleAttribute method for business object " + aBusObj.getName() + " attribute name: " + aBusObj.getAttrDesc(currentAttr).getName(), 4);
        //This is a regular leaf attribute, no need to recurse
        AttributeAppInfo appInfo = getAttributeAppInfoValue(className, attrCount, currentAttr, attrDescriptionObject);
        int attributeType= appInfo.type;
        // Converts the cached char array into the tag name used for this element.
        String tagName = new String(appInfo.tagName);
        boolean escape = appInfo.escape;
        boolean isElement = appInfo.isElement;

        String attrValueAsString;

        // A blank value is written as an empty string, so a PCDATA element with no content is
        // written in empty form, as <tag/>.
        if (aBusObj.isBlank(currentAttr)) 
        {
            traceWrite("Found blank value for attribute: " + aBusObj.getAttrDesc(currentAttr).getTypeName() + " in business object: " + aBusObj.getName(), 5);
            attrValueAsString = "";
        }
        else
        {
            // The cast requires the stored value to be a String.
            attrValueAsString =(String) aBusObj.getAttrValue(currentAttr);
        }

        // Example: tag "name", escape on and value a<b give <name>a&lt;b</name>.
        if (attributeType == AttributeAppInfo.PCDATA_TYPE)
        {
            traceWrite("Business Object " + aBusObj.getName() + " attribute name: " + aBusObj.getAttrDesc(currentAttr).getName() + " found to be pcdata for element " + tagName, 5);

            //Create the element
            if (isElement)  aCharArrayWriter.openElement(tagName);
            if (escape)
            {
                aCharArrayWriter.addText(addEscapeChars(attrValueAsString));
            }
            else
            {
                aCharArrayWriter.addText(attrValueAsString);
            }

            //Close the element
            if (isElement)  aCharArrayWriter.closeElement();
        }
        else if (attributeType == AttributeAppInfo.ATTRIBUTE_TYPE)
        {
            traceWrite("Business Object " + aBusObj.getName() + " attribute name: " + aBusObj.getAttrDesc(currentAttr).getTypeName() + " found to be attribute for BO element.", 5);

            // Attribute values are always escaped, quotes included, whatever the escape setting.
            String temp = addAttributeEscapeChars(attrValueAsString);
            // The XML attribute name is the BO attribute name; the app text tag is not used for
            // this type.
            String attrName = aBusObj.getAttrName (currentAttr);

            try
            {
                // Lands on the start tag opened by the enclosing processObjectAttribute, provided
                // no text or child element was written since that tag was opened.
                aCharArrayWriter.addElementAttribute(attrName, temp);
            }
            catch (ElementAttributeOutOfOrderException e)
            {
                // Raised when an earlier attribute already closed the start tag, or when there is
                // no open element.
                throw new Exception("Element attribute found out of order.  Element attributes must be " +
                                    "in the BO before sub-elements or data.  Please check BOSpec for BO: " +
                                    aBusObj.getName());
            }
        }
        else if (attributeType == AttributeAppInfo.COMMENT_TYPE)
        {
            traceWrite("Business Object " + aBusObj.getName() + " attribute name: " + aBusObj.getAttrDesc(currentAttr).getName() + " found to be comment.", 5);

            //Create the comment
            String comment = "\n<!-- " + attrValueAsString + " -->";
            // The comment text is written unescaped, after a leading newline.
            aCharArrayWriter.addText(comment);
        }
        else if (attributeType == AttributeAppInfo.DOCTYPE_TYPE)
        {
            traceWrite("Business Object " + aBusObj.getName() + " attribute name: " + aBusObj.getAttrDesc(currentAttr).getName() + " found to be doctype attribute.", 5);

            //Create the doctype
            String doctype = "<!"+attrValueAsString.trim()+">\r\n";
            // Value DOCTYPE order becomes <!DOCTYPE order> followed by CRLF, whatever the
            // UseNewLine setting; addText may then add a second CRLF.
            aCharArrayWriter.addText(doctype);
  
        }
        else if (attributeType == AttributeAppInfo.PI_TYPE)
        {
            traceWrite("Business Object " + aBusObj.getName() + " attribute name: " + aBusObj.getAttrDesc(currentAttr).getName() + " found to be processing instruction.", 5);

            //Create the pi
            String pi = "<?"+attrValueAsString.trim()+"?>\r\n";
            // Value xml version="1.0" becomes <?xml version="1.0"?> with CRLF, trimmed first,
            // unescaped.
            aCharArrayWriter.addText(pi);
 
        }
        else if (attributeType == AttributeAppInfo.CDATA_TYPE)
        {
            traceWrite("Business Object " + aBusObj.getName() + " attribute name: " + aBusObj.getAttrDesc(currentAttr).getName() + " found to be cdata for element " + tagName, 5);

            if (isElement)  aCharArrayWriter.openElement(tagName);

            // CDATA content is written as stored, with no escaping.
            aCharArrayWriter.addText("<![CDATA[" + attrValueAsString + "]]>");

            if (isElement) aCharArrayWriter.closeElement();
        }
        else
        {
            throw new Exception("Unknown attribute type: "+attributeType+" found in BO "+aBusObj.getName()+" during conversion to XML from business object.");
        }
        traceWrite("Exiting method processSimpleAttribute method.", 4);
    }

   
    /**
     * Escapes only &, < and > for element text; quotes pass through, so "a<b&c" becomes
     * "a&lt;b&amp;c". A null input gives null.
     */
    private String addEscapeChars(String s)
    { 
        if (s == null) 
            return null;

        final int base_len = s.length();
        int j = 0;

        StringBuffer sigBuf = new StringBuffer ();
        char ch;

        // Each character is handled once, so '&' is replaced before any entity text is appended
        // and no double escaping occurs.
        while (j < base_len)
        {
            ch = s.charAt(j++);
            if (ch == '&')
            {
                sigBuf.append(xml.AMPERSAND_ESCAPE_STRING);
            }
            else if (ch == '<')
            {
                sigBuf.append(xml.LEFTANGLE_ESCAPE_STRING);
            }
            else if (ch == '>')
            {
                sigBuf.append(xml.RIGHTANGLE_ESCAPE_STRING);
            }
            else
                sigBuf.append(ch);
        }

        return sigBuf.toString();
    } 


    /**
     * For escaping attribute value
     **/
    private String addAttributeEscapeChars(String s)
    {
        // Also escapes both quote characters, so it's "x" becomes it&apos;s &quot;x&quot;, which
        // keeps the value inside its double-quoted attribute.
        if (s == null) 
            return null;

        final int base_len = s.length();
        int j = 0;

        StringBuffer sigBuf = new StringBuffer ();
        char ch;

        while (j < base_len)
        {
            ch = s.charAt(j++);
            if (ch == '&')
            {
                sigBuf.append(xml.AMPERSAND_ESCAPE_STRING);	
            }
            else if (ch == '<')
            {
                sigBuf.append(xml.LEFTANGLE_ESCAPE_STRING);	
            }
            else if (ch == '>')
            {
                sigBuf.append(xml.RIGHTANGLE_ESCAPE_STRING);	
            }
            else if (ch == '"')
            {
                sigBuf.append(xml.DOUBLEQUOTE_ESCAPE_STRING);	
            }
            else if (ch == '\'')
            {
                sigBuf.append(xml.SINGLEQUOTE_ESCAPE_STRING);	
            }
            else
                sigBuf.append(ch);
        }
        return sigBuf.toString();
    }

    /**
     * Signals an element attribute written when no start tag was open; the message carries the
     * attribute name.
     */
    private static class ElementAttributeOutOfOrderException extends Exception 
    {
        public ElementAttributeOutOfOrderException() {super();}
        public ElementAttributeOutOfOrderException(String s) {super(s);}
    }
    
    /**
     * Streams XML markup to a Writer while tracking open elements on a stack. A start tag stays
     * open, written as "<name" without '>', until text, a child element or a close arrives, so
     * attributes can still be added to it.
     */
    public class XmlDocumentWriter 
    {
        /**
         * Destination writer; this class never flushes or closes it.
         */
        private Writer _out;
        /**
         * Names of open elements, innermost on top; closeElement uses it to name the end tag.
         */
        private Stack _elementStack = new Stack();
        /**
         * True between writing "<name" and writing its '>' or "/>"; only then does
         * addElementAttribute succeed.
         */
        private boolean _beginTagOpen = false;

        public XmlDocumentWriter(Writer out) 
        {
            this._out = out;
        }

        /**
         * Any pending start tag gets its '>' first, so the new element nests inside it.
         */
        public XmlDocumentWriter openElement(String tagName) throws IOException 
        {
            closeBeginTag();
            _elementStack.push(tagName);
            openBeginTag();
            return this;
        }

        /**
         * Writes one tab character per level.
         */
        private static void writeIndent(Writer out, int level) throws IOException 
        {
            for (int i = 0; i < level; i++) 
                out.write('\t');
        }		

        /**
         * Writes "<name" for the stack top and leaves the tag open for attributes.
         */
        private void openBeginTag() throws IOException 
        {
            _out.write('<');
            _out.write( (String) _elementStack.peek());
            _beginTagOpen = true;
        }	
    
        /**
         * No-op when no start tag is pending; otherwise finishes it with '>', plus CRLF when
         * UseNewLine is on.
         */
        private void closeBeginTag() throws IOException 
        {
            if (!_beginTagOpen) 
                return;

            if (xml.this._useNewLineFlag)
            {
                _out.write('>');
                _out.write("\r\n");
            }
            else
                _out.write('>');

            _beginTagOpen = false;
        }
    
        /**
         * Each call must pair with an earlier openElement; on an empty stack peek throws
         * EmptyStackException.
         */
        public XmlDocumentWriter closeElement() throws IOException 
        {
            // An element with no text or child is written in empty form: openElement("a"),
            // addElementAttribute("id","1"), closeElement() gives <a id="1"/>.
            if (_beginTagOpen) 
            {
                if (xml.this._useNewLineFlag )
                    _out.write("/>\r\n");
                else
                    _out.write("/>");

                _beginTagOpen = false;
            } 
            else 
            {
                if (xml.this._useNewLineFlag)
                    _out.write("</" + _elementStack.peek() + ">\r\n");
                else
                    _out.write("</" + _elementStack.peek() + ">");
            }
            // Popped only after writing, because the end tag takes its name from the stack top.
            _elementStack.pop();
            return this;
        }
   
        /**
         * Name and value are written as given; callers must escape the value first.
         */
        public XmlDocumentWriter addElementAttribute(String name, String value) throws ElementAttributeOutOfOrderException, IOException 
        {
        if (!_beginTagOpen) 
        {
            throw new ElementAttributeOutOfOrderException(name);
        }
        // Example: name id and value 1 append id="1" with a leading space.
        _out.write(" " + name + "=\"" + value + "\"") ;
        return this;
        }
        
        /**
         * Closes a pending start tag, then writes the text as given; callers escape it where
         * needed.
         */
        public XmlDocumentWriter addText(String text) throws IOException 
        {
            closeBeginTag();
            _out.write(text);
            if (xml.this._useNewLineFlag)
                _out.write("\r\n");

            return this;
        }
    }

    /**
     * Parsed app text of one BO class: its element tag, the attribute names to skip as meta
     * objects, and a lazily filled slot of attribute app text per attribute index.
     */
    private class BOAppInfo 
    {
        /**
         * Stays empty when the app text has no bare token; the element wrapping is then skipped
         * for this class.
         */
        public char[] tagName = new char[0];
        public int attributeCount;
        /**
         * One slot per attribute index, filled on first use by getAttributeAppInfoValue.
         */
        public AttributeAppInfo[] appInfos;
        /**
         * Used as a set: only the keys matter, all values are null.
         */
        public HashMap cwmoAttributes;

        /**
         * The array size comes from the first object seen with this class name, which bounds the
         * indexes used later under that name.
         */
        public BOAppInfo(BusinessObjectInterface aBusObj, String className, int attributeCount) throws CW_BOFormatException
        {
            char[] boAppTextInChars;
            this.attributeCount = attributeCount;
            this.appInfos = new AttributeAppInfo[attributeCount];
            this.cwmoAttributes = new HashMap(7, (float) 0.6);

            // Empty app text leaves the tag empty and the meta-object set empty.
            boAppTextInChars = aBusObj.getAppText().toCharArray();
            if (boAppTextInChars.length > 0) {
                parseBOAppInfo(boAppTextInChars, className);
            }
        }
        public boolean isCWMO(String attributeName) 
        {
            return cwmoAttributes.containsKey(attributeName);
        }

        /**
         * Parses the app text of one attribute and stores the result in its slot, replacing any
         * earlier one.
         */
        public AttributeAppInfo addAttributeAppInfo(int index, char[] buffer) throws CW_BOFormatException
        {
            AttributeAppInfo attrAppInfo = new AttributeAppInfo(buffer);
            appInfos[index] = attrAppInfo;

            return attrAppInfo;
        }


        public AttributeAppInfo getAttributeAppInfo(int index) 
        {
            return appInfos[index];
        }

        /**
         * Parses tokens separated by ';'. A bare token sets the tag, and the last bare token wins.
         * A token with '=' whose key starts with cw_mo adds its value to the meta-object names;
         * other key=value tokens are ignored. Example: order;cw_mo_x=MO_A gives tag order and
         * meta-object name MO_A.
         */
        private void parseBOAppInfo(char[] buffer, String boName) throws CW_BOFormatException
        {
            //format <tagName>;<token_name>=<value>;...
            int bufLength = buffer.length;
            int startPos, endPos, equalsPos;
            startPos = 0;

            while (startPos < bufLength) 
            {
                //find end pos
                for (endPos = startPos; (endPos < bufLength) ; ++endPos) 
                {
                    // A trailing ';' is allowed: it moves startPos to bufLength and ends the loop.
                    if (buffer[endPos] == ';') break;
                }
                // A leading ';' or two adjacent ';' make an empty token, which is rejected.
                if (endPos == startPos) 
                    throw new CW_BOFormatException (("Invalid BO app info in BO '" + boName + "', empty token.")); 

                //find equals pos
                for (equalsPos = startPos; equalsPos < endPos; ++equalsPos) 
                {
                    if (buffer[equalsPos] == '=') break;
                }

                // No '=' before the ';' means the whole token is the tag name.
                if (equalsPos == endPos) 
                {
                    //tag name has no value.
                    tagName = new char[endPos - startPos];
                    System.arraycopy(buffer, startPos, tagName, 0, tagName.length);
                } else {
                    //token with value
                    if (buffer[startPos] == 'c' && buffer[startPos + 1] == 'w' && buffer[startPos + 2] == '_' && buffer[startPos + 3] == 'm' && buffer[startPos + 4] == 'o') {
                        //cw meta object
                        cwmoAttributes.put(new String(buffer, equalsPos + 1, endPos - equalsPos - 1), null);
                    }
                }
                // Skips past the ';' to the next token.
                startPos = endPos + 1;
            }
        }
    }

    /**
     * Returns the cached BOAppInfo for className, parsing aBusObj's app text only the first time
     * that name is seen.
     */
    private BOAppInfo getBOAppInfoValue(BusinessObjectInterface aBusObj, String className, 
            int attrCount) throws CW_BOFormatException
    {
        // Keyed by name only, so later objects of the same class reuse what the first one
        // produced.
        BOAppInfo appInfoValue = (BOAppInfo) appInfo.get (className);
        if (appInfoValue == null) {
            appInfoValue = new BOAppInfo(aBusObj, className, attrCount);
            appInfo.put(className, appInfoValue);
        }
        return appInfoValue;
    }

    // the element name of a child BO: the tag part of its app text
    private String getBOTagName(BusinessObjectInterface aBusObj) throws CW_BOFormatException
    {
        // Reuses the same cache as buildDocument, so a child class is parsed once whether reached
        // here or as a top-level object.
        return new String(getBOAppInfoValue(aBusObj, aBusObj.getName(), aBusObj.getAttrCount()).tagName);
    }

   
    /**
     * Parsed app text of one attribute: output type, escape setting and tag name. Defaults are
     * PCDATA, the escape default current at creation, and an empty tag.
     */
    private class AttributeAppInfo {
        //type table
        public static final int PCDATA_TYPE    = 0;
        public static final int CDATA_TYPE      = 1;
        public static final int PI_TYPE      = 2;
        public static final int COMMENT_TYPE      = 3;
        public static final int DOCTYPE_TYPE      = 4;
        public static final int ATTRIBUTE_TYPE      = 5;
		
        /**
         * One of the six type constants above; parseAppInfo sets it from a type= token.
         */
        public int type;
        public boolean escape;
        public char[] tagName;
        public int attributeIndex;
        public boolean isElement;	// This attribute represents an XML element

        /**
         * Defaults are set before parsing so that tokens present in the text override them.
         */
        public AttributeAppInfo(char[] appInfoInChars) throws CW_BOFormatException
        {
            // Captured once; later changes to default_escape_behavior do not reach this object.
            escape = default_escape_behavior;
            tagName = new char[0];
            type = PCDATA_TYPE;
            parseAppInfo(appInfoInChars);
        }

        /**
         * Same test as the end of parseAppInfo: a tag of five or more characters starting with
         * notag means no element is written.
         */
        public boolean isElement()
        {
            if (tagName.length > 4 && tagName[0] == 'n' && tagName[1] == 'o' && tagName[2] == 't' && tagName[3] == 'a' && tagName[4] == 'g')
                return false;
            else
                return true;
        }


        /**
         * Accepts a bare tag token plus type= and escape= tokens separated by ';'. Example:
         * name;type=attribute;escape=false gives tag name, ATTRIBUTE type and no escaping.
         */
        private void parseAppInfo(char[] buffer) throws CW_BOFormatException
        {
            int startPos, endPos, equalsPos;
            int bufLength = buffer.length;

            startPos = endPos= 0;
            while (startPos < bufLength) 
            {
                //find end pos
                for (endPos = startPos; (endPos < bufLength) ; ++endPos) 
                {
                    if (buffer[endPos] == ';') break;
                }
                if (endPos == startPos) 
                {
                    throw new CW_BOFormatException("Invalid attribute text, empty token."); 
                }

                //find equals pos
                for (equalsPos = startPos; equalsPos < endPos; ++equalsPos) 
                {
                    if (buffer[equalsPos] == '=') break;
                }

                // A bare token sets the tag; the last one wins.
                if (equalsPos == endPos) 
                {
                    //tag name has no value.
                    tagName = new char[endPos - startPos];
                    System.arraycopy(buffer, startPos, tagName, 0, tagName.length);
                } 
                else
                {
                    //token with value
                    int nameLength = equalsPos - startPos;
                    int valueLength = endPos - equalsPos - 1;
                    // Keys and values are compared case-sensitively by exact length, so
                    // type=PCDATA or type=pcdata2 is rejected. An escape value other than true or
                    // false falls back to the escape default.
                    if (nameLength == 4 && buffer[startPos] == 't' && buffer[startPos + 1] == 'y' && buffer[startPos + 2] == 'p' && buffer[startPos + 3] == 'e') 
                    {
                        //type handling
                        if (valueLength == 6 && buffer[equalsPos + 1] == 'p' && buffer[equalsPos + 2] == 'c' && buffer[equalsPos + 3] == 'd' && buffer[equalsPos + 4] == 'a' && buffer[equalsPos + 5] == 't' && buffer[equalsPos + 6] == 'a') 
                            type = PCDATA_TYPE;
			    else if (valueLength == 9 && buffer[equalsPos + 1] == 'a' && buffer[equalsPos + 2] == 't' && buffer[equalsPos + 3] == 't' && buffer[equalsPos + 4] == 'r' && buffer[equalsPos + 5] == 'i' && buffer[equalsPos + 6] == 'b' && buffer[equalsPos + 7] == 'u' && buffer[equalsPos + 8] == 't' && buffer[equalsPos + 9] == 'e') 
                            type = ATTRIBUTE_TYPE;
			    else if (valueLength == 7 && buffer[equalsPos + 1] == 'c' && buffer[equalsPos + 2] == 'o' && buffer[equalsPos + 3] == 'm' && buffer[equalsPos + 4] == 'm' && buffer[equalsPos + 5] == 'e' && buffer[equalsPos + 6] == 'n' && buffer[equalsPos + 7] == 't') 
                            type = COMMENT_TYPE;
			    else if (valueLength == 2 && buffer[equalsPos + 1] == 'p' && buffer[equalsPos + 2] == 'i') 
                            type = PI_TYPE;
   			    else if (valueLength == 7 && buffer[equalsPos + 1] == 'd' && buffer[equalsPos + 2] == 'o' && buffer[equalsPos + 3] == 'c' && buffer[equalsPos + 4] == 't' && buffer[equalsPos + 5] == 'y' && buffer[equalsPos + 6] == 'p' && buffer[equalsPos + 7] == 'e') 
                            type = DOCTYPE_TYPE;
                        else if (valueLength == 5 && buffer[equalsPos + 1] == 'c' && buffer[equalsPos + 2] == 'd' && buffer[equalsPos + 3] == 'a' && buffer[equalsPos + 4] == 't' && buffer[equalsPos + 5] == 'a') 
                            type = CDATA_TYPE;
			    else 
			        throw new com.valredor.DataHandlers.Exceptions.CW_BOFormatException("Invalid attribute text, unknown type."); 
                    } 
                    else if (nameLength == 6 && buffer[startPos] == 'e' && buffer[startPos + 1] == 's' && buffer[startPos + 2] == 'c' && buffer[startPos + 3] == 'a' && buffer[startPos + 4] == 'p' && buffer[startPos + 5] == 'e') 
                    {
                        //escape handling
                        if (valueLength == 4 && buffer[equalsPos + 1] == 't' && buffer[equalsPos + 2] == 'r' && buffer[equalsPos + 3] == 'u' && buffer[equalsPos + 4] == 'e') 
                            escape = true;
                        else if (valueLength == 5 && buffer[equalsPos + 1] == 'f' && buffer[equalsPos + 2] == 'a' && buffer[equalsPos + 3] == 'l' && buffer[equalsPos + 4] == 's' && buffer[equalsPos + 5] == 'e') 
                            escape = false;
                        else 
                            escape = default_escape_behavior;
                    } 
                    else 
                    {
                        // Any key other than type or escape is rejected.
                        throw new CW_BOFormatException("Invalid attribute text, unrecognized token."); 
                    }
                }
                startPos = endPos + 1;
            }

            // The notag test needs at least five characters: "notag" and "notagX" give false,
            // while "nota" gives true.
            if (tagName.length > 4 && tagName[0] == 'n' && tagName[1] == 'o' && tagName[2] == 't' && tagName[3] == 'a' && tagName[4] == 'g')
                isElement = false;
            else
                isElement = true;
        }
    }

    /**
     * Returns the parsed app text for one attribute index, parsing and caching it on first use;
     * the class's BOAppInfo must already be cached under className.
     */
    private AttributeAppInfo getAttributeAppInfoValue(String className, int attrCount, int currentAttr, CxObjectAttr currentAttrDescObj) throws CW_BOFormatException
    {
        BOAppInfo boAppInfo = (BOAppInfo) appInfo.get (className);
        // buildDocument caches the BOAppInfo before any attribute is processed, so this branch is
        // reached only when that order is broken.
        if(boAppInfo == null) throw new com.valredor.DataHandlers.Exceptions.CW_BOFormatException ("ASSERT: Unable to locate BO App Info.");

        // An index past the array size of the first cached object of this class throws
        // ArrayIndexOutOfBoundsException.
        AttributeAppInfo appInfoValue = boAppInfo.getAttributeAppInfo(currentAttr);
        if (appInfoValue == null)
        {
            //we need to add in app info.
            char[] appTextInChars = currentAttrDescObj.getAppText().toCharArray();
            // Parse errors from the attribute's app text surface here as CW_BOFormatException, and
            // the slot stays empty.
            appInfoValue = boAppInfo.addAttributeAppInfo(currentAttr, appTextInChars);
        }

        return appInfoValue;
    }	


}
