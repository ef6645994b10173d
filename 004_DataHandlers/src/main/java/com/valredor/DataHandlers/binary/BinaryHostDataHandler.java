/*
 * Converts between fixed-layout host binary records and business objects, in both directions.
 * Reading bytes takes the BO type name and character encoding from defaults in a config BO, builds
 * an empty BO of that type and walks its attributes in order. Each attribute's application text
 * gives its datatype and PIC/COMP clauses, which fix how many bytes it takes; those bytes are cut
 * from the next position in the input and decoded by DBCSConverter, PackedDecimalConverter or
 * EBCDICConverter. Writing does the reverse, encoding each attribute, padding or truncating it to
 * its width and concatenating the results. The attribute order of the BO definition is therefore
 * the record layout for both directions, and the Reader, String and stream entry points return
 * null.
 */
package com.valredor.DataHandlers.binary;

import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.binary.exception.AttributeNotFoundException;
import com.valredor.DataHandlers.binary.exception.BODefinitionNotFoundException;
import com.valredor.DataHandlers.binary.exception.InvalidAttrClauseException;
import com.valredor.DataHandlers.binary.exception.InvalidDataLengthException;
import com.valredor.DataHandlers.binary.exception.InvalidPicClauseException;
import com.valredor.DataHandlers.binary.util.DataVerifier;
import com.valredor.DataHandlers.binary.util.PicClauseHandler;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Only the byte-array paths do real work; each call builds its own converters and keeps no state
 * between calls.
 */
public class BinaryHostDataHandler extends DataHandler {

	/* Application specific info strings for supported clauses */
    public static final String BHDH_Datatype_Clause = "Datatype";
    /**
     * Clause keys read from an attribute's application text, which holds key=value clauses
     * separated by ';' and is matched case-insensitively, so a spec takes the form
     * Datatype=...;PICClause=...;COMPClause=...
     */
    public static final String BHDH_Pic_Clause = "PICClause";
    public static final String BHDH_Comp_Clause = "COMPClause";

	/* Supported Data type string */
	public static final String PackedDecimal_Datatype = "PackedDecimal";
	/**
	 * Datatype clause values that choose the converter; any other value matches no branch and that
	 * attribute is not converted.
	 */
	public static final String EBCDIC_Datatype = "EBCDIC";
	public static final String DBCS_Datatype = "DBCS";

	/**
	 * Config BO attribute names; their default values, not runtime values, supply the settings,
	 * and an attribute with the ObjectEventID name is left out when writing bytes.
	 */
	public static final String PROP_BO_DEFINITION_NAME = "BODefinitionName";
	public static final String PROP_BINARY_ENCODING = "BinaryEncoding";
	public static final String PROP_OBJECT_EVENT_ID = "ObjectEventID";


    /* (non-Javadoc)
     * @see DataHandler#getBO(java.io.Reader, java.lang.Object)
     */
    public BusinessObjectInterface getBO(Reader r, Object oCfg) throws java.lang.Exception {
        // Not implemented
        return null;
    }

    /* (non-Javadoc)
     * @see DataHandler#getBO(java.io.Reader, BusinessObjectInterface, java.lang.Object)
     */
    public void getBO(Reader r, BusinessObjectInterface bo, Object oCfg) throws java.lang.Exception {
        // Not implemented
    }

    /* (non-Javadoc)
     * @see DataHandler#getBO(byte[], java.lang.Object)
     */
    public BusinessObjectInterface getBO(byte[] buf, Object oCfg) throws java.lang.Exception {

		// Entry and exit traces use level 4, while per-attribute progress uses level 5.
		traceWrite("Entering getBO(byte[], Object)", 4);

		// Local Variables

		BusinessObjectInterface boResponse = null;
		BusinessObjectInterface boConfig;

		// convert the config object passed in, to a BO
		try {
		    // A config object that is not a BusinessObjectInterface fails this cast, and like any
		    // other failure it is rethrown as a plain Exception carrying only the original message
		    // text.
		    boConfig = (BusinessObjectInterface)oCfg;
			boResponse = getBOFromBytes(buf, boConfig, boResponse);
		}
		catch(Exception err){
			throw new Exception("Exception from within getBO(byte[], Object) " + err.toString());
		}

		traceWrite("Exiting getBO(byte[], Object)", 4);

        return boResponse;
    }

