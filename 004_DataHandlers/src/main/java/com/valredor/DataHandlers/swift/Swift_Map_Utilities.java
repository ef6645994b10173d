package com.valredor.DataHandlers.swift;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.swift.pimovm.ASIProcessor;
import com.valredor.DataHandlers.swift.pimovm.NativeImplementationException;
import com.valredor.DataHandlers.swift.pimovm.PIMOException;
import com.valredor.DataHandlers.swift.pimovm.Variable;

import java.util.Hashtable;

public class Swift_Map_Utilities {
	
	public static final String NarrativeAttrName    = "Narrative";
	public static final String NarrativeLineDelimiter = "*";
	public static final String DoubleForwardSlashes = "//";
	public static final String ASIFormat            = "Format";
	/**
	 * Line terminator written by narrative_format and searched for by cleanUpCrLf and
	 * getCrLfIndex.
	 */
	public static final String CrLf                 = com.valredor.DataHandlers.swift.SWIFTCrLf.getSWIFTRepresentation();

	/**
	 * Global string storage, keyed by thread name plus variable name.
	 */
	protected static Hashtable globalObject			= new Hashtable();
	public static synchronized boolean setStringVariable(String varName, String varValue)
	{
		String threadName = getThreadName();
		// The key is the thread name and the variable name joined with no separator. A value is
		// seen only by threads with the same name, and entries are never removed.
		String keyWithThreadName = threadName + varName;
		// Hashtable rejects a null value with NullPointerException.
		globalObject.put(keyWithThreadName, varValue);
		return true;
	}
	
	public static synchronized String getStringVariable(String varName) 
	{
		String threadName = getThreadName();
		String keyWithThreadName = threadName + varName;
		return (String) globalObject.get(keyWithThreadName);
	}
	
	public static String getThreadName()
	{
		return Thread.currentThread().getName();
	}
	
/** 
 * Converts a 2Y SWIFT date to a 4Y SWIFT date by adding either 19 or 20. 
 * The value passed in must be in 2Y format YYMMDD so an example would be convert_2y_to_4y("990101"), where it would return "19990101"
 * @param aValue_2y <code>String</code> representing a SWIFT 2Y date
 * @return <code>String</code> a SWIFT 4Y date <code>String</code>
 */
	public static String convert_2y_to_4y(String aValue_2y) throws PIMOException
	{
		// Take care of the "empty" case first
		if((aValue_2y == null) || aValue_2y.length() == 0 )
			return "";
			
		// Without this check, just blindly adding the "19" to aValue_2y would
		// be bad, this is why we're encapsulating the logic into this one method,
		// so that it is independent of the code
		String first2Digits = "";
		// Only input shorter than two characters reaches the catch. Length and month/day are not
		// otherwise checked.
		try {
			first2Digits = aValue_2y.substring(0,2);
		}
		catch(StringIndexOutOfBoundsException e) {
			String errMsg = 
				"Call to convert_2y_to_4y failed.  \"" + 
				aValue_2y + 
				"\" is not in 2y format.";
			throw new PIMOException(errMsg);
		}

		// Non-digit leading characters raise NumberFormatException rather than PIMOException.
		int year = Integer.parseInt(first2Digits);

    	// Years 00-79 map to 20xx and 80-99 map to 19xx, so "790101" gives "20790101" and "990101"
    	// gives "19990101".
    	if (year < 80)
    		return "20" + aValue_2y;
    	else
    		return "19" + aValue_2y;
	}
	
/** 
 * Converts a 4Y SWIFT date to a 2Y SWIFT date by taking off the first 2 digits of the year.
 * The value passed in must be in 4Y format YYYYMMDD so an example would be convert_4y_to_2y("19990101"), where it would return "990101"
 * @param aValue_4y <code>String</code> representing a SWIFT 4Y date
 * @return <code>String</code> a SWIFT 2Y date <code>String</code>
 */
	public static String convert_4y_to_2y(String aValue_4y) throws PIMOException
	{
		// Take care of the "empty" case first
		if((aValue_4y == null) || aValue_4y.length() == 0 )
			return "";
			
		String aValue_2y = "";
		try {
			// Drops the first two characters whatever the length, so "19990101" gives "990101".
			// Only a one-character value fails.
			aValue_2y = aValue_4y.substring(2);
		}
		catch(StringIndexOutOfBoundsException e) {
			String errMsg = 
				"Call to convert_4y_to_2y failed.  \"" + 
				aValue_4y + 
				"\" is not in 4y format.";
			throw new PIMOException(errMsg);
		}

		return aValue_2y;		
	}
	
