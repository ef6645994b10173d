package com.valredor.DataHandlers.message;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;
import com.valredor.DataHandlers.NameHandler;
import com.valredor.DataHandlers.utils.RFC1341Parser;
import com.valredor.DataHandlers.utils.RFC822Parser;
import com.valredor.connectors.utils.ConnectorUtil;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;

/**
 * Data handler implementation for handling notifications of a single Business
 * Object.  This handler assumes the data exists in message/disposition-notification
 * format, optionally wrapped in an HTTP multipart message.
 * <UL>
 * <LI>Supported options:  NameHandlerClass and BOName
 * </UL>
 */
public class disposition_notification extends DataHandler
{
public static final String BOVERB = "Create";

public static final String copyrights =
  "Licensed Material - Property of IBM " +
  "IBM(R) WebSphere(R) Business Integration Adapters, 5724-D17. " +
  "(C) Copyright IBM Corp. 2002 - All Rights Reserved. " +
  "US Government Users Restricted Rights - Use, duplication or disclosure " +
  "restricted by GSA ADP Schedule Contract with IBM Corp.";

public static final String MDN_MIME = "message/disposition-notification";


public BusinessObjectInterface getBO(java.io.Reader reader, Object ao) throws Exception
{
traceWrite("Entering getBO(Reader, Object)",4);
  // Options are refreshed only when ao is a business object; any other ao keeps the options from
  // earlier calls.
  if (ao instanceof BusinessObjectInterface) {
traceWrite("Setting options based on config object attributes",4);
    setupOptions((BusinessObjectInterface)ao);
  }

  Object boOut = null;
  // Java evaluates arguments left to right, so a name handler reads the reader first, and only
  // what it leaves unread reaches readerToCharArray.
  boOut = this.getBOFromString(null, getBOName(reader), readerToCharArray(reader));
traceWrite("Exiting getBO(Reader, Object)",4);
  return (BusinessObjectInterface)boOut;
}


public void getBO(Reader reader, BusinessObjectInterface bo, Object ao) throws Exception
{
traceWrite("Entering getBO(Reader, BusinessObjectInterface, Object)",4);
  if (ao instanceof BusinessObjectInterface) {
traceWrite("Setting options based on config object attributes",4);
    setupOptions((BusinessObjectInterface)ao);
  }
  // Same order as above: the name is resolved before the remaining input is read.
  getBOFromString(bo, getBOName(reader), readerToCharArray(reader));
traceWrite("Exiting getBO(Reader, BusinessObjectInterface, Object)",4);
}


public void getBO(String input, BusinessObjectInterface bo, Object ao) throws Exception
{
traceWrite("Entering getBO(String, BusinessObjectInterface, Object)",4);
  if (ao instanceof BusinessObjectInterface) {
traceWrite("Setting options based on config object attributes",4);
    setupOptions((BusinessObjectInterface)ao);
  }
  // Here the name handler gets its own StringReader, so the full input string is always parsed.
  getBOFromString(bo, getBOName(new StringReader(input)), input.toCharArray());
traceWrite("Exiting getBO(String, BusinessObjectInterface, Object)",4);
}


/**
 * Returns the BusinessObject associated with the parameter String
 * and configuration object.
 *
 * @param input Containing the String you want to transform into a BusinessObject.
 * @return BusinessObject that represents the input data Stream.
 */
private BusinessObjectInterface getBOFromString(BusinessObjectInterface boOut, String boName,
    char[] input) throws Exception
{
traceWrite("Entering getBOFromString(String)",4);
  // Input starting with "HTTP/" is treated as multipart. Only the first part whose content type is
  // message/disposition-notification is kept, and that part alone is parsed as header fields.
  // Other input is parsed whole.
  if (isHTTPMessage(input)) {
    // Pull out the MDN body.
    int nbrFoundIndex = 0;
    int boundaryStart = 0;
    String boundaryString = RFC1341Parser.getBoundaryString(input);
    boolean foundBody = false;
    mainloop:
    while ((boundaryStart = RFC1341Parser.findNextBoundary(nbrFoundIndex, boundaryString, input)) != -1) {
      nbrFoundIndex = findNextLine(boundaryStart, input);
      // A boundary on the last line leaves no part to inspect, so the search stops.
      if (nbrFoundIndex == input.length) {
        break;
      }
      String temp = RFC1341Parser.getContentType(nbrFoundIndex, input);
      if (MDN_MIME.equals(temp)) {
        int headerEndIndex = RFC822Parser.locateHeaderEnd(nbrFoundIndex, input);
        // Skips the two line ends that form the blank line closing the part headers.
        headerEndIndex = headerEndIndex + (RFC822Parser.LINE_END.length * 2);
        int boundaryEndIndex = RFC1341Parser.findNextBoundary(headerEndIndex, boundaryString, input);
        // The body ends at the line end before the next boundary. Example: with a two-char
        // LINE_END, headerEndIndex 100 and the next boundary at 150, the body is the 48 chars at
        // indexes 100 to 147.
        char[] body = new char[boundaryEndIndex - RFC822Parser.LINE_END.length - headerEndIndex];
        System.arraycopy(input, headerEndIndex, body, 0, body.length);
        input = body;
        foundBody = true;
        break mainloop;
      }
    } // End while
    // An HTTP message without an MDN part is rejected.
    if (!foundBody) {
      throw new MalformedDataException("HTTP message does not include an MDN body part.");
    }
  }

  HashMap rfcFields = RFC822Parser.parseHeaderFields(input);

  // A null name is an error only when the caller supplied no business object; a supplied object is
  // filled and boName is ignored.
  if (boOut == null) {
    if (boName == null) {
      throw new com.valredor.DataHandlers.Exceptions.ConfigurationException("isoftp2p/command dataHandler: You must specify either BOName or NameHandlerClass in the DataHandler Configuration Meta Object");
    } else {
      boOut = JavaConnectorUtil.createBusinessObject(boName);
    }
  }

  boOut.setVerb(BOVERB);

  // Object-typed attributes and the last attribute are never filled. A header field absent from
  // the message leaves its attribute unchanged.
  for (int i = 0; i < (boOut.getAttrCount()-1); i++) {
    CxCommon.CxObjectAttr cxa = boOut.getAttrDesc(i);
    if (!cxa.isObjectType()) {
      // Simple attribute: look up the header field named in the app text,
      // or by the attribute name.
      String attrName = null;
      String tempAppText = cxa.getAppText();
      if ((tempAppText != null) && (!tempAppText.equals(""))) {
        // App text such as "name=Disposition" selects the header field; without a "name" key, the
        // attribute name is used.
        HashMap hm = getNameValuePairs(tempAppText.toCharArray());
        attrName = (String)hm.get("name");
      }
   	if (attrName == null) {
        attrName = boOut.getAttrName(i);
      }
       String attrValue = (String)rfcFields.get(attrName);
      if (attrValue != null) {
        boOut.setAttrValue(i, attrValue);
      }
    }
  } // end for
traceWrite("Exiting getBOFromString(String)",4);
  return boOut;
}


/**
 * Not supported by this data handler.
 * 
 * @param bo The source BusinessObject.
 * @return Never returns.
 * @throws NotImplementedException Always.
 */
public String getStringFromBO(BusinessObjectInterface bo, Object ao) throws Exception
{
  throw new com.valredor.DataHandlers.Exceptions.NotImplementedException();
}


/**
 * Not supported by this data handler.
 * 
 * @param bo The source BusinessObject.
 * @return Never returns.
 * @throws NotImplementedException Always.
 */
public java.io.InputStream getStreamFromBO(BusinessObjectInterface bo, Object ao) throws Exception
{
  throw new com.valredor.DataHandlers.Exceptions.NotImplementedException();
}


protected char[] readerToCharArray(Reader reader) throws Exception
{
  char[] buffer = new char[2000];
  StringBuffer bufBody = new StringBuffer(1000);
  int intCharactersRead = 0;
  while ((intCharactersRead = reader.read(buffer)) != -1) {
    bufBody.append(buffer, 0, intCharactersRead);
  }
  // An empty reader yields a zero-length array.
  char[] charBody = new char[bufBody.length()];
  bufBody.getChars(0, charBody.length, charBody, 0);
  return charBody;
}


/**
 * Returns the name of the business object associated with the input
 * stream.  This method uses the property <CODE>BOName</CODE> or uses the <CODE>NameHandler</CODE>
 * specified in the <CODE>NameHandlerClass</CODE> property to resolve the name.
 *
 * @param input Containing the message that is to be converted to a Business Object
 * @return The name of the business object to use, or <CODE>null</CODE> if
 *         neither <CODE>NameHandlerClass</CODE> nor <CODE>BOName</CODE> is set.
 * @throws MalformedDataException Thrown if the NameHandler is unable
 *         to resolve the name for any reason.
 */
public String getBOName(java.io.Reader input) throws NotImplementedException, MalformedDataException
{
traceWrite("Entering getBOName(Reader)",4);
	String strBOName = "";
	// NameHandlerClass wins over BOName. With neither set, null is returned and getBOFromString
	// decides whether that is an error.
	if (!getOption("NameHandlerClass").equals(""))
	{
		// Need to resolve the name
		strBOName = nameHandlerResolveName(input);
	}
	else
	{
		if (!getOption("BOName").equals(""))
		{
			strBOName = getOption("BOName");
		}
		else
		{
			return null;
		}
	}
traceWrite("Exiting getBOName(Reader)",4);
	return strBOName;
}


/**
* This method will pass in the input stream to the appropriate nameHandler class and resolve the BO name.
*
* @param input Containing the message that is to be converted to a Business Object
* @return a String object represent the Business Object name
*/
protected String nameHandlerResolveName(java.io.Reader input)
   throws MalformedDataException, NotImplementedException
{
traceWrite("Entering nameHandlerResolveName",4);
String strNH = getOption("NameHandlerClass");
String strBOName = null;
    if ((strNH != null) && (strNH.length() !=0)) {
      traceWrite("DataHandler.getBOName(): Using '" + strNH + "' as the NameHandler", 3);

      NameHandler clsNameHandler = null;

      try {
        // Same rules as in command: a public no-argument constructor is needed, and any failure
        // becomes a NotImplementedException.
        clsNameHandler = (NameHandler)Class.forName(strNH).newInstance();
        clsNameHandler.setDataHandler(this);
      }
      catch(Exception E) {
        throw new NotImplementedException("DataHandler.getBOName(): Error in creating class '" +
                                             strNH + "'.  Check this class is in the class path, and the name is " +
                                             "correct (case sensitive) " + ConnectorUtil.NEWLINE +
                                             "Exception is : " +
                                             E.getMessage());
      }
      strBOName = clsNameHandler.getBOName(input, null);
traceWrite("exiting nameHandlerResolveName",4);
      return strBOName;
    }
    else {
       throw new NotImplementedException("DataHandler can not figure out the 'NameHandler class'.  " +
	         "Make sure the appropriate MO has a field 'NameHandlerClass' with a right default value");
    }
} // End nameHandlerResolveName


/**
 * Parses "name=value" pairs separated by ';' into a map with lower-cased names.
 */
protected static HashMap getNameValuePairs(char[] input)
{
  int start = 0;
  HashMap hm = new HashMap();
  // Runs one step past the end so the last segment, which has no trailing ';', is also added.
  // Example: "name=Subject; Kind = a" gives {name=Subject, kind=a}.
  for (int i = 0; i <= input.length; i++) {
    if (i == input.length) {
      addPair(input, start, i, hm);
      continue;
    }
    if (input[i] == ';') {
      addPair(input, start, i, hm);
      start = i+1;
    }
  }
  return hm;
} // End getNameValuePairs


protected static void addPair(char[] input, int start, int end, HashMap hm)
{
  // Empty segments, such as those from ";;", add nothing.
  if (start >= end) {
    return;
  }
  int midPos = -1;
  // Keeps the last '=', so "a=b=c" maps "a=b" to "c"; a segment without '=' is dropped.
  for (int i = start; i < end; i++) {
    if (input[i] == '=') {
      midPos = i;
    }
  }
  if (midPos == -1) {
    return;
  }
  // Names are trimmed and lower-cased, values only trimmed. Pairs with an empty name or value are
  // dropped, and a later pair with the same name replaces an earlier one.
  String nameString = (new String(input, start, midPos-start)).trim().toLowerCase();
  String valueString = (new String(input, midPos+1, end-(midPos+1))).trim();
  if (nameString.equals("") || valueString.equals("")) {
    return;
  }
  hm.put(nameString, valueString);
} // End addPair


protected static boolean isHTTPMessage(char[] input)
{
  // First make sure it starts with "HTTP/"
  if (input.length > 5) {
    // Needs more than five chars, so exactly "HTTP/" with nothing after is not HTTP; the match is
    // case-sensitive.
    if (input[0] == 'H' && input[1] == 'T' && input[2] == 'T' &&
      input[3] == 'P' && input[4] == '/') {
        return true;
    }
  }
  return false;
} // End isHTTPMessage


protected static int findNextLine(int start, char[] input)
{
  // Returns the index just past the first CR LF at or after start, or -1 if there is none;
  // "ab\r\ncd" from 0 gives 4. The bound length-1 keeps input[i+1] in range.
  for (int i = start; i < input.length-1; i++) {
    if (input[i] == '\r' && input[i+1] == '\n') {
      return i+2;
    }
  }
  return -1;
} // End findNextLine
}