	private BusinessObjectInterface getBOFromBytes(byte[] data, Object oCfg, BusinessObjectInterface boResponse)
		throws Exception{

		traceWrite("Entering getBOFromBytes(byte[], Object, BusinessObjectInterface)", 4);

		// The boResponse argument is replaced by a newly built BO, so whatever the caller passes
		// is ignored.
		BusinessObjectInterface boConfig = (BusinessObjectInterface)oCfg;

		// Local Variables
		int nIndex;
		int nByteStart;
		int nByteEnd;
		String MO_Datahandler_Default_BODefinitionName = new String();
		String MO_Datahandler_Default_BinaryEncoding = new String();

		// Get the BODeinitionName and binary encoding from the config BO.
		try {
		    // Any failure reading the default, including a missing attribute, is reported as
		    // AttributeNotFoundException naming the property.
		    MO_Datahandler_Default_BODefinitionName = boConfig.getAttrDesc(PROP_BO_DEFINITION_NAME).getDefault();
		}
		catch (Exception Err_AttributeNotFound_BODefinitionName) {
            throw new AttributeNotFoundException("\nRequired attribute '" + PROP_BO_DEFINITION_NAME + "' not found in the config object for BinaryHostDataHandler");
		}

		try {
		    MO_Datahandler_Default_BinaryEncoding = boConfig.getAttrDesc(PROP_BINARY_ENCODING).getDefault();
		}
		catch (Exception Err_AttributeNotFound_BinaryEncoding) {
            throw new AttributeNotFoundException("\nRequired attribute '" + PROP_BINARY_ENCODING + "' not found in the config object for BinaryHostDataHandler");
		}

		// Build the BO based on the definition specified
		try {
		    // Creates an empty BO from the repository definition whose name came from the config;
		    // its attributes drive the parse below.
		    boResponse = new BusinessObject(MO_Datahandler_Default_BODefinitionName);
		}
        catch (BusObjSpecNameNotFoundException Err_BOSpecNotFound){
            throw new Exception("\nBusinessObject " + MO_Datahandler_Default_BODefinitionName + " not found in the repository" + Err_BOSpecNotFound.toString() );
        }
        catch (Exception Err_General){
			throw new Exception("\nException caught in getBOFromBytes(byte[], Object, BusinessObjectInterface) " + Err_General.toString());
        }

	    // nByteEnd starts at -1 so the first attribute begins at offset 0. With sizes 3 then 4,
	    // the first spans bytes 0-2 and the second 3-6.
	    nByteEnd = -1;
	    nByteStart = 0;

		// check for a valid BO definition
		if (boResponse != null) {

			// Get the data from the byte array and populate the BO
			for (nIndex = 0; nIndex < boResponse.getAttrCount() - 1; nIndex++) {

				// Exceptions from any single attribute end the whole parse; no partial BO is
				// returned.
				try {

					String strBinaryDataHandlerSpec;
					String strDatatype = new String();
					String strPICClause = new String();
					String strCOMPClause = new String();

					// get the application specific info, which specifies the details of the layout
					strBinaryDataHandlerSpec = boResponse.getAttrDesc(nIndex).getAppText();

					// parse the spec to separate the clauses, if any
					StringTokenizer st = new StringTokenizer(strBinaryDataHandlerSpec, ";");

					// loop through the clauses and populate the clause specific variables
					while (st.hasMoreTokens()) {

						// Each clause is split on '='; a clause with no value makes nextToken
						// throw, which the general handler below wraps. Only the text up to a
						// second '=' is kept as the value.
						StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
						String strNextClause = (st2.nextToken().trim());
	            		String strNextValue = (st2.nextToken().trim());

	            		// If a key appears twice, the later clause wins.
	            		if (strNextClause.equalsIgnoreCase(BHDH_Datatype_Clause)) {
		            		strDatatype = strNextValue;
		            	}
		            	else if (strNextClause.equalsIgnoreCase(BHDH_Pic_Clause)) {
							strPICClause = strNextValue;
		            	}
		            	else if (strNextClause.equalsIgnoreCase(BHDH_Comp_Clause)) {
							strCOMPClause = strNextValue;
		            	}
		            	else
		            		throw new InvalidAttrClauseException("\nInvalid clause '"
		            						+ strNextClause + "' specified for attribute "
		            						+ boResponse.getAttrName(nIndex));
					}

					// perform additional checks
					if (strPICClause == null || strDatatype == null)
		            	throw new AttributeNotFoundException("\nThe Application Specific Info for the property '"
		            											+ boResponse.getAttrName(nIndex)
		            											+ "' is incomplete. Required clauses not specified");

					// handle the PIC clause to get the size of the variable etc.
					PicClauseHandler pch = new PicClauseHandler();
					// The byte width comes from the PIC clause alone, unless the COMP clause is
					// COMP-3, in which case the two-argument overload sizes the packed form.
					int nSizeInBytes = 0;

					if (strCOMPClause == null || !strCOMPClause.equalsIgnoreCase("COMP-3"))
						nSizeInBytes = pch.getSizeInBytes(strPICClause);
					else {
						nSizeInBytes = pch.getSizeInBytes(strPICClause, strCOMPClause);
					}

	                // Offsets are inclusive: the new start is one past the previous end, and the
	                // end is start + size - 1.
	                nByteStart = nByteEnd + 1;
					nByteEnd = nByteStart + nSizeInBytes - 1;

					// get the data for the attribute
					byte[] byteAttrData = new byte[nByteEnd - nByteStart + 1];
					// Data shorter than the layout makes this copy read past the end of the array;
					// that is caught below and reported as InvalidDataLengthException.
					for (int i = 0; i < nByteEnd - nByteStart + 1; i++)
						byteAttrData[i] = data[i + nByteStart];

					// Process the property based on the datatype
					if (strDatatype.equalsIgnoreCase(DBCS_Datatype)) {

						// decodeDBCS puts the shift-out byte in front of the slice before
						// decoding, so the slice holds only the double-byte characters.
						DBCSConverter dbcsConverter = new DBCSConverter();
						String strDBCS;

						strDBCS = dbcsConverter.decodeDBCS(byteAttrData, MO_Datahandler_Default_BinaryEncoding);

						// Do a check to display warning in case # chars * 2 != # bytes
						if (strDBCS.length()*2 != byteAttrData.length)
							traceWrite("\n*** WARNING:: Value specified for DBCS attribute '"
										+ boResponse.getAttrName(nIndex)
										+ "' cannot be completely decoded : Data could be invalid", 1);

						boResponse.setAttrValue(nIndex, strDBCS);
					}
					else if (strDatatype.equalsIgnoreCase(PackedDecimal_Datatype)) {

						// The sign is checked before the digits, and both checks decide whether
						// the value is unpacked.
						PackedDecimalConverter pdConverter = new PackedDecimalConverter();
						DataVerifier verifier = new DataVerifier();
						boolean bIsSignByteValid = true, bIsValid = true;
						int nValue = 0;

						// The digits are only checked when the sign nibble is valid;
						// invalid data leaves the attribute at 0
						if ((bIsSignByteValid = verifier.isSignValid(byteAttrData)) == true) {
							bIsValid = verifier.isDigitValid(byteAttrData);
						}
						else {
							traceWrite("\n*** ERROR:: Sign bits specified for packed decimal attribute '"
										+ boResponse.getAttrName(nIndex)
										+ "' are invalid, data cannot be decoded", 1);
						}

						if (!bIsValid) {
							traceWrite("\n*** ERROR:: Data specified for packed decimal attribute '"
										+ boResponse.getAttrName(nIndex)
										+ "' is invalid, data cannot be decoded", 1);
						}

						// When either check fails the attribute is still set, to 0, so callers
						// cannot tell invalid data from a real zero.
						if (bIsSignByteValid && bIsValid)
							nValue = pdConverter.unpackIntoInt(byteAttrData);

						boResponse.setAttrValue(nIndex, new Integer(nValue));

					}
					else if (strDatatype.equalsIgnoreCase(EBCDIC_Datatype)) {

						// Invalid EBCDIC bytes only trigger a level-1 warning; the bytes are
						// decoded and stored regardless.
						EBCDICConverter ebcdicConverter = new EBCDICConverter();
						String strEBCDIC;
						boolean bIsValid = true;

						// check for invalid data
						DataVerifier verifier = new DataVerifier();

						if (!verifier.isValidEbcdic(byteAttrData))
							traceWrite("\n*** WARNING:: Value specified for EBCDIC attribute '"
										+ boResponse.getAttrName(nIndex)
										+ "' cannot be completely decoded : Data could be invalid", 1);

						// use the data recd. in the related root data, to instantiate the BO attr
						strEBCDIC = ebcdicConverter.decodeEBCDIC(byteAttrData, MO_Datahandler_Default_BinaryEncoding);
						boResponse.setAttrValue(nIndex, strEBCDIC);
					}

				}
				catch(InvalidPicClauseException Err_PicClause) {
		            // The handlers are tried in order: PIC errors get the attribute name, a short
		            // input becomes InvalidDataLengthException, and everything else is wrapped
		            // with this method's name.
		            throw new Exception( Err_PicClause.toString() + " for attribute " + boResponse.getAttrName(nIndex) + " of DataHandler config object");
				}
				catch (ArrayIndexOutOfBoundsException Err_DataLengthInvalid) {
		            throw new InvalidDataLengthException("\nData length mismatch : BO Specification has Invalid attribute lengths specified, or data is invalid ");
				}
				catch (Exception Err_General){
					throw new Exception("\nException caught in getBOFromBytes(byte[], Object, BusinessObjectInterface) " + Err_General.toString());
		        }

				// Reached only after an attribute finished without throwing.
				traceWrite("--- Attribute '" + boResponse.getAttrName(nIndex) + "' processed successfully", 5);
			}
		}
		else {
			// Reached only if the BO constructor returned null without throwing.
			throw new BODefinitionNotFoundException("\nBO Definition "
                                                    + MO_Datahandler_Default_BODefinitionName
						    + " specified in the BODefinitonName of MO_Datahandler_Default not found in the repository, or among the supported BOs");
		}

		traceWrite("Exiting getBOFromBytes(byte[], Object, BusinessObjectInterface)", 4);

		// Attributes that were never set keep whatever the new BO started with.
		return boResponse;
	}