	/**
	 * Returns up to <code>aLength</code> characters of <code>aWord</code> that follow the first
	 * instance of <code>delimiter</code>. An empty <code>String</code> is returned if the delimiter
	 * is not found or nothing follows it.
	 * @param aWord <code>String</code> with the text to split.
	 * @param delimiter <code>String</code> delimiter that will mark beginning of split.
	 * @param aLength <code>int</code> maximum length of the returned text.
	 */
	public static String narrative_split(String aWord, String delimiter, int aLength) throws PIMOException
	{
		// Take care of the "empty" case first
		if((aWord == null) || aWord.length() == 0 || delimiter == null)
			return "";
		
		// Note the delimiter position; the start position will be on the
		// first character after the delimiter
		int delimPos = aWord.indexOf(delimiter);
		int length = aLength;
		
		// adjust for position after delimiter
		int startPos = delimPos + delimiter.length();
		
		if((delimPos == -1) || 
		   (startPos > (aWord.length() - 1)))
			return "";
		
		String retVal;
		try {
			// When the requested span reaches or passes the end, the rest of the word is returned.
			// Both branches agree at the boundary.
			if(startPos + length > (aWord.length() - 1))
				retVal = aWord.substring(startPos);
			else
				retVal = aWord.substring(startPos, startPos + length);
		}
		catch(StringIndexOutOfBoundsException e) {
			String errMsg = "Call to narrative_split(\"" +
							 aWord + "\", \"" +
			                 delimiter + "\", " +
			                 aLength + ") " +
							 "failed:" +
						     "\n\t" + e;
			// A negative aLength makes substring fail and surfaces here as PIMOException.
			throw new PIMOException(errMsg);
		}

		return retVal;
	}
	
	public static boolean narrative_format(
		BusinessObjectInterface aBusObj)
			throws NativeImplementationException
	{
		return narrative_format(
			aBusObj,
			false,
			false);
    }
    
    /**
     * Wrapper call - addDoubleSlashOnFirstLine is given as true
     */
    public static boolean narrative_format_2ndLineBreak(
    	BusinessObjectInterface aBusObj)
    		throws NativeImplementationException
    {
		return narrative_format(
			aBusObj,
			true,
			false);
    }
    
