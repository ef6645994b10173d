/*
 * Converts business objects to and from fixed width text, where each object is a record made of a
 * name field, a verb field and then one field per attribute in descriptor order. Parsing reads the
 * whole input into mBOString and walks it with the shared cursor mStartIndex through getNextToken,
 * while writing appends padded fields to mBOStringBuffer through setSimpleToken. An object-typed
 * attribute is stored as a count field followed by that many nested records, each with its own
 * name and verb header, so reading recurses through getSingleCard and getMultipleCard back into
 * getBOFromString, and setAttrList recurses into itself. Every public entry calls clear first,
 * which reloads options and resets the cursor and buffer, because all parsing and writing state
 * lives in instance fields.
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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Field widths come from options for the name, verb and count fields and from each attribute's
 * maximum length for simple values; clear supplies default widths of 30 for the name, 20 for the
 * verb and 10 for counts.
 */
public class fixedwidth extends DataHandler {
	/**
	 * Values compared against the Alignment option; LEFT and BOTH pad on the right when writing,
	 * RIGHT pads on the left.
	 */
	final static protected String AlignmentBoth = "BOTH";
	final static protected String AlignmentLeft = "LEFT";
	final static protected String AlignmentRight = "RIGHT";
	//mBufferSize is a constant for mBOStringBuffer
	protected final int mBufferSize = 2048;
	// mAttrValueBufferSize is a constant for buffer attribute values which are read in from
	// the reader object
	protected final int mAttrValueBufferSize = 256;
	// mCxIgnore is the string value to be used to indicate null
	protected String mCxIgnore;
	// mCxBlank is the string value to be used to indicate blank
	protected String mCxBlank;
	// mAlignment controls how values are aligned (padded) within the fixed width fields
	protected String mAlignment;
	// mTruncation determines whether values longer than their cell size are truncated
	// instead of raising an error
	protected boolean mTruncation;
	// mPadCharacter is a branch option which specifies what alphanumeric code should be
	// used for padding.  Default should be " "
	protected char mPadCharacter;
	// mBONameSize is a branch option which specifies the size of the BO name in fixed width strings
	protected int mBONameSize;
	// mBOVerbSize is a branch option which specifies the size of the verb value in fixed width strings
	protected int mBOVerbSize;
	// mBOCountSize is a branch option which specifies the size of the contained object count
	// in fixed width strings
	protected int mBOCountSize;
	// mStartIndex is used to mark the start of the string to be tokenized at next attribute
	// position
	protected int mStartIndex;
	// mTokenNum permits token counting
	protected int mTokenNum;
	// mBOStringLength tracks the length of mBOString when a string is read in from a Reader object
	// for parsing
	protected int mBOStringLength;
	// mEndOfBOString is used to indicate that the end of the fixed width text string has been reached
	// before a row has been constructed
	protected boolean mEndOfBOString;
	//mBOString is used to track the fixed width string parsed when reading from the reader or written from the bo
	protected String mBOString;
	//mBOStringBuffer is used when writing the string
	protected StringBuffer mBOStringBuffer;
	
	/**
	 * Truncation is turned off only by exactly "false", so an empty or misspelled value leaves it
	 * on. The size options use -1 to mean unset so that clear can substitute its defaults, and a
	 * non-numeric size makes the Integer constructor throw NumberFormatException. A PadCharacter
	 * option longer than one character contributes only its first character.
	 */
	private void getConfigOptions(){
		traceWrite("Entering getConfigOptions()", 4);
		
		//this data handler covers all three null states:  CxIgnore, Null, CxBlank
		String option = null;
		
		option = getOption("CxIgnore");
		mCxIgnore = option;
		
		option = getOption("CxBlank");
		mCxBlank = option;
		
		option = getOption("Alignment");
		mAlignment = option;
		
		option = getOption("Truncation");
		if (option.compareTo("true") == 0) {
			mTruncation = true;
		}
		else if (option.compareTo("false") == 0) {
			mTruncation = false;
		}
		else {
			//default
			mTruncation = true;
		}
		
		option = getOption("PadCharacter");
		if (option.length() > 0) {
			mPadCharacter = option.charAt(0);
		}
		else {
			mPadCharacter = ' ';
		}
		
		option = getOption("BONameSize");
		if (option.length() > 0){
			mBONameSize = new Integer(option).intValue();
		}
		else {
			mBONameSize = -1;
		}
		
		option = getOption("BOCountSize");
		if (option.length() > 0){
			mBOCountSize = new Integer(option).intValue();
		}else {
			mBOCountSize = -1;
		}
		
		option = getOption("BOVerbSize");
		if (option.length() > 0){
			mBOVerbSize = new Integer(option).intValue();
		}else {
			mBOVerbSize = -1;
		}
		traceWrite("Exiting getConfigOptions", 4);
	}
	
