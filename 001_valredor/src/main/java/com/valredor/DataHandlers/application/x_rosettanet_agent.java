package com.valredor.DataHandlers.application;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;

import com.valredor.DataHandlers.Exceptions.ConfigurationException;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.RosettaNet.MultipartPack;
import com.valredor.DataHandlers.RosettaNet.MultipartUnpack;
import com.valredor.DataHandlers.text.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.StringTokenizer;

/**
 * The RosettaNet data handler extends the XML data handler.
 *<p>
 * It is assumed that the data stream contains MIME Multipart/Related
 * formatted data made of three XML body parts: preamble-header,
 * service-header and service-content.
 */
public class x_rosettanet_agent extends xml {
	/**
	 * Tokenizes a string and returns a value of the token that follows specified token name.
	 */
	protected String getToken(String str, String name, String delimiter) {
		// Returns the token right after the first token equal to name, case-sensitive; with
		// delimiters ";= ", "verb=Create;x=y" gives "Create". If name is the last token, nextToken
		// throws NoSuchElementException.
		StringTokenizer tokenizer;
		tokenizer = new StringTokenizer(str, delimiter);
		while (tokenizer.hasMoreTokens()) {
			String tmp = tokenizer.nextToken();
			if (tmp.compareTo(name) == 0) {
				return tokenizer.nextToken();
			}
		}
		return null;
	}

	/**
	  * Reads the data stream and creates a container Business Object.
	  *<p>
	  * Each of the three MIME body parts is converted into a Business Object by the
	  * XML data handler. A container object, named from the TopBOPrefix option and the
	  * name of the service-content object, is created and populated with these objects;
	  * its verb is taken from the AppText of its CollabPortAndVerb attribute.
	  *<p>
	  * If the service-content part cannot be parsed, an object of the type given by the
	  * ErrorBOName option is returned instead, holding the two header objects and the
	  * error message. Any other parsing failure throws an exception.
	  *
	  *@param r the Reader used to read the message
	  *@param sObject if a BusinessObject, it is used to set up the options
	  *@return a new BusinessObject containing data from the stream
	  *@exception Exception couldn't create the business Object
	  */
	public BusinessObjectInterface getBO(Reader r, Object sObject)
	    throws Exception {
		// The body parts must carry these RNSubtypes in this order.
		String[] partNames = new String[3];
		partNames[0] = new String("preamble-header");
		partNames[1] = new String("service-header");
		partNames[2] = new String("service-content");

		traceWrite("Entering RNDataHandler::getBO()", 4);
		if (sObject instanceof BusinessObjectInterface)
			setupOptions((BusinessObjectInterface)sObject);

		BusinessObjectInterface bo[] = new BusinessObjectInterface[3];
		MultipartUnpack unpack = new MultipartUnpack();
		traceWrite("Parsing the message header", 4);
		// Outside the try, so a bad message header throws directly and never yields the error
		// object.
		unpack.parseHeader(r);

		int i = 0;
		boolean finished = true;
		try {
			for (i = 0; i < 3; i++) {
				traceWrite("Parsing " + partNames[i], 4);
				// False before the third part means the closing delimiter came too early.
				if (!unpack.parsePart() && i != 2)
					throw new MalformedDataException("Message has only " + i + " body parts!");

				String sub = unpack.getProperty("RNSubtype");
				traceWrite("RNSubtype of the body part is " + sub, 5);
				// A part is checked against its position, not looked up by name.
				if ((sub == null) || (sub.compareTo(partNames[i]) != 0))
					throw new MalformedDataException(partNames[i] + " is invalid or not found");
				String str = unpack.getBodyString();
				bo[i] = super.getBO(new StringReader(str), null);
				traceWrite("getBO return bo " + bo[i].getName(), 5);
				sub = null;
				str = null;
			}
		} catch (Exception e) {
			//if it is service content then we return the configured error object
			if (i == 2) {
				// i is declared outside the loop, so it names the failing part. Only a
				// service-content failure yields the error object; bo[0] and bo[1] are set by
				// then.
				traceWrite("Caught an Exception: " + e, 1);
				String err = getOption("ErrorBOName");
				if ((err == null) || (err.compareTo("") == 0))
					throw new ConfigurationException("Required confuguration property 'ErrorBOName' is missing or not set!");
				traceWrite("Creating the " + err + " object", 4);
				BusinessObjectInterface newbo = JavaConnectorUtil.createBusinessObject(err);
				int index = -1;
				// Only the two header objects are copied; the error object needs an attribute of
				// each of their types.
				for (int j = 0; j < 2; j++) {
					index = getBOIndex(bo[j], newbo);
					if (index == -1)
						throw new ConfigurationException("BusinessObject + " + newbo.getName() + " does not have attribute of type " + bo[j].getName());
					newbo.setAttrValue(index, bo[j]);
				}
				String err_message = e.toString();
				// Angle brackets in the exception text become parentheses, so the message holds no
				// markup characters.
				err_message = err_message.replace('<', '(');
				err_message = err_message.replace('>', ')');
				newbo.setAttrValue("ErrorMessage", "Exception while parsing service-content: " + err_message);
				setVerb(newbo);
				return newbo;
			}
			//else we throw an error
			String err_message = "Error while parsing " + partNames[i] + ": " + e.toString();
			traceWrite(err_message, 2);
			throw new MalformedDataException(err_message);
		}
		//create a corresponding container business object
		String verb = bo[2].getName();
		String p = getOption("TopBOPrefix");
		traceWrite("TopBOPrefix is " + p, 5);
		if ((p == null) || (p.compareTo("") == 0))
			throw new ConfigurationException("Required confuguration property 'TopBOPrefix' is missing or not set!");
		String containerName = getOption("BOPrefix");
		// Drops as many leading characters as BOPrefix has, without checking they match: BOPrefix
		// "RN_", name "RN_PO", TopBOPrefix "Top_" gives "Top_PO".
		containerName = p + verb.substring(containerName.length());
		traceWrite("Creating the " + verb + " object", 4);
		BusinessObjectInterface newbo = JavaConnectorUtil.createBusinessObject(containerName);
		int index = -1;
		for (i = 0; i < 3; i++) {
			// Each part goes into the first attribute of its type; a missing one is a
			// configuration error.
			index = getBOIndex(bo[i], newbo);
			if (index == -1)
				throw new ConfigurationException("BusinessObject + " + newbo.getName() + " does not have attribute of type " + bo[i].getName());
			newbo.setAttrValue(index, bo[i]);
		}
		index = newbo.getAttributeIndex("CollabPortAndVerb");
		if (index < 0)
			throw new ConfigurationException("Required attribute '" + verb + "." + "CollabPortAndVerb' is missing!!!");

		setVerb(newbo);
		return newbo;
	}

