package com.valredor.DataHandlers.text;

import AppSide_Connector.CwBiDiEngine;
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
import com.valredor.cwconnectorapi.CWConnectorUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 *  The xml data handler converts XML data into business objects and
 *  business objects into XML.
 *  <p>
 *  The XML data handler reads the following configuration properties:
 *  <p>
 *
 * <table cellspacing="3" cellpadding="3" border="2">
 *  <tr bgColor="#c1c1e9">
 *  <th align="left">
 *    Property Name
 *  </th>
 *  <td>
 *    <b>Parser</b>
 *  </td>
 *  </tr>
 *  <tr>
 *  <th align="left">
 *    Legal Values
 *  </th>
 *  <td>
 *    A String that will work with XMLReaderFactory.createXMLReader(String)
 *    This means that the parser must implement the SAX API.
 *  </td>
 *  </tr>
 *  <tr bgColor="#c1c1e9">
 *  <th align="left">
 *    Meaning/Notes
 *  </th>
 *  <td>
 *    The xml data handler will use the parser specified by this property. When specifying the name of the parser,
 *    do not pass any additional parameters -- just the class name of the parser.  If none is
 *    specified, the default used is Xerces.
 *  </td>
 *  </tr>
 *  <tr>
 *  <td colspan="2">
 *  <br>
 *  </td>
 *  </tr>
 *  <tr bgColor="#c1c1e9">
 *  <th align="left">
 *    Property Name
 *  </th>
 *  <td>
 *    <b>Validation</b>
 *  </td>
 *  </tr>
 *  <tr>
 *  <th align="left">
 *    Legal Values
 *  </th>
 *  <td>
 *    true, false
 *  </td>
 *  </tr>
 *  <tr bgColor="#c1c1e9">
 *  <th align="left">
 *    Meaning/Notes
 *  </th>
 *  <td>
 *    If this property is set to <b>true</b>, the parser will validate the incoming
 *    XML stream based on the DTD or XML Schema specified in the document.
 *  </td>
 *  </tr>
 *  <tr>
 *  <td colspan="2">
 *  <br>
 *  </td>
 *  </tr>
 *  <tr bgColor="#c1c1e9">
 *  <th align="left">
 *    Property Name
 *  </th>
 *  <td>
 *    <b>BOPrefix</b>
 *  </td>
 *  </tr>
 *  <tr>
 *  <th align="left">
 *    Legal Values
 *  </th>
 *  <td>
 *    Any string is considered valid.
 *  </td>
 *  </tr>
 *  <tr bgColor="#c1c1e9">
 *  <th align="left">
 *    Meaning/Notes
 *  </th>
 *  <td>
 *    Optional.
 *    The value of this property, followed by an underscore, will be prepended to the DOCTYPE name
 *    of incoming xml stream in order to form a busines object name. If the name cannot be resolved
 *    otherwise and no DOCTYPE is declared in the stream, an exception will be thrown.
 *    Example: BOPrefix=Body, document type name=PurchaseOrder, then the resulting BO name
 *    is Body_PurchaseOrder.
 *  </td>
 *  </tr>
 *  <tr>
 *  <td colspan="2">
 *  <br>
 *  </td>
 *  </tr>
 * </table>
 * <p>
 *
 * The data handler expects the following properties in the business object to
 * be populated or set to exist:
 *
 * <ul>
 * <li> XMLDeclaration (optional)
 * <li> DocType (optional)
 * </ul>
 */
public class xml extends DataHandler {

    public static final String copyright =
    "\n\nLicensed Materials - Property of Example Vendor\n"
    + "5724-C11, 5724-D17, 5724-E30, 5724-H11\n"
    + "(C) Copyright Example Vendor 1997, 2004. All Rights Reserved.\n"
    + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
    + "restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
    
    // Default parser name.
    private static final String DEFAULT_PARSER_NAME =
        "org.apache.xerces.parsers.SAXParser";

    /**
     * Starting capacity of the output writer when typeToSize has no size yet for a BO name.
     */
    private static final int DEFAULTBUFFERSIZE = 1024;
    /**
     * Upper bound on idle parsers kept in parserCache.
     */
    private static final int PARSERCACHEMAXSIZE = 8;

    /**
     * Shared by every instance of this handler, so every access is synchronized on the list
     * itself. Only parsers of DEFAULT_PARSER_NAME are ever stored here, because parseData uses the
     * cache only when the Parser option is empty or names that class. This makes all cached
     * instances interchangeable.
     */
    private static LinkedList parserCache = new LinkedList();

    /**
     * Reset from the DefaultEscapeBehavior option on every getStringFromBO or getStreamFromBO
     * call. AttributeAppInfo copies it when built, and those objects stay cached in appInfo. A
     * later change of the option therefore does not affect attributes already parsed for a BO
     * name.
     */
    private boolean default_escape_behavior = true;

    private static final String DEFAULT_ENTITY_RESOLVER_NAME = "com.valredor.DataHandlers.xml.DefaultEntityResolver";

    // String to escape ampersand character.
    private static final String AMPERSAND_ESCAPE_STRING = "&amp;";
 
    // String for escaping right angles.
    private static final String RIGHTANGLE_ESCAPE_STRING = "&gt;";

    // String to escape left angle.
    private static final String LEFTANGLE_ESCAPE_STRING = "&lt;";

    // String to escape single quote
    private static final String SINGLEQUOTE_ESCAPE_STRING = "&apos;";

    // String to escape double quote
    private static final String DOUBLEQUOTE_ESCAPE_STRING = "&quot;";

    // The default XML version number, when one is not specified in the incoming stream.
    private static final String DEFAULT_XML_VERSION = "\"1.0\"";

    // Hash of BO Name to BOAppInfo objects, to cache the parsing -- for perf.
    private HashMap appInfo;

    // String to contain data from the XML Declaration.
    private String xmlDecl = null;

    // String to contain data from the Document Type.
    private String docType = null;

    /**
     * Text between "<!DOCTYPE " and the closing '>', internal subset included; docType holds only
     * the leading name. Set to "" when no DOCTYPE is found.
     */
    private String docTypeTag = null;

    // The hashmap of namespaces to generated prefixes
    private HashMap nsHash;

    // Used for generating prefixes. Increments after the generation of each prefix.
    private int count = 0;

    // Used to determine if xmlns:xsi was generated for a particular ns.
    boolean xsiCreated = false;

    // Cache to keep track of how large the generated XML documents were, to speed up CharArrayWriter creation
    private static Hashtable typeToSize = new Hashtable();

    /**
     * Maps entity resolver class names to loaded classes. The empty name and
     * DEFAULT_ENTITY_RESOLVER_NAME both map to the default resolver, so an unset EntityResolver
     * option needs no Class.forName call.
     */
    private HashMap entityResolverClasses;

    /**
     * Style applied to generated tag and attribute names. It is read from the BiDi.Metadata config
     * property and falls back to bidiDefaultStyle.
     */
    private String metaBidiStyle = null;
    /**
     * Only the first characters of this and metaBidiStyle are compared. When they match, names are
     * written without BiDi transformation.
     */
    private static final String bidiDefaultStyle = "ILYNN";

    /**
     * Empty constructor.
     */
    public xml() {
        super();

        appInfo = new HashMap(17, (float) 0.60);
        nsHash = new HashMap();

        entityResolverClasses = new HashMap(3, (float) 0.66);

        try {

            metaBidiStyle = CWConnectorUtil.getConfigProp("BiDi.Metadata");

            if (metaBidiStyle == null) {
                metaBidiStyle = bidiDefaultStyle;
            }

            // A failure here is only traced, leaving no default resolver class. parseData then
            // logs a warning and parses without a resolver from this handler.
            Class defaultEntityResolverClass = Class.forName(DEFAULT_ENTITY_RESOLVER_NAME);
            entityResolverClasses.put("", defaultEntityResolverClass);
            entityResolverClasses.put(DEFAULT_ENTITY_RESOLVER_NAME, defaultEntityResolverClass);

        } catch (Exception e) {
            traceWrite("Error. Default CWEntityResolver class not found: " +
                 e.getMessage(), 1);
        }
    }

    // Returns the prefix for a given namespace, creates a new prefix if one is not found.
    private String getNSPrefix(String namespace) {

        // This namespace has a special prefix of "xml"
        // This namespace is prebound -- no xmlns: attr should be added for it.
        if (namespace.equalsIgnoreCase("http://www.w3.org/XML/1998/namespace")) {
            // The xml prefix is prebound by the XML namespaces rules, so it is never stored or
            // declared. The match is case-insensitive.
            return "xml";
        }

        String prefix = (String)nsHash.get(namespace);

        // generate new prefix if there isn't one associated with this namespace.
        if (prefix == null) {
            // Prefixes are ns0, ns1 and so on, in order of first use. Nothing in this class clears
            // nsHash or count, so a namespace keeps its prefix across documents handled by the
            // same instance.
            prefix = "ns" + count;
            count++;
            nsHash.put(namespace, prefix);
        }

        return prefix;
    }

    /**
     * Getter for a namespace, given its prefix.
     *
     * @param prefix The prefix tied to a Namespace.
     * @return  The URL of the Namespace tied to this prefix.
     */
    private String getNS(String prefix) {
        // Linear reverse lookup that returns null when no namespace has this prefix. Generated
        // prefixes are unique per namespace, so the first match is the only one.
        Set keys = nsHash.keySet();
        for (Iterator it = keys.iterator(); it.hasNext() ; ) {
            String key = (String)it.next();
            if (((((String)nsHash.get(key)).equals(prefix)))) {
                return key;
            }
        }
        return null;
    }

    /**
     * Translate the given data stream into a business object.
     *
     * @param input       The data to be translated.
     * @param parentBO    An empty business object.
     * @param config      A configuration object for the data handler.
     *
     * @exception Exception If an error occured during the data translation.
     */
    public void getBO(Reader input, BusinessObjectInterface parentBO, Object config)
            throws Exception {

        traceWrite("Entering getBO()", 4);

        // Options come from config only when it is a business object. Otherwise the options
        // already set on this handler stay in effect.
        if (config instanceof BusinessObjectInterface)
            setupOptions((BusinessObjectInterface)config);

        // parseProlog depends on mark and reset to look ahead and rewind. A reader that cannot
        // mark is wrapped, and the wrapped reader is the one parsed afterwards, so the SAX parser
        // reads the prolog again from the start.
        if (!input.markSupported())
            input = new BufferedReader(input);

        // Order matters: parseProlog fills xmlDecl and docTypeTag, and setProlog copies them into
        // the BO only after parseData has populated it.
        parseProlog(input);
        parseData(input, parentBO);
        setProlog(parentBO);

        if (parentBO != null && getLocale() != null)
            parentBO.setLocale(getLocale());

        traceWrite("Exiting getBO()", 4);
    }