	//clear reloads the options and resets the state used for processing each BO
	private void clear(Object configObject) throws Exception {
		traceWrite("Entering clear()", 4);
		
		//a dummy bo which contains the branch options as attribute values can be
		// passed in to rebuild the option settings
		
		if (configObject instanceof BusinessObjectInterface) {
			// This runs before getConfigOptions, so the options are reread only after the dummy
			// object's attributes have been applied.
			traceWrite("Setting options based on config object attributes", 4);
			BusinessObjectInterface aDummy = (BusinessObjectInterface) configObject;
			setupOptions(aDummy);
		}
		
		getConfigOptions();
		mBOString = null;
		mBOStringBuffer = new StringBuffer(mBufferSize);
		// An empty Alignment option falls back to BOTH, which trims both sides when reading and
		// pads on the right when writing.
		if (mAlignment.length() == 0) {
			mAlignment = AlignmentBoth;
		};
		
		// Only unset sizes (-1 from getConfigOptions) get defaults; an explicit 0 is kept, and a
		// zero width makes getNextToken return null without consuming input.
		if (mBONameSize < 0) {
			mBONameSize = 30;
		}
		
		if (mBOVerbSize < 0) {
			mBOVerbSize = 20;
		}
		
		if (mBOCountSize < 0) {
			mBOCountSize = 10;
		}
		// Cursor state is reset so each conversion starts at column 0 with the end flag cleared.
		mStartIndex = 0;
		mTokenNum = 0;
		mBOStringLength = 0;
		mEndOfBOString = false;
		traceWrite("Exiting clear()", 4);
	}
	
	/**
	 * Builds a new business object whose type is taken from the name field at the start of the
	 * input rather than from a caller-supplied object.
	 */
	public BusinessObjectInterface getBO(Reader reader, Object configContainer) throws Exception {
	BusinessObjectInterface aBO = null;
	traceWrite("Entering getBO(Reader, Object)", 4);
	clear(configContainer);
	//mBOString is initialized in clear via mBOString = null
	char[] attrBuffer = new char[2000];
	StringBuffer lsBuffer = new StringBuffer(1000);
	int n;
	// The reader is drained fully into memory in 2000-character chunks before parsing starts, so
	// parsing always works on the complete text and mBOStringLength equals its length.
	while ((n = reader.read(attrBuffer)) != -1){
		lsBuffer.append(new String(attrBuffer, 0, n));
	}
	mBOString = new String(lsBuffer);
	traceWrite
	("getBO(Reader, Object) set mBOString to the following: \n" + mBOString, 5);
	mBOStringLength = mBOString.length();
	traceWrite("getBO(Reader, Object) calling getBOFromString", 5);
	aBO = getBOFromString(null);
	traceWrite("Exiting getBO(Reader, Object)", 4);
	return aBO;
}

	
	/**
	 * Fills the given object instead of creating one; getBOFromString throws if the name field in
	 * the input differs from objToFill's name.
	 */
	public void getBO(Reader reader, BusinessObjectInterface objToFill, Object configContainer) throws Exception {
	traceWrite("Entering getBO(Reader, BusinessObjectInterface, Object) for BO type " +
	objToFill.getName(), 4);
	clear(configContainer);
	//mBOString is initialized in clear
	
	char[] attrBuffer = new char[2000];
	StringBuffer lsBuffer = new StringBuffer(1000);
	int n;
	while ((n = reader.read(attrBuffer)) != -1){
		lsBuffer.append(new String(attrBuffer, 0, n));
	}
	mBOString = new String(lsBuffer);
	mBOStringLength = mBOString.length();
	traceWrite
	("getBO(Reader, BusinessObjectInterface, Object) set mBOStringLength to the following: \n" + mBOStringLength, 5);
	getBOFromString(objToFill);
	traceWrite
	("Exiting getBO(Reader, BusinessObjectInterface, Object) for BO type " + objToFill.getName(), 4);
}
	
