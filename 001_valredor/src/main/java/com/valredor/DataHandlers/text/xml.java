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
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Stack;

import org.apache.xerces.framework.XMLParser;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserFactory;

/**
 * 
 * This class converts between XML data and Business Objects.
 * 
 */
public class xml extends com.valredor.DataHandlers.DataHandler {

	/**************************************************************************************************************************************/
	/*** Property Initialization and Validation ***/


	private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

	private static final String DEFAULT_ENTITY_RESOLVER_NAME =
		"com.valredor.DataHandlers.xml.DefaultEntityResolver";

	static private final String AMPERSAND_ESCAPE_STRING = "&amp;";
	static private final String LEFTANGLE_ESCAPE_STRING = "&lt;";
	static private final String RIGHTANGLE_ESCAPE_STRING = "&gt;";
	static private final String SINGLEQUOTE_ESCAPE_STRING = "&apos;";
	static private final String DOUBLEQUOTE_ESCAPE_STRING = "&quot;";

	  private static final String ENCODING = "encoding";
	  private static final String BLANK = " ";
	  private static final String EQUALSIGN = "=";
	  private static final String QUOTEMARK = "\"";
	  private static final String DEFAULT_XML_VERSION = "xml version = \"1.0\"";

	  private static final String XML_VERSION = "xml version";
	  
	  private String _useNewLine = "false";
	  private boolean _useNewLineFlag = false;

	  /**
	   * 2048 * 1024 = 2,097,152 characters. This is only the initial capacity of the output
	   * buffer, which still grows beyond it.
	   */
	  private static final int DEFAULTBUFFERSIZE = 2048 * 1024; // pre-set buffer
															 // size
	  private int _bufferSize;
	  private HashMap appInfo; 
	  private String xmlDecl = null;
	  private String docType = null;
	  private String docTypeTag = "";
	
	  /**
	   * Default constructor.
	   */
	  public xml() {
		// UseNewLine is turned on only by "true" in any letter case; any other value leaves line
		// breaks off.
		_useNewLine = getOption("UseNewLine");
		if (_useNewLine.equals("")){		
			_useNewLine =  "false";
			_useNewLineFlag = false;
		} else if(_useNewLine.equalsIgnoreCase("true")){
			_useNewLineFlag = true;
		}
		// A missing, empty or non-numeric InitialBufferSize keeps the default.
		String strBufferSize = getOption("InitialBufferSize");
		_bufferSize = DEFAULTBUFFERSIZE;
		try {
			if ( (strBufferSize != null) && strBufferSize.length() > 0 ){
				_bufferSize = Integer.parseInt(strBufferSize);
			}
		} catch (NumberFormatException nxception ) {
			_bufferSize = DEFAULTBUFFERSIZE;
		}
		 
	    appInfo = new HashMap(17, 0.6f);
	  }


	/**************************************************************************************************************************************/
	/*** getBO related methods ***/

	/**
	 * Parses the XML data from the reader and fills in the given Business Object.
	 * 
	 * @param input where the XML data is coming from
	 * @param BOResult the business object to fill in
	 * @param o the configuration business object:user configuration used to modify data handler behavior
	 * @throws Exception if the data can not be parsed into the BO
	 */
	public void getBO(Reader input, BusinessObjectInterface BOResult, Object o) throws Exception {
		// Options from the config BO are applied before any option is read during parsing.
		if (o instanceof BusinessObjectInterface) {
		  setupOptions((BusinessObjectInterface) o);
		}		
		// parseProlog must run first. It sets xmlDecl and docType, which setProlog reads, and it
		// rewinds the reader so parseData sees the whole document.
		parseProlog(input); 
		setProlog(BOResult);
		parseData(input, BOResult);
		// The handler's locale, when set, is copied onto the filled BO.
		if (BOResult != null && getLocale() != null)
			BOResult.setLocale(getLocale());
		
	}
	
	/**
	 * Parses the XML data from the reader into a new Business Object whose name
	 * is determined by getBOName.
	 * 
	 * @param input where the XML data is coming from
	 * @param o the configuration business object:user configuration used to modify data handler behavior
	 * @return the Business Object
	 * @throws Exception if the BO name can not be determined or the data can not be parsed
	 */
	  public BusinessObjectInterface getBO(Reader input, Object o)
	    throws Exception
	  {
	    traceWrite("Entering getBO()", 4);
	    if (o instanceof BusinessObjectInterface)
	      setupOptions((BusinessObjectInterface) o);   	    
	    parseProlog(input);
	    // The name may come from the DOCTYPE, so this relies on the parseProlog call above.
	    String boname = getBOName(input);
	    if (boname == null || boname.length() == 0)
	      throw new MalformedDataException("Error! Unable to determine the Name of the BusinessObject.");
	    traceWrite("Current BO name is \'" + boname + "\'", 4);
	    BusinessObjectInterface RootBOInput = JavaConnectorUtil.createBusinessObject(boname);
	    setProlog(RootBOInput);
	    parseData(input, RootBOInput);
	    if (getLocale() != null && RootBOInput != null)
	      RootBOInput.setLocale(getLocale());

	    return RootBOInput;
	  }

	  /**
	   * Copies the prolog read by parseProlog into the DocType and XMLDeclaration attributes.
	   * DocType receives the full declaration text, not just the name. A BO lacking these
	   * attributes is only traced, not rejected.
	   */
	  protected void setProlog(BusinessObjectInterface boInput) throws Exception {
	    try {
	      if(docType != "")
	        boInput.setAttrValue("DocType", docTypeTag);
	      if(xmlDecl != "")
	    	boInput.setAttrValue("XMLDeclaration", xmlDecl);
	    }
	    catch(CxObjectNoSuchAttributeException nosuch) {
	      traceWrite("Warning! Prolog population was not complete. Check for the existence of the XmlDeclaration and the DocType attributes. " + nosuch.getMessage(), 5);
	    }
	    catch(CxObjectInvalidAttrException invalid) {
	      traceWrite("Warning! Prolog population was not complete. Check for the existence of the XmlDeclaration and the DocType attributes. " + invalid.getMessage(), 5);
	    }

	  }
	