    /**
     * Splits the Narrative attribute of the business object into lines as defined
     * by the $Format ASI of that attribute.  The format has the form "lines,chars",
     * giving the maximum number of lines and the number of characters on each line.
     * Each line is terminated by CrLf.  Values shorter than one line are left unchanged.
     * 
     * @param aBusObj business object holding the Narrative attribute
     * @param addDoubleSlashOnFirstLine start the second line with "//"
     * @param cleanCrLfFirst remove existing CrLf sequences before splitting
     * @return always true
     * @throws NativeImplementationException if the attribute or its format is missing or invalid
     */
    public static boolean narrative_format(
    	BusinessObjectInterface aBusObj,
		boolean addDoubleSlashOnFirstLine,
		boolean cleanCrLfFirst)
			throws NativeImplementationException
	{
    	String theFormat = null;
    	String narrativeValue = null;
    	try 
    	{
			// 0. Some protections
			if(aBusObj == null)
				return true;
			narrativeValue = (String) aBusObj.getAttrValue(NarrativeAttrName);
			
			if((narrativeValue == null) || (narrativeValue.length() == 0))
				return true;
			
			if(cleanCrLfFirst)
				narrativeValue = cleanUpCrLf(narrativeValue);
				
			// Get the business object attr object so we can directly get the ASI text
			String appText = aBusObj.getAttrDesc(NarrativeAttrName).getAppText();
			
			ASIProcessor attrsProcessor = new ASIProcessor(appText);
			attrsProcessor.process();	
			
			// the Format attribute is a string of the form "5,74"
			// with the first number being the number of lines and the 
			// second number being the number of characters per line
	    	theFormat = attrsProcessor.getProperty(ASIFormat);
    	}
    	catch(Exception e)
    	{
    		// aBusObj cannot be null here because null returns early. Any failure, including a
    		// non-String Narrative value, is wrapped.
    		NativeImplementationException newE = new NativeImplementationException(e, true);
    		newE.append("Expecting Narrative attribute in " + aBusObj.getName(), false);
    		throw newE;
    	}
    	int fmtLen = theFormat == null ? 0 : theFormat.length();
		if((theFormat == null) || (fmtLen == 0))
    		throw new NativeImplementationException("Narrative format ASI is missing");
		// digit pairs
		StringBuffer numLinesSB = new StringBuffer();
		StringBuffer charsPerLineSB = new StringBuffer();
		boolean writeTolinesBool = true;
		boolean writeToCharsBool = false;
		boolean doneDoubleDigitBool = false;
		// Parses "lines,chars". The first non-digit switches from lines to chars and the second
		// non-digit stops the scan, so "5,74" gives 5 and 74 and "5,74,x" ignores ",x". A leading
		// non-digit leaves the line count empty.
		for(int i = 0; i < fmtLen && (doneDoubleDigitBool == false); i++)
		{
			char c = theFormat.charAt(i);
			if(writeTolinesBool)
			{
				if(Character.isDigit(c))
					numLinesSB.append(c);
		        else
		        {
		        	// switch destination
		        	writeTolinesBool = false;
		        	writeToCharsBool = true;
		        }
			}
			else if(writeToCharsBool)
			{
				if(Character.isDigit(c))
					charsPerLineSB.append(c);
		        else
		        	doneDoubleDigitBool = true;
			}		
		}
		int numLines = 0;
		int charsPerLine = 0;
		try
		{
			String linesStr = numLinesSB.toString();
			String charsStr = charsPerLineSB.toString();
			// This exception is not a NumberFormatException, so it passes through the catch below
			// to the caller.
			if(linesStr.length() == 0 || charsStr.length() == 0)
				throw new NativeImplementationException(
					"ISBO Error on narrative field of letter option: " + 
					aBusObj.getName());
			numLines = Integer.parseInt(linesStr);
			charsPerLine = Integer.parseInt(charsStr);
		}
		catch(NumberFormatException numFmtExcep)
		{
			// A count too large for int is only printed here and not rethrown. A count that failed
			// to parse stays 0.
			numFmtExcep.printStackTrace();
		}
		StringBuffer result = new StringBuffer();
		int strLen = narrativeValue.length();
		// do nothing if string length is < format's charsPerLine
		if(strLen < charsPerLine)
			return true;
		// cut the value into at most numLines lines of charsPerLine characters
		String lineValue = null;
		int startIdx = 0;
		int endIdx = charsPerLine;
		// At most numLines lines are written and any text beyond numLines * charsPerLine is
		// dropped. With format "2,3" and "abcdefgh" the result is "abc" CrLf "def" CrLf, and "gh"
		// is lost.
		for(int i = 0; i < numLines && startIdx < strLen; i++)
		{
			lineValue = narrativeValue.substring(startIdx, endIdx);
			
			result.append(lineValue);
			result.append(CrLf);
			
			// The break comes before the "//" step, so a value that fits in one line never gets
			// "//" appended after its CrLf.
			if(endIdx >= strLen)
				break;
			// Only the second line gets the "//" prefix: "abc" CrLf "//def" CrLf.
			if(addDoubleSlashOnFirstLine && i == 0)
				result.append(DoubleForwardSlashes);
			
			startIdx = endIdx;
			endIdx += charsPerLine;
			// Clamps the last line to the end of the value so substring cannot run past it.
			if(endIdx > strLen)
				endIdx = strLen;
		}
		try
		{
			// Failures to store the result are swallowed, so the method still returns true.
			aBusObj.setAttrValue(NarrativeAttrName, result.toString());
		}
		catch(CxObjectNoSuchAttributeException cxAttrExcep) 
		{
				
		}
		catch(CxObjectInvalidAttrException cxInvalidExcep)
		{
			
		}
		
		return true;
	}
	