	/**
	 * Parses inputString directly instead of a reader; its length bounds every later getNextToken
	 * call.
	 */
	public void getBO(String inputString, BusinessObjectInterface objToFill, Object configContainer) throws Exception {
	traceWrite("Entering getBO(String, BusinessObjectInterface, Object)", 4);
	clear(configContainer);
	//mBOString is initialized in clear via mBOString = null;
	
	mBOString = new String(inputString);
	mBOStringLength = inputString.length();
	traceWrite
	("getBO(String, BusinessObjectInterface, Object) calling getBOFromString", 5);
	getBOFromString(objToFill);
	traceWrite("Exiting getBO(String, BusinessObjectInterface, Object)", 4);
}
	
	/**
	 * Reads one record header and its attributes from the current cursor position, so it also
	 * serves each nested record. With objToFill null the type is created from the trimmed name
	 * field; otherwise that trimmed field must equal objToFill's name exactly.
	 */
	private BusinessObjectInterface getBOFromString(BusinessObjectInterface objToFill) throws Exception{
		traceWrite("Entering getBOFromString(String)", 4);
		String boName = null;
		BusinessObjectInterface aBO = null;
		String verb = null;
		boName = getNextToken(mBONameSize, true);
		verb = getNextToken(mBOVerbSize, true);
		if (objToFill != null){
			if (boName.compareTo(objToFill.getName()) == 0) {
				aBO = objToFill;
			} else {
				throw new Exception( "Name from input source (" + boName + ") doesn't match type " + objToFill.getName() + " passed to getBOFromString");
			}
		} else {
			aBO = JavaConnectorUtil.createBusinessObject(boName);
		};
		// A verb field equal to the CxIgnore or CxBlank marker leaves the object's verb unset
		// rather than storing the marker.
		if ( !(mCxIgnore.equals(verb) || mCxBlank.equals(verb)) ) {
			aBO.setVerb(verb);
		};
		parseAttributeList(aBO);
		traceWrite("Exiting getBOFromString(String) with BO type " + boName, 4);
		return aBO;
	}
	
	/**
	 * Writes the whole object tree into mBOStringBuffer, which clear has just emptied, so the
	 * returned string holds only this object's record and its nested records.
	 */
	public String getStringFromBO(BusinessObjectInterface objFromBO, Object configContainer) throws Exception {
		traceWrite("Entering getStringFromBO(BusinessObjectInterface, Object)  for object type " +
		objFromBO.getName(), 4);
		clear(configContainer);
		//calling setAttrList adds all the generated tokens to mBOStringBuffer
		setAttrList(objFromBO);
		//returns the current value of mBOStringBuffer
		String returnValue = new String(mBOStringBuffer.toString());
		traceWrite("Exiting getStringFromBO(BusinessObjectInterface, Object)  for object type " +
		objFromBO.getName(), 4);
		return returnValue;
	}
	