	/**
	 * Takes the verb from the token after "verb" in the AppText of CollabPortAndVerb; any failure
	 * other than ConfigurationException is rethrown wrapped in one.
	 */
	protected void setVerb(BusinessObjectInterface newbo) throws Exception {
		try {
			int index = newbo.getAttributeIndex("CollabPortAndVerb");
			if (index < 0)
				throw new ConfigurationException("Required attribute '" + newbo.getName() + "." + "CollabPortAndVerb' is missing!!!");
			String apptxt = newbo.getAttrDesc(index).getAppText();
			String verbTxt = null;
			if ((verbTxt = getToken(apptxt, "verb", ";= ")) == null)
				throw new ConfigurationException("No 'verb=' option found in the Apptext of '" + newbo.getName() + "." + "CollabPortAndVerb' Attribute");
			newbo.setVerb(verbTxt);
			return;
		} catch (ConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new ConfigurationException(e.toString());
		}
	}

	/**
	 * Returns the index of the first attribute of newbo (the last attribute excluded)
	 * whose type is the type of bo, or -1 if there is none.
	 */
	protected int getBOIndex(BusinessObjectInterface bo, BusinessObjectInterface newbo) {
		CxObjectAttr attr;
		// The last attribute is never searched. Attributes whose descriptor throws are skipped.
		int total = newbo.getAttrCount() - 1;
		for (int i = 0; i < total; i++) {
			try {
				attr = newbo.getAttrDesc(i);
				if (attr.getTypeName().equals(bo.getName()))
					if ((i > -1) && (i < total)) {
						return i;
					}
			} catch (Exception e) {
				continue;
			}
		}
		return -1;
	}