    /**
     * Translate the data in a given data stream into a business object.
     *
     * @param input       The data to be translated.
     * @param config      The configuration objects.
     *
     * @return A business object.
     *
     * @exception Exception  If an error occured during the data translation.
     */
    public BusinessObjectInterface getBO(Reader input, Object config)
            throws Exception {

        BusinessObjectInterface parentBO = null;

        traceWrite("Entering getBO()", 4);

        if (config instanceof BusinessObjectInterface)
            setupOptions((BusinessObjectInterface) config);

        if (!input.markSupported())
            input = new BufferedReader(input);

        // getBOName reads the docType found here, so the prolog must be scanned before the name is
        // resolved.
        parseProlog(input);

        // if the name could not be resolved, bomb.
        String name = getBOName(input);

        // A null or empty name aborts before any business object is created.
        if(name == null || name.length() == 0) {
            throw new MalformedDataException("Error! Unable to determine the Name of the BusinessObject.");
        }
        else {
            traceWrite("Current BO name is '" + name + "'", 4);
            parentBO = JavaConnectorUtil.createBusinessObject(name);

            parseData(input, parentBO);
            setProlog(parentBO);

            if (getLocale() != null && parentBO != null)
                parentBO.setLocale(getLocale());

            traceWrite("Exiting getBO()", 4);
            return parentBO;
        }
    }

    /**
     * Sets any prolog data into the BusinessObject. What this means is basically
     * setting the values of the DocType and XMLDeclaration attributes.  If no
     * DocType was found during prolog parsing, then it is assumed that there is
     * no DocType in the incoming XML stream for this BusinessObject, and therefore
     * none should be set in this BO.  Same for the XMLDeclaration attribute.
     */
    protected void setProlog(BusinessObjectInterface parentBO) throws Exception {

        // Set any prolog attributes that are present in the stream.
        try {

            if (docTypeTag != "")
                parentBO.setAttrValue("DocType", "DOCTYPE " + docTypeTag);
            if (xmlDecl != "")
                parentBO.setAttrValue("XMLDeclaration", xmlDecl);
        }
        catch (CxObjectNoSuchAttributeException e) {
            // Missing DocType or XMLDeclaration attributes only cause a level-5 trace; the parsed
            // data already in the BO is kept.
            traceWrite("Warning! Prolog population was not complete. " +
                "Check for the existence of the XmlDeclaration and the " +
                "DocType attributes. " + e.getMessage(), 5);
        }
        catch (CxObjectInvalidAttrException e) {
            traceWrite("Warning! Prolog population was not complete. " +
                "Check for the existence of the XmlDeclaration and the " +
                "DocType attributes. " + e.getMessage(), 5);
        }

    }

    /**
     * Return a reusable XMLReader from the cache.  If none are available, a new one is created.
     *
     * @param parserClass the String name of the parser.
     *
     * @return XMLReader the parser
     * @exception Exception thrown by createXMLReader method.
     */
    private XMLReader getParserFromCache(String parserClass) throws Exception {

        traceWrite("Entering getParserFromCache()", 4);

        XMLReader parser = null;

        // Only the removal runs under the lock. Creating a new parser happens outside it, so other
        // threads are not held up while a reader is built.
        synchronized (parserCache) {
            if (parserCache.size() > 0) {
                parser = (XMLReader)parserCache.removeFirst();
            }
        }

        if (parser == null) {
            parser = XMLReaderFactory.createXMLReader(parserClass);
        }

        traceWrite("Exiting getParserFromCache()", 4);

        return parser;
    }

    /**
     * Return the XMLReader to the cache of reusable parsers.  If there are too many already in
     * the cache, then it is discarded.
     *
     * @param parser Parser instance to return
     *
     * @exception Exception thrown if there is an error.
     */
    private void returnParserToCache(
        XMLReader parser,
        boolean validating,
        boolean defaultEntityResolverUsed)
        throws Exception {

        traceWrite("Entering returnParserToCache()", 4);

        synchronized (parserCache) {
            // When the cache already holds PARSERCACHEMAXSIZE parsers, this one is neither reset
            // nor kept.
            if (parserCache.size() < PARSERCACHEMAXSIZE) {

                // reset options
                if (validating) {
                    // The three validation features are switched off so that the next user
                    // receives a non-validating parser; parseData switches them back on when
                    // Validation is true. The content, DTD and error handlers are not cleared
                    // here, because parseData sets all three before every parse.
                    try {
                        parser.setFeature(
                                "http://xml.org/sax/features/validation", false);
                        parser.setFeature(
                                "http://apache.org/xml/features/validation/schema", false);
                        parser.setFeature(
                                "http://apache.org/xml/features/validation/schema-full-checking", false);
                    } catch (SAXException e) {
                        // assume that this parser is bogus -- just dicard
                        traceWrite("Warning: Unable to return the parser to the " +
                                "cache.  Exiting returnParserToCache()", 4);
                        // A parser whose features cannot be reset is left out of the cache rather
                        // than handed to a later parse in an unknown state.
                        return;
                    }
                }

                // The flag is false when parseData installed a resolver object on this parser.
                // That resolver refers back to the handler that used it, so it is removed before
                // the parser is shared.
                if (!defaultEntityResolverUsed) {
                    parser.setEntityResolver(null);
                }

                parserCache.addLast(parser);
            }
        }

        traceWrite("Exiting returnParserToCache()", 4);
    }

    /**
     * Parse the incoming data using the parser, generate the appropriate
     * data and events from the parser and pass the relevant events or
     * data to the xmlResolver to create the business object.
     *
     * @param input The Java Reader containing the XML stream.
     * @param parentBO The BusinessObject to contain the data.
     *
     * @exception information about the exception that occured. Most likely
     * from one of the DataHandler sub-classes.
     */
    protected void parseData(Reader input, BusinessObjectInterface parentBO) throws Exception {

        traceWrite("Entering parseData()", 4);

        boolean cached = false;
        XMLReader parser = null;

        String parserName = getOption("Parser");

        // An empty Parser option selects the default parser class, which is taken from and
        // returned to parserCache. Any other class is created fresh for each call and discarded
        // afterwards.
        if (parserName.length() == 0) {
            parserName = DEFAULT_PARSER_NAME;
            cached = true;
        }
        else if (parserName.equals(DEFAULT_PARSER_NAME)) {
            cached = true;
        }

        traceWrite("Using '" + parserName + "' to parse the data.", 4);

        boolean validating = false;
        try {
            if (cached)
                parser = getParserFromCache(parserName);
            else
                parser = XMLReaderFactory.createXMLReader(parserName);

            // The schema features are set together with DTD validation. A parser that does not
            // recognize them throws from setFeature, and that exception leaves parseData.
            if (getOption("Validation").equalsIgnoreCase("true") && parser instanceof XMLReader) {
                validating = true;
                parser.setFeature("http://xml.org/sax/features/validation", true);
                parser.setFeature("http://apache.org/xml/features/validation/schema", true);
                parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
            }

            // Stays true unless a resolver object is installed below. returnParserToCache reads it
            // to decide whether the resolver must be cleared.
            boolean defaultEntityResolverUsed = true;

            // A new XMLResolver for each call receives all content, DTD and error events and fills
            // parentBO.
            XMLResolver resolver = new XMLResolver(parentBO, this);

            // Set the BiDi style used for the metadata
            resolver.setBidiStyle(metaBidiStyle);
            parser.setContentHandler(resolver);
            parser.setDTDHandler(resolver);
            parser.setErrorHandler(resolver);

            CWEntityResolver entityResolver = null;
            // Any failure to obtain a resolver, including an unknown class name with no default
            // loaded, leaves entityResolver null. The parse then continues with no resolver set by
            // this handler.
            String entityResolverName = super.getOption("EntityResolver");
            try {
                entityResolver = getEntityResolverObject(entityResolverName);
                entityResolver.setDataHandler(this);
            } catch(Exception ex) {
                traceWrite("Warning! Error on '" + entityResolverName +
                    "' newInstance. Error message : " +
                     ex.getMessage() +
                    " Default EntityResolver will be used", 5);
            }

            if (entityResolver != null) {
                defaultEntityResolverUsed = false;
                traceWrite("EntityResolver class is set to '" + entityResolverName + "'", 5);
                parser.setEntityResolver(entityResolver);
            }

            try {
                // Pass input source to the parser
                InputSource source = new InputSource(input);

                traceWrite("Starting the parser.", 4);
                parser.parse(source);
            }
            catch (SAXException e) {
                // A SAXException that wraps another exception is unwrapped, so callers see the
                // original cause, such as an exception thrown by XMLResolver while it fills the
                // BO.
                Exception embeddedException;

                traceWrite("Error: SAXException thrown during parse.", 1);
                embeddedException = e.getException();

                if (embeddedException != null)
                    throw embeddedException;

                // A SAXException with neither a wrapped exception nor a message is not rethrown,
                // and the parse is treated as finished.
                String exceptionMsg = e.getMessage();
                if (exceptionMsg != null)
                    throw new Exception(exceptionMsg);
            }

            // if we were pulling the instance from the cache, return it
            if (cached)
                returnParserToCache(parser, validating, defaultEntityResolverUsed);

        }
        catch(Exception e) {
            throw e;
        }

        traceWrite("Exiting parseData()", 4);

    }