	/**
	 * getStringFromBO resets the state itself before writing, so the result matches a direct call.
	 * The bytes come from String.getBytes, which encodes with the platform default charset.
	 */
	public InputStream getStreamFromBO(BusinessObjectInterface objFromBO, Object configContainer) throws Exception {
		traceWrite("Entering getStreamFromBO(BusinessObjectInterface, Object)  for object type " +
		objFromBO.getName(), 4);
		clear(configContainer);
		String tmp = getStringFromBO(objFromBO, configContainer);
		traceWrite("Exiting getStreamFromBO(BusinessObjectInterface, Object)  for object type " +
		objFromBO.getName(), 4);
		return new ByteArrayInputStream(tmp.getBytes());
	}
	// other utility methods
	protected String getNextToken(int fieldLength, boolean removeWhiteSpace) throws Exception {
		// Returns the field of fieldLength characters at mStartIndex and advances the cursor by
		// the full width even when padding was trimmed. For example, with mStartIndex 0, width 30
		// and "Customer" followed by 22 spaces, trimLeft stays at 0, trimRight backs up from 30 to
		// 8, the result is "Customer" and the cursor moves to 30. A width of zero or less returns
		// null and leaves the cursor where it is.
		traceWrite("Entering getNextToken(int, boolean) with values " + fieldLength + " and " + removeWhiteSpace + ".  Start index for mBOString is " + mStartIndex, 4);
		// Asking for a field when the cursor is already at or past the end throws, which is how
		// input that stops short is reported.
		if ( (mStartIndex < mBOStringLength) && !mEndOfBOString ) {
			String lsValue = null;
			if (fieldLength > 0){
				int startNdx = mStartIndex;
				int endNdx = mStartIndex + fieldLength;
				// A final field shorter than its width is clipped to the end of the text instead
				// of failing.
				if ( endNdx > mBOStringLength){
					endNdx = mBOStringLength;
				};
				// Header and count fields always trim both sides; attribute values trim by
				// Alignment, so LEFT removes only trailing pad characters and RIGHT only leading
				// ones. A field made only of pad characters comes back as an empty string.
				if (removeWhiteSpace) {
					startNdx = trimLeft(startNdx, endNdx);
					endNdx = trimRight(endNdx, startNdx);
				} else if (mAlignment.equals(this.AlignmentBoth)){
					startNdx = trimLeft(startNdx, endNdx);
					endNdx = trimRight(endNdx, startNdx);
				} else if ( mAlignment.equals(this.AlignmentLeft) ) {
					endNdx = trimRight(endNdx, startNdx);
				} else if ( mAlignment.equals(this.AlignmentRight) ) {
					startNdx = trimLeft(startNdx, endNdx);
				};
				lsValue = mBOString.substring(startNdx, endNdx);
				mStartIndex += fieldLength;
				// The end flag is set only when the cursor passes the text length, which happens
				// when the last field was clipped; a field ending exactly at the end leaves it
				// false, and the next call fails on the index check instead.
				if (mStartIndex > mBOStringLength){
					mEndOfBOString = true;
				}
			}
			traceWrite("Exiting getNextToken(int, boolean) with values " + lsValue, 4);
			return lsValue;
		} else {
			throw new Exception( " Already reached end of BO while expecting more token ");
		}
	}
	
