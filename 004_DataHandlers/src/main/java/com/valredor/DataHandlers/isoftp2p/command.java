package com.valredor.DataHandlers.isoftp2p;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.Exceptions.ConfigurationException;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;
import com.valredor.DataHandlers.NameHandler;
import com.valredor.connectors.utils.ConnectorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * Data handler implementation for handling notifications of a single Business
 * Object.  This data handler is intended to read ISO SOFTP command
 * notifications.  The difference between this data handler and
 * the delimited data handler are:
 * <UL>
 * <LI>The notification headers are removed and the body must begin with "notice ".
 * <LI>Supported options:  See delimited documentation.  User-defined delimiters ignored.
 * </UL>
 *
 * @see com.valredor.DataHandlers.text.delimited
 */
public class command extends com.valredor.DataHandlers.text.delimited
{

public static final String copyrights =
  "Licensed Material - Property of IBM " +
  "IBM(R) WebSphere(R) Business Integration Adapters, 5724-D17. " +
  "(C) Copyright IBM Corp. 2002 - All Rights Reserved. " +
  "US Government Users Restricted Rights - Use, duplication or disclosure " +
  "restricted by GSA ADP Schedule Contract with IBM Corp.";



public command()
{
}


/**
 * Returns the BusinessObject associated with the parameter String
 * and configuration object.
 *
 * @param reader Containing the String you want to transform into a BusinessObject.
 * @param ao holds the configuration information.
 * @return BusinessObject that is the transformed version of the
 *            notification message.
 */
public CxCommon.BusinessObjectInterface getBO(java.io.Reader reader, Object ao) throws Exception
{
  // Options must be reset before preprocessMessage, which reads the NameHandlerClass and BOName
  // options to build the message it returns.
  clear(ao);
  return super.getBO(preprocessMessage(reader), ao);
}


/**
 * Populates the given BusinessObject from the parameter message
 * and configuration object.
 *
 * @param reader Containing the String you want to transform into a BusinessObject.
 * @param bo The BusinessObject to populate.
 * @param ao holds the configuration information.
 */
public void getBO(Reader reader, BusinessObjectInterface bo, Object ao) throws Exception
{
traceWrite("Entering command.getBO(Reader, BusinessObjectInterface, Object)",4);
  // clear runs before preprocessMessage here too, for the same reason as in the other getBO.
  clear(ao);
  super.getBO(preprocessMessage(reader), bo, ao);
traceWrite("Exiting command.getBO(Reader, BusinessObjectInterface, Object)",4);
}


/**
 * Returns the BusinessObject associated with the parameter String
 * and configuration object.
 *
 * @param strCobol Containing the notification message that is to be converted to a Business Object
 * @param ao holds the configuration information.
 * @return BusinessObject that is the transformed version of the
 *            notification message.
 */
public CxCommon.BusinessObjectInterface getBO (String strCobol, Object ao) throws Exception
{
traceWrite("Entering command.getBO(String, Object)",4);
  // Delegates to the Reader overload, so clear runs exactly once per message.
  BusinessObjectInterface bobject = getBO(new StringReader(strCobol), ao);
traceWrite("Exiting command.getBO(String, Object)",4);
  return (bobject);
}


/**
 * Not supported by this data handler.
 * 
 * @param bo The source BusinessObject.
 * @param ao Holds the configuration information.
 * @return Never returns.
 * @throws NotImplementedException Always.
 */
public String getStringFromBO(BusinessObjectInterface bo, Object ao)  throws Exception
{
  throw new com.valredor.DataHandlers.Exceptions.NotImplementedException();
}


/**
 * Not supported by this data handler.
 * 
 * @param bo The source BusinessObject.
 * @param ao Holds the configuration information.
 * @return Never returns.
 * @throws NotImplementedException Always.
 */
public InputStream getStreamFromBO(BusinessObjectInterface bo, Object ao) throws Exception
{
  throw new com.valredor.DataHandlers.Exceptions.NotImplementedException();
}


/**
 * Responsible for parsing the message until the begining of the body part
 * is located.  Once located, the name of the business object is resolved,
 * and the message is stripped of all headers.  The returned String can then
 * be passed to the text.delimited data handler for processing.
 *
 * @param reader Containing the contents of the message to be processed.
 * @return A String representing the message with a Business Object name
 * where the Event ID is normally located and with all notification headers
 *         removed.
 * @throws Exception Thrown on IO Exceptions or missing configuration.
 */
protected String preprocessMessage(java.io.Reader reader) throws Exception
{  
traceWrite("Entering preprocessMessage",4);
// Every message gets the Create verb; no verb is read from the message itself.
String strBOVerb = "Create";
String strBOName = "";
  // NameHandlerClass takes precedence over BOName; with neither set, the message is rejected
  // before any of it is read.
  if (!getOption("NameHandlerClass").equals("")) {
     // Need to resolve the name
     strBOName = nameHandlerResolveName(reader);
  } else {
    if (!getOption("BOName").equals("")) {
      strBOName = getOption("BOName");
    } else {
      throw new ConfigurationException("isoftp2p/command dataHandler: You must specify either BOName or NameHandlerClass in the DataHandler Configuration Meta Object");
    }
  }
  // A name handler reads from the same reader before the header is skipped, so removeHeader only
  // sees what the handler leaves unread.
  removeHeader(reader);
  
  char[] buffer = new char[2000];
  StringBuffer bufBody = new StringBuffer(1000);
  int intCharactersRead = 0;
  // Reads the rest of the body in chunks of up to 2000 chars until end of stream; an empty body is
  // allowed.
  while ((intCharactersRead = reader.read(buffer)) != -1) {
    bufBody.append(buffer, 0, intCharactersRead);
  }
  
  // Example: name "Order", delimiter '\037' and body "a\037b" give "Order\037Create\037a\037b", so
  // the name and verb come first, ahead of the body.
  return strBOName + mCharDelimiter + strBOVerb + mCharDelimiter + new String(bufBody);
}


/**
 * Removes all the SOFTP headers from the beginning of the notification 
 * string.
 *
 * @param reader Containing the contents of the notification message.
 * @throws MalformedDataException Thrown if the header format is not found.
 * @throws IOException Thrown due to I/O errors.
 */
protected void removeHeader (Reader reader)
  throws MalformedDataException, IOException
{
traceWrite("Entering removeHeader",4);
int intCurrentChar = 0;
int intHeaderLength = 0;
String strHeaderReference = null;

  // Consumes characters up to and including the first CR LF CR LF; 13 is CR and 10 is LF.
  while ((intCurrentChar = reader.read()) != -1) {
    // See if this is a carriage return.  If so, check for the rest of the
    // blank line (CR LF CR LF) that ends the header.
    if (intCurrentChar == 13) {
      if (reader.read() != 10) {
        continue;
      }
      if (reader.read() != 13) {
        continue;
      }
      if (reader.read() != 10) {
        continue;
      }
      break;
    }    
  }
  
  // intCurrentChar is -1 only when the stream ended before the blank line; after the break it
  // still holds 13.
  if (intCurrentChar == -1) {
    throw new MalformedDataException("Notification Header incorrectly formatted.  Message does not include a clearly defined header.");
  }
  
  // Now check to make sure the next few characters are "notice "  If not
  // then throw an error.
  strHeaderReference = "notice ";
  // The seven characters of "notice ", trailing space included, must follow the blank line exactly
  // and case-sensitively. They are consumed, so the body starts right after them. End of stream
  // here also fails, since read returns -1.
  for(int i = 0; i < strHeaderReference.length(); i++) {
    if (reader.read() != strHeaderReference.charAt(i)) {
      throw new MalformedDataException("Notification Header incorrectly formatted.  Notificaton body does not begin with \"" + 
       strHeaderReference + "\" literal.");
    }
  }
traceWrite("Exiting removeHeader",4);
} // End removeHeader


/**
 * Attempts to call the correct NameHandler class to resolve the name.
 *
 * @param reader Containing the contents of the message to be processed.
 * @return A String representing the name of the business object to use.
 */
protected String nameHandlerResolveName(java.io.Reader reader)
   throws MalformedDataException, NotImplementedException
{
traceWrite("Entering nameHandlerResolveName",4);
String strNH = getOption("NameHandlerClass");
String strBOName = null;
    if ((strNH != null) && (strNH.length() !=0)) {
      traceWrite("DataHandler.getBOName(): Using '" + strNH + "' as the NameHandler", 3);

      NameHandler clsNameHandler = null;

      try {
        // The class is loaded by name and needs a public no-argument constructor. Any failure,
        // including a class that is not a NameHandler, becomes a NotImplementedException carrying
        // only the cause's message.
        clsNameHandler =(NameHandler)Class.forName(strNH).newInstance();
        // setDataHandler runs before getBOName, so the handler can reach this data handler while
        // resolving the name.
        clsNameHandler.setDataHandler(this);
      }
      catch(Exception E) {
        throw new NotImplementedException("DataHandler.getBOName(): Error in creating class '" +
                                             strNH + "'.  Check this class is in the class path, and the name is " +
                                             "correct (case sensitive) " + ConnectorUtil.NEWLINE +
                                             "Exception is : " +
                                             E.getMessage());
      }
      strBOName = clsNameHandler.getBOName(reader, null);
traceWrite("exiting nameHandlerResolveName",4);
      return strBOName;
    }
    else {
       throw new NotImplementedException("DataHandler can not figure out the 'NameHandler class'.  " +
	         "Make sure the appropriate MO has a field 'NameHandlerClass' with a right default value");
    }    
} // End nameHandlerResolveName


/**
 * Resets the different settings in the data handler to ensure no stale
 * data is used in processing the next message.
 *
 * @param ao The object containing the connector's meta-data.
 */
protected void clear(Object ao) throws Exception
{
traceWrite("Entering command.clear() method",4);
  if (ao instanceof BusinessObjectInterface) {
traceWrite("Setting options based on config object attributes",4);
    // Config values are applied first, so the three settings below always override them; this is
    // why user-defined delimiters have no effect.
    setupOptions((BusinessObjectInterface)ao);
  }
  // "\037" is the Java octal escape for character 31.
  setOption("Delimiter", "\037");
  setOption("Escape", "");
  setOption("OmitObjectEventId", "true");

  // By calling this, we assure that all the options are resolved.
  // That way, we do not have to worry about ever reparsing the options
  // next time around.
  getConfigOptions();
  // Parser position state from the previous message is reset, so each message is parsed from index
  // zero.
  mBOStringBuffer = new StringBuffer(100);
  mStartIndex = 0;
  mEndOfBOString = false;
  mCurrentIndex = 0;
traceWrite("Exiting command.clear() method",4);
}

}