    /**
     * Define the events that should be recognized by the parser for the
     * current input stream.
     *
     * @param input Java reader.
     * @return String containing the name of the BusinessObject.
     * @exception MalformedDataException if Data Stream is invalid or incomplete.
     */
    public String getBOName(Reader input)
        throws MalformedDataException, NotImplementedException {
    
        String prefix;
        String name = null;
    
        traceWrite("Entering getBOName()", 4);
    
        // An empty BOPrefix becomes null, so the DOCTYPE name is used without a prefix; this only
        // draws a warning.
        prefix = getOption("BOPrefix");
        traceWrite("BOPrefix option is set to '" + prefix + "'", 5);

        if (prefix == null || prefix.length() == 0) {
            prefix = null;
            traceWrite("Warning: no BOPrefix is specified. Possible configuration error!", 1);
        }

        try
        {
            // first try superclass -- this may throw a not implemented exception
            // if so, we catch it and continue on.
            try {
                // A MalformedDataException from the superclass is rethrown. Any other exception is
                // taken to mean the superclass offers no name.
                name = super.getBOName(input);
            } catch (MalformedDataException e) {
                // this means that something went wrong, so we rethrow it
                throw e;
            }
            catch (Exception e) {
                // this means that one of our stream handling classes
                // does not implement this function -- continue
            }
        
            // if a name was found, return it
            if (name != null && name.length() != 0) {
                traceWrite("Exiting getBOName. Name resolution was done by the super class", 4);
                return name;
            }
            // if not, parse in order to find DOCTYPE of incoming XML stream
            // and return that as the BO name
            else {
            
                traceWrite("Name resolution was done by parsing the DOCTYPE of the incoming xml stream", 4);
    
                // docType is the DOCTYPE in the data -- this should have been
                // parsed already by parseProlog, so if we have it we just
                // return it.
                if(docType != "" && docType != null) {
                    name = docType;
                }

                if (name == null || name.length() == 0) {
                    throw new MalformedDataException("Error: BusinessObject Name " +
                        "cannot be determined from the DOCTYPE in the data sream.");
                }
            
                // if we have a prefix, prepend that to the doctype/bo name, and then return
                if (prefix != null) {
                    // The prefix applies only to a name taken from the DOCTYPE, never to a name
                    // returned by the superclass.
                    name = prefix + "_" + name;
                }
        
                traceWrite("Exiting getBOName with return value = '" + name + "'.", 5);
                return name;
            }
        }
        catch (Exception e) {
            // Every exception leaving this method, including a MalformedDataException thrown
            // above, is rewrapped with only its message.
            throw new MalformedDataException(e.getMessage());
        }
    }

    /**
     * Set the starting stream prologue items such as XML declaration, or the
     * Document Type Declaration data.
     *
     * @param in This is the input stream object.
     * @exception IOException If reading the stream fails.
     */
    protected void parseProlog(Reader in) throws java.io.IOException {

        // Looks ahead without consuming input. Each pass marks the start of the stream, skips what
        // earlier passes already read, reads the next 1000 characters, appends them to buf1 and
        // resets, so the reader is back at the start when the method returns. The mark limit grows
        // by 1000 per pass so the reset stays valid after skip plus read. For example, the third
        // pass marks with limit 3000, skips 2000 and reads characters 2000 to 2999.
        boolean found = false;
        char [] buffer1 = new char [1000];
        StringBuffer buf1 = new StringBuffer (1000);
        int read_amount = 1000;
        int mark = 1000;
        int skip = 0;

        while (!found) {
            in.mark(mark);
            in.skip(skip);
            // The whole 1000-character array is appended even after a short final read. Filling it
            // first means the unused tail is NUL characters rather than text left over from the
            // previous pass.
            Arrays.fill(buffer1, '\0');
            // Reaching end of stream leaves found false and ends the scan. A stream without the
            // searched text is read to its end, with all of it held in the reader's mark buffer
            // and in buf1.
            if (in.read(buffer1, 0, read_amount) == -1) {
                in.reset();
                break;
            }
            buf1.append(buffer1);
            found = searchXMLDecl(buf1);
            skip = mark;
            mark = mark + 1000;
            in.reset();
        }

        if (!found) {
            xmlDecl = "";
            traceWrite("Warning!  Invalid XML document. No XmlDeclaration found.", 5);
        }

        // The DOCTYPE scan starts again from the beginning of the stream, with the same chunking
        // as the declaration scan.
        buf1.setLength(0);
       
        mark = 1000;
        skip = 0;
        found = false;
        while(!found) {
            in.mark(mark);
            in.skip(skip);
            Arrays.fill(buffer1, '\0');
            if ((in.read(buffer1, 0, read_amount)) == -1 ) {
                in.reset();
                break;
            }
            buf1.append(buffer1);
            found = searchEndDoctype(buf1);
            skip = mark;
            mark = mark + 1000;
            in.reset();  
        }

        if (!found) {
            docTypeTag = "";
            traceWrite("Warning!  No DOCTYPE tag found.", 5);
        }

        if (docTypeTag != "") {
            int index = 0;
            
            // docType is the DOCTYPE name: the text before the first '>', space or '['. For
            // example, a docTypeTag of Order SYSTEM "order.dtd" gives "Order". A tag with none of
            // those characters is used whole.
            index = getLowestEndIndex(docTypeTag, 0);
            if (index != -1) {
                docType = docTypeTag.substring(0, index);
            }
            else {
                docType = "";
            }
            
        }
        else {
            docType = "";
        }
        
    }

    public boolean searchXMLDecl(StringBuffer buffer) {
        // find the XML Declaration in the buffered text
         String buf = buffer.toString();
            
        // Takes the text between the first "<?" and the first "?>", without the delimiters. For
        // example, it yields xml version="1.0" from <?xml version="1.0"?>. Whichever processing
        // instruction comes first in the text is the one taken. The result is stored in xmlDecl as
        // a side effect.
        int xmlStart = buf.indexOf("<?");
        int xmlEnd   = buf.indexOf("?>");

        if (xmlStart == -1 || xmlEnd == -1)
            return false;
        if ((xmlStart != -1) 
            && (xmlEnd != -1)
            ) {
            xmlDecl = buf.substring(xmlStart + 2, xmlEnd);
            return true;
        }
        return false;
    }

    public boolean searchEndDoctype (StringBuffer buffer) {
        String buf = buffer.toString();
        int bufLength = buf.length();
       
        int tagStart = buf.indexOf("<!DOCTYPE");
        if (tagStart == -1)
          return false;
        
        // Adding 10 skips "<!DOCTYPE" (9 characters) plus the one separator after it. For the
        // input "<!DOCTYPE Order>", docTypeTag becomes "Order".
        int refPoint = tagStart + 10;
        // refPoint = after <!DOCTYPE
        int lastIndex = buf.indexOf('>', refPoint);
        if (lastIndex == -1)
            return false;
        // A '[' before the first '>' starts an internal subset, whose declarations contain '>'
        // characters of their own. In that case the tag ends at the first '>' after the first ']'.
        // Every false return means the closing text has not been read yet, so parseProlog reads
        // another chunk and calls again.
        int firstInterIndex = buf.indexOf('[', refPoint);
        if (firstInterIndex == -1 || (firstInterIndex > lastIndex))  {
            docTypeTag = buf.substring(refPoint, lastIndex);
            return true;
        } else {
            lastIndex = buf.indexOf(']', firstInterIndex);
            if (lastIndex == -1)
                return false;
            lastIndex = buf.indexOf('>', lastIndex);
            if (lastIndex == -1)
                return false;
            docTypeTag = buf.substring(refPoint, lastIndex);
            return true;
        } 
    }  

    // Returns the lowest position between the > | [ | white space
    private int getLowestEndIndex(String appText, int startIndex) {
        int[] indices = new int[3];
        // Starting from the string length means that a string containing none of the three
        // characters yields its full length, never -1. Only the space character counts as white
        // space here; a tab or line break after the name does not end it.
        int lowestValue = appText.length();
    
        indices[0] = appText.indexOf('>', startIndex);
        indices[1] = appText.indexOf(' ', startIndex);
        indices[2] = appText.indexOf('[', startIndex);
    
        if (indices[0] != -1 && indices[0] < lowestValue)
            lowestValue = indices[0];
        
        if (indices[1] != -1 && indices[1] < lowestValue)
            lowestValue = indices[1];
        
        if (indices[2] != -1 && indices[2] < lowestValue)
            lowestValue = indices[2];
        
        return lowestValue;
  
    }

  /**
   * Generate a string from the given business object. (We convert the
   * BusinessObject to an XML string -- the application specific information
   * of the business object and its attributes tells what style of XML we
   * should generate.)
   *
   * @param parentBO The business object to translate
   * @param config Configuration classes for this data handler.
   *
   * @return Java.lang.String a string representation of the business object.
   *
   * @exception Exception returned during processing or transforming the data.
   */
    public String getStringFromBO(BusinessObjectInterface parentBO, Object config)
        throws Exception {

        if (parentBO == null) {
            throw new CW_BOFormatException("The top level BusinessObject is NULL!");
        }

        traceWrite("Entering getStringFromBO method for business " +
                "object " + parentBO.getName(), 4);

        // If we have a valid config object, use it
        if (config instanceof BusinessObjectInterface) {
            traceWrite("Using config object to set properties for " +
                       "class com.valredor.DataHandlers.text.xml.", 5);
            setupOptions((BusinessObjectInterface)config);
        }

        boolean useNewLine = false;
        String useNewLineBuff;

        // Setup flag for useNewLine
        useNewLineBuff = super.getOption("UseNewLine");
        // Anything other than a case-insensitive "true" leaves UseNewLine off, including a missing
        // option.
        if((useNewLineBuff != null) && !useNewLineBuff.equals("")) {
            if(useNewLineBuff.equalsIgnoreCase("true")) {
               useNewLine = true;
            }
            else {
               useNewLine = false;
            }
        }
        else {
           useNewLine = false;
        }

        int initialSize;
        // typeToSize is static, so the size learned for a BO name is shared by all handler
        // instances. Hashtable synchronizes each get and put on its own.
        Integer i = (Integer)typeToSize.get(parentBO.getName());
        if(i != null) {
            initialSize = i.intValue();
            traceWrite("Found in typeToSize " + parentBO.getName() + ", size " + initialSize, 4);
        } else {
            initialSize = DEFAULTBUFFERSIZE;
        }

        CharArrayWriter writer = new CharArrayWriter(initialSize);
 
        traceWrite("Property UseNewLine set to: " + useNewLine, 4);
        traceWrite("Property InitialBufferSize set to: " + initialSize, 4);

        String escapeChars = getOption("DefaultEscapeBehavior");

        // Must be set before buildDocument, because AttributeAppInfo objects read it as they are
        // built during generation.
        if (escapeChars.equalsIgnoreCase("true")) {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is set to true", 4);
        } else if (escapeChars.equalsIgnoreCase("false")) {
            default_escape_behavior = false;
            traceWrite("Property DefaultEscapeBehavior is set to false", 4);
        } else {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is not set. Will use " +
                       "default value: true." , 4);
        }

        // Generate the entire XML document from this business object
        try {
            buildDocument(parentBO, writer, useNewLine);
        } catch (Exception e){
            throw e;
        }