	/**
	 * Reads attributes in descriptor order, one field per attribute, and sets each value on aBO.
	 * Attributes whose names are returned by listMOAttrNames are skipped and consume no input.
	 */
	protected void parseAttributeList(BusinessObjectInterface aBO) throws Exception {
	traceWrite("Entering parseAttributeList(BusinessObjectInterface) for bo type " + aBO.getName(), 4);
	// A record whose header already ran past the end cannot hold attributes, so the column is
	// reported at once.
	if ( mEndOfBOString ) {
		throw new Exception(" Col " + mStartIndex + ":  immature ending of BO.  Please check your data format; ");
	}
	if ( aBO == null) {
		throw new Exception(" parseAtributeList received null BusinessObjectInterface");
	}
	int attrPosition = 0;
	int attrCount = 0;
	boolean omitObjectEventId = false;
	
	// With OmitObjectEventId set to true, the last attribute in descriptor order is neither read
	// nor expected in the input.
	if(getOption("OmitObjectEventId").equalsIgnoreCase("true")){
		omitObjectEventId = true;
	}
	if (omitObjectEventId){
		attrCount = aBO.getAttrCount() - 1;
	}else{
		attrCount = aBO.getAttrCount();
	}
	
	String attrValue = null;
	CxObjectAttr attrDesc = null;
	String attrName = null;
	String containedObjectCount = null;
	String containedBOTypeName = null;
	int cellSize = 0;
	List moList;
	try {
		moList = listMOAttrNames(aBO);
		while ( attrPosition < attrCount ) {
			attrDesc = aBO.getAttrDesc(attrPosition);
			attrName = attrDesc.getName();
			if ( ! moList.contains(attrName) ) {
				// Object-typed attributes read a count field and hand off to the nested record
				// readers, which advance the same cursor.
				if ( attrDesc.isObjectType() ) {
					cellSize = this.mBOCountSize;
					containedObjectCount = getNextToken(this.mBOCountSize, true);
					containedBOTypeName = attrDesc.getTypeName();
					if ( attrDesc.isMultipleCard() ) {
						traceWrite("parseAttributeList found multiple cardinality container for " + containedBOTypeName, 5);
						getMultipleCard(aBO, attrPosition, containedBOTypeName,  containedObjectCount);
					} else {
						traceWrite("parseAttributeList found single cardinality container for " + containedBOTypeName, 5);
						getSingleCard(aBO, attrPosition, containedBOTypeName,  containedObjectCount);
					}
				} else {
					// Attributes with a maximum length of zero or less take no space in the text
					// and are set to null.
					cellSize = attrDesc.getMaxLength();
					if (cellSize > 0){
						attrValue = getNextToken(cellSize, false);
					} else {
						attrValue = null;
					}
					// A null or empty field or the CxIgnore marker becomes null, the CxBlank
					// marker or a single space becomes an empty string, and anything else is
					// stored as read.
					if (attrValue == null) {
						aBO.setAttrValue(attrPosition, null);
					} else if ( attrValue.equals(this.mCxIgnore) || attrValue.equals("") ){
						aBO.setAttrValue(attrPosition, null);
					} else if ( attrValue.equals(this.mCxBlank) || attrValue.equals(" ") ){
						aBO.setAttrValue(attrPosition, "");
					} else {
						aBO.setAttrValue(attrPosition, attrValue);
					}
				}
			}
			++attrPosition;
		}
	} catch (CxObjectNoSuchAttributeException e) {
		// The reported column is the start of the field just read, worked out by getStartIndex
		// from the cursor and the last cell width.
		throw new Exception(e.toString() + ": data format error; Attribute miss alignment at: attribute name = " + attrName + "; column = " + this.getStartIndex(cellSize));
	}
	traceWrite("Exiting parseAttributeList(BusinessObjectInterface) for bo type " + aBO.getName(), 4);
}
	
	/**
	 * Reads the nested records announced by a multiple cardinality count field; a count equal to
	 * CxIgnore, zero or a negative number reads nothing. Each iteration builds an object from its
	 * own header name through getBOFromString(null) and stores it at attrPosition. Attribute and
	 * number errors are rethrown as CW_BOFormatException with the column where the count field
	 * began.
	 */
	protected void getMultipleCard (BusinessObjectInterface parentBO, int attrPosition, String containedBOTypeName, String containedObjectCount) throws CW_BOFormatException, Exception {
		traceWrite("Entering getMultipleCard for parentBO " + parentBO.getName() + " index " + attrPosition +
		" with count " + containedObjectCount,
		4);
		int oCount = 0;
		BusinessObjectInterface pvBOType = null;
		
		try {
			if (containedObjectCount.equals(mCxIgnore)){
				// i.e. treat as null, ignore this attribute entirely
				traceWrite("Count string for container " + containedBOTypeName + " in parent " +
				parentBO.getName() + " is CxIgnore value", 5);
			} else {
				// The count arrives with pad characters already trimmed by getNextToken; a
				// non-numeric count raises NumberFormatException, which is caught below.
				oCount = (new Integer(containedObjectCount)).intValue();
				if ( oCount == 0 ) {
					traceWrite("Count string for container " + containedBOTypeName + " in parent " +
					parentBO.getName() + " is 0", 5);
				} else if(oCount > 0){
					traceWrite("Found " + oCount +
					" instances of child object pvBOType " +
					" in parent object " + parentBO.getName(), 5);
					pvBOType = JavaConnectorUtil.createBusinessObject(containedBOTypeName);
					for (int i = 0; i < oCount; i++){
						parentBO.setAttrValue(attrPosition, getBOFromString(null));
					}
				}
			}
		} catch  ( CxObjectNoSuchAttributeException e) {
			throw new CW_BOFormatException
			(" Column: " + getStartIndex(this.mBOCountSize) +
			": formatting error; " + e.getMessage() + ". " );
		}catch ( CxObjectInvalidAttrException e1) {
			throw new CW_BOFormatException(
			" Column: " + getStartIndex(this.mBOCountSize) +
			": formatting error: Attribute miss alignment; "
			+ e1.getMessage() + ". ");
		} catch (NumberFormatException e2) {
			throw new CW_BOFormatException
			(" Column: " + getStartIndex(this.mBOCountSize) +
			": formatting error:  cannot recognize number format; " +
			e2.getMessage() + ". " );
		}
		
		traceWrite("Exiting getMultipleCard for parentBO " + parentBO.getName() + " index " + attrPosition +
		" with count " + containedObjectCount,
		4);
	}
	