	/* (non-Javadoc)
     * @see DataHandler#getStringFromBO(BusinessObjectInterface, java.lang.Object)
     */
    public java.lang.String getStringFromBO(BusinessObjectInterface bo, Object oCfg) throws java.lang.Exception {
		// Not implemented
		return null;
    }

    /* (non-Javadoc)
     * @see DataHandler#getStreamFromBO(BusinessObjectInterface, java.lang.Object)
     */
    public InputStream getStreamFromBO(BusinessObjectInterface bo, Object oCfg) throws java.lang.Exception {
			// Not implemented
		return null;
    }

    /* (non-Javadoc)
     * @see DataHandler#getByteArrayFromBO(BusinessObjectInterface, java.lang.Object)
     */
    public byte[] getByteArrayFromBO(BusinessObjectInterface bo, Object oCfg) throws Exception {

		// Writing uses only BinaryEncoding from the config; the BO type is taken from the object
		// passed in.
		traceWrite("Entering getByteArrayFromBO(BusinessObjectInterface, Object)", 4);

		byte[] responseByteArr = null;
		// The bytes are gathered as boxed Byte objects, since their total is not known until every
		// attribute is encoded; the list grows past its initial size as needed.
		ArrayList alResponseBytes = new ArrayList(100);
		alResponseBytes.ensureCapacity(75);
		BusinessObjectInterface boHRCConfigBO = (BusinessObjectInterface)oCfg;
		int nBytePointer = 0;
		String MO_Datahandler_Default_HCR_BinaryEncoding = new String();

		try {

			// A missing encoding attribute is only traced at level 5; encoding carries on with the
			// variable's initial value.
			MO_Datahandler_Default_HCR_BinaryEncoding = boHRCConfigBO.getAttrDesc(PROP_BINARY_ENCODING).getDefault();

		}
		catch (Exception Err_AttributeNotFound_BinaryEncoding) {
			traceWrite("AttributeNotFoundException in getByteArrayFromBO(BusinessObjectInterface, Object)", 5);
            traceWrite("Required attribute '" + PROP_BINARY_ENCODING + "' not found in the config object for BinaryHostDataHandler", 5);
		}

		try {

			// Unlike the read loop, this visits every attribute index, so the output follows the
			// full definition order.
			for (int i = 0; i < bo.getAttrCount(); i++) {

				// Attributes with the ObjectEventID name add no bytes to the record.
				if (!bo.getAttrName(i).equalsIgnoreCase(PROP_OBJECT_EVENT_ID)) {

					// get the application specific info, which specifies the details of the layout
					String strBinaryDataHandlerSpec = bo.getAttrDesc(i).getAppText();
					String strDatatype = new String();
					String strPICClause = new String();
					String strCOMPClause = new String();

					// parse the spec to separate the clauses, if any
					StringTokenizer st = new StringTokenizer(strBinaryDataHandlerSpec, ";");

					// loop through the clauses and populate the clause specific variables
					while (st.hasMoreTokens()) {

						StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
						String strNextClause = (st2.nextToken().trim());
	            		String strNextValue = (st2.nextToken().trim());

	            		if (strNextClause.equalsIgnoreCase(BHDH_Datatype_Clause)) {
		            		strDatatype = strNextValue;
		            	}
		            	else if (strNextClause.equalsIgnoreCase(BHDH_Pic_Clause)) {
							strPICClause = strNextValue;
		            	}
		            	else if (strNextClause.equalsIgnoreCase(BHDH_Comp_Clause)) {
							strCOMPClause = strNextValue;
		            	}
		            	else
		            		throw new InvalidAttrClauseException("\nInvalid clause '"
		            						+ strNextClause + "' specified for attribute "
		            						+ bo.getAttrName(i));
					}

					// perform additional checks
					if (strPICClause == null || strDatatype == null)
		            	throw new AttributeNotFoundException("\nThe Application Specific Info for the property '"
		            											+ bo.getAttrName(i)
		            											+ "' is incomplete. Required clauses not specified");

					// handle the PIC clause to get the byte length for the attribute
					PicClauseHandler pch = new PicClauseHandler();
					int nPICSizeInBytes = 0;

					// Same sizing rule as the read path, so written widths match what
					// getBOFromBytes expects to read.
					if (strCOMPClause == null || !strCOMPClause.equalsIgnoreCase("COMP-3"))
						nPICSizeInBytes = pch.getSizeInBytes(strPICClause);
					else {
						nPICSizeInBytes = pch.getSizeInBytes(strPICClause, strCOMPClause);
					}

					byte[] byteTempArray = null;

					// get the byte array for data

					if (strDatatype.equalsIgnoreCase(DBCS_Datatype)) {

						DBCSConverter conv = new DBCSConverter();
						String strDBCS = null;

						// Ignored or blank attributes encode as zero bytes and are then padded, so
						// the field keeps its full width in the record.
						if (bo.isIgnore(i) || bo.isBlank(i)) {
							byteTempArray = new byte[0];
						}
						else {
							strDBCS = (String)bo.getAttrValue(i);
							byteTempArray = conv.encodeDBCS(strDBCS, MO_Datahandler_Default_HCR_BinaryEncoding);
						}

						// we know that between SO & SI there are PIC size number of characters
						// trailing spaces are added up to the PIC size
						byte byteSOSIPadding = 0x40;
						// Character fields are padded on the right with the pad byte when short
						// and cut to the PIC width when long, so every field has exactly the
						// declared size.
						if (byteTempArray.length < nPICSizeInBytes)
							byteTempArray = padString(byteTempArray, byteSOSIPadding, nPICSizeInBytes);
						else if (byteTempArray.length > nPICSizeInBytes)
							byteTempArray = java.util.Arrays.copyOf(byteTempArray, nPICSizeInBytes);
					}
					else if (strDatatype.equalsIgnoreCase(PackedDecimal_Datatype)) {

						PackedDecimalConverter conv = new PackedDecimalConverter();
						int nValue = 0;
						if (bo.isIgnore(i) || bo.isBlank(i)) {
							byteTempArray = new byte[0];
						}
						else {
							// The value goes through its string form and is parsed as an int, so
							// text that is not a whole number throws NumberFormatException, which
							// is traced and rethrown.
							nValue = (new Integer((bo.getAttrValue(i)).toString())).intValue();
							byteTempArray = conv.packIntoBytes(nValue);
						}

						// the decimal point is assumed to be at the end of the decimal digits
						// hence leading redundant 0's are added in this case, if required
						byte byteZeroFiller = 0x00;
						// Packed numbers are padded on the left with zero bytes, which keeps the
						// sign nibble in the last byte; a value needing more bytes than the PIC
						// allows is rejected instead of truncated. For example, 12345 packs to 3
						// bytes, and a width of 5 gives two zero bytes followed by those 3.
						if (byteTempArray.length < nPICSizeInBytes)
							byteTempArray = padNumber(byteTempArray, byteZeroFiller, nPICSizeInBytes);
						else if (byteTempArray.length > nPICSizeInBytes)
							throw new Exception("Value " + nValue + " of " + bo.getAttrName(i) + " does not fit its PIC clause");

					}
					else if (strDatatype.equalsIgnoreCase(EBCDIC_Datatype)) {

						EBCDICConverter conv = new EBCDICConverter();
						String strEbcdic = null;

						if (bo.isIgnore(i) || bo.isBlank(i)) {
							byteTempArray = new byte[0];
						}
						else {
							strEbcdic = (String)bo.getAttrValue(i);
							byteTempArray = conv.encodeEBCDIC(strEbcdic, MO_Datahandler_Default_HCR_BinaryEncoding);
						}

						// as above, the length is fixed for non-numeric attrs. also
						byte byteNonNumericPadding = 0x40;
						if (byteTempArray.length < nPICSizeInBytes)
							byteTempArray = padString(byteTempArray, byteNonNumericPadding, nPICSizeInBytes);
						else if (byteTempArray.length > nPICSizeInBytes)
							byteTempArray = java.util.Arrays.copyOf(byteTempArray, nPICSizeInBytes);

					}

					// nBytePointer always equals the list size, so each add appends to the end of
					// the list.
					for (int j = 0; j < byteTempArray.length; j++) {
						alResponseBytes.add(nBytePointer++, new Byte(byteTempArray[j]));
					}
				}
			}

			// Unboxes the collected bytes into the returned array; a BO that contributes no bytes
			// yields an empty array, not null.
			responseByteArr = new byte[alResponseBytes.size()];

			for (int m = 0; m < alResponseBytes.size(); m++) {
				responseByteArr[m] = ((Byte)alResponseBytes.get(m)).byteValue();
			}

	        alResponseBytes = null;

		}
		catch (Exception Err_General) {
			// The same exception object is rethrown, so callers see the original type rather than
			// a wrapper.
			traceWrite("Exception in getByteArrayFromBO(BusinessObjectInterface, Object) : \n" + Err_General.toString(), 5);
			throw Err_General;
		}

		traceWrite("Exiting getByteArrayFromBO(BusinessObjectInterface, Object)", 4);

        return responseByteArr;
    }