        int size = writer.size();
        // Stores 5% more than this document's length, so the next document of the same type
        // usually fits without the writer growing. For example, a 2000-character document stores
        // 2100. Each call overwrites the value, so it tracks the latest document rather than the
        // largest.
        int newSize = (int)(size * 1.05);
        typeToSize.put(parentBO.getName(), new Integer(newSize));
        traceWrite("Storing in typeToSize " + parentBO.getName() + ", size " + newSize, 4);

        traceWrite("Exiting getStringFromBO method with string:\n" +
                   writer.toString(), 4);

        return writer.toString();
    }

   /*
    * Return a stream containing the business objects translated to data.
    *
    * @param parentBO the business object to convert into an outbound byte stream
    * @param config Configuration data to modify the standard behavior of this
    *        data handler.
    *
    * @return The translated business object.
    *
    * @exception CW_BOFormatException if the business object is null.
    */
    public InputStream getStreamFromBO(BusinessObjectInterface parentBO, Object config)
        throws Exception {

        if(parentBO == null) {
            throw new CW_BOFormatException("The top level BusinessObject is NULL!");
        }

        traceWrite("Entering getStreamFromBO method for business " +
                   "object " + parentBO.getName(), 4);

        // If we have a valid config object, use it
        if(config instanceof BusinessObjectInterface) {
            traceWrite("Using config object to set properties for " +
                       "class Xworlds.DataHandlers.text.xml.", 5);
            setupOptions((BusinessObjectInterface)config);
        }

        boolean useNewLine = false;
        String useNewLineBuff;

        // Setup flag for useNewLine
        useNewLineBuff = super.getOption("UseNewLine");
        if((useNewLineBuff != null) && !useNewLineBuff.equals("")) {
            if(useNewLineBuff.equalsIgnoreCase("true")) {
               useNewLine = true;
            }
            else {
               useNewLine = false;
            }
        }
        else {
           useNewLine = false;
        }

        int initialSize;
        Integer i = (Integer)typeToSize.get(parentBO.getName());
        if(i != null) {
            initialSize = i.intValue();
            traceWrite("Found in typeToSize " + parentBO.getName() + ", size " + initialSize, 4);
        } else {
            initialSize = DEFAULTBUFFERSIZE;
        }

        CharArrayWriter writer = new CharArrayWriter(initialSize);
 
        traceWrite("Property UseNewLine set to: " + useNewLine, 4);
        traceWrite("Property InitialBufferSize set to: " + initialSize, 4);

        String escapeChars = getOption("DefaultEscapeBehavior");

        if (escapeChars.equalsIgnoreCase("true")) {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is set to true", 4);
        } else if (escapeChars.equalsIgnoreCase("false")) {
            default_escape_behavior = false;
            traceWrite("Property DefaultEscapeBehavior is set to false", 4);
        } else {
            default_escape_behavior = true;
            traceWrite("Property DefaultEscapeBehavior is not set. Will use " +
                       "default value: true." , 4);
        }

        // Generate the entire XML document from this business object
        try {
            buildDocument(parentBO, writer, useNewLine);
        } catch (Exception e){
            throw e;
        }

        int newSize = (int)(writer.size() * 1.05);
        typeToSize.put(parentBO.getName(), new Integer(newSize));
        traceWrite("Storing in typeToSize " + parentBO.getName() + ", size " + newSize, 4);

        traceWrite("Exiting getStringFromBO method with string:\n" +
               writer.toString(), 4);

        InputStream inputStream;
        // Without a configured encoding, the bytes use the platform's default charset.
        if (getEncoding() != null) {
            inputStream = new ByteArrayInputStream(
                writer.toString().getBytes(getEncoding()));
        } else {
            inputStream = new ByteArrayInputStream(
                writer.toString().getBytes());
        }

        return inputStream;
    }

    private static boolean attributeIsPopulatedObject(BusinessObjectInterface parentBO, int attributeIndex)
    throws CxObjectNoSuchAttributeException {
        boolean ret = false;

        // True only for a non-ignored attribute of object type; the value itself is not checked.
        if(parentBO.isIgnore(attributeIndex)) {
            ret = false;
        }
        else if(parentBO.getAttrDesc(attributeIndex).isObjectType()) {
            ret = true;
        }

        return ret;
    }

    private static boolean attributeIsPopulatedPrimitive(BusinessObjectInterface parentBO, int index)
    throws CxObjectNoSuchAttributeException {
        boolean ret = false;

        if(parentBO.isIgnore(index)) {
            ret = false;
        }
        else if(parentBO.getAttrDesc(index).isObjectType()) {
            ret = false;
        }
        else {
            ret = true;
        }
        return ret;
    }

    /**
     * Return true if meta object, false otherwise.
     */
    public static boolean attributeRepresentsMetaObject(BOAppInfo boi, String name)
    {
        boolean ret = false;
    
        // Meta-object attribute names come from cw_mo tokens in the BO's application text.
        if(boi.isCWMO(name)) {
            ret = true;
        }
        return ret;
    }

    private void buildDocument(BusinessObjectInterface parentBO, Writer out, boolean useNewLine)
    throws Exception {
        // xsiCreated is reset once per document, not per element. Within one document, the schema
        // location branches therefore declare xmlns:xsi only before the first xsi: attribute, or
        // not at all after an explicit xsi namespace attribute.
        xsiCreated = false;
        buildDocument(parentBO, new XmlDocumentWriter(out, useNewLine));
    }

    private void buildDocument(BusinessObjectInterface parentBO, XmlDocumentWriter out)
    throws Exception {

        // Iterate across each attribute for this business object
        traceWrite("Entering buildDocument method for business object " +
                   parentBO.getName(), 4);

        int n = parentBO.getAttrCount();
        String boName = parentBO.getName();
        // App info is parsed once per BO name and then reused from appInfo.
        BOAppInfo boi = getBOAppInfoValue(parentBO, boName, n);

        try {

            CxObjectContainerInterface child = null;

            // Do NOT iterate over the last attribute; it is not
            //  included in the generated XML.
            for(int i = 0; i < n - 1; i++) {
                CxObjectAttr attr=parentBO.getAttrDesc(i);
                String name = attr.getName();

                // Meta-object attributes and ignored attributes produce no output. Output follows
                // attribute order. Attribute-type values must come before any child element or
                // text of the same element, or ElementAttributeOutOfOrderException is raised.
                if(!attributeRepresentsMetaObject(boi, name) &&
                    !parentBO.isIgnore(i)) {

                    // Check if you have a child of a child
                    if(parentBO.getAttrDesc(i).isObjectType()) {
                        processObjectAttribute(parentBO, boName, boi, attr, name, n, i, out);
                    }
                    // attribute is not an object (is a primitive)
                    else {
                        processSimpleAttribute(parentBO, boName, boi, attr, name, n, i, out);
                    }
                }
            }
        }
        catch(CxObjectNoSuchAttributeException e) {
            // Rewraps the exception with only its toString text, so its type is not kept.
            throw new Exception("Error accessing attribute for " +
                "business object " + parentBO.getName() + ": " +
                 e.toString());
        }
        catch(Exception e) {
            throw e;
        }

        traceWrite("Exiting buildDocument method for business object " +
                   parentBO.getName(), 4);
    }

    private void processObjectAttribute(BusinessObjectInterface parentBO, String boName, BOAppInfo boi, CxObjectAttr attr, String name, int n, int i, XmlDocumentWriter out)
    throws Exception {

        AttributeAppInfo attrAppinfo = getAttributeAppInfoValue(boName, n , i, attr);

        String strName = new String(attrAppinfo.tagName);

        String ns = attrAppinfo.tagNS;
        int elementHasNS = 0; // false
        String prefix = "";
        String namespace = "";

        // A namespace is used when the attribute has its own namespace, or when qualified form is
        // set at BO level (elem_fd) or at attribute level. The attribute's namespace takes
        // precedence over the BO's target_ns.
        if (ns != null || boi.elemFD || attrAppinfo.fd) {
            elementHasNS = 1; // true
            if (ns != null) {
                prefix = getNSPrefix(ns);
                namespace = ns;
            }
            else if (boi.tagNS != null) {
                prefix = getNSPrefix(boi.tagNS);
                namespace = boi.tagNS;
            }
        }
        
        int attrType = attrAppinfo.type;
        boolean isElement = attrAppinfo.isElement;

        // Check if child is a collection
        if(attr.isMultipleCard()) {
            CxObjectContainerInterface children =
                (CxObjectContainerInterface) parentBO.getAttrValue(i);

            traceWrite("BuildDocument found child object with " +
                children.getObjectCount() +
                " instance(s) of BO " + parentBO.getName() + " attribute " +
                 parentBO.getAttrDesc(i).getTypeName(), 5);

            int size = children.getObjectCount();

            // check for array syntax
            if (strName.indexOf('(') != -1)
                isElement = false;

            for (int j = 0; j < size; j++) {

                // Get the child
                BusinessObjectInterface child = children.getBusinessObject(j);


                if(isElement) {
                // PreformBiDi
                     if(j == 0 && metaBidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
                           strName = CwBiDiEngine.BiDiStringTransformation(strName,
                                                                bidiDefaultStyle,
                                                                metaBidiStyle);
                       }
                    if (elementHasNS != 0) {
                        out.openElement(prefix + ":" + strName, prefix, namespace);
                    } else {
                        out.openElement(strName, "", "");
                    }
                    if (attrAppinfo.xsiType != null) {
                        out.addElementAttribute("xsi:type", attrAppinfo.xsiType, "", "");
                    }
                }
                // The whole generated content of the child BO, markup included, is placed inside
                // one CDATA section.
                if (attrType == AttributeAppInfo.CDATA_TYPE) {
                    out.addText("<![CDATA[");
                    buildDocument(child, out);
                    out.addText("]]>");
                } else {
                    buildDocument(child, out);
                }
                if (isElement) {// end of isElement
                    out.closeElement();
                }
             }
        }
        //  attribute is not an array.
        else {

            traceWrite("BuildDocument found child object with  "+
            "one instance(s) of BO " + parentBO.getName() + " attribute " +
            parentBO.getAttrDesc(i).getTypeName(), 5);

            BusinessObjectInterface child = (BusinessObjectInterface)parentBO.getAttrValue(i);

            // PreformBiDi
            if(metaBidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
                strName = CwBiDiEngine.BiDiStringTransformation(strName,
                                                                bidiDefaultStyle,
                                                                metaBidiStyle);
            }

            if (isElement) {
                if (elementHasNS != 0) {
                    out.openElement(prefix + ":" + strName, prefix, namespace);
                } else {
                    out.openElement(strName, "", "");
                }
                if (attrAppinfo.xsiType != null) {
                    out.addElementAttribute("xsi:type", attrAppinfo.xsiType, "", "");
                }
            }
            if (attrType == AttributeAppInfo.CDATA_TYPE) {
                out.addText("<![CDATA[");
                buildDocument(child, out);
                out.addText("]]>");
            } else {
                buildDocument(child, out);
            }
            if (isElement) {// end of isElement
                out.closeElement();
            }
        }
    }

    private void processSimpleAttribute(BusinessObjectInterface parentBO, String boName, BOAppInfo boi, CxObjectAttr attr, String name, int n, int i, XmlDocumentWriter out)
    throws Exception {

        traceWrite("Entering method processSimpleAttribute method for " +
                   "business object " + parentBO.getName() +
                   " attribute name: " + parentBO.getAttrDesc(i).getName(), 4);

        AttributeAppInfo attrAppinfo = getAttributeAppInfoValue(boName, n , i, attr);

        int type = attrAppinfo.type;
        String strName = new String(attrAppinfo.tagName);
        boolean escapeType = attrAppinfo.escape;

        // Use "\r\n" after doctype and processing instructions when set to true
        String oldNewLine = System.getProperty("useOldNewLineInXML");
        if (oldNewLine == null) {
            oldNewLine = "false";
        }

        boolean isElement = attrAppinfo.isElement;

        String value;
        String lineSep = System.getProperty("line.separator");

        // Blank values are written as an empty string. Non-blank values are cast to String, so
        // simple attributes must hold String values.
        if(parentBO.isBlank(i)) {
            traceWrite("Found blank value for attribute: " + parentBO.getAttrDesc(i).getTypeName() + " in business object: " + parentBO.getName(), 5);
            value = "";
        } else {
            value = (String)parentBO.getAttrValue(i);
        }

        if (type == AttributeAppInfo.PCDATA_TYPE) {


            traceWrite("Business Object " + parentBO.getName() +
                       " attribute name: " + parentBO.getAttrDesc(i).getName() +
                       " found to be pcdata for element " + strName, 5);

            String ns = attrAppinfo.tagNS;
            int eleHasNs = 0;
            String prefix = "";
            String namespace = "";

            if (ns != null || boi.elemFD || attrAppinfo.fd) {
                eleHasNs = 1;
                if (ns != null) {
                    prefix = getNSPrefix(ns);
                    namespace = ns;
                }
                else if (boi.tagNS != null) {
                    prefix = getNSPrefix(boi.tagNS);
                    namespace = boi.tagNS;
                }
            }

                    // PreformBiDi
            if(metaBidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
                strName = CwBiDiEngine.BiDiStringTransformation(strName,
                                                                bidiDefaultStyle,
                                                                metaBidiStyle);
            }

            if (isElement) {
                if (eleHasNs != 0) {
                    out.openElement(prefix + ":" + strName, prefix, namespace);
                }
                else {
                    out.openElement(strName, "", "");
                }
            }

            if (escapeType) {
                out.addText(addEscapeChars(value));
            }
            else {
                out.addText(value);
            }
            if (isElement) {
                out.closeElement();
            }
        }
        // For values written as attributes of the enclosing element:
        else if(type == AttributeAppInfo.ATTRIBUTE_TYPE) {

            traceWrite("Business Object " + parentBO.getName() +
                       " attribute name: " + parentBO.getAttrDesc(i).getTypeName() +
                       " found to be attribute for BO element.", 5);

            // Attribute-type values are always escaped; the attribute's escape flag applies only
            // to pcdata.
            String pcdata = addAttributeEscapeChars(value);
            String pName;
            String ns = "";
            String prefix = "";
            String namespace = "";
            // With no tag name in the application text, the BO attribute name is used as the XML
            // attribute name.
            if (attrAppinfo.tagName.length != 0) {
                pName = new String(attrAppinfo.tagName);
            }
            else {
                pName = parentBO.getAttrName(i);
            }

            boolean elementHasNS = false;
            ns = attrAppinfo.tagNS;

            // use configured appText to decide whether generate namespace
            if (ns != null) {
                elementHasNS = true;
                prefix = getNSPrefix(ns);
                namespace = ns;
            }
            else if (boi.attrFD || attrAppinfo.fd) {
                elementHasNS = true;
                if (boi.tagNS != null) {
                    prefix = getNSPrefix(boi.tagNS);
                    namespace = boi.tagNS;
                }
            }

            String attrName = pName;

            try {
                if(metaBidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
                      attrName = CwBiDiEngine.BiDiStringTransformation(attrName,
                                                               bidiDefaultStyle,
                                                               metaBidiStyle);
                }
                if (elementHasNS) {
                    out.addElementAttribute(prefix + ":" + attrName, pcdata, prefix, namespace);
                }
                else {
                    out.addElementAttribute(attrName, pcdata, "", "");
                }
            }
            catch (ElementAttributeOutOfOrderException e) {
                throw new Exception("Element attribute found out of order.  " +
                    "Element attributes must be in the BO before " +
                    "sub-elements or data.  Please check BOSpec for " +
                    "BO: " + parentBO.getName());
            }
        }

        else if(type == AttributeAppInfo.XMLNS_TYPE) {
            String attrValue = addAttributeEscapeChars(value);
            String pName = parentBO.getAttrName(i);

            // PreformBiDi
            if(metaBidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
                pName = CwBiDiEngine.BiDiStringTransformation(pName,
                                                              bidiDefaultStyle,
                                                              metaBidiStyle);
            }

            // Records an explicit xsi namespace attribute, so that the schema location branches do
            // not declare xmlns:xsi again.
            if (pName.equals("xsi"))
                xsiCreated = true;
            out.addElementAttribute("xmlns:" + pName, attrValue, "", "");
        }
        else if(type == AttributeAppInfo.DEFAULTNS_TYPE) {
            String attrValue = addAttributeEscapeChars(value);
            String pName = parentBO.getAttrName(i);

            // PreformBiDi
            if(metaBidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
                pName = CwBiDiEngine.BiDiStringTransformation(pName,
                                                              bidiDefaultStyle,
                                                              metaBidiStyle);
            }

            out.addElementAttribute("xmlns", attrValue, "", "");
        }
        else if(type == AttributeAppInfo.SCHEMALOCATION_TYPE) {
            String attrValue = addAttributeEscapeChars(value);
            String pName = parentBO.getAttrName(i);

            // PreformBiDi
            if(metaBidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
                pName = CwBiDiEngine.BiDiStringTransformation(pName,
                                                              bidiDefaultStyle,
                                                              metaBidiStyle);
            }

            // Declares the XML Schema instance namespace before the first xsi: attribute of the
            // document.
            if (!xsiCreated)
                out.addElementAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance", "", "");
            out.addElementAttribute("xsi:" + pName, attrValue, "", "");
            xsiCreated = true;
        }

        else if(type == AttributeAppInfo.NONSLOCATION_TYPE) {
            String attrValue = addAttributeEscapeChars(value);
            String pName = parentBO.getAttrName(i);

            // PreformBiDi
            if(metaBidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
                pName = CwBiDiEngine.BiDiStringTransformation(pName,
                                                              bidiDefaultStyle,
                                                              metaBidiStyle);
            }

            if (!xsiCreated)
                out.addElementAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance", "", "");
            out.addElementAttribute("xsi:" + pName, attrValue, "", "");
            xsiCreated = true;
        }

        // For Comments
        else if(type == AttributeAppInfo.COMMENT_TYPE) {

            traceWrite("Business Object " + parentBO.getName() +
                       " attribute name: " + parentBO.getAttrDesc(i).getName() +
                       " found to be comment.", 5);

            // The comment text is written unescaped, always preceded by a line break.
            out.addText("\n<!-- " + value + " -->");
        }

        // For DOCTYPE Declarations
        else if(type == AttributeAppInfo.DOCTYPE_TYPE) {

            traceWrite("Business Object " + parentBO.getName() +
                       " attribute name: " + parentBO.getAttrDesc(i).getName() +
                       " found to be doctype attribute.", 5);

            // The value holds the declaration without "<!" and ">", trimmed, such as "DOCTYPE
            // Order" as setProlog stores it.
            if(oldNewLine.equalsIgnoreCase("true"))
                out.addText("<!" + value.trim() + ">" + "\r\n");
            else
                out.addText("<!" + value.trim() + ">" + lineSep);
        }

        // For Processing Instructions
        else if(type == AttributeAppInfo.PI_TYPE) {

            traceWrite("Business Object " + parentBO.getName() +
                       " attribute name: " + parentBO.getAttrDesc(i).getName() +
                       " found to be processing instruction.", 5);

            // Empty or white-space-only values write nothing. The value holds the text between
            // "<?" and "?>", in the same form searchXMLDecl stores in xmlDecl.
            if (value.trim().length() > 0) {
                if(oldNewLine.equalsIgnoreCase("true"))
                    out.addText("<?" + value.trim() + "?>" + "\r\n");
                else
                    out.addText("<?" + value.trim() + "?>" + lineSep);
            }
        }

        // For CDATA
        else if(type == AttributeAppInfo.CDATA_TYPE) {
            traceWrite("Business Object " + parentBO.getName() +
                       " attribute name: " + parentBO.getAttrDesc(i).getName() +
                       " found to be cdata for element " + strName, 5);

            String eleName = strName;

            // PreformBiDi
            if(metaBidiStyle.charAt(0) != bidiDefaultStyle.charAt(0)) {
                eleName = CwBiDiEngine.BiDiStringTransformation(eleName,
                                                                bidiDefaultStyle,
                                                                metaBidiStyle);
            }

            // The CDATA element is written by its plain name, without any namespace prefix.
            if (isElement)
                out.openElement(eleName, "", "");
            out.addText("<![CDATA[" + value + "]]>");
            if (isElement) {
              out.closeElement();
            }
        }
        else {
            throw new Exception("Unknown attribute type: " + type + " found in BO " + parentBO.getName() + " during conversion to XML from business object.");
        }
        traceWrite("Exiting method processSimpleAttribute method.", 4);
    }//end of processSimpleAttribute

    /**
     * Null input returns null. Example: a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
     */
    private String addEscapeChars(String text) {

        char c;
        String ret = null;

        if (text == null) {
            return ret;
        }

        StringBuffer escapedBuff = new StringBuffer();
        int length = text.length();

        for (int i = 0; i < length; i++) {
            c = text.charAt(i);

            if (c  == '&') {
                escapedBuff.append(AMPERSAND_ESCAPE_STRING);
            }
            else if (c == '<') {
                escapedBuff.append(LEFTANGLE_ESCAPE_STRING);
            }
            else if (c == '>') {
                escapedBuff.append(RIGHTANGLE_ESCAPE_STRING);
            }
            else if (c == '"') {
                escapedBuff.append(DOUBLEQUOTE_ESCAPE_STRING);
            }
            else if (c == '\'') {
                escapedBuff.append(SINGLEQUOTE_ESCAPE_STRING);
            }
            else {
                escapedBuff.append(c);
            }
        }

        ret = escapedBuff.toString();
        return ret;

    }

    /**
     * Escapes the same five characters as addEscapeChars; null input returns null.
     */
    private String addAttributeEscapeChars(String text) {

        char c;
        String ret = null;

        if (text == null) {
            return ret;
        }

        StringBuffer escapedBuff = new StringBuffer();
        int length = text.length();

        for (int i = 0; i < length; i++) {
            c = text.charAt(i);

            if (c  == '&') {
                escapedBuff.append(AMPERSAND_ESCAPE_STRING);
            }
            else if(c == '<') {
                escapedBuff.append(LEFTANGLE_ESCAPE_STRING);
            }
            else if(c == '>') {
                escapedBuff.append(RIGHTANGLE_ESCAPE_STRING);
            }
            else if(c == '"') {
                escapedBuff.append(DOUBLEQUOTE_ESCAPE_STRING);
            }
            else if(c == '\'') {
                escapedBuff.append(SINGLEQUOTE_ESCAPE_STRING);
            }
            else {
                escapedBuff.append(c);
            }
        }

        ret = escapedBuff.toString();
        return ret;
    }

    /**
     * Streams elements straight to the Writer. After openElement the begin tag is left open, so
     * attributes can still be appended. It is closed by the next text, child element or
     * closeElement. _elementNSStack holds every prefix in scope at the current depth.
     */
    public static class XmlDocumentWriter {
        private Writer _out;
        private boolean _useNewLineFlag = false;
        private Stack _elementStack = new Stack();
        private Stack _elementNSStack = new Stack();
        // the size of _elementNSStack before each open element, its attributes' prefixes included
        private Stack _elementNSSizeStack = new Stack();
        private boolean _beginTagOpen = false;
        private String lineSeparator;

        public XmlDocumentWriter(Writer out, boolean useNewLine) {
            lineSeparator = System.getProperty("line.separator");
            _out = out;
            _useNewLineFlag = useNewLine;
        }

        public XmlDocumentWriter openElement(String name, String prefix, String ns)
        throws IOException {
            //Close the previous begin tag (if apropos) to ensure that we are
            // in a clean state to continue
            closeBeginTag();

            _elementStack.push(name);
            // Records the prefix count before this element so that closeElement can drop the
            // prefixes declared by this element and by its attributes, and no others.
            _elementNSSizeStack.push(new Integer(_elementNSStack.size()));
            openBeginTag();

            try {
                // xmlns:prefix is declared only when the prefix is not already in scope from an
                // ancestor. The empty prefix is pushed without any declaration, so unqualified
                // elements never write xmlns attributes.
                if(!_elementNSStack.contains(prefix)) {
                    if(prefix != "") {
                        addElementAttribute("xmlns:" + prefix, ns, "", "");
                    }
                    _elementNSStack.push(prefix);
                }
                else {
                    _elementNSStack.push(prefix);
                }
            }
            catch(ElementAttributeOutOfOrderException e) {
                // Not expected here, since the begin tag was just opened
            }
            return this;
        }

        private static void writeIndent(Writer out, int indent) throws IOException {
            for (int i = 0; i < indent; i++) {
                out.write('\t');
            }
        }

        private void openBeginTag() throws IOException {
            _out.write('<');
            _out.write((String) _elementStack.peek());
            _beginTagOpen = true;
        }

        private void closeBeginTag() throws IOException {
            if(!_beginTagOpen) {
                return;
            }
            if (XmlDocumentWriter.this._useNewLineFlag) {
                _out.write('>');
                _out.write(lineSeparator);
            }
            else {
                _out.write('>');
            }
            _beginTagOpen = false;
        }

        public XmlDocumentWriter closeElement() throws IOException {
            // An element with no text and no children is written self-closed, for example <a/>.
            if (_beginTagOpen) {
                if (XmlDocumentWriter.this._useNewLineFlag) {
                    _out.write("/>" + lineSeparator);
                }
                else {
                    _out.write("/>");
                }
                _beginTagOpen = false;
            }
            else {
                if (XmlDocumentWriter.this._useNewLineFlag) {
                    _out.write("</" + (String) _elementStack.peek() + ">" + lineSeparator);
                }
                else {
                    _out.write("</" + (String) _elementStack.peek() + ">");
                }
            }
            _elementStack.pop();
            _elementNSStack.setSize(((Integer) _elementNSSizeStack.pop()).intValue());

            return this;
        }

        public XmlDocumentWriter addElementAttribute(String name, String value, String prefix, String ns)
        throws ElementAttributeOutOfOrderException, IOException {
            // Attributes are only accepted while the begin tag is open. Once text or a child
            // element has been written for this element, the exception is raised.
            // processSimpleAttribute turns it into a message about attribute order in the BO.
            if(!_beginTagOpen) {
                throw new ElementAttributeOutOfOrderException(name);
            }

            if (prefix != "") {
                if (!_elementNSStack.contains(prefix) &&
                    !ns.equalsIgnoreCase("http://www.w3.org/XML/1998/namespace")) {
                    addElementAttribute("xmlns:" + prefix, ns, "", "");
                    _elementNSStack.push(prefix);
                }
                _out.write(" " + name + "=\"" + value + "\"");
            }
            else {
                _out.write(" " + name + "=\"" + value + "\"");
            }

            return this;
        }

        public XmlDocumentWriter addText(String text) throws IOException {
            // Writing text closes the pending begin tag. With UseNewLine set, a line separator
            // follows every piece of text and so becomes part of the element content.
            closeBeginTag();
            _out.write(text);
            if (XmlDocumentWriter.this._useNewLineFlag) {
                _out.write(lineSeparator);
            }
            return this;
        }

    } //End class XmlDocumentWriter

    private static class ElementAttributeOutOfOrderException
    extends Exception {
        public ElementAttributeOutOfOrderException() {
           super();
        }

        public ElementAttributeOutOfOrderException(String s) {
          super(s);
        }
    }

    /**
     * Parsed form of a BO's application text, built once per BO name and cached in appInfo.
     * appInfos is filled lazily, one index at a time, by getAttributeAppInfoValue.
     */
    private class BOAppInfo {
        public AttributeAppInfo [] appInfos;
        public HashMap cwmoAttributes;
        public char[] tagName = new char[0];
        public String tagNS;
        public int attributeCount;
        boolean elemFD;
        boolean attrFD;

        public BOAppInfo(BusinessObjectInterface bo, String boName, int attributeCount) throws CW_BOFormatException {
            this.attributeCount = attributeCount;
            appInfos = new AttributeAppInfo[attributeCount];
            cwmoAttributes = new HashMap(7, (float) 0.60);
            // An empty application text leaves the defaults in place: an empty tagName, a null
            // tagNS, and both form flags false.
            char[] bad = bo.getAppText().toCharArray();
            if (bad.length > 0)
                parseBOAppInfo(bad, boName);
        }

        public boolean isCWMO(String attrName) {
            return cwmoAttributes.containsKey(attrName);
        }

        public AttributeAppInfo addAttributeAppInfo(int i, char[] bad) throws CW_BOFormatException {
            AttributeAppInfo ai = new AttributeAppInfo(bad);
            appInfos[i] = ai;
            return ai;
        }

        public AttributeAppInfo getAttributeAppInfo(int i) {
            return appInfos[i];
        }

        private void parseBOAppInfo(char[] boad, String boName) throws CW_BOFormatException {
            final int length = boad.length;
            int end;
            // Tokens are separated by ';'. An empty token, such as a leading ';' or ";;", throws.
            // A single trailing ';' is accepted because the loop ends at the array length.
            // Example: "Order;target_ns=A;elem_fd=qualified".
            for (int start = 0; start < length; start = end + 1) {
                end = start;
                while (end < length && boad[end] != ';')
                    ++end;
                if (end == start)
                    throw new CW_BOFormatException("Invalid BO app info in BO '" + boName + "', empty token.");

                // split the token at '=' into name and value
                int eq = start;
                while (eq < end && boad[eq] != '=')
                    ++eq;
                if (eq == end) { // it is fully tagname without '='
                    tagName = new char[end - start];
                    System.arraycopy(boad, start, tagName, 0, tagName.length);
                }
                else {
                    int len1 = eq - start;
                    int len2 = end - eq - 1;

                    // Any name beginning with "cw_mo" marks its value as the name of a meta-object
                    // attribute. buildDocument skips such attributes.
                    if (boad[start] == 'c' &&
                        boad[start + 1] == 'w' &&
                        boad[start + 2] == '_' &&
                        boad[start + 3] == 'm' &&
                        boad[start + 4] == 'o') {
                        cwmoAttributes.put(new String(boad, eq + 1, end - eq - 1), null);
                    }
                    else if (len1 == 9 &&
                        boad[start] == 't' &&
                        boad[start + 1] == 'a' &&
                        boad[start + 2] == 'r' &&
                        boad[start + 3] == 'g' &&
                        boad[start + 4] == 'e' &&
                        boad[start + 5] == 't' &&
                        boad[start + 6] == '_' &&
                        boad[start + 7] == 'n' &&
                        boad[start + 8] == 's') {
                        char[] temp = new char[len2];
                        System.arraycopy(boad, eq+1, temp, 0, temp.length);
                        tagNS = new String (temp);
                    }
                    else if (len1 == 7 &&
                        boad[start] == 'e' && boad[start + 1] == 'l' &&
                        boad[start + 2] == 'e' && boad[start + 3] == 'm' &&
                        boad[start + 4] == '_' && boad[start + 5] == 'f' &&
                        boad[start + 6] == 'd') {
                        // Only the exact value "qualified" sets the flag. Every other value,
                        // "unqualified" included, leaves it false.
                        if (len2 == 9 && boad[eq + 1] == 'q' &&
                            boad[eq + 2] == 'u' && boad[eq + 3] == 'a' &&
                            boad[eq + 4] == 'l' && boad[eq + 5] == 'i' &&
                            boad[eq + 6] == 'f' && boad[eq + 7] == 'i' &&
                            boad[eq + 8] == 'e' && boad[eq + 9] == 'd') {
                            elemFD = true;
                        }
                        else if (len2 == 11 && boad[eq + 1] == 'u' &&
                            boad[eq + 2] == 'n' && boad[eq + 3] == 'q' &&
                            boad[eq + 4] == 'u' && boad[eq + 5] == 'a' &&
                            boad[eq + 6] == 'l' && boad[eq + 7] == 'i' &&
                            boad[eq + 8] == 'f' && boad[eq + 9] == 'i' &&
                            boad[eq + 10] == 'e' && boad[eq + 11] == 'd') {
                            elemFD = false;
                        }
                        else
                            elemFD = false;
                    }
                    else if (len1 == 7 && boad[start] == 'a' &&
                        boad[start + 1] == 't' && boad[start + 2] == 't' &&
                        boad[start + 3] == 'r' && boad[start + 4] == '_' &&
                        boad[start + 5] == 'f' && boad[start + 6] == 'd') {
                        if (len2 == 9 && boad[eq + 1] == 'q' &&
                            boad[eq + 2] == 'u' && boad[eq + 3] == 'a' &&
                            boad[eq + 4] == 'l' && boad[eq + 5] == 'i' &&
                            boad[eq + 6] == 'f' && boad[eq + 7] == 'i' &&
                            boad[eq + 8] == 'e' && boad[eq + 9] == 'd') {
                            attrFD = true;
                        }
                        else if (len2 == 11 && boad[eq + 1] == 'u' &&
                            boad[eq + 2] == 'n' && boad[eq + 3] == 'q' &&
                            boad[eq + 4] == 'u' && boad[eq + 5] == 'a' &&
                            boad[eq + 6] == 'l' && boad[eq + 7] == 'i' &&
                            boad[eq + 8] == 'f' && boad[eq + 9] == 'i' &&
                            boad[eq + 10] == 'e' && boad[eq + 11] == 'd') {
                            attrFD = false;
                        }
                        else
                            attrFD = false;
                    }
                }
            }
        }
    }

    private BOAppInfo getBOAppInfoValue(BusinessObjectInterface bo, String boName, int attributeCount)
    throws CW_BOFormatException {
        // The cache is keyed only by BO name. The attribute count and application text of the
        // first BO seen with a name are kept for all later BOs with that name.
        BOAppInfo bai = (BOAppInfo) appInfo.get(boName);
        if (bai == null) {
            bai = new BOAppInfo(bo, boName, attributeCount);
            appInfo.put(boName, bai);
        }

        return bai;
    }

    /**
     * Parsed form of one attribute's application text. Defaults: the escape flag copied from
     * default_escape_behavior, type pcdata, an empty tag name, and isElement false. An attribute
     * whose text has no tag name, elem_name or other name token is therefore written without an
     * element of its own.
     */
    private class AttributeAppInfo {
        // Kinds of XML content an attribute can be written as.
        public static final int PCDATA_TYPE = 0;
        public static final int CDATA_TYPE = 1;
        public static final int PI_TYPE = 2;
        public static final int COMMENT_TYPE = 3;
        public static final int DOCTYPE_TYPE = 4;
        public static final int ATTRIBUTE_TYPE = 5;
        public static final int XMLNS_TYPE = 6;
        public static final int DEFAULTNS_TYPE = 7;
        public static final int SCHEMALOCATION_TYPE = 8;
        public static final int NONSLOCATION_TYPE = 9;

        public int type;
        public int attributeIndex;
        public boolean escape;
        public char[] tagName;
        public boolean isElement;
        public boolean fd;
        public String tagNS;
        public String xsiType;


        public AttributeAppInfo(char[] ad) throws CW_BOFormatException {
            escape = default_escape_behavior;
            tagName = new char[0];
            type = PCDATA_TYPE;
            parseAppInfo(ad);
        }

        public boolean isElement() {
            if (tagName.length > 4 && tagName[0] == 'n' && tagName[1] == 'o' && tagName[2] == 't' &&
                tagName[3] == 'a' && tagName[4] == 'g')
                return false;
            return true;
        }

        private void parseAppInfo(char[] attrad) throws CW_BOFormatException {
            final int length = attrad.length;
            int end;
            for (int start = 0; start < length; start = end + 1) {
                end = start;
                while (end < length && attrad[end] != ';')
                    ++end;
                if (end == start)
                    throw new CW_BOFormatException("Invalid attribute text, empty token.");

                // split the token at '=' into name and value
                int eq = start;
                while (eq < end && attrad[eq] != '=')
                    ++eq;
                // A token without '=' is either "notag", which turns the element off, or the tag
                // name. Later tokens override earlier ones: "Item;notag" keeps tagName "Item" but
                // leaves isElement false.
                if (eq == end) { // it is fully tagname without '='
                    int len = eq - start;
                    if (len == 5 && attrad[start] == 'n' && attrad[start + 1] == 'o' &&
                        attrad[start + 2] == 't' &&
                        attrad[start + 3] == 'a' &&
                        attrad[start + 4] == 'g') {
                        isElement = false;
                    }
                    else {
                        tagName = new char[end - start];
                        System.arraycopy(attrad, start, tagName, 0, tagName.length);
                        isElement = true;
                    }
                }
                else {
                    int len1 = eq - start;
                    int len2 = end - eq - 1;
                    String token = new String(attrad, start, len1);
                    // Type values are matched exactly and case-sensitively. Any other value
                    // rejects the whole text, and the full text is quoted in the message.
                    if (len1 == 4 && attrad[start] == 't' &&
                        attrad[start + 1] == 'y' && attrad[start + 2] == 'p' &&
                        attrad[start + 3] == 'e') {
                        if (len2 == 6 && attrad[eq+1] == 'p' &&
                            attrad[eq+2] == 'c' && attrad[eq+3] == 'd' &&
                            attrad[eq+4] == 'a' && attrad[eq+5] == 't' &&
                            attrad[eq+6] == 'a') {
                            type = 0;
                        }
                        else if (len2 == 9 && attrad[eq+1] == 'a' &&
                            attrad[eq+2] == 't' && attrad[eq+3] == 't' &&
                            attrad[eq+4] == 'r' && attrad[eq+5] == 'i' &&
                            attrad[eq+6] == 'b' && attrad[eq+7] == 'u' &&
                            attrad[eq+8] == 't' && attrad[eq+9] == 'e') {
                            type = ATTRIBUTE_TYPE;
                        }
                        else if (len2 == 7 && attrad[eq+1] == 'c' &&
                            attrad[eq+2] == 'o' && attrad[eq+3] == 'm' &&
                            attrad[eq+4] == 'm' && attrad[eq+5] == 'e' &&
                            attrad[eq+6] == 'n' && attrad[eq+7] == 't') {
                            type = COMMENT_TYPE;
                        }
                        else if (len2 == 2 && attrad[eq+1] == 'p' &&
                            attrad[eq+2] == 'i') {
                            type = PI_TYPE;
                        }
                        else if (len2 == 7 && attrad[eq+1] == 'd' &&
                            attrad[eq+2] == 'o' && attrad[eq+3] == 'c' &&
                            attrad[eq+4] == 't' && attrad[eq+5] == 'y' &&
                            attrad[eq+6] == 'p' && attrad[eq+7] == 'e') {
                            type = DOCTYPE_TYPE;
                        }
                        else if (len2 == 5 && attrad[eq+1] == 'c' &&
                            attrad[eq+2] == 'd' && attrad[eq+3] == 'a' &&
                            attrad[eq+4] == 't' && attrad[eq+5] == 'a') {
                            type = CDATA_TYPE;
                        }
                        else if (len2 == 5 && attrad[eq + 1] == 'x' &&
                            attrad[eq + 2] == 'm' && attrad[eq + 3] == 'l' &&
                            attrad[eq + 4] == 'n' && attrad[eq + 5] == 's') {
                            type = XMLNS_TYPE;
                        }
                        else if (len2 == 9 && attrad[eq + 1] == 'd' &&
                            attrad[eq + 2] == 'e' && attrad[eq + 3] == 'f' &&
                            attrad[eq + 4] == 'a' && attrad[eq + 5] == 'u' &&
                            attrad[eq + 6] == 'l' && attrad[eq + 7] == 't' &&
                            attrad[eq + 8] == 'N' && attrad[eq + 9] == 'S') {
                            type = DEFAULTNS_TYPE;
                        }
                        else if (len2 == 17 && attrad[eq + 1] == 'x' &&
                            attrad[eq + 2] == 's' && attrad[eq + 3] == 'i' &&
                            attrad[eq + 4] == 's' && attrad[eq + 5] == 'c' &&
                            attrad[eq + 6] == 'h' && attrad[eq + 7] == 'e' &&
                            attrad[eq + 8] == 'm' && attrad[eq + 9] == 'a' &&
                            attrad[eq + 10] == 'l' && attrad[eq + 11] == 'o' &&
                            attrad[eq + 12] == 'c' && attrad[eq + 13] == 'a' &&
                            attrad[eq + 14] == 't' && attrad[eq + 15] == 'i' &&
                            attrad[eq + 16] == 'o' && attrad[eq + 17] == 'n') {
                            type = SCHEMALOCATION_TYPE;
                        }
                        else if (len2 == 15 && attrad[eq + 1] == 'x' &&
                            attrad[eq + 2] == 's' && attrad[eq + 3] == 'i' &&
                            attrad[eq + 4] == 'n' && attrad[eq + 5] == 'o' &&
                            attrad[eq + 6] == 'N' && attrad[eq + 7] == 'S' &&
                            attrad[eq + 8] == 'l' && attrad[eq + 9] == 'o' &&
                            attrad[eq + 10] == 'c' && attrad[eq + 11] == 'a' &&
                            attrad[eq + 12] == 't' && attrad[eq + 13] == 'i' &&
                            attrad[eq + 14] == 'o' && attrad[eq + 15] == 'n') {
                            type = NONSLOCATION_TYPE;
                        }
                        else {
                            throw new CW_BOFormatException("Invalid value of " +
                                "type in Attribute App-Specific text: " +
                                new String(attrad));
                        }
                        // end of type determination part.
                    }
                    else if (len1 == 6 && attrad[start] == 'e' && attrad[start + 1] == 's' &&
                             attrad[start + 2] == 'c' &&
                             attrad[start + 3] == 'a' &&
                             attrad[start + 4] == 'p' &&
                             attrad[start + 5] == 'e') {
                        // Any escape value other than exactly "true" or "false" falls back to
                        // default_escape_behavior as it stood when this object was built.
                        if (len2 == 4 && attrad[eq + 1] == 't' && attrad[eq+ 2] == 'r' && attrad[eq+3] == 'u' && attrad[eq+4] == 'e')
                            escape = true;
                        else if (len2 == 5 && attrad[eq+1] == 'f' && attrad[eq+2] == 'a' && attrad[eq+3] == 'l' && attrad[eq+4] == 's' && attrad[eq+5] == 'e')
                            escape = false;
                        else   // Set to default escape behavior
                            escape = default_escape_behavior;
                    }
                    else if (len1 == 9 && attrad[start] == 'e' && attrad[start + 1] == 'l' &&
                             attrad[start + 2] == 'e' &&
                             attrad[start + 3] == 'm' &&
                             attrad[start + 4] == '_' &&
                             attrad[start + 5] == 'n' &&
                             attrad[start + 6] == 'a' &&
                             attrad[start + 7] == 'm' &&
                             attrad[start + 8] == 'e') {
                        tagName = new char[len2];
                        System.arraycopy(attrad, eq + 1, tagName, 0, tagName.length);
                        isElement = true;
                    }
                    else if (len1 == 7 && attrad[start] == 'e' && attrad[start + 1] == 'l' &&
                             attrad[start + 2] == 'e' && attrad[start + 3] == 'm' &&
                             attrad[start + 4] == '_' && attrad[start + 5] == 'n' &&
                             attrad[start + 6] == 's') {
                        char[] temp = new char[len2];
                        System.arraycopy(attrad, eq + 1, temp, 0, temp.length);
                        tagNS = new String(temp);
                    }
                    else if (len1 == 7 && attrad[start] == 'e' && attrad[start + 1] == 'l' &&
                             attrad[start + 2] == 'e' && attrad[start + 3] == 'm' &&
                             attrad[start + 4] == '_' && attrad[start + 5] == 'f' &&
                              attrad[start + 6] == 'd') {
                        if (len2 == 9 && attrad[eq + 1] == 'q' && attrad[eq+2] == 'u' &&
                             attrad[eq+3] == 'a' && attrad[eq+4] == 'l' && attrad[eq+5] == 'i' &&
                             attrad[eq+6] == 'f' && attrad[eq+7] == 'i' && attrad[eq+8] == 'e' &&
                             attrad[eq+9] == 'd') {
                            fd = true;
                        }
                        else if (len2 == 11 && attrad[eq + 1] == 'u' &&
                             attrad[eq + 2] == 'n' && attrad[eq + 3] == 'q' && attrad[eq + 4] == 'u' &&
                             attrad[eq + 5] == 'a' && attrad[eq + 6] == 'l' && attrad[eq + 7] == 'i' &&
                             attrad[eq + 8] == 'f' && attrad[eq + 9] == 'i' && attrad[eq + 10] == 'e' &&
                             attrad[eq + 11] == 'd') {
                          fd = false;
                        }
                        else
                             fd = false;
                    }
                    else if (len1 == 9 && attrad[start] == 'a' && attrad[start + 1] == 't' &&
                             attrad[start + 2] == 't' && attrad[start + 3] == 'r' &&
                             attrad[start + 4] == '_' && attrad[start + 5] == 'n' &&
                             attrad[start + 6] == 'a' && attrad[start + 7] == 'm' &&
                             attrad[start + 8] == 'e') {
                        // Unlike elem_name, attr_name sets the name without marking the attribute
                        // as an element. Attribute-type values use it as the XML attribute name.
                        tagName = new char[len2];
                        System.arraycopy(attrad, eq + 1, tagName, 0, tagName.length);
                    }
                    else if (len1 == 7 && attrad[start] == 'a' && attrad[start + 1] == 't' && attrad[start + 2] == 't' &&
                             attrad[start + 3] == 'r' && attrad[start + 4] == '_' &&
                             attrad[start + 5] == 'n' && attrad[start + 6] == 's') {
                        char[] temp = new char[len2];
                        System.arraycopy(attrad, eq + 1, temp, 0, temp.length);
                        tagNS = new String(temp);
                    }
                    else if (len1 == 7 && attrad[start] == 'a' && attrad[start + 1] == 't' &&
                             attrad[start + 2] == 't' && attrad[start + 3] == 'r' &&
                             attrad[start + 4] == '_' && attrad[start + 5] == 'f' &&
                             attrad[start + 6] == 'd') {
                        if (len2 == 9 && attrad[eq + 1] == 'q' && attrad[eq+2] == 'u' &&
                            attrad[eq+3] == 'a' && attrad[eq+4] == 'l' && attrad[eq+5] == 'i' &&
                            attrad[eq+6] == 'f' && attrad[eq+7] == 'i' && attrad[eq+8] == 'e' &&
                            attrad[eq+9] == 'd') {
                            fd = true;
                        }
                        else if (len2 == 11 && attrad[eq+1] == 'u' &&
                            attrad[eq+2] == 'n' && attrad[eq+3] == 'q' && attrad[eq+4] == 'u' &&
                            attrad[eq+5] == 'a' && attrad[eq+6] == 'l' && attrad[eq+7] == 'i' &&
                            attrad[eq+8] == 'f' && attrad[eq+9] == 'i' && attrad[eq+10] == 'e' &&
                            attrad[eq+11] == 'd') {
                          fd = false;
                        }
                        else
                            fd = false;
                    }
                    else if (len1 == 7 && attrad[start] == 't' && attrad[start + 1] == 'y' &&
                             attrad[start + 2] == 'p' && attrad[start + 3] == 'e' &&
                             attrad[start + 4] == 'S' && attrad[start + 5] == 'u' &&
                             attrad[start + 6] == 'b') {

                        // typeSub tokens are ignored

                    }
                    else if (len1 == 7 && attrad[start] == 'x' && attrad[start + 1] == 's' &&
                             attrad[start + 2] == 'i' && attrad[start + 3] == 'T' &&
                             attrad[start + 4] == 'y' && attrad[start + 5] == 'p' &&
                             attrad[start + 6] == 'e') {
                        // Written as an xsi:type attribute on the element that
                        // processObjectAttribute opens for a child BO.
                        xsiType = new String(attrad, eq + 1, len2);
                    }
                    else {
                        // Unknown token names reject the attribute's text. At BO level, by
                        // contrast, parseBOAppInfo ignores unknown names.
                        throw new CW_BOFormatException("Invalid attribute App-Specific text, unrecognized token. " + token);
                    }
                }
            }
        }

    } // inner class

    private AttributeAppInfo getAttributeAppInfoValue(String boName, int attrCount, int attributeIndex, CxObjectAttr attr)
    throws CW_BOFormatException {
        BOAppInfo bai = (BOAppInfo) appInfo.get(boName);
        AttributeAppInfo ai;

        // getBOAppInfoValue must already have run for this BO name. buildDocument calls it before
        // processing any attribute.
        if (bai == null) {
            throw new CW_BOFormatException("ASSERT: Unable to locate BO App Info.");
        }

        // The attribute's application text is parsed on first use of an index and kept. The index
        // must be below the attribute count recorded for the first BO of this name.
        ai = bai.getAttributeAppInfo(attributeIndex);

        // build appinfo for this attributeindex and persist the value.
        if(ai == null) {
            ai = bai.addAttributeAppInfo(attributeIndex, attr.getAppText().toCharArray());
        }

        return ai;
    }

    /**
     * Util method that simply sets the encoding info in the XML Declaration.
     */
    private String setEncodingInfo(String decl, String encoding) {

        if (encoding == null || encoding.trim().length() == 0) {
             return decl;
        }

        // if the XML decl passed in is null, or empty, set it to the default values.
        String encodingStr = " encoding=\"" + encoding + "\"";
        if (decl == null || decl.trim().length() == 0) {
            decl = "xml version=\"1.0\"" + encodingStr;
        } else {
            // A declaration without "xml version" is returned unchanged. An empty or null
            // declaration is replaced by a version 1.0 declaration carrying the encoding.
            if (decl.indexOf("xml version") >= 0) {
                if (decl.indexOf("encoding") == -1) {
                    decl +=  encodingStr;
                } else {
                    int first = -1;
                    int last = -1;
                    int subStrEndIndex;

                    // handle case where NO encoding is specified
                    if ( decl.indexOf("encoding") < 0) {
                        return decl;
                    }

                    // locate encoding value and replace it with the same value from encodingStr
                    subStrEndIndex = decl.substring(decl.indexOf("encoding") + 1).indexOf("\"");
                    if(subStrEndIndex < 0) {
                        return decl;
                    }

                    // first is the index of the opening quote of the encoding value, and last is
                    // the index of its closing quote. Worked example: with the declaration xml
                    // version="1.0" encoding="UTF-8" and the encoding ISO-8859-1, "encoding"
                    // starts at 18, first is 27 and last is 33. The result is xml version="1.0"
                    // encoding="ISO-8859-1" followed by a single space.
                    first = subStrEndIndex + decl.indexOf("encoding") + 1;
                    subStrEndIndex = decl.substring(first + 1).indexOf("\"");
                    if ( subStrEndIndex < 0) {
                        return decl;
                    }
                    last = first + subStrEndIndex + 1;
                    decl = decl.substring(0, decl.indexOf("encoding") - 1) + encodingStr + " " + decl.substring(last + 1);
                }
            }
        }

        return decl;
    }

    /**
     * Returns an instance of the EntityResolver class specified in option
     * or configuration.
     *
     * @param className  The name of the EntityResolver class
     *
     * @exception InstantiationException The specified class cannot be instantiated.
     * @exception IllegalAccessException
     *
     * @return An instance of the EntityResolver class.
     */
    private CWEntityResolver getEntityResolverObject(String className)
        throws InstantiationException, IllegalAccessException {

        traceWrite("Entering getEntityResolverObject()", 4);

        Class entityResolverClass = (Class)entityResolverClasses.get(className);
        if (entityResolverClass == null) {
            try {
                entityResolverClass = Class.forName(className);

                entityResolverClasses.put(className, entityResolverClass);
            } catch (ClassNotFoundException e) {
                // An unknown class name falls back to the default resolver. The unknown name is
                // not cached, so each call tries loading it again.
                traceWrite("Warning: bogus entity resolver class name specified. Using " + DEFAULT_ENTITY_RESOLVER_NAME, 4);

                entityResolverClass =
                    (Class)entityResolverClasses.get(DEFAULT_ENTITY_RESOLVER_NAME);

            }
        }

        traceWrite("Exiting getEntityResolverObject()", 4);
        // A new instance is created for every parse, so resolver state is not shared between
        // documents.
        return (CWEntityResolver)entityResolverClass.newInstance();
    }
}