	/**
	 * Accepts only the counts "1", "0" or the CxIgnore marker. "1" creates the declared contained
	 * type and fills it from the next record, whose name field must match that type; the other two
	 * leave the attribute unset. Any other count, such as "2", throws CW_BOFormatException with
	 * the column of the count field.
	 */
	protected void getSingleCard (BusinessObjectInterface parentBO, int attrPosition,
	String containedBOTypeName, String containedObjectCount)
	throws CW_BOFormatException, Exception{
		traceWrite("Entering getSingleCard for parentBO " + parentBO.getName() + " index " + attrPosition +
		" with count " + containedObjectCount,
		4);
		try {
			BusinessObjectInterface contBO = null;
			if (containedObjectCount.equals("1")) {
				traceWrite("Found single instance of child object " + containedBOTypeName + " in delimited string", 5);
				contBO = JavaConnectorUtil.createBusinessObject(containedBOTypeName);
				getBOFromString(contBO);
				parentBO.setAttrValue(attrPosition, contBO);
			} else if ( containedObjectCount.equals(this.mCxIgnore) || containedObjectCount.equals("0") ) {
				traceWrite("Encountered null child object " + containedBOTypeName + " for parent " + parentBO.getName(), 5);
			} else {
				throw new CW_BOFormatException
				(" Column: " + getStartIndex(this.mBOCountSize) +
				" BO object count error.  This count should be 1, 0, or CxIgnore. ");
			}
		} catch ( CxObjectInvalidAttrException e ) {
			throw new CW_BOFormatException
			(" Column: " + getStartIndex(this.mBOCountSize) +
			": try to access to the wrong attribute. "
			+ e.getMessage() + ". ");
		} catch ( CxObjectNoSuchAttributeException e1 ) {
			throw new CW_BOFormatException
			(" Column: " + getStartIndex(this.mBOCountSize) +
			": try to access to the wrong attribute. "
			+ e1.getMessage() + ". ");
		}
		traceWrite("Exiting getSingleCard for parentBO " + parentBO.getName() + " index " + attrPosition +
		" with count " + containedObjectCount,
		4);
	}
	