	/**
	 * Gets a string representation of a BusinessObject written as a
	 * Multipart/Related MIME message, see getBytesFromBO.
	 *
	 *@param bo the BusinessObject to be writen to data stream
	 *@param sObject if a BusinessObject, it is used to set up the options
	 *@return the message as a string
	 *@exception Exception if the data could not be written
	 */
	public String getStringFromBO(BusinessObjectInterface bo, Object sObject) throws Exception {
		byte[] bytes = getBytesFromBO(bo, sObject);
		return new String(bytes);
	}

	public byte[] getBytesFromBO(BusinessObjectInterface bo, Object sObject) throws Exception {

		String partNames[] = new String[3];
		partNames[0] = new String("preamble-header");
		partNames[1] = new String("service-header");
		partNames[2] = new String("service-content");
		String partDescriptions[] = new String[3];
		partDescriptions[0] = "This is the Preamble Header part of the business message";
		partDescriptions[1] = "This is the Service Header part of the business message";
		partDescriptions[2] = "This is the Service Content part of the business message";

		traceWrite("Entering RNDataHandler::getStringFromBO()", 4);

		if (sObject != null)
			if (sObject instanceof BusinessObjectInterface)
				setupOptions((BusinessObjectInterface)sObject);

		ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(500);
		ByteArrayOutputStream header = new ByteArrayOutputStream(200);
		// fixed binary preamble; the length of the MIME message is appended below
		DataOutputStream dout = new DataOutputStream(header);
		// Layout: a short 1, a byte 1, a byte 0, then a 4-byte big-endian length, 8 bytes before
		// the MIME message.
		dout.writeShort((short)1);
		dout.writeByte(1);
		dout.writeByte(0);

		String boundary = getOption("boundary");
		if ((boundary == null) || (boundary.compareTo("") == 0)) {
			boundary = "2140572.960849357093.ros-net-default-boundary";
			traceWrite("Warning: Configuration property 'boundary' was not set. Using default value.", 4);
		}
		String ct = getOption("ContentType");
		if ((ct == null) || (ct.compareTo("") == 0)) {
			ct = "Application/x-RosettaNet";
			traceWrite("Warning: Configuration property 'Content-type' was not set. Using default value.", 4);
		}
		String cd = getOption("ContentDescription");
		if ((cd == null) || (cd.compareTo("") == 0)) {
			cd = "This is the RosettaNet business message";
			traceWrite("Warning: Configuration property 'Content-Description' was not set. Using default value.", 4);
		}

		traceWrite("Adding RosettaNet business message header", 4);
		// The boundary is quoted because MultipartPack only finds a quoted boundary.
		String contentType = "multipart/Related; boundary=\"" + boundary + "\"; type=\"" + ct + "\"";
		String str = null;
		int index = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(200);
		MultipartPack pack = new MultipartPack(bos, contentType, cd);
		CxObjectAttr attr = null;
		// Single-cardinality object attributes, in attribute order, become the preamble-header,
		// service-header and service-content parts; a fourth is a configuration error, fewer are
		// written unchecked.
		for (int i = 0; i < bo.getAttrCount(); i++) {
			attr = bo.getAttrDesc(i);
			if (attr.isObjectType() && !attr.isMultipleCard()) {
				if (index > 2)
					throw new ConfigurationException("The RosettaNet Object can not have more than 3 parts");

				traceWrite("Adding " + partNames[index] + " part", 4);
				BusinessObjectInterface bo_part = (BusinessObjectInterface)bo.getAttrValue(i);
				str = super.getStringFromBO(bo_part, null);
				// MultipartUnpack rejects a Content-Type with no ';' after its value, so this must
				// stay.
				pack.addPart("Application/XML; RNSubtype=\"" + partNames[index] + "\"", partDescriptions[index], str);
				str = null;
				bo_part = null;
				index++;
			}
		}
		pack.finish();
		bos.close();
		// The length counts only the MIME bytes, not the 8-byte preamble: a 1000-byte message
		// gives 00 01 01 00 00 00 03 E8.
		dout.writeInt(bos.size());
		dout.flush();
		dout.close();
		bodyStream.write(header.toByteArray());
		bodyStream.write(bos.toByteArray());
		bodyStream.close();
		bos = null;
		pack = null;

		traceWrite("Successfully processed " + bo.getName(), 4);
		return bodyStream.toByteArray();
	}

	public InputStream getStreamFromBO(BusinessObjectInterface bo, Object sObject) throws Exception {
		return new ByteArrayInputStream(getBytesFromBO(bo, sObject));
	}
}