    /**
     * Removes every CrLf from the value.
     * 
     * @param narrativeValue
     * 
     * @return the value without CrLf sequences
     */
	public static String cleanUpCrLf(String narrativeValue) {
		// Example: "ab" + CrLf + "cd" becomes "abcd". Null and "" are returned as given.
		if((narrativeValue == null) || (narrativeValue.length() == 0))
			return narrativeValue;
		StringBuffer sb = new StringBuffer();
		String tmp = null;
		int fromIdx = 0;
		int crlfIdx = 0;
		while(crlfIdx > -1)
		{
			crlfIdx = narrativeValue.indexOf(CrLf, fromIdx);
			if(crlfIdx == -1)
				tmp = narrativeValue.substring(fromIdx);
			else
				tmp = narrativeValue.substring(fromIdx, crlfIdx); 
			sb.append(tmp);
			// Moves past the matched CrLf by two characters. On the last pass crlfIdx is -1, the
			// tail has already been appended and the loop ends.
			fromIdx = crlfIdx + 2;
		}
		return sb.toString();
	}
	
	/**
	 * @param narrativeValue The string that you want to find CRLF in.
	 * @param startIndex
	 * @return index of the next CrLf, or -1 if there is none
	 */
	public static int getCrLfIndex(String narrativeValue, int startIndex) {
		if((narrativeValue == null) || (narrativeValue.length() == 0))
			return -1;
		return narrativeValue.indexOf(CrLf, startIndex);
	}

	/**
	 * Returns up to <code>aLength</code> characters of <code>aWord</code> starting at
	 * <code>startPos</code>, or an empty <code>String</code> if there are none.
	 */
	public static String narrative_split(String aWord, int startPos, int aLength)
	{
		if((aWord == null) || aWord.length() == 0)
			return "";
		if(aWord.length() <= startPos)
			return "";
		// Example: ("abcdef", 4, 5) is shortened to length 2 and returns "ef". A negative startPos
		// still fails in substring.
		if(startPos + aLength > aWord.length())
			aLength = aWord.length() - startPos;
		return aWord.substring(startPos, startPos + aLength);
	}

	/**
	 * Removes a single trailing comma, if present.
	 */
	public static String removeComma(String value)
	{
		if((value == null) || value.equals(""))
			return value;
		int lastIdx = value.length() - 1;
		// Only one trailing comma is removed, so "a,," becomes "a,".
		if(value.charAt(lastIdx) == ',')
			return value.substring(0, lastIdx);
		return value;
	}

	/**
	 * Returns the rest of <code>aWord</code> from <code>startPos</code>, or an empty
	 * <code>String</code> if <code>aWord</code> is shorter than <code>startPos</code>.
	 */
	public static String narrative_split(String aWord, int startPos)
	{
		if((aWord == null) || aWord.length() == 0)
			return "";
		// When startPos equals the length, substring returns "".
		if(aWord.length() < startPos)
			return "";
		return aWord.substring(startPos);
	}
    
    /**
     * Wrapper function to join the given String objects into 1 String object.
     * A null String object is skipped.
     * Null is never returned.
     * 
     */
	public static String field_join(String field1, String field2, String field3, String field4, String field5)
	{
		String retstring = "";
		if (field1 != null) retstring = field1;
		if (field2 != null) retstring += field2;
		if (field3 != null) retstring += field3;
		if (field4 != null) retstring += field4;
		if (field5 != null) retstring += field5;
		return (retstring);
	}
	