	/**
	 * Appends this object's record to mBOStringBuffer: name and verb fields, then each attribute
	 * in descriptor order, recursing so each child record follows its count field directly. Simple
	 * attributes are cast to String and written only when their maximum length is positive, like
	 * the zero-width rule on the reading side. Only object-typed attributes are checked against
	 * listMOAttrNames here.
	 */
	protected void setAttrList(BusinessObjectInterface objFromBO) throws Exception {
		traceWrite("Entering setAttrList(BusinessObjectInterface) for object " + objFromBO.getName(), 4);
		BusinessObjectInterface containedBO = null;
		CxObjectAttr attrDesc = null;
		String attrValue = null;
		CxObjectContainerInterface containedBOList = null;
		int attrCount = 0;
		int tokenSize = 0;
		setSimpleToken(this.mBONameSize, objFromBO.getName());
		setSimpleToken(this.mBOVerbSize, objFromBO.getVerb());
		try {
			List moList = listMOAttrNames(objFromBO);
			int i = 0;
			boolean omitObjectEventId = false;
			if(getOption("OmitObjectEventId").equalsIgnoreCase("true")){
				omitObjectEventId = true;
			}
			if (omitObjectEventId){
				attrCount = objFromBO.getAttrCount() - 1;
			}else{
				attrCount = objFromBO.getAttrCount();
			}
			while ( i < attrCount ) {
				attrDesc = objFromBO.getAttrDesc(i);
				String tmpPosName = null;
				tmpPosName = attrDesc.getName();
				if ( ! attrDesc.isObjectType() ) {
					attrValue = (String) objFromBO.getAttrValue(i);
					tokenSize = attrDesc.getMaxLength();
					if ( tokenSize > 0) {
						setSimpleToken(tokenSize, attrValue);
					}
				} else {
					if ( ! moList.contains(tmpPosName) ) {
						if ( attrDesc.isMultipleCard() ){
							// A null multiple cardinality container is written as a count of "0";
							// a container holding two children writes "2" padded to the count
							// width followed by two complete child records.
							containedBOList = (CxObjectContainerInterface) objFromBO.getAttrValue( i );
							if ( containedBOList != null) {
								int itemCount = containedBOList.getObjectCount();
								traceWrite("setAttrList found multiple cardinality container " + attrDesc.getTypeName() + " with " + itemCount + " instances", 5);
								setSimpleToken(this.mBOCountSize, Integer.toString(itemCount));
								for (int j = 0; j < itemCount; j++ ){
									containedBO = containedBOList.getBusinessObject(j);
									setAttrList(containedBO);
								}
							} else {
								traceWrite("setAttrList found empty multiple cardinality container " + attrDesc.getTypeName(), 5);
								setSimpleToken( this.mBOCountSize, "0");
							}
						} else {
							//assume single object
							containedBO = (BusinessObjectInterface) objFromBO.getAttrValue( i );
							if (containedBO == null) {
								traceWrite("setAttrList found empty single cardinality container " + attrDesc.getTypeName(), 5);
								setSimpleToken( this.mBOCountSize, "0");
							} else {
								traceWrite("setAttrList found single cardinality container " + attrDesc.getTypeName(), 5);
								setSimpleToken(this.mBOCountSize, "1");
								setAttrList(containedBO);
							}
						}
					}
				}
				++i;
			}
		} catch ( CxObjectNoSuchAttributeException e2 ){
			throw new Exception(e2.getMessage());
		}
		traceWrite("Exiting setAttrList(BusinessObjectInterface) for object " + objFromBO.getName(), 4);
	}
	