	/**
	 * reads the input data stream, and fills in the Business Object.
	 * 
	 * @param input Where the data is coming from.
	 * @param boInput user business object that receives the parsed data.
	 */
	  protected void parseData(Reader input, BusinessObjectInterface boInput)
	    throws Exception
	  {

	    traceWrite("Entering parseData()", 4);

	    // Get the parser that was set up on the properties file.
	    String parserName = getOption("Parser");
	    // If a parser name was not specified on the properties file then
	    // use a default parser name.
	    if (parserName.length() == 0)
	    {
	      parserName = DEFAULT_PARSER_NAME;
	    }
		traceWrite("Using '" + parserName + "' to parse the data." , 4);

	    // Create the SAX Parser.
	    SAXParser parser = (SAXParser) ParserFactory.makeParser(parserName);
	    if (getOption("Validation").equalsIgnoreCase("true")) {
	      parser.setFeature("http://xml.org/sax/features/validation",true);
	    }
	    try {
	      // If the parser rejects either feature, this is traced and parsing continues.
	      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (SAXException e) {
	      traceWrite("External entities are left to the entity resolver: " + e.getMessage(), 5);
	    }


	    // Create a XMLResolver object that will handle the various callbacks
	    // that the SAX parser will make as it parses the data.
	    XMLResolver xmlResolver = null;
	   
	    xmlResolver = new XMLResolver(boInput,this);
	   
	    parser.setDocumentHandler(xmlResolver);
	    parser.setDTDHandler(xmlResolver);
	    ((XMLParser)parser).setErrorHandler(xmlResolver);

	    CWEntityResolver resolver;
	    resolver = null;
	    // get EntityResolver class name from object config
	    String strEntityResolver = super.getOption("EntityResolver");

	    // try to load specified class
	    try {
	      // Any failure to load, create or cast the configured class is ignored, and the default
	      // resolver is tried instead.
	      if(strEntityResolver != null && strEntityResolver.length() > 0) {
	        resolver = (CWEntityResolver)Class.forName(strEntityResolver).newInstance();
	        resolver.setDataHandler(this);
	      }
	    }
	    catch(Exception e) {
	    }
	    //use defaut resolver
	    if(resolver == null) {
	      strEntityResolver = DEFAULT_ENTITY_RESOLVER_NAME;
	      try {
	        resolver = (CWEntityResolver)Class.forName(strEntityResolver).newInstance();
	        resolver.setDataHandler(this);
	      }
	      catch(Exception e) {
	        traceWrite("Warning! Error on '" + strEntityResolver + "' newInstance. Error message : " + e.getMessage() + " Default EntitResolver will be used", 5);
	      }
	    }
	    // use resolver
	    if(resolver != null) {
	      // If neither class can be created, no resolver is set on the parser.
	      traceWrite("EntityResolver class is set to '" + strEntityResolver + "'", 5);
	      ((XMLParser)parser).setEntityResolver(resolver);
	    }

	    // Set up the SAX parser to do the conversion.
	    try
	    {
	      InputSource inputSource = new InputSource(input);

	      traceWrite("Starting the parser.", 4);
	      ((XMLParser)parser).parse(inputSource);
	    }
	    catch (SAXException e)
	    {
	      // A SAXException that wraps an exception from the callbacks is unwrapped, so callers see
	      // the original exception.
	      Exception excep = e.getException();
	      traceWrite("Error: SAXException thrown during parse.", 
	          1);
	      if (excep != null)
	      {	    	
	        throw excep;
	      }
	      else
	      {
	        String msg = e.getMessage();
	        if (msg != null){
	          throw new Exception(msg);
	        }
	      }
	    }
	  }
	


	/**
	 * getBOName will try to determine the Business Object's name from the input text stream.
	 * The superclass is asked first; if it can not resolve the name, the DOCTYPE of the
	 * incoming xml stream is used, prefixed with the BOPrefix option when one is set.
	 *
	 * @param input where the text input stream exists.
	 * @return the string representation of the BOName
	 */
	public String getBOName(Reader input) throws MalformedDataException, NotImplementedException
	{
		traceWrite("Entering getBOName()", 4);

		String boName = null;
		// An empty BOPrefix is treated as no prefix.
		String boPrefix = getOption("BOPrefix");
		traceWrite("BOPrefix option is set to \'" + boPrefix + "\'" , 5);

		// if could not determine the BOPrefix, pass a warning message to the connector that the property
		// may be misconfigured.
		if (boPrefix==null || boPrefix.length() == 0) {
			boPrefix = null;
			traceWrite("Warning: no BOPrefix is specified. Possible configuration error!" , 1);
		}
		
		try {
			// call getBOName from superclass
			try {
				// A MalformedDataException from the superclass propagates as it is. Any other
				// failure falls back to the DOCTYPE name.
				boName = super.getBOName(input);
			} catch (MalformedDataException mde) {
				throw mde;
			} catch ( Exception ex ) {
				// eat other exceptions, try to resolve name differently
			}

			if( boName != null  && boName.length() != 0 ) {
				traceWrite("Name resolution was done by the super class", 4);
				return boName;
			}

			traceWrite("Name resolution was done by parsing the DOCTYPE of the incoming xml stream", 4);
			
			if(docType != "" && docType != null)
				boName = docType;

			if (boName == null || boName.length()==0)
				throw new MalformedDataException("Error: BusinessObject Name cannot be determined from the DOCTYPE in the data sream.");
			
			// only names taken from the DOCTYPE get the BOPrefix
			if (boPrefix != null)
				boName = boPrefix + "_" + boName;
			// With BOPrefix "Ord" and DOCTYPE "Order", the result is "Ord_Order".
			traceWrite("getBOName return value = \'" + boName + "\'.", 5);

			return boName;
		}catch(Exception ex) {
			// Every failure, including those thrown above, reaches the caller as a
			// MalformedDataException that carries only the message.
			throw new MalformedDataException(ex.getMessage());
		}
	}

	
	protected void parseProlog(Reader input) throws IOException {  
	    // input contains the stream of xmldata
	    
	    LineNumberReader buffer = new LineNumberReader(input);
	    // The reader must support mark and reset, or mark throws IOException. Only the first 1000
	    // characters are scanned for the prolog, so a declaration or DOCTYPE ending beyond that
	    // point is not found. The reset rewinds the reader so the parser later reads the document
	    // from its first character.
	    input.mark(1000);
	    char[] testPrologChars = new char[1000];
	    buffer.read(testPrologChars, 0, 1000);
	    String testProlog = new String(testPrologChars);
	    input.reset();
	    // end of get prolog to check
	    
	    int contentStart, contentEnd;
	    // contentStart is the <? in xml <?xml....?>
	    contentStart = testProlog.indexOf("<?");
	    // contentEnd is the ?> in xml <?xml....?>
	    contentEnd = testProlog.indexOf("?>");
	    if ((contentStart != -1) && (contentEnd != -1)) {
	      // Takes the text between the first "<?" and the first "?>", so <?xml version="1.0"?>
	      // gives xml version="1.0".
	      xmlDecl = testProlog.substring(contentStart + 2, contentEnd);
	    }
	    else {
	      xmlDecl = "";
	    }

	    // point to the beginning of the doctype <!DOCTYPE
	    contentStart = testProlog.indexOf("<!DOCTYPE");
	    if (contentStart != -1) {
	      // the name starts after "<!DOCTYPE" and one separating character
	      int lowestEndAttrIndex = getLowestEndIndex(testProlog, contentStart + 10);
	      // For <!DOCTYPE Order SYSTEM "o.dtd"> the name is "Order". Tabs and line breaks do not
	      // end the name, and two separating blanks give an empty name.
	      if (lowestEndAttrIndex != -1)
	        docType = testProlog.substring(contentStart + 10, lowestEndAttrIndex);
	      else
	    	docType = "";
	      // the whole declaration, internal subset included, for output
	      int subset = testProlog.indexOf('[', contentStart);
	      int tagEnd = testProlog.indexOf('>', contentStart);
	      // For <!DOCTYPE Order [<!ELEMENT Order ANY>]>, the first '>' lies inside the internal
	      // subset. The end is therefore searched after ']', which gives docTypeTag "DOCTYPE Order
	      // [<!ELEMENT Order ANY>]". The +2 skips "<!".
	      if (subset != -1 && subset < tagEnd)
	      {
	        int subsetEnd = testProlog.indexOf(']', subset);
	        tagEnd = subsetEnd != -1 ? testProlog.indexOf('>', subsetEnd) : -1;
	      }
	      docTypeTag = tagEnd != -1 ? testProlog.substring(contentStart + 2, tagEnd) : "";
	    }
	    else
	      docType = "";
	  }
	  
	  /**
	   * Returns the smallest index at or after fromString that holds '>', ' ' or '[', or -1 when
	   * none occurs. indexOf never returns prolog.length(), so an unchanged length marks "not
	   * found".
	   */
	  private int getLowestEndIndex(String prolog, int fromString) {
	    int[] endToken = new int[3];

	    int length = prolog.length();
	    // first try for index of the '>' token
	    endToken[0] = prolog.indexOf('>', fromString);

	    // now try for the space
	    endToken[1] = prolog.indexOf(' ', fromString);

	    // now a bracket
	    endToken[2] = prolog.indexOf('[', fromString);

	    if(((endToken[0] != -1) && (endToken[0] < length)))
	       length = endToken[0];
	    if(((endToken[1] != -1) && (endToken[1] < length)))
	       length = endToken[1];
	    if(((endToken[2] != -1) && (endToken[2] < length)))
	       length = endToken[2];

	    if(length == prolog.length()) length = -1;
	    return length;
	  }

	  
	  /****************************************************************************************************************************************************/
	  /*** putBO related methods ***/

	  /**
	   * getStringFromBO
	   * @param boInput
	   * Top level object is the one we start at and traverse
	   * down in serializing
	   * 
	   * @return the XML document built from the BO
	   */
	  public String getStringFromBO(BusinessObjectInterface boInput, Object o) throws Exception  {	  	
		if (boInput == null) {
		  throw new CW_BOFormatException("The top level BusinessObject is NULL!");
		}
		CharArrayWriter sw = new CharArrayWriter(_bufferSize);
		traceWrite("Entering getStringFromBO method for business object " + boInput.getName(),4);
		if (o instanceof BusinessObjectInterface) {
			traceWrite("Using config object to set properties for class com.valredor.DataHandlers.text.xml.",5);
			setupOptions((BusinessObjectInterface) o);
		}
		traceWrite("Property UseNewLine set to: " + _useNewLine,4);
		// Output line breaks depend only on _useNewLineFlag, which is set in the constructor.
		_useNewLine = null;
		traceWrite("Property InitialBufferSize set to: " + _bufferSize,4);
		try {
		  buildDocument(boInput, sw);
		} catch (Exception e) {
		  throw e;
		}
		traceWrite("Exiting getStringFromBO method with string:\n"+ sw.toString(),4);
		return sw.toString();
	  } // getStringFromBO BO to String

	  public InputStream getStreamFromBO(BusinessObjectInterface boInput, Object o) throws Exception  {
		
			  if (boInput == null) {
				  throw new CW_BOFormatException("The top level BusinessObject is NULL!");
			  }
			  CharArrayWriter sw = new CharArrayWriter(_bufferSize);
			  traceWrite("Entering getStreamFromBO method for business object " + boInput.getName(),4);
			  if (o instanceof BusinessObjectInterface) {
				  traceWrite("Using config object to set properties for class Xworlds.DataHandlers.text.xml.",5);
				  setupOptions((BusinessObjectInterface) o);
			  }
			  traceWrite("Property UseNewLine set to: " + _useNewLine,4);
			  _useNewLine = null;
			  traceWrite("Property InitialBufferSize set to: " + _bufferSize,4);
			  try {
				  buildDocument(boInput, sw);
			  } catch (Exception e) {
				  throw e;
			  }
			  traceWrite("Exiting getStringFromBO method with string:\n"+ sw.toString(),4);
			  // Bytes use the handler's encoding when set, otherwise the platform default charset.
			  // An unknown encoding name throws UnsupportedEncodingException.
			  if (((DataHandler)this).getEncoding() != null){
				  return new ByteArrayInputStream(sw.toString().getBytes(((DataHandler)this).getEncoding()));
			  }
			  else{
				  return new ByteArrayInputStream(sw.toString().getBytes());
			  }
		  } // getStreamFromBO BO to Stream



	/* An attribute that is not ignored and is of object type is a populated object.
	 */
	private static boolean attributeIsPopulatedObject(BusinessObjectInterface bo, int i) throws CxObjectNoSuchAttributeException {
		return (!bo.isIgnore(i) && bo.getAttrDesc(i).isObjectType());
	}
	
	/* An attribute that is not ignored and is not of object type is a populated primitive.
	 */
	private static boolean attributeIsPopulatedPrimitive(BusinessObjectInterface bo, int i) throws CxObjectNoSuchAttributeException {
		return (!bo.isIgnore(i) && !bo.getAttrDesc(i).isObjectType());
	}
	
	public static boolean attributeRepresentsMetaObject(BOAppInfo boAppInfo, String attrName) {
		if (boAppInfo.isCWMO(attrName))
			return true;
		return false;
	}


	/**
	 * Build an xml document from a BO
	 * @param boInput
	 * @param writer
	 * @throws Exception
	 */
	private void buildDocument(BusinessObjectInterface boInput, Writer writer) throws Exception {
		buildDocument (boInput, new XmlDocumentWriter(writer));
	}
	
/**
   * 
   * 1. Iterate through the attribute definitions
   * 2. For each attribute, if it represents a CW MO, ignore it.
   * 3. Otherwise, if it is an object, call buildDocument on the child object.
   * 4. Otherwise, process the value of the leaf attribute.  
   * @throws Exception 
   * 
   */
	private void buildDocument(BusinessObjectInterface boInput, XmlDocumentWriter writer) throws Exception{
		traceWrite("Entering buildDocument method for business object " + boInput.getName(),4);
		int attrCount = boInput.getAttrCount();
		String buName = boInput.getName();
		BOAppInfo boAppInfo = getBOAppInfoValue(boInput, buName, attrCount);
		try {
		  // each attribute's app text says whether it represents an element,
		  // CDATA, comment, processing instruction, doc type section etc.
		  CxObjectAttr attributeDesc = null;
		  String attrName = null;
		  
		  // the last attribute is not written
		  for (int i = 0; i < attrCount-1; i++) {
			attributeDesc = boInput.getAttrDesc(i);
			attrName = attributeDesc.getName();
			// Meta-object attributes named in the BO app text are skipped before the ignore flag
			// is checked.
			if (attributeRepresentsMetaObject(boAppInfo, attrName))
						continue;
			if (!boInput.isIgnore(i)) {	
			  if (boInput.getAttrDesc(i).isObjectType()) {
		  		processObjectAttribute(boInput,buName,boAppInfo,attributeDesc,attrName,attrCount,i,writer);
			  } else {
		  		processSimpleAttribute(boInput,buName,boAppInfo,attributeDesc,attrName,attrCount,i,writer);
			  }
		  	}
		  }
		} catch (CxObjectNoSuchAttributeException e) {
		  	throw new Exception("Error accessing attribute for business object " + boInput.getName() + ": " + e.toString());
		} catch (Exception e) {
		  	throw e;
		}
		traceWrite("Exiting buildDocument method for business object " + boInput.getName(), 4);
  	}

    /**
   * Common method for handling an attribute defined as an object. 
   * @param boInput the current bo being parsed
   * @param boName name of the BO in boInput
   * @param boAppInfo the app info table for this BO
   * @param attr the attribute descriptor
   * @param attrName name of the attribute
   * @param attrCount number of attributes in this BO
   * @param i the current index into boInput
   * @param writer where to put the data
   * 
   */
  private void processObjectAttribute(BusinessObjectInterface boInput, String boName, BOAppInfo boAppInfo, CxObjectAttr attr, String attrName, int attrCount, int i, XmlDocumentWriter writer) throws Exception {
	  	// Type and wrapping come from the attribute's app text, but the element name comes from
	  	// the child BO's own app text.
	  	AttributeAppInfo aai = getAttributeAppInfoValue(boName, attrCount, i, attr);
 		int attrType = aai.type;
		// This is a local copy, so clearing it below for an empty tag leaves the cached app info
		// unchanged.
		boolean isElement = aai.isElement;
  		if (attr.isMultipleCard()) {
	  		// iterate over array of BOs
	  		CxObjectContainerInterface childBOContainer = (CxObjectContainerInterface)boInput.getAttrValue(i);
			
	  		traceWrite("BuildDocument found child object with " + childBOContainer.getObjectCount() + " instance(s) of BO " + boInput.getName() + " attribute " + boInput.getAttrDesc(i).getTypeName(), 5);
	  		
	  		int boCount = childBOContainer.getObjectCount();
			
			//use first child to determine if we have an element
			String elementName = boCount == 0 ? "" : getBOTagName(childBOContainer.getBusinessObject(0));
			if (elementName.equals(""))
				isElement = false;
			for (int boIndex=0; boIndex < boCount; boIndex++) {
		  		BusinessObjectInterface childBO = childBOContainer.getBusinessObject(boIndex);
		  		if (isElement)
		  			writer.openElement(elementName);
				// Each child's entire serialized output sits inside one CDATA section.
				if (attrType == AttributeAppInfo.CDATA_TYPE) {
					writer.addText("<![CDATA[");
			  		buildDocument(childBO,writer);	
					writer.addText("]]>");
		  		} else
			  		buildDocument(childBO,writer);	
				if (isElement)
		  			writer.closeElement();
		    }
	  }else{
	  		// get single bo and process it
	  		traceWrite("BuildDocument found child object with  one instance(s) of BO " + boInput.getName() + " attribute " + boInput.getAttrDesc(i).getTypeName(), 5);
	  		BusinessObjectInterface childBO = (BusinessObjectInterface)boInput.getAttrValue(i);
			String elementName = getBOTagName(childBO);
			if (elementName.equals(""))
				isElement = false;
			if (isElement)
		  		writer.openElement(elementName);
			if (attrType == AttributeAppInfo.CDATA_TYPE) {
				writer.addText("<![CDATA[");
		  		buildDocument(childBO,writer);	
				writer.addText("]]>");
	  		} else
		  		buildDocument(childBO,writer);	
			if (isElement)
	  			writer.closeElement();
	  }
  	}
	
  /**
   * Common method for handling an attribute defined as a simple string. 
   * @param boInput the current bo being parsed
   * @param boName name of the BO in boInput
   * @param boAppInfo the app info table for this BO
   * @param attr the attribute descriptor
   * @param attrName name of the attribute
   * @param attrCount number of attributes in this BO
   * @param i the current index into boInput
   * @param writer where to put the data
   * @throws Exception 
   * 
   */
  private void processSimpleAttribute(BusinessObjectInterface boInput, String boName, BOAppInfo boAppInfo, CxObjectAttr attr, String attrName, int attrCount, int i, XmlDocumentWriter writer) throws Exception {
	  traceWrite("Entering method processSimpleAttribute method for business object " + boInput.getName() + " attribute name: " + boInput.getAttrDesc(i).getName(), 4);
	  	AttributeAppInfo aai = getAttributeAppInfoValue(boName, attrCount, i, attr);
		int attrType = aai.type;
		String elementName = new String(aai.tagName);
		boolean escape = aai.escape;
		boolean isElement = aai.isElement;
		String value;
		String blank = "";
		 // A blank attribute is written as empty text, so a PCDATA element comes out as
		 // <tag></tag>.
		 if (boInput.isBlank(i)) {
			traceWrite("Found blank value for attribute: " + boInput.getAttrDesc(i).getTypeName() + " in business object: " +boInput.getName(), 5);
			value = blank;
		} else {
			value = (String)boInput.getAttrValue(i);
		}
		if (attrType == AttributeAppInfo.PCDATA_TYPE) {
			traceWrite("Business Object " + boInput.getName() + " attribute name: " + boInput.getAttrDesc(i).getName() + " found to be pcdata for element "+elementName, 5);
			if (isElement)
			{
			  	writer.openElement(elementName);
			}
			if (escape) {
			  	writer.addText(addEscapeChars(value));
			} else {
			  	writer.addText( value);
			}
			if (isElement)
			  	writer.closeElement();
		} else if (attrType == AttributeAppInfo.ATTRIBUTE_TYPE)	{
			traceWrite("Business Object " + boInput.getName() + " attribute name: " + boInput.getAttrDesc(i).getTypeName() + " found to be attribute for BO element.", 5);
			// Element attribute values are always escaped, whatever the escape setting. Their name
			// is the BO attribute name, not the tag from the app text.
			value = addAttributeEscapeChars(value);
			elementName = boInput.getAttrName(i);
			try {
				writer.addElementAttribute(elementName, value);
			}
			catch (ElementAttributeOutOfOrderException e) {
				throw new Exception("Element attribute found out of order.  Element attributes must be in the BO before sub-elements or data.  Please check BOSpec for BO: " + boInput.getName());
			}
		} else if (attrType == AttributeAppInfo.COMMENT_TYPE) {
			traceWrite("Business Object " + boInput.getName() + " attribute name: " + boInput.getAttrDesc(i).getName() + " found to be comment.", 5);
			// Comment text is written without escaping.
			writer.addText("\n<!-- " + value +" -->"); 
		} else if (attrType == AttributeAppInfo.DOCTYPE_TYPE) {
			traceWrite("Business Object " + boInput.getName() + " attribute name: " + boInput.getAttrDesc(i).getName() + " found to be doctype attribute.", 5);
			// Matches the docTypeTag read by parseProlog: "DOCTYPE Order" is written as <!DOCTYPE
			// Order>, always followed by CRLF.
			writer.addText(("<!" + value.trim() + ">\r\n")); 
		}  else if (attrType == AttributeAppInfo.PI_TYPE) {
			traceWrite("Business Object " + boInput.getName() + " attribute name: " + boInput.getAttrDesc(i).getName() + " found to be processing instruction.", 5);
			if (getEncoding() != null)
				value = setEncodingInfo(value);
			// A PI whose value is empty after trimming writes nothing.
			if (value.trim().length() > 0)
				writer.addText("<?" + value.trim() + "?>\r\n");
		} else if (attrType == AttributeAppInfo.CDATA_TYPE) {
			traceWrite("Business Object " + boInput.getName() + " attribute name: " + boInput.getAttrDesc(i).getName() + " found to be cdata for element "+elementName, 5);
			if (isElement)
				writer.openElement(elementName);
			// CDATA text is written without escaping.
			writer.addText("<![CDATA[" + value +"]]>"); 
			if (isElement)
			  	writer.closeElement();
		} else {
			throw new Exception("Unknown attribute type: " + attrType + " found in BO "+boInput.getName() + " during conversion to XML from business object.");
		}
		traceWrite("Exiting method processSimpleAttribute method.", 4);
	}
  
   /**
    * Replaces the & < > ' and " characters of the input with their entity references
    * @param in
    * @return the escaped text
    */
   private String addEscapeChars(String in){
	   // A null input returns null. "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;".
	   if (in == null) {
		   return null; 
	   }
	   int length = in.length();
	   StringBuffer out = new StringBuffer();
	   for (int i=0; i < length; i++) {
		   char c = in.charAt(i);
		   if (c == '&')
			   out.append(AMPERSAND_ESCAPE_STRING);
		   else if (c == '<')
			   out.append(LEFTANGLE_ESCAPE_STRING);
		   else if (c == '>')
			   out.append(RIGHTANGLE_ESCAPE_STRING);
		   else if (c == '\"')
			   out.append(DOUBLEQUOTE_ESCAPE_STRING);
		   else if (c == '\'')
			   out.append(SINGLEQUOTE_ESCAPE_STRING);
		   else
			   out.append(c);
	   }
	   return out.toString();
   }
   
   /**
    * Applies the same five replacements as addEscapeChars; used for element attribute values.
    */
   private String addAttributeEscapeChars(String in){
	   if (in == null) {
		   return null; 
	   }
	   int length = in.length();
	   StringBuffer out = new StringBuffer();
	   for (int i=0; i < length; i++) {
		   char c = in.charAt(i);
		   if (c == '&')
			   out.append(AMPERSAND_ESCAPE_STRING);
		   else if (c == '<')
			   out.append(LEFTANGLE_ESCAPE_STRING);
		   else if (c == '>')
			   out.append(RIGHTANGLE_ESCAPE_STRING);
		   else if (c == '\"')
			   out.append(DOUBLEQUOTE_ESCAPE_STRING);
		   else if (c == '\'')
			   out.append(SINGLEQUOTE_ESCAPE_STRING);
		   else
			   out.append(c);
	   }
	   return out.toString();
   }

   /**
    * Writes elements as a stream. A begin tag is left open ("<name" without '>') so
    * addElementAttribute can still append to it; openElement and addText close it first.
    * openElement("a"), addElementAttribute("id","1"), closeElement() yields <a id="1"/>, while
    * openElement("a"), addText("x"), closeElement() yields <a>x</a>. Values are written as given,
    * so callers escape them.
    */
   public class XmlDocumentWriter {	  
	  private Writer _out;
	  private Stack _elementStack = new Stack();
	  private boolean _beginTagOpen = false;
	  
	  public XmlDocumentWriter (Writer out) {
	    _out = out;
	  }
	  
	  public XmlDocumentWriter openElement (String elementName) throws IOException {
	    closeBeginTag();
	    _elementStack.push(elementName);
	    openBeginTag();
	    return this;
	  }
	  private static void writeIndent (Writer out, int indent) throws IOException{
	    for (int i=0; i < indent; i++) {
	      out.write('\t');
	    }
	  }
	  
	  private void openBeginTag() throws IOException {
	    _out.write('<');
	    _out.write((String)_elementStack.peek());
	    _beginTagOpen = true;
	  }
	  private void closeBeginTag() throws IOException{
	    if (!_beginTagOpen) {
	      return;
	    }  
	    if (_useNewLineFlag) {
			_out.write('>');
			_out.write("\r\n");
		} else 		
	    	_out.write('>');
	    _beginTagOpen = false;
	  }
	  
	  public XmlDocumentWriter closeElement() throws IOException {
	    if (_beginTagOpen) {
	      if (_useNewLineFlag) {
				_out.write("/>\r\n");
			} else 
				_out.write("/>");
	      _beginTagOpen = false;
	    } else {
	    	if (_useNewLineFlag) {
				_out.write( "</" + _elementStack.peek() + ">\r\n");
			} else 
				_out.write( "</" + _elementStack.peek() + ">");
	     }
	    // Each closeElement must match an earlier openElement. On an empty stack, peek throws
	    // EmptyStackException before this pop is reached.
	    _elementStack.pop();
	    return this;
	  }
	  public XmlDocumentWriter addElementAttribute(String name, String value) throws 
	      ElementAttributeOutOfOrderException, IOException {
	    // Attributes are accepted only while the begin tag is still open, that is, before any
	    // child element or text of that element.
	    if (!_beginTagOpen) {
	      throw new ElementAttributeOutOfOrderException(name);
	    }
	    _out.write(" " + name + "=\"" + value + "\"");
	    return this;
	  }
	  public XmlDocumentWriter addText(String text) throws IOException {
	    closeBeginTag();
	    _out.write(text);
		// With UseNewLine on, every text piece is followed by CRLF, and this includes the CDATA
		// start and end markers written around child BOs.
		if (_useNewLineFlag)		
			_out.write("\r\n");
	    return this;
	  }
	}
	
	private static class ElementAttributeOutOfOrderException extends Exception {
	  public ElementAttributeOutOfOrderException(){}
	  public ElementAttributeOutOfOrderException(String attributeName) {
	    super(attributeName);
	  }
	}
	
	/**
	 * Parsed form of an attribute's app text, with tokens separated by ';'.
	 * "Price;type=cdata;escape=true" gives tagName "Price", type CDATA_TYPE, escape true and
	 * isElement true. A tag starting with "notag" turns off the element wrapper. Type and escape
	 * values are case-sensitive, and any escape value other than "true" means false. An empty
	 * token (";;"), an unknown type or an unknown key throws CW_BOFormatException. A trailing ';'
	 * is accepted, and when several tag tokens appear the last one wins.
	 */
	private class AttributeAppInfo {
	  public static final int PCDATA_TYPE = 0; 
	  public static final int CDATA_TYPE = 1;
	  public static final int PI_TYPE = 2;
	  public static final int COMMENT_TYPE = 3;
	  public static final int DOCTYPE_TYPE = 4;
	  public static final int ATTRIBUTE_TYPE = 5;
	  public int type = PCDATA_TYPE;
	  public int attributeIndex;
	  public boolean escape = false;
	  public char[] tagName = {};
	  public boolean isElement;
	  
	  public AttributeAppInfo(char[] attributeAppText) throws CW_BOFormatException {
	    super();
	    parseAppInfo(attributeAppText);
	  }
	  public boolean isElement() {
	    // If the tagName starts with 'notag' then we do not treat it like an element.
	    if (tagName.length > 4 && tagName[0] == 'n' && tagName[1] == 'o'
	        && tagName[2] == 't' && tagName[3] == 'a' && tagName[4] == 'g') {
	      return false;
	    }
	    // If the tagName is anything else then we have a regular element.
	    else {
	      return true;
	    }
	  }    private void parseAppInfo(char[] appInfo) throws CW_BOFormatException {
	    // Tokens:
	    //   <tag name>
	    //   type=<pcdata | cdata | comment | attribute | pi | doctype>
	    //   escape=<true | false>
	    int idx = 0;
	    int len = appInfo.length;
	    for (; idx < len;) {
	      // Find the token deliminator.
	      int semi = idx;
	      for (; semi < len && appInfo[semi] != ';'; ++semi) {
	    	  ;
	      }
	      if (semi == idx) {
	        throw new CW_BOFormatException("Invalid attribute text, empty token.");
	      }
	      // Find the involved equality sign
	      int equals = idx;
	      for (; equals < semi && appInfo[equals] != '='; ++equals) {
	    	  ;
	      }
	      // If there's no equals, the string before the semicolon is the tag
	      // name
	      if (equals == semi) {
	        tagName = new char[semi - idx];
	        System.arraycopy(appInfo, idx, tagName, 0, tagName.length);
	        // Next token
	      }
	      else {
	        // Found a non-text token.  Evaluate it.
	        int tLen = equals - idx;
	        int vLen = semi - equals - 1;
	        if (tLen == 4 && appInfo[idx] == 't' && appInfo[idx + 1] == 'y' && appInfo[idx + 2] == 'p' && appInfo[idx + 3] == 'e') {
	          // Type attribute.  Valid values are:
	          // pcdata, attribute, comment, pi, doctype, cdata
	          if (vLen == 6 && appInfo[equals + 1] == 'p' && appInfo[equals + 2] == 'c' && appInfo[equals + 3] == 'd' && appInfo[equals + 4] == 'a' && appInfo[equals + 5] == 't' && appInfo[equals + 6] == 'a') {
	            type = AttributeAppInfo.PCDATA_TYPE;
	          }
	          else if (vLen == 9 && appInfo[equals + 1] == 'a' && appInfo[equals + 2] == 't' && appInfo[equals + 3] == 't' && appInfo[equals + 4] == 'r' && appInfo[equals + 5] == 'i' && appInfo[equals + 6] == 'b' && appInfo[equals + 7] == 'u' && appInfo[equals + 8] == 't' && appInfo[equals + 9] == 'e') {
	            type = AttributeAppInfo.ATTRIBUTE_TYPE;
	          }
	          else if (vLen == 7 && appInfo[equals + 1] == 'c' && appInfo[equals + 2] == 'o' && appInfo[equals + 3] == 'm' && appInfo[equals + 4] == 'm' && appInfo[equals + 5] == 'e' && appInfo[equals + 6] == 'n' && appInfo[equals + 7] == 't') {
	            type = AttributeAppInfo.COMMENT_TYPE;
	          }
	          else if (vLen == 2 && appInfo[equals + 1] == 'p' && appInfo[equals + 2] == 'i') {
	            type = AttributeAppInfo.PI_TYPE;
	          }
	          else if (vLen == 7 && appInfo[equals + 1] == 'd' && appInfo[equals + 2] == 'o' && appInfo[equals + 3] == 'c' && appInfo[equals + 4] == 't' && appInfo[equals + 5] == 'y' && appInfo[equals + 6] == 'p' && appInfo[equals + 7] == 'e') {
	            type = AttributeAppInfo.DOCTYPE_TYPE;
	          }
	          else if (vLen == 5 && appInfo[equals + 1] == 'c' && appInfo[equals + 2] == 'd' && appInfo[equals + 3] == 'a' && appInfo[equals + 4] == 't' && appInfo[equals + 5] == 'a') {
	            type = AttributeAppInfo.CDATA_TYPE;
	          } else {
	  	        throw new CW_BOFormatException("Invalid attribute text, unknown type.");	        	
	          }
	        } else if (tLen == 6 && appInfo[idx] == 'e' &&
	            appInfo[idx + 1] == 's' && appInfo[idx + 2] == 'c' &&
	            appInfo[idx + 3] == 'a' && appInfo[idx + 4] == 'p' &&
	            appInfo[idx + 5] == 'e') {
	          // Escape attribute.  Valid values are true/false.
	          // Default is false.
	          if (vLen == 4 && appInfo[equals + 1] == 't' &&
	              appInfo[equals + 2] == 'r' && appInfo[equals + 3] == 'u' &&
	              appInfo[equals + 4] == 'e') {
	            escape = true;
	          } else {
	            escape = false;
	          }
	        } else {
	  	      // If we don't understand what we parsed, bail with an exception.
	          throw new CW_BOFormatException("Invalid attribute text, unrecognized token.");
	        }
	      }
	      // Next token.
	      idx = semi + 1;
	    }// End of the for loop over each char in the attribute app info
	    // see if it's an element
	    if (tagName.length > 4 && tagName[0] == 'n' && tagName[1] == 'o'
	        && tagName[2] == 't' && tagName[3] == 'a' && tagName[4] == 'g') {
	      isElement = false;
	    }
	    // If the tagName is anything else then we have a regular element.
	    else {
	      isElement = true;
	    }
	  }
	} //end of AttributeAppInfo

	/**
	 * Parsed form of a BO's own app text: its tag name plus every "cw_mo=<attr>" token.
	 * "Order;cw_mo=MetaData" gives tagName "Order" and skips attribute MetaData on output. Unlike
	 * attribute app text, unknown name=value tokens are ignored here. Empty app text leaves
	 * tagName empty, so children of this BO type are written without a wrapping element.
	 */
	private class BOAppInfo {
	  public int attributeCount;
	  public AttributeAppInfo[] appInfos;
	  public char[] tagName = {};
	  public HashMap cwmoAttributes;
	
	
	
	  public BOAppInfo(BusinessObjectInterface boPrototype, String boName, int attributeCount) throws CW_BOFormatException {
	    super();
	    this.attributeCount = attributeCount;
	    // Sized from the attribute count of the first BO seen with this name. The entries are
	    // filled lazily by index.
	    this.appInfos = new AttributeAppInfo[attributeCount];
	    this.cwmoAttributes = new HashMap(7, 0.6f);
	    char[] appInfo = boPrototype.getAppText().toCharArray();
	    if (appInfo.length > 0) {
	      parseBOAppInfo(appInfo, boName);
	    }
	  }
	  
	  public boolean isCWMO(String attrName) {
	  	return (cwmoAttributes.containsKey(attrName));
	  }
	
	  public AttributeAppInfo addAttributeAppInfo(int attrIndex, char[] appInfo) throws CW_BOFormatException {
	    AttributeAppInfo ai = new AttributeAppInfo(appInfo);
	    appInfos[attrIndex] = ai;
	    return ai;
	  }
	  
	  public AttributeAppInfo getAttributeAppInfo(int attrIndex) {
	  	return appInfos[attrIndex];
	  }
	    
	  private void parseBOAppInfo(char[] appInfo, String boName) throws CW_BOFormatException {
	    // Tokens:
	    //   <tag name>
	    //   cw_mo=<name of a meta-object attribute>
	    // other name=value tokens are skipped
	    int idx = 0;
	    int len = appInfo.length;
	    for (; idx < len;) {
	      // Find the token deliminator.
	      int semi = idx;
	      for (; semi < len && appInfo[semi] != ';'; ++semi) {
	    	  //
	      }
	      if (semi == idx) {
	        throw new CW_BOFormatException("Invalid BO app info in BO '" + boName + "', empty token.");
	      }
	      // Find the involved equality sign
	      int equals = idx;
	      for (; equals < semi && appInfo[equals] != '='; ++equals) {
	    	  //
	      }
	      // If there's no equals, the string before the semicolon is the tag
	      // name
	      if (equals == semi) {
	        tagName = new char[semi - idx];
	        System.arraycopy(appInfo, idx, tagName, 0, tagName.length);
          }
          else {
            // check for CWMO
	        int tLen = equals - idx;
	        // is this a CWMO type ?
	        if (tLen == 5 && 
	                appInfo[idx] == 'c' && 
	                appInfo[idx + 1] == 'w' &&
	                appInfo[idx + 2] == '_' &&
	                appInfo[idx + 3] == 'm' &&
	                appInfo[idx + 4] == 'o') {
	            this.cwmoAttributes.put(new String(appInfo, equals + 1, semi - equals - 1), null);
	        }
          } // string that has equals
        idx = semi + 1;
	  } // end for
	  } //end of parseBOAppInfo
	
	} //end of class BOAppInfo

    private BOAppInfo getBOAppInfoValue(BusinessObjectInterface bo, String boName,int attrCount) throws CW_BOFormatException {
	    // Cached by BO name for the life of the handler. The first BO seen with a given name
	    // therefore fixes its tag name, meta-object list and attribute count for all later
	    // documents.
	    BOAppInfo boai = (BOAppInfo)appInfo.get(boName);
	    if (boai == null) {
	      boai = new BOAppInfo(bo, boName, attrCount);
	      appInfo.put(boName, boai);
	    }
	  	return boai;
	  }

	// the element name of a child BO: the tag part of its app text
	private String getBOTagName(BusinessObjectInterface bo) throws CW_BOFormatException {
		return new String(getBOAppInfoValue(bo, bo.getName(), bo.getAttrCount()).tagName);
	}
    
	/**
	 * Requires that getBOAppInfoValue has already run for boName, which buildDocument does on
	 * entry; otherwise this fails with the ASSERT error. Attribute app text is parsed once per
	 * index and reused afterwards.
	 */
	private AttributeAppInfo getAttributeAppInfoValue(String boName, int attrCount, int index, CxObjectAttr attr) throws CW_BOFormatException {
	  BOAppInfo boai = (BOAppInfo)appInfo.get(boName);
	  if (boai == null) {
	    throw new CW_BOFormatException("ASSERT: Unable to locate BO App Info.");
	  }
	  AttributeAppInfo ai = boai.getAttributeAppInfo(index);
	  if (ai == null) {
	    ai = boai.addAttributeAppInfo(index, attr.getAppText().toCharArray());
	  }
	  return ai;
	}

	/**
	 * Adds the encoding information if doesn't exist, otherwise change it to the value
	 * set by the user
	 * @param strValue
	 */
	private String setEncodingInfo(String strValue) {
		
		// Without an encoding, the value is returned unchanged.
		if (getEncoding() == null || getEncoding().trim().length() == 0 )
			return strValue;
		
		String encName = BLANK + ENCODING + EQUALSIGN + QUOTEMARK + getEncoding()+ QUOTEMARK;

		// With an encoding set and an empty PI value, a declaration is still produced. Encoding
		// UTF-8 gives xml version = "1.0" encoding="UTF-8".
		if (strValue == null || strValue.trim().length() ==0) {
			return DEFAULT_XML_VERSION+ encName;
		} else {
			// Only PI values that contain "xml version" are changed; any other processing
			// instruction passes through as it is.
			if (strValue.indexOf(XML_VERSION) >= 0) {
				//No encoding attribute yet, add it
				if (strValue.indexOf(ENCODING) == -1) {
					//Append name value pair to end of string
					strValue = strValue + encName;
				} else {
					//Replace current encoding attribute			
					int begEncodingIndex = -1;
					int startQuote = -1;
					int endQuote = -1;
					begEncodingIndex = strValue.indexOf(ENCODING);
					if (begEncodingIndex < 0)
						return strValue;
					startQuote=strValue.substring(begEncodingIndex+1).indexOf(QUOTEMARK);
					if ( startQuote < 0)
						return strValue;
					else
						startQuote = begEncodingIndex + startQuote + 1;
					endQuote=strValue.substring(startQuote+1).indexOf(QUOTEMARK);
					if (endQuote < 0)
						return strValue;
	
					// Keeps everything before the blank that precedes "encoding", inserts the new
					// pair, and drops the old quoted value. For example, xml version="1.0"
					// encoding="ISO-8859-1" with encoding UTF-8 becomes xml version="1.0"
					// encoding="UTF-8" followed by a blank, which the trim removes when the PI is
					// written.
					strValue = strValue. substring(0,begEncodingIndex-1) +encName + BLANK + 
							strValue. substring(startQuote+endQuote+1+1);
				}
			}
		}
		
		return strValue;
	}
	
	

}