	public static String field_join(String field1, String field2)
	{
		StringBuffer retStrBuf = new StringBuffer();
		if (field1 != null)
			retStrBuf.append(field1);
		if (field2 != null)
			retStrBuf.append(field2);
		// Returns "" when both fields are null or empty.
		if(retStrBuf.length() == 0)
			return "";	
		return retStrBuf.toString();
	}

	public static String replaceMTNumber(String fromMT, String toMT, String field)
	{
		if(field == null)
			return "";
			
		String remStr = "MT" + fromMT;
		// Only the first "MT" + fromMT is replaced, and it also matches inside a longer number:
		// "MT5401" with 540 to 543 gives "MT5431".
		int idx = field.indexOf(remStr);

		// -1 indicates that fromMT was not found in the field
		if(idx != -1)
		{
			String left = field.substring(0, idx);
			String replStr = "MT" + toMT;
			String right = field.substring(idx + remStr.length());
			field = left + replStr + right;
		}
		
		return field;
	}
	
	public static Object getBOValue(BusinessObjectInterface bo, String attrPath)
		throws com.valredor.DataHandlers.swift.pimovm.NativeImplementationException {

		try {
			return Variable.getBOValue(bo, attrPath);
		} catch (com.valredor.DataHandlers.swift.pimovm.PIMOException e) {
			// Keeps the callers on a single exception type.
			throw new com.valredor.DataHandlers.swift.pimovm.NativeImplementationException(e, false);
		}
	}