	/**
	 * Appends one field of width size: null is written as the CxIgnore marker, an empty string as
	 * the CxBlank marker, and other values as given. For example, size 10 and "ABC" gives "ABC"
	 * plus seven pad characters under LEFT or BOTH, and seven pad characters then "ABC" under
	 * RIGHT. With truncation off, any text longer than the cell throws instead of being cut.
	 */
	protected void setSimpleToken(int size, String value) throws Exception {
		traceWrite("Entering setSimpleToken(int, String)", 4);
		StringBuffer buf = new StringBuffer(size);
		String tokenValue = null;
		int tokenSize = 0;
		int nullSize = this.mCxIgnore.length();
		int blnkSize = this.mCxBlank.length();
		int padSize = 0;
		if ( value == null) {
			if (!mTruncation && (nullSize > size)) {
				throw new Exception(" Null attribute value encountered where cell size is " +
				size + ", size of CxIgnore value is " + nullSize +
				" and trucation is not allowed.  Please check your MO format configuration. ");
			}
			padSize = size - nullSize;
			buf.append(this.mCxIgnore);
		} else if ( value.equals("") ) {
			if ( !this.mTruncation && (blnkSize > size) ){
				throw new Exception(" Blank attribute value encountered where cell size is " +
				size + ", size of CxBlank value is " + blnkSize +
				" and trucation is not allowed.  Please check your MO format configuration. ");
			}
			padSize = size - blnkSize;
			buf.append(this.mCxBlank);
		} else {
			tokenSize = value.length();
			if ( ! mTruncation && (tokenSize > size) ){
				throw new Exception(" Attribute value encountered where cell size is " +
				size + ", size of token value is " + tokenSize +
				" and trucation is not allowed.  Please check your MO format configuration. ");
			}
			buf.append(value);
			padSize = size - tokenSize;
		}
		// With truncation on, a value that fills or overflows the cell is cut to its first size
		// characters, so a 12 character value in a 10 wide cell keeps its first 10; a value of
		// exactly size characters is unchanged.
		if( padSize <= 0 && mTruncation ){
			buf.setLength(size);
		} else if (padSize > 0) {
			if ( mAlignment.equals(this.AlignmentLeft) ){
				padRight(buf, padSize);
			} else if ( mAlignment.equals(this.AlignmentBoth) ) {
				padRight(buf, padSize);
			} else if ( mAlignment.equals(this.AlignmentRight) ) {
				padLeft(buf, padSize);
			}
		}
		tokenValue = buf.toString();
		traceWrite("Adding the following token to the fixed width String: " + tokenValue, 5);
		mBOStringBuffer.append(tokenValue);
		traceWrite("Exiting setSimpleToken(int, String)", 4);
	}
	
	/**
	 * Gives the column where the field just consumed began by subtracting its width from the
	 * cursor; after a count field of width 10 ends at 60 it returns 50.
	 */
	protected int getStartIndex(int gressIndex) {
		return (mStartIndex - gressIndex );
	}
	
	/**
	 * Returns the first index from from up to but not including to that is not the pad character,
	 * or to if every position there is padding.
	 */
	protected int trimLeft(int from, int to) {
		int pos = from;
		while ((pos < mBOStringLength) && (pos < to) && (mPadCharacter == mBOString.charAt(pos)) ){
			++pos;
		}
		return pos;
	}
	
	/**
	 * Scans left from the index before from and returns one past the last non-pad character, never
	 * less than limit; a field made only of padding returns limit, giving an empty substring.
	 */
	protected int trimRight(int from, int limit) {
		int pos = from - 1;
		while ((limit <= pos) && (mPadCharacter == mBOString.charAt(pos)) ){
			--pos;
		}
		return pos + 1;
	}
	
	/**
	 * Inserts toPad copies of the pad character at the front, used for RIGHT alignment.
	 */
	protected void padLeft(StringBuffer aBuffer, int toPad) {
		for (int i = 0; i < toPad; i++ ){
			aBuffer.insert(0, this.mPadCharacter);
		}
	}
	
	/**
	 * Appends toPad copies of the pad character, used for LEFT and BOTH alignment.
	 */
	protected void padRight(StringBuffer aBuffer, int toPad) {
		for (int i = 0; i < toPad; i++ ){
			aBuffer.append(this.mPadCharacter);
		}
	}
	
	
	/**
	 * List the attribute names given by the cw_mo_ properties
	 * in the business object's application-specific text.
	 */
	public static List listMOAttrNames(BusinessObjectInterface bo)
	{
		List list = new LinkedList();
		// The application text is split on semicolons into name=value pairs, and the property part
		// is trimmed and lowercased, so CW_MO_ and cw_mo_ both match. For example,
		// "cw_mo_conn=Cfg;x=1" yields a list holding only "Cfg".
		StringTokenizer st = new StringTokenizer(bo.getAppText(), ";");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			try
			{
				// A token without '=' gives an index of -1, so substring throws and the catch
				// below skips that token.
				int eq = token.indexOf('=');
				String property = token.substring(0, eq).trim().toLowerCase();
				String attrName = token.substring(eq + 1).trim();
				if (property.startsWith("cw_mo_"))
				{
					list.add(attrName);
				}
			}
			catch (Exception exc)
			{
				// tokens without a name=value form are skipped
			}
		}
		return list;
	}
}