	/**
	 * Left-aligns the input and fills the remaining positions with the pad byte. Callers only use
	 * it when the input is shorter than nfinalLength; a longer input would overrun the output and
	 * be wrapped as an Exception.
	 */
	private byte[] padString(byte[] byteinput, byte character, int nfinalLength) throws Exception {

		byte[] byteOutputArray = new byte[nfinalLength];

		try {
			for (int i = 0; i < byteinput.length; i++)
				byteOutputArray[i] = byteinput[i];

			for (int j = byteinput.length; j < nfinalLength; j++)
				byteOutputArray[j] = character;
		}
		catch (Exception Err_PadString) {
			throw new Exception("\nException caught in padString() : " + Err_PadString.toString());
		}

		return byteOutputArray;
	}

	/**
	 * Right-aligns the input after leading fill bytes. For input {0x12, 0x3c} and length 4,
	 * positions 0-1 get the fill and j=2 reads byteinput[2 + (2 - 4)] = byteinput[0], giving
	 * {fill, fill, 0x12, 0x3c}.
	 */
	private byte[] padNumber(byte[] byteinput, byte character, int nfinalLength) throws Exception {

		byte[] byteOutputArray = new byte[nfinalLength];

		try {
			for (int i = 0; i < nfinalLength - byteinput.length; i++)
				byteOutputArray[i] = character;

			for (int j = nfinalLength - byteinput.length; j < nfinalLength; j++)
				byteOutputArray[j] = byteinput[j + (byteinput.length - nfinalLength)];
		}
		catch (Exception Err_PadNumber) {
			throw new Exception("\nException caught in padNumber() : " + Err_PadNumber.toString());
		}

		return byteOutputArray;
	}

}