	public static String mapMT523C_to_MT543E1(BusinessObjectInterface swiftRootBO, CxObjectContainerInterface theMQBO)
		throws com.valredor.DataHandlers.swift.pimovm.NativeImplementationException {

		BusinessObjectInterface Swift_MT543_E1 = null;
		boolean createMT543Block1 = false;

		BusinessObjectInterface tempBO = (BusinessObjectInterface)getBOValue(swiftRootBO, "Swift_87_1.DataField.Swift_87_D");

		BusinessObjectInterface Swift_Tag_95 = null;
		BusinessObjectInterface Swift_Tag_Union_95 = null;
		BusinessObjectInterface Swift_Tag_Union_95_Opt_Q = null;

		BusinessObjectInterface Swift_Tag_97 = null;
		BusinessObjectInterface Swift_Tag_Union_97 = null;
		BusinessObjectInterface Swift_Tag_Union_97_Opt_A = null;

		BusinessObjectInterface Swift_Tag_70 = null;
		BusinessObjectInterface Swift_Tag_Union_70 = null;
		BusinessObjectInterface Swift_Tag_Union_70_Opt_D = null;
		BusinessObjectInterface Swift_Tag_Union_70_Opt_E = null;

		try {
			Swift_MT543_E1 =
				JavaConnectorUtil.createBusinessObject("Swift_MT543_E1");

			String value = (String)tempBO.getAttrValue("NameAddress");
			if (value != null && !value.equalsIgnoreCase(""))
			{
				// Swift_MT543_E1.Swift_95_1.Swift_95_Q
				createMT543Block1 = true;

				Swift_Tag_95 = JavaConnectorUtil.createBusinessObject("Swift_Tag_95");
				Swift_Tag_Union_95 = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_95");
				Swift_Tag_Union_95_Opt_Q = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_95_Opt_Q");

				Swift_Tag_Union_95_Opt_Q.setAttrValue("NameAddress", value);

				Swift_Tag_Union_95.setAttrValue("Swift_95_Q", Swift_Tag_Union_95_Opt_Q);
				Swift_Tag_95.setAttrValue("DataField", Swift_Tag_Union_95);
				Swift_Tag_95.setAttrValue("Qualifier", "REAG");
				Swift_Tag_95.setAttrValue("Letter", "Q");
				// Block 1 uses Swift_87_D. Each tag is built inner-first (option, union, tag) and
				// then set on the block.
				Swift_MT543_E1.setAttrValue("Swift_95_1", Swift_Tag_95);
			}

			value = (String)tempBO.getAttrValue("PartyIdentifier");

			if (value != null && !value.equalsIgnoreCase(""))
			{
				// Swift_MT543_E1.Swift_97_2.Swift_97_A
				createMT543Block1 = true;

				Swift_Tag_97 = JavaConnectorUtil.createBusinessObject("Swift_Tag_97");
				Swift_Tag_Union_97 = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_97");
				Swift_Tag_Union_97_Opt_A = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_97_Opt_A");

				Swift_Tag_Union_97_Opt_A.setAttrValue("AccountNumber", value);

				Swift_Tag_Union_97.setAttrValue("Swift_97_A", Swift_Tag_Union_97_Opt_A);
				Swift_Tag_97.setAttrValue("DataField", Swift_Tag_Union_97);
				Swift_Tag_97.setAttrValue("Qualifier", "SAFE");
				Swift_Tag_97.setAttrValue("Letter", "A");
				Swift_MT543_E1.setAttrValue("Swift_97_2", Swift_Tag_97);

			}

			value = (String)getBOValue(swiftRootBO, "Swift_77_1.DataField.Swift_77_D.Narrative");

			if (value != null && !value.equalsIgnoreCase(""))
			{
				// Swift_MT543_E1.Swift_70_5.Swift_70_D
				createMT543Block1 = true;

				Swift_Tag_70 = JavaConnectorUtil.createBusinessObject("Swift_Tag_70");
				Swift_Tag_Union_70 = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_70");
				Swift_Tag_Union_70_Opt_D = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_70_Opt_D");

				// Narrative here comes from Swift_77_D, not from Swift_87_D.
				Swift_Tag_Union_70_Opt_D.setAttrValue(NarrativeAttrName, value);

				Swift_Tag_Union_70.setAttrValue("Swift_70_D", Swift_Tag_Union_70_Opt_D);
				Swift_Tag_70.setAttrValue("DataField", Swift_Tag_Union_70);
				Swift_Tag_70.setAttrValue("Qualifier", "REGI");
				Swift_Tag_70.setAttrValue("Letter", "D");
				Swift_MT543_E1.setAttrValue("Swift_70_5", Swift_Tag_70);
			}

			value = (String)getBOValue(swiftRootBO, "Swift_77_2.DataField.Swift_77_R.Narrative");

			if (value != null && !value.equalsIgnoreCase(""))
			{
				// Swift_MT543_E1.Swift_70_5.Swift_70_E
				createMT543Block1 = true;

				Swift_Tag_70 = JavaConnectorUtil.createBusinessObject("Swift_Tag_70");
				Swift_Tag_Union_70 = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_70");
				Swift_Tag_Union_70_Opt_E = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_70_Opt_E");

				Swift_Tag_Union_70_Opt_E.setAttrValue(NarrativeAttrName, value);

				Swift_Tag_Union_70.setAttrValue("Swift_70_E", Swift_Tag_Union_70_Opt_E);
				Swift_Tag_70.setAttrValue("DataField", Swift_Tag_Union_70);
				Swift_Tag_70.setAttrValue("Qualifier", "DECL");
				Swift_Tag_70.setAttrValue("Letter", "E");
				// Swift_70_E uses the same Swift_70_5 slot as Swift_70_D, so when both narratives
				// are present the DECL tag replaces the REGI tag.
				Swift_MT543_E1.setAttrValue("Swift_70_5", Swift_Tag_70);
			}
		} catch (BusObjSpecNameNotFoundException ex) {
			throw new com.valredor.DataHandlers.swift.pimovm.NativeImplementationException(ex, false);
		} catch (CxObjectNoSuchAttributeException ex) {
			throw new com.valredor.DataHandlers.swift.pimovm.NativeImplementationException(ex, false);
		} catch (CxObjectInvalidAttrException ex) {
			throw new com.valredor.DataHandlers.swift.pimovm.NativeImplementationException(ex, false);
		}

		try {
			// A block is inserted only when at least one of its source values is non-empty. Block
			// 1 is always inserted before block 2.
			if (createMT543Block1 == true)
				theMQBO.insertBusinessObject(Swift_MT543_E1);
		} catch (CxObjectInvalidAttrException ioEx) {
			throw new com.valredor.DataHandlers.swift.pimovm.NativeImplementationException(ioEx, false);
		}

		boolean createMT543Block2 = false;

		// Block 2 repeats the 95Q/97A mapping from Swift_88_D with qualifier BUYR instead of REAG
		// and has no 70 tags.
		tempBO = (BusinessObjectInterface)getBOValue(swiftRootBO, "Swift_88_1.DataField.Swift_88_D");

		try {
			// A fresh block is created, so nothing set for block 1 carries over.
			Swift_MT543_E1 =
				JavaConnectorUtil.createBusinessObject("Swift_MT543_E1");

			String value = (String)tempBO.getAttrValue("NameAddress");
			if (value != null && !value.equalsIgnoreCase(""))
			{
				// Swift_MT543_E1.Swift_95_1.Swift_95_Q
				createMT543Block2 = true;

				Swift_Tag_95 = JavaConnectorUtil.createBusinessObject("Swift_Tag_95");
				Swift_Tag_Union_95 = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_95");
				Swift_Tag_Union_95_Opt_Q = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_95_Opt_Q");

				Swift_Tag_Union_95_Opt_Q.setAttrValue("NameAddress", value);

				Swift_Tag_Union_95.setAttrValue("Swift_95_Q", Swift_Tag_Union_95_Opt_Q);
				Swift_Tag_95.setAttrValue("DataField", Swift_Tag_Union_95);
				Swift_Tag_95.setAttrValue("Qualifier", "BUYR");
				Swift_Tag_95.setAttrValue("Letter", "Q");
				Swift_MT543_E1.setAttrValue("Swift_95_1", Swift_Tag_95);
			}

			value = (String)tempBO.getAttrValue("PartyIdentifier");
			if (value != null && !value.equalsIgnoreCase(""))
			{
				// Swift_MT543_E1.Swift_97_2.Swift_97_A
				createMT543Block2 = true;

				Swift_Tag_97 = JavaConnectorUtil.createBusinessObject("Swift_Tag_97");
				Swift_Tag_Union_97 = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_97");
				Swift_Tag_Union_97_Opt_A = JavaConnectorUtil.createBusinessObject("Swift_Tag_Union_97_Opt_A");

				Swift_Tag_Union_97_Opt_A.setAttrValue("AccountNumber", value);

				Swift_Tag_Union_97.setAttrValue("Swift_97_A", Swift_Tag_Union_97_Opt_A);
				Swift_Tag_97.setAttrValue("DataField", Swift_Tag_Union_97);
				Swift_Tag_97.setAttrValue("Qualifier", "SAFE");
				Swift_Tag_97.setAttrValue("Letter", "A");
				Swift_MT543_E1.setAttrValue("Swift_97_2", Swift_Tag_97);
			}

			if (createMT543Block2 == true)
				theMQBO.insertBusinessObject(Swift_MT543_E1);

		} catch (BusObjSpecNameNotFoundException ex) {
			throw new com.valredor.DataHandlers.swift.pimovm.NativeImplementationException(ex, false);
		} catch (CxObjectNoSuchAttributeException ex) {
			throw new com.valredor.DataHandlers.swift.pimovm.NativeImplementationException(ex, false);
		} catch (CxObjectInvalidAttrException ex) {
			throw new com.valredor.DataHandlers.swift.pimovm.NativeImplementationException(ex, false);
		}

		// The result is delivered through theMQBO; the return value is always "".
		return "";
	}
}
