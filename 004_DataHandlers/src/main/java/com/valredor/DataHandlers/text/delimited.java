/*
 * Converts between business objects and a flat delimited text form, in both directions. Reading
 * goes through the getBO overloads. They load the whole message into mBOCharBuffer, then
 * getBOFromString takes the first two tokens as object name and verb. parseAttributeList then
 * walks the attributes in descriptor order, pulling one token per attribute and recursing through
 * getSingleCard and getMultipleCard, where the token is a child count. Writing (getStringFromBO,
 * getStreamFromBO) walks the same order in setAttrList and appends escaped tokens to
 * mBOStringBuffer through setSimpleToken. Each public entry calls clear first, which reloads
 * options and resets the shared buffers and read positions, so an instance holds one message's
 * state at a time.
 */
package com.valredor.DataHandlers.text;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.CW_BOFormatException;
import com.valredor.DataHandlers.Exceptions.CW_EndOfBOException;
import com.valredor.DataHandlers.Exceptions.CW_SubscriptionException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Layout as written with the default "~" delimiter: name~verb~ then one token per attribute. An
 * object attribute becomes a count token followed by each child's own name~verb~attributes
 * sequence. For example, an Order whose only attribute is one Line child, with one simple
 * attribute "5", becomes Order~Create~1~Line~Create~5~.
 */
public class delimited extends DataHandler
{
    //~ Instance fields --------------------------------------------------------

    protected StringBuffer mBOStringBuffer = null;
    protected final int mBufferSize = 2048;
    /**
     * Initial capacity of the per-token buffers in both read methods; longer tokens simply grow
     * the buffer.
     */
    protected final int mAttrValueBufferSize = 256;
    protected final char TAB_CHAR = '\t';

    /**
     * Whole input message, filled by the getBO overloads and read only forward, through
     * mCurrentIndex or mStartIndex.
     */
    protected char[] mBOCharBuffer;
    /**
     * Read position of the one-character reader. After each token it points just past the
     * delimiter that ended it, and getNextToken stops once it reaches the buffer length.
     */
    protected int mCurrentIndex;
    /**
     * Token that stands for a null value, both when writing and when reading; "" when the option
     * is unset.
     */
    protected String mCxIgnore;
    /**
     * Token that stands for an empty-string value; "" when the option is unset.
     */
    protected String mCxBlank;
    protected String mDelimiter;
    protected String mEscape;
    protected char mCharDelimiter;
    protected char mCharEscape;
    /**
     * True selects charDelimiterRead using mCharDelimiter; false selects stringDelimiterRead using
     * the whole mDelimiter string.
     */
    protected boolean isCharDelimiter = false;
    /**
     * Read position of the multi-character reader; getStartIndex also measures error columns from
     * it.
     */
    protected int mStartIndex;
    protected int mTokenNum;
    /**
     * Set only by stringDelimiterRead once it runs past the buffer; parseAttributeList then throws
     * instead of reading further.
     */
    protected boolean mEndOfBOString;
    protected long totalTime = 0;

    //~ Methods ----------------------------------------------------------------

    protected void getConfigOptions() throws Exception 
    {
        // Reads the four options through getOption and sets the matching fields. clear calls this
        // before every conversion, so a changed setting applies from the next message on. An
        // Escape option longer than one character aborts with an exception, while a longer
        // Delimiter switches reading to the string reader.
        String tmp;

        this.traceWrite("Entering getConfigOptions", 4);

        //
        // CxIgnore character processing 
        //
        mCxIgnore = getOption("CxIgnore");
        // A missing and an empty option both become "", so later equals checks never receive null.
        if ((mCxIgnore == null) || (mCxIgnore.length() == 0)) 
        {
            mCxIgnore = "";
        }
        this.traceWrite("CxIgnore value set to: " + mCxIgnore, 5);

        //
        // CxBlank character processing 
        //
        mCxBlank = getOption("CxBlank");
        if ((mCxBlank == null) || (mCxBlank.length() == 0)) 
        {
            mCxBlank = "";
        }
        this.traceWrite("CxBlank value set to: " + mCxBlank, 5);

        //
        // Delimiter character processing 
        //
        tmp = getOption("Delimiter");
        if ((tmp != null) && (tmp.length() > 0)) 
        {
            // tab character
            if (tmp.equalsIgnoreCase("\\t") || tmp.equalsIgnoreCase("tab")) 
            {
                // Either the two-character text \t or the word tab, in any letter case, selects a
                // real tab character.
                mCharDelimiter = TAB_CHAR;
                mDelimiter = "\t";
                isCharDelimiter = true;
            }
            else  // not tab, could be only one or several characters
            {
                // A one-character delimiter fills both mCharDelimiter and mDelimiter. A longer one
                // sets only mDelimiter and leaves mCharDelimiter as it was, since only the string
                // reader runs then.
                if (tmp.length() == 1) 
                {
                    mCharDelimiter = tmp.charAt(0);
                    mDelimiter = tmp;
                    isCharDelimiter = true;
                }
                else 
                { // several characters
                    mDelimiter = tmp;
                    isCharDelimiter = false;
                }
            }
        }
        else  // set default tilde
        {
            // Without a Delimiter option the handler falls back to a single tilde.
            mCharDelimiter = '~';
            mDelimiter = "~";
            isCharDelimiter = true;
        }
        this.traceWrite("Delimiter value set to: " + mDelimiter, 5);

        //
        // Escape character processing
        //
        tmp = getOption("Escape");
        if ((tmp != null) && (tmp.length() > 0)) 
        {
            // let's handle only one character
            if (tmp.length() == 1) 
            {
                // mCharEscape is used by charDelimiterRead; mEscape is used by setSimpleToken and
                // stringDelimiterRead.
                mCharEscape = tmp.charAt(0);
                mEscape = tmp;
            }
            else 
                throw new Exception("The DataHandler MO Property, \"Escape\", must be a single character");
        }
        else   // set default backslash
        {
            // Without an Escape option the handler falls back to a single backslash.
            mCharEscape = '\\';
            mEscape = "\\";
        }
        this.traceWrite("Escape character set to: " + mEscape, 5);
        traceWrite("Exiting getConfigOptions", 4);
    }

    protected void clear(Object pvConfig) throws Exception 
    {
        // When pvConfig is a business object, its attributes are first loaded as options through
        // setupOptions, so getConfigOptions below sees the new values. Any other config object
        // keeps the current options.
        this.traceWrite("Entering clear() method", 4);

        if (pvConfig instanceof BusinessObjectInterface) 
        {
            this.traceWrite("Setting options based on config object attributes", 4);
            setupOptions((BusinessObjectInterface)pvConfig);
        }

        // set new options values in case something has changed
        getConfigOptions();

        // Resets the output buffer, both read positions and the end flag. Without this, a second
        // message would continue from where the previous one stopped.
        mBOStringBuffer = new StringBuffer(100);
        mStartIndex = 0;
        mEndOfBOString = false;
        mCurrentIndex = 0;
        this.traceWrite("Exiting clear() method", 4);
    }

    /**
     * Builds a new business object from all the text the reader supplies, taking its type from the
     * first token. The reader is read until it returns -1 and is not closed here.
     */
    public BusinessObjectInterface getBO(Reader pvReader, Object pvConfig) throws Exception 
    {
        this.traceWrite("Entering getBO(Reader, Object)", 4);

        // clear the handler internal values; get config options
        clear(pvConfig);

        // create BO; determine name, verb and create app specific BO
        BusinessObjectInterface BO = null;

        // read from the Reader into character array 
        char[] cbuf = new char[2000];
        // Each read appends only the characters it returned, so a short final chunk adds no stale
        // data from cbuf.
        StringBuffer sb = new StringBuffer(1000);
        int bytesRead = 0;

        while ((bytesRead = pvReader.read(cbuf)) != -1)
            sb.append(cbuf, 0, bytesRead);

        // set the character array to char[] 
        mBOCharBuffer = new char[sb.length()];
        // mBOCharBuffer is sized exactly to the message, and both readers use its length as their
        // end bound.
        sb.getChars(0, mBOCharBuffer.length, mBOCharBuffer, 0);

        // The String copy for tracing is built only when level 5 is enabled.
        if (JavaConnectorUtil.isTraceEnabled(5)) 
        {
            String testString = new String(mBOCharBuffer);

            traceWrite("getBO(Reader, Object) set mBOCharBuffer to the following: \n" + testString, 5);
        }
        traceWrite("getBO(Reader, Object) calling getBOFromString", 5);
        // Passing null makes getBOFromString create the object from the name token.
        BO = this.getBOFromString(null);
        // The locale is applied after parsing, and only when both the object and the handler
        // locale exist.
        if ((BO != null) && (this.getLocale() != null)) 
        {
            BO.setLocale(this.getLocale());
        }
        traceWrite("Exiting getBO(Reader, Object)", 4);

        return BO;
    }

    /**
     * Fills a caller-supplied object instead of creating one; getBOFromString throws
     * CW_BOFormatException when the name token differs from aBO's name.
     */
    public void getBO(Reader aReader, BusinessObjectInterface aBO, Object aConfig) throws Exception 
    {
        this.traceWrite("Entering getBO(Reader, BusinessObjectInterface, Object)", 4);

        // clear the handler internal values; get config options
        clear(aConfig);

        // read from the Reader into character array 
        char[] cbuf = new char[2000];
        StringBuffer sb = new StringBuffer(1000);
        int bytesRead = 0;

        while ((bytesRead = aReader.read(cbuf)) != -1)
            sb.append(cbuf, 0, bytesRead);

        // set the character array to char[] 
        mBOCharBuffer = new char[sb.length()];
        sb.getChars(0, mBOCharBuffer.length, mBOCharBuffer, 0);
        // The message copy in this trace argument is built on every call, whatever the trace
        // level.
        traceWrite("getBO(Reader, BusinessObjectInterface, Object) set mBOCharBuffer to the following: \n" + new String(mBOCharBuffer), 5);
        traceWrite("getBO(Reader, BusinessObjectInterface, Object) calling getBOFromString", 5);

        this.getBOFromString(aBO);
        if ((aBO != null) && (this.getLocale() != null)) 
        {
            aBO.setLocale(this.getLocale());
        }
        traceWrite("Exiting getBO(Reader, BusinessObjectInterface, Object)", 4);
    }

    /**
     * Same as the Reader form but takes the message text directly. A null aMessage throws
     * NullPointerException inside the try, which is traced and rethrown.
     */
    public void getBO(String aMessage, BusinessObjectInterface aBO, Object aConfig) throws Exception 
    {
        this.traceWrite("Entering getBO(String, BusinessObjectInterface, Object)", 4);

        // clear the handler internal values; get config options
        clear(aConfig);

        // switch from String to char[]
        try {
            mBOCharBuffer = new char[aMessage.length()];
            aMessage.getChars(0, mBOCharBuffer.length, mBOCharBuffer, 0);

            traceWrite("getBO(String, BusinessObjectInterface, Object) calling getBOFromString", 5);
            this.getBOFromString(aBO);
        }
        catch (Exception e) {
            // Any failure, including format errors from parsing, is traced at level 1 and rethrown
            // unchanged.
            this.traceWrite("Error occured in getBO method: " + e.toString(), 1);
            throw e;
        }
        if ((aBO != null) && (this.getLocale() != null)) 
        {
            aBO.setLocale(this.getLocale());
        }
        traceWrite("Exiting getBO(String, BusinessObjectInterface, Object)", 4);
    }

    /**
     * Creates a new business object from a String message, taking its type from the first token.
     */
    public BusinessObjectInterface getBO(String aMessage, Object aConfig) throws Exception 
    {
        this.traceWrite("Entering getBO(String, Object)", 4);

        // clear the handler internal values; get config options
        clear(aConfig);

        // create BO; determine name, verb and create app specific BO
        BusinessObjectInterface BO = null;

        // switch from String to char[]
        try {
            mBOCharBuffer = new char[aMessage.length()];
            aMessage.getChars(0, mBOCharBuffer.length, mBOCharBuffer, 0);

            traceWrite("getBO(String, BusinessObjectInterface, Object) calling getBOFromString", 5);
            BO = this.getBOFromString(null);
        }
        catch (Exception e) {
            this.traceWrite("Error occured in getBO method: " + e.toString(), 1);
            throw e;
        }
        if ((BO != null) && (this.getLocale() != null)) 
        {
            BO.setLocale(this.getLocale());
        }
        traceWrite("Exiting getBO(String, BusinessObjectInterface, Object)", 4);

        return BO;
    }


    /**
     * Reads the name and verb tokens, checks or creates the object, then parses its attributes. A
     * null BO means the object is created from the name token.
     */
    private BusinessObjectInterface getBOFromString(BusinessObjectInterface BO) throws Exception 
    {
        this.traceWrite("Entering getBOFromString(String)", 4);

        String cmp_bo_name = null;
        if (BO != null) 
        { // compare the given BO name str with the BO retrieved from the String
            cmp_bo_name = BO.getName();
        }

        String bo_name = null;
        String bo_verb = null;

        try {
            // get name by token-ing the string
            bo_name = getNextToken();
            this.traceWrite("BusinessObject name from the message contents: " + bo_name, 5);

            // get verb by token-ing the string
            bo_verb = getNextToken();
            this.traceWrite("BusinessObject verb from the message contnents: " + bo_verb, 5);

            // check if the BO passed in matches bo_name
            if ((cmp_bo_name != null) && !(cmp_bo_name.equals(bo_name))) 
            {
                // The column is the position after the verb token minus the name length, which
                // approximates where the name began.
                throw new CW_BOFormatException(
                    " Type miss-match at: " + "column = " + (getStartIndex(bo_verb) - bo_name.length()) + 
                    ": BO type miss-match is the expected type; expects " + cmp_bo_name);
            } 

            // Creating by name lets JavaConnectorUtil throw BusObjSpecNameNotFoundException for an
            // unknown name; the catch below maps it to CW_BOFormatException.
            if (BO == null)
                BO = JavaConnectorUtil.createBusinessObject(bo_name);
            // A verb equal to CxIgnore leaves the object's verb untouched. Any other value, null
            // included, goes to setVerb, and its BusObjInvalidVerbException is mapped below.
            if (mCxIgnore.equals(bo_verb) == false)
                BO.setVerb(bo_verb);

            // Attribute tokens follow the verb directly, one per attribute descriptor.
            parseAttributeList(BO);
        }
        catch (BusObjSpecNameNotFoundException eObjSpecName) 
        {
            // BO Name Not Found
            throw new CW_BOFormatException(
                " at column = " + getStartIndex(bo_name) + ": " + "BO name" + " of " + bo_name + " not found: " + 
                eObjSpecName.toString());
        }
        catch (BusObjInvalidVerbException eVerb) 
        {
            // BO Verb Not Found
            throw new CW_BOFormatException(
                " at column = " + getStartIndex(bo_verb) + ": " + "Verb" + " " + bo_verb + " of " + "BO name" + 
                " " + bo_name + " not found: " + eVerb.toString());
        }
        this.traceWrite("Exiting getBOFromString(String)", 4);
        return BO;
    }

    /**
     * Serializes aBO after clear resets the output buffer. The result ends with a delimiter,
     * because setSimpleToken appends one after every token.
     */
    public String getStringFromBO(BusinessObjectInterface aBO, Object aConfig) throws Exception 
    {
        this.traceWrite("Entering getStringFromBO(BusinessObjectInterface, Object)", 4);

        // clear the handler internal values; get config options
        clear(aConfig);

        // for each attribute in the Business Object, build the message
        traceWrite("Calling setAttrList(BusinessObjectInterface) from getStringFromBO", 5);
        setAttrList(aBO);
        this.traceWrite("Exiting getStringFromBO(BusinessObjectInterface, Object)", 4);

        return(mBOStringBuffer.toString());
    }

    public InputStream getStreamFromBO(BusinessObjectInterface aBO, Object aConfig) throws Exception 
    {
        this.traceWrite("Entering getStreamFromBO(BusinessObjectInterface, Object)", 4);
        this.traceWrite("getStreamFromBO calling getStringFromBO", 5);
        // Builds the whole message as a String first, then encodes it in one step.
        String message = this.getStringFromBO(aBO, aConfig);

        this.traceWrite("Exiting getStreamFromBO(BusinessObjectInterface, Object)", 4);
        // Uses the handler's encoding name when one is set, otherwise the platform default charset
        // of String.getBytes(). An unknown encoding name makes getBytes throw.
        if (this.getEncoding() != null) 
        {
            return(new ByteArrayInputStream(message.getBytes(this.getEncoding())));
        }
        else 
        {
            return(new ByteArrayInputStream(message.getBytes()));
        }
    }


    /**
     * Appends one token plus its trailing delimiter. null becomes CxIgnore and "" becomes CxBlank,
     * so those markers must differ from real data to read back as null or empty. With
     * pvCheckDelimiter true, every delimiter occurrence and every escape character in the value
     * gets mEscape in front. false is used for count tokens, which hold only numbers.
     */
    protected void setSimpleToken(boolean pvCheckDelimiter, String pvTokenValue) 
    {
        this.traceWrite("Entering setSimpleToken(boolean, String)", 4);

        traceWrite("pvCheckDelimiter = " + pvCheckDelimiter + "\n pvTokenValue = " + pvTokenValue, 5);

        // null and empty are checked before escaping, so their markers are written raw.
        if (pvTokenValue == null) 
        { 
            // value is NULL which means CxIgnore value
            mBOStringBuffer.append(mCxIgnore);
        }
        else if (pvTokenValue.equals("")) 
        {
            mBOStringBuffer.append(mCxBlank);
        }
        else if (pvCheckDelimiter == true) 
        {
            // escape every delimiter and escape character found in the value
            int origLength = pvTokenValue.length();
            int curr = 0;
            int foundIndexValue = 0;
            int foundEscapeIndex = 0;
            do 
            {
                foundIndexValue = pvTokenValue.indexOf(mDelimiter, curr);
                foundEscapeIndex = pvTokenValue.indexOf(mEscape, curr);
                if (foundEscapeIndex == -1) 
                {
                    //mEscape not found
                    if (foundIndexValue > -1) 
                    {
                        //Delimiter found
                        mBOStringBuffer.append(pvTokenValue.substring(curr, foundIndexValue));
                        mBOStringBuffer.append(mEscape);
                        mBOStringBuffer.append(mDelimiter);
                        curr = foundIndexValue + mDelimiter.length();
                    }
                    else 
                    {
                        //Delimiter not found
                        mBOStringBuffer.append(pvTokenValue.substring(curr, origLength));
                        // Moving curr past the end stops the loop after the last plain segment.
                        curr = origLength + 1;
                    }
                }
                else // Escape Found
                {   
                    if (foundIndexValue > -1) 
                    {
                        // Delimiter and mEscape found
                        if (foundEscapeIndex >= foundIndexValue) 
                        {
                            // When the escape and delimiter start at the same index (a
                            // multi-character delimiter beginning with the escape character), the
                            // delimiter branch wins and the whole delimiter is escaped.
                            mBOStringBuffer.append(pvTokenValue.substring(curr, foundIndexValue));
                            mBOStringBuffer.append(mEscape);
                            mBOStringBuffer.append(mDelimiter);
                            curr = foundIndexValue + mDelimiter.length();
                        }
                        else 
                        {
                            // The escape comes first here, so it is doubled and scanning resumes
                            // right after it.
                            mBOStringBuffer.append(pvTokenValue.substring(curr, foundEscapeIndex));
                            mBOStringBuffer.append(mEscape);
                            mBOStringBuffer.append(mEscape);
                            curr = foundEscapeIndex + mEscape.length();
                        }
                    }
                    else 
                    {
                        // No Delimiter, mEscape found
                        mBOStringBuffer.append(pvTokenValue.substring(curr, foundEscapeIndex));
                        mBOStringBuffer.append(mEscape);
                        mBOStringBuffer.append(mEscape);
                        curr = foundEscapeIndex + mEscape.length();
                    }
                }
            }
            while (curr < origLength);
        }
        else 
        {
            mBOStringBuffer.append(pvTokenValue);
        }
        // The last token is also followed by the delimiter, so the text always ends with one.
        mBOStringBuffer.append(mDelimiter);
        this.traceWrite("Exiting setSimpleToken", 4);
    }

  

    /**
     * Writes pvBO as name, verb, then one token per attribute, recursing so each child's full
     * sequence follows its count token directly. This order must match parseAttributeList token
     * for token.
     */
    protected void setAttrList(BusinessObjectInterface pvBO) throws CW_BOFormatException 
    {
        this.traceWrite("Entering setAttrList for business object: " + pvBO.getName(), 4);
        String currentAttrName = null;
        String bo_name = pvBO.getName();
        String bo_verb = pvBO.getVerb();

        // append bo name and verb
        setSimpleToken(true, bo_name);
        // A null verb is written as the CxIgnore marker by setSimpleToken.
        setSimpleToken(true, bo_verb);

        // Object attributes named in CW_MO_ entries of the app text are left out. Simple
        // attributes are still written even when named there, while parseAttributeList skips named
        // attributes of every type.
        List attrNames = listMOAttrNames(pvBO);

        try {
            int numOfAttr = 0;
            // With OmitObjectEventId set to true (any letter case), the last attribute descriptor
            // is not written. parseAttributeList applies the same rule, so writer and reader need
            // the same setting.
            String omitObjectEventId = getOption("OmitObjectEventId");
            if (omitObjectEventId != null && omitObjectEventId.equalsIgnoreCase("true")) 
                numOfAttr = pvBO.getAttrCount() - 1;
            else 
                numOfAttr = pvBO.getAttrCount();

            // for each attribute in BO, either add into string
            // no repackaging of linked BO for single cardinality
            for (int i = 0; i < numOfAttr; i++) 
            {
                CxObjectAttr currentAttrObj = pvBO.getAttrDesc(i);
                currentAttrName = currentAttrObj.getName();
                if (currentAttrObj.isObjectType()) 
                {
                    if (attrNames.contains(currentAttrName)) ; // skip
                    else 
                    {
                        if (currentAttrObj.isMultipleCard()) 
                        {
                            // A multiple-cardinality value is cast to a container; null means no
                            // container was set.
                            CxObjectContainerInterface attrObjs = 
                                (CxObjectContainerInterface)(pvBO.getAttrValue(i));
                            if (attrObjs != null) 
                            {
                                int objectNum = attrObjs.getObjectCount();

                                traceWrite("setAttrList found multiple cardinality container " + currentAttrObj.getTypeName() + " with " + objectNum + " instances", 5);
                                // The count is written without escaping, before its children. For
                                // example, a container with 2 objects writes "2~" and then two
                                // full child sequences.
                                setSimpleToken(false, Integer.toString(objectNum));    
                                for (int j = 0; j < objectNum; j++) 
                                {
                                    setAttrList(attrObjs.getBusinessObject(j));
                                }
                            }
                            else 
                            {
                                traceWrite("setAttrList found empty multiple cardinality container " + currentAttrObj.getTypeName(), 5);
                                // A null container writes "0", the same text an empty container
                                // produces through Integer.toString.
                                setSimpleToken(false, "0");
                            }
                        }
                        else 
                        {
                            BusinessObjectInterface attrObj = (BusinessObjectInterface)(pvBO.getAttrValue(i));
                            if (attrObj == null) 
                            {
                                traceWrite("setAttrList found empty single cardinality container " + currentAttrObj.getTypeName(), 5);
                                // A missing single child is written as "0", which getSingleCard
                                // reads back as no child.
                                setSimpleToken(false, "0");
                            }
                            else 
                            {
                                // recursive to add the child BO of the single BO
                                traceWrite("setAttrList found single cardinality container " + currentAttrObj.getTypeName(), 5);
                                // "1" marks one child, whose name, verb and attributes follow
                                // through the recursive call.
                                setSimpleToken(false, "1");
                                setAttrList(attrObj);
                            }
                        }
                    }
                }
                else 
                {
                    // simple type
                    setSimpleToken(true, (String)pvBO.getAttrValue(i));
                }
            }
        }
        catch (CxObjectNoSuchAttributeException eNSA) 
        {
            //no such attribute
            throw new CW_BOFormatException(eNSA.toString());
        }
        this.traceWrite("Exiting setAttrList for business object " + pvBO.getName(), 4);
    }

    /**
     * Reads one token per attribute of pvBO in descriptor order and stores it, recursing for
     * object attributes. It throws CW_EndOfBOException when the string reader has already reached
     * the end.
     */
    protected void parseAttributeList(BusinessObjectInterface pvBO) throws CW_BOFormatException, CW_EndOfBOException, CW_SubscriptionException 
    {
        this.traceWrite("Entering parseAttributeList for business object " + pvBO.getName(), 4);

        // mEndOfBOString is set only by the multi-character reader. With a one-character
        // delimiter, running out of input surfaces instead from getNextToken.
        if (!mEndOfBOString && pvBO != null) 
        {
            String currentAttrName = null;
            String tokenValue = null;

            int numOfAttr = 0;

            //make sure whether exclude the ObjectEventId
            String omitObjectEventId = getOption("OmitObjectEventId");

            // Same OmitObjectEventId rule as in setAttrList, which keeps reader and writer aligned
            // on the attribute count.
            if (omitObjectEventId != null && omitObjectEventId.equalsIgnoreCase("true")) 
                numOfAttr = pvBO.getAttrCount() - 1;
            else 
                numOfAttr = pvBO.getAttrCount();

            try 
            {
                // Attributes named in CW_MO_ entries of the app text take no token here, whatever
                // their type.
                List attrNames = listMOAttrNames(pvBO);
                // for each attribute in BO, switch between simple and complex
                for (int i = 0; i < numOfAttr;) 
                {
                    CxObjectAttr currentAttrObj = pvBO.getAttrDesc(i);
                    currentAttrName = currentAttrObj.getName();
                    if (attrNames.contains(currentAttrName)) 
                    {
                        i++;
                        continue;
                    }

                     // The token is read before the attribute type is checked; for an object
                     // attribute it is the child count.
                     tokenValue = getNextToken();

                    // Simple tokens map as follows: null, CxIgnore or "" become null; CxBlank or a
                    // single space become ""; anything else is stored unchanged. With default
                    // options both markers are "", so an empty field reads as null, and only a
                    // single space yields an empty string.
                    if (currentAttrObj.isObjectType()) 
                    {
                        // complex type
                        String childType = currentAttrObj.getTypeName();

                        if (currentAttrObj.isMultipleCard()) 
                        {
                            //process multiple children
                            traceWrite("parseAttributeList found multiple cardinality container for " + childType, 5);

                            getMultipleCard(pvBO, i, childType, tokenValue);
                        }
                        else 
                        {
                            //process single child
                            traceWrite("parseAttributeList found single cardinality container for " + childType, 5);

                            getSingleCard(pvBO, i, childType, tokenValue);
                        }
                    }
                    else if (tokenValue == null || tokenValue.equals(mCxIgnore) || tokenValue.equals("")) 
                    {
                        // simple type
                        pvBO.setAttrValue(i, null);
                    }
                    else if (tokenValue.equals(mCxBlank) || tokenValue.equals(" ")) 
                    {
                        // simple type
                        pvBO.setAttrValue(i, "");
                    }
                    else 
                    {
                        // simple type
                        pvBO.setAttrValue(i, tokenValue);
                    }
                    // i advances exactly once per descriptor, here or in the skip branch, whether
                    // or not a token was read.
                    i++;
                }
            }
            catch (CxObjectNoSuchAttributeException eNSA) 
            {
                //no such attribute
                throw new CW_BOFormatException(
                    eNSA.toString() + ": " + "data format error; Attribute miss alignment at: " + 
                    "attribute name = " + currentAttrName + "; column = " + getStartIndex(tokenValue));
            }
            catch (CW_SubscriptionException eSub) 
            {
                //subscription error
                throw new CW_BOFormatException(
                    eSub.toString() + ": " + "subscription error; Attribute miss alignment at: " + 
                    "attribute name = " + currentAttrName + "; column = " + getStartIndex(tokenValue));
            }
            catch (CxObjectInvalidAttrException eAttr) 
            {
                // Every attribute failure is rethrown as CW_BOFormatException carrying the
                // attribute name and a column from getStartIndex of the last token read.
                throw new CW_BOFormatException(
                    eAttr.toString() + ": " + "data format error; Attribute miss alignment at: " + 
                    "attribute name = " + currentAttrName + "; column = " + getStartIndex(tokenValue));
            }
        }
        else 
        {
            // string already reached end, should not be called at this point
            throw new CW_EndOfBOException(" Column: " + mStartIndex + ": " + " immature ending of BO.  Please check your data format; ");
        }
        this.traceWrite("Exiting parseAttributeList for business object " + pvBO.getName(), 4);
    }

    /**
     * Handles a single-cardinality child. Count "1" means a child follows as name, verb and
     * attributes; "0" or CxIgnore means no child; any other count is a format error.
     */
    protected void getSingleCard(BusinessObjectInterface pvBO, int pvAttrNum, String pvChildBOType, String pvCountStr) throws CW_BOFormatException, CW_EndOfBOException, CW_SubscriptionException 
    {
        this.traceWrite("Entering getSingleCard for parentBO " + pvBO.getName() + " index " + pvAttrNum + " with count " + pvCountStr, 4);
        String chd_bo_name = null;
        String chd_bo_verb = null;
        try 
        {
            BusinessObjectInterface pvChildBO = null;
            if (pvCountStr.equals("1")) 
            {
                traceWrite("Found single instance of child object " + pvChildBOType + " in delimited string", 5);

                // get name, match if expected
                chd_bo_name = getNextToken();
                // The child name token must equal the attribute's declared type exactly; for
                // example, expecting Line but reading Item fails here.
                if (pvChildBOType.equals(chd_bo_name) == false) 
                {
                    throw new CW_BOFormatException(
                        " Type miss-match at: " + "column = " + getStartIndex(chd_bo_name) + 
                        ": BO type miss-match is the expected type; expects " + pvChildBOType);
                }

                // set new child BO
                pvChildBO = JavaConnectorUtil.createBusinessObject(pvChildBOType);

                // get verb, if read
                chd_bo_verb = getNextToken();
                // The verb is left unset when it equals either the CxIgnore or the CxBlank marker.
                if (mCxIgnore.equals(chd_bo_verb) == false && mCxBlank.equals(chd_bo_verb) == false)
                    pvChildBO.setVerb(chd_bo_verb);

                parseAttributeList(pvChildBO);

                // The child is attached only after all its attributes parsed, so an exception
                // inside leaves the parent attribute unset.
                pvBO.setAttrValue(pvAttrNum, pvChildBO);
            }
            else if (pvCountStr.equals(mCxIgnore) || pvCountStr.equals("0")) 
            {
                // no child object; the attribute is left unset
                traceWrite("Encountered null child object " + pvChildBOType + " for parent " + pvBO.getName(), 5);
            }
            else 
            {
                // throw exception: it can only be one number 0 or 1, anything else not allowable
                throw new CW_BOFormatException(
                    " Column: " + getStartIndex(pvCountStr) + " BO object count error.  This count " + 
                    "should be 1, 0, or CxIgnore. ");
            }
        }
        catch (CxObjectInvalidAttrException ie) 
        {
            //attribute problems
            throw new CW_BOFormatException(
                " Column: " + getStartIndex(pvCountStr) + ": " + "try to access to the wrong attribute. " + 
                ie.getMessage() + ". ");
        }
        catch (CxObjectNoSuchAttributeException nse) 
        {
            throw new CW_BOFormatException(
                " Column: " + getStartIndex(pvCountStr) + ": " + "try to access to the wrong " + "attribute. " + 
                nse.getMessage() + ". ");
        }
        catch (BusObjSpecNameNotFoundException boe) 
        {
            //BO name invalid
            throw new CW_BOFormatException("Invalid BusObjSpec name found: " + boe.getMessage());
        }
        catch (BusObjInvalidVerbException boe) 
        {
            // Invalid verb name
            throw new CW_BOFormatException(
                " at column = " + getStartIndex(chd_bo_verb) + ": " + "Verb" + " " + chd_bo_verb + " of " + 
                "BO name" + " " + chd_bo_name + " not found: " + boe.toString());
        }
        this.traceWrite("Exiting getSingleCard for parentBO " + pvBO.getName() + " index " + pvAttrNum + " with count " + pvCountStr, 4);
    }

    /**
     * Reads a child count, then that many child sequences. CxIgnore or 0 adds nothing, and text
     * that is not a number becomes a CW_BOFormatException.
     */
    protected void getMultipleCard(BusinessObjectInterface pvBO, int pvAttrNum, String pvChildBOType, String pvCountStr) throws CW_BOFormatException, CW_EndOfBOException, CW_SubscriptionException 
    {
        this.traceWrite("Entering getMultipleCard for parentBO " + pvBO.getName() + " index " + pvAttrNum + " with count " + pvCountStr, 4);
        String chd_bo_name = null;
        String chd_bo_verb = null;
        try 
        {
            // With default options CxIgnore is "", so an empty count token means no children
            // rather than a number error.
            if (pvCountStr.equals(mCxIgnore)) 
            {
                // null pointer value, while for single cardinality children 
                // attr value is initiated as null, multiple cardinality container
                // does not require setting to null in case of null parent
                traceWrite("Count string for container " + pvChildBOType + " in parent " + pvBO.getName() + " is CxIgnore value", 5);
            }
            else 
            {
                // Integer.valueOf accepts a leading sign. A negative count such as "-1" matches
                // neither branch below and reads no further tokens.
                int count = (Integer.valueOf(pvCountStr)).intValue();
                if (count == 0) 
                {
                    // no associated children, no need for repackaging
                    traceWrite("Count string for container " + pvChildBOType + " in parent " + pvBO.getName() + " is 0", 5);
                }
                else if (count > 0) 
                {
                    traceWrite("Found " + count + " instances of child object pvBOType " + " in parent object " + pvBO.getName(), 5);
                    BusinessObjectInterface pvChildBO = null;

                    // there are one or more child BO of this type
                    for (int i = 0; i < count; i++) 
                    {
                        // get name
                        chd_bo_name = getNextToken();

                        // handle verb in case verb is null
                        chd_bo_verb = getNextToken();

                        // set new child BO
                        String cardType = pvBO.getAttrDesc(pvAttrNum).getTypeName();
                        // The child name token is read but not compared here, unlike in
                        // getSingleCard; the child type comes from the attribute descriptor.
                        pvChildBO = JavaConnectorUtil.createBusinessObject(cardType);
                        if (mCxIgnore.equals(chd_bo_verb) == false && mCxBlank.equals(chd_bo_verb) == false)
                            pvChildBO.setVerb(chd_bo_verb);

                        parseAttributeList(pvChildBO);

                        // setAttrValue is called once per child, on the same attribute index, in
                        // message order.
                        pvBO.setAttrValue(pvAttrNum, pvChildBO);
                    }
                }
            }
        }
        catch (CxObjectNoSuchAttributeException ne) 
        {
            //attribute problems
            throw new CW_BOFormatException(
                " Column: " + getStartIndex(pvCountStr) + ": formatting error; " + ne.getMessage() + ". ");
        }
        catch (CxObjectInvalidAttrException ie) 
        {
            //attribute problems
            throw new CW_BOFormatException(
                " Column: " + getStartIndex(pvCountStr) + 
                ": formatting error: Attribute miss alignment; " + ie.getMessage() + ". ");
        }
        catch (NumberFormatException ne) 
        {
            //count is not a number
            throw new CW_BOFormatException(
                " Column: " + getStartIndex(pvCountStr) + ": formatting error: " + 
                " cannot recognize number format; " + ne.getMessage() + ". ");
        }
        catch (BusObjSpecNameNotFoundException boe) 
        {
            //BO name invalid
            throw new CW_BOFormatException("Invalid BusObjSpec name found: " + boe.getMessage());
        }
        catch (BusObjInvalidVerbException boe) 
        {
            // Invalid verb name
            throw new CW_BOFormatException(
                " at column = " + getStartIndex(chd_bo_verb) + ": " + "Verb" + " " + chd_bo_verb + " of " + 
                "BO name" + " " + chd_bo_name + " not found: " + boe.toString());
        }
        this.traceWrite("Exiting getMultipleCard for parentBO " + pvBO.getName() + " index " + pvAttrNum + " with count " + pvCountStr, 4);
    }

    /**
     * Returns mStartIndex minus the token length. mStartIndex already sits past the delimiter
     * after stringDelimiterRead, so token "abc" at 0 with delimiter "||" gives 5 - 3 = 2.
     */
    protected int getStartIndex(String lastTokenValue) 
    {
        return(mStartIndex - lastTokenValue.length());
    }

    /**
     * Throws CW_EndOfBOException once mCurrentIndex reaches the buffer length. charDelimiterRead
     * leaves it just past the ending delimiter, so "A~B~" yields A, then B, then throws instead of
     * returning an empty token.
     */
    protected String getNextToken() throws CW_EndOfBOException 
    {
        if (mCurrentIndex < mBOCharBuffer.length) 
        {
            String tokenValue = null;

            if (isCharDelimiter) 
                tokenValue = charDelimiterRead();
            else 
                tokenValue = stringDelimiterRead();

            return tokenValue;
        }
        else 
        {
            //throw exception
            throw new CW_EndOfBOException(" Already reached end of BO while expecting more token ");
        }
    }


    private String charDelimiterRead() 
    {
        // reads up to the next unescaped delimiter, removing the escape
        // from escaped delimiters and doubled escape characters
        StringBuffer tokenValue = new StringBuffer(mAttrValueBufferSize);
        // currentIndex marks the start of the segment not yet copied, while i scans ahead;
        // segments are copied into tokenValue as each escape is resolved.
        int currentIndex = mCurrentIndex;
        int i = currentIndex;
        while (i < mBOCharBuffer.length) 
        {
            if (mBOCharBuffer[i] == mCharDelimiter) 
            {
                // The i > currentIndex guard stops an escape already consumed by a doubled pair
                // from also escaping this delimiter: "x\\~y" yields "x\" and then "y".
                if (i > currentIndex && mBOCharBuffer[i - 1] == mCharEscape) 
                {
                    // Copies the segment without its trailing escape, adds the literal delimiter,
                    // and resumes copying after it.
                    tokenValue.append(mBOCharBuffer, currentIndex, i - 1 - currentIndex);
                    tokenValue.append(mCharDelimiter);
                    currentIndex = ++i;
                }
                else 
                    break;
            }
            else if ((mBOCharBuffer[i] == mCharEscape) && i > currentIndex && (mBOCharBuffer[i - 1] == mCharEscape)) 
            {
                // Second escape of a doubled pair: the segment including the first one is kept and
                // the second is dropped, so "a\\b" reads as "a\b". An escape before any other
                // character stays in the token.
                tokenValue.append(mBOCharBuffer, currentIndex, i - currentIndex);
                currentIndex = ++i;
            }
            else 
                i++;
        }
        // Points just past the delimiter that stopped the scan, or one past the end if none did,
        // then appends the leftover segment. "a\~b~c" returns "a~b" with the position at 5.
        mCurrentIndex = i + 1;
        tokenValue.append(mBOCharBuffer, currentIndex, i - currentIndex);
        return tokenValue.toString();
    }

    /**
     * Multi-character reader working from mStartIndex. A delimiter right at the position is an
     * empty field and returns null; a position past the end sets mEndOfBOString and returns null;
     * otherwise text is collected up to the next unescaped delimiter.
     */
    private String stringDelimiterRead() 
    {
        String tokenValue = null;
        StringBuffer tokenBuffer = new StringBuffer(mAttrValueBufferSize);
        int index = -1;
        int tmpIndex = -1;
        if (charSubstring(mBOCharBuffer, mStartIndex, mStartIndex + mDelimiter.length()).equalsIgnoreCase(mDelimiter) == false && mStartIndex < mBOCharBuffer.length) 
        {

            do 
            {
                // Each pass finds the next escape and the next delimiter. Only an escape lying
                // before that delimiter is resolved, and then the loop searches again.
                tmpIndex = charIndexOf(mBOCharBuffer, mEscape, mStartIndex);
                index = charIndexOf(mBOCharBuffer, mDelimiter, mStartIndex);
                if (tmpIndex > -1 && tmpIndex < index) 
                {

                    // tempString holds the delimiter-length text right after the escape, to test
                    // for an escaped delimiter.
                    String tempString = charSubstring(
                        mBOCharBuffer, 
                        tmpIndex + 1, 
                        tmpIndex + 1 + mDelimiter.length());
                    // A doubled escape keeps one escape in the token.
                    if (charSubstring(mBOCharBuffer, tmpIndex + 1, tmpIndex + 1 + mEscape.length()).equalsIgnoreCase(mEscape)) 
                    {
                        tokenBuffer.append(charSubstring(mBOCharBuffer, mStartIndex, tmpIndex));
                        tokenBuffer.append(
                            charSubstring(
                                mBOCharBuffer, 
                                tmpIndex + 1, 
                                tmpIndex + 1 + mEscape.length()));
                    }
                    else if (tempString.equalsIgnoreCase(mDelimiter)) 
                    {
                        // An escaped delimiter keeps the delimiter text without its escape.
                        tokenBuffer.append(charSubstring(mBOCharBuffer, mStartIndex, tmpIndex));
                        tokenBuffer.append(
                            charSubstring(
                                mBOCharBuffer, 
                                tmpIndex + 1, 
                                tmpIndex + 1 + mDelimiter.length()));
                    }
                    else 
                    {
                        // An escape before any other character is kept together with that
                        // character.
                        tokenBuffer.append(
                            charSubstring(mBOCharBuffer, mStartIndex, tmpIndex + mEscape.length() + 1));
                    }
                    // Skips the escape plus either the whole delimiter or one character. With "||"
                    // and "\", "a\||b||" gives "a||" on the first pass, jumps to 4, then adds "b"
                    // and stops at 7.
                    mStartIndex = tmpIndex + mEscape.length() + (tempString.equalsIgnoreCase(mDelimiter) ? mDelimiter.length() : 1);
                }
                else 
                {
                    // No escape before the delimiter: take the text up to the delimiter, or to the
                    // end when none remains.
                    if (index > -1) 
                        tokenBuffer.append(charSubstring(mBOCharBuffer, mStartIndex, index));
                    else 
                        tokenBuffer.append(charSubstring(mBOCharBuffer, mStartIndex, mBOCharBuffer.length));
                    mStartIndex = index > -1 ? index + mDelimiter.length() : mBOCharBuffer.length;
                }

            }
            while (tmpIndex > -1 && tmpIndex < index && mStartIndex < mBOCharBuffer.length);
            tokenValue = tokenBuffer.toString();
            // Reaching the end marks the message finished, so a later parseAttributeList call
            // throws CW_EndOfBOException.
            if (mStartIndex >= mBOCharBuffer.length) 
                mEndOfBOString = true;
            return tokenValue;
        }
        else if (charSubstring(mBOCharBuffer, mStartIndex, mStartIndex + mDelimiter.length()).equalsIgnoreCase(mDelimiter) && mStartIndex < mBOCharBuffer.length) 
        {
            // A delimiter right at the position is an empty field; it is skipped and null is
            // returned, which parseAttributeList stores as null.
            mStartIndex += mDelimiter.length();
        }
        else 
            mEndOfBOString = true;
        return tokenValue;
    }

    /**
     * Returns the first index at or after fromIndex where target occurs in source, or -1. A
     * negative fromIndex starts the search at 0, and an empty target returns fromIndex.
     */
    private int charIndexOf(char[] source, String target, int fromIndex) 
    {

        char[] targetarray = target.toCharArray();
        // rightIndex is the last start position at which the whole target still fits.
        int rightIndex = source.length - target.length();
        if (fromIndex >= source.length)
            {
            // A start at or past the end matches only an empty target in an empty source at 0.
            return(source.length == 0 && fromIndex == 0 && target.length() == 0 ? 0 : -1);
            }
        if (fromIndex < 0) 
            {
            fromIndex = 0;
            }
        if (target.length() == 0) 
            {
            return fromIndex;
            }

        char first = targetarray[0];
        int max = rightIndex;
        for (int i = fromIndex; i <= max; i++) {
            /* Look for first character. */
            if (source[i] != first) 
                {
                // Jumps ahead to the next occurrence of the target's first character.
                while (++i <= max && source[i] != first) { continue; }
                }

            /* Found first character, now look at the rest of target */
            if (i <= max) 
                {
                int j = i + 1;
                int end = j + target.length() - 1;
                // Compares the remaining characters; j reaches end only on a full match. For
                // example, "a||b" with target "||" returns 1.
                for (int k = 1; j < end && source[j] == targetarray[k]; j++, k++) { continue; }

                if (j == end)
                    return i;
                }
        }
        return -1;
    }

    /**
     * Copies the characters from aBegin up to but not including aEnd. aEnd at or below aBegin
     * gives "", and aEnd past the array length throws ArrayIndexOutOfBoundsException.
     */
    private String charSubstring(char[] aCharBuffer, int aBegin, int aEnd) 
    {
        StringBuffer sBuffer = new StringBuffer();
        for (int i = aBegin; i < aEnd; i++) 
            sBuffer.append(aCharBuffer[i]);
        return sBuffer.toString();
    }

    /**
     * List the CxObjectAttr names that contain the Framework Management
     * Objects.
     */
  public static List listMOAttrNames(BusinessObjectInterface aBO)
  {
    // Entries are separated by ";" and split at the first "=". Keys are trimmed and compared in
    // lower case; values are only trimmed. "cw_mo_conn=ConnCfg; Other=x" gives [ConnCfg].
    List names = new LinkedList();
    String appText = aBO.getAppText();
    StringTokenizer tokenizer = new StringTokenizer(appText, ";");
    while (tokenizer.hasMoreTokens()) {
      String nextStr = tokenizer.nextToken();
      try {
        // An entry without "=" makes substring throw; the empty catch skips that entry.
        int i = nextStr.indexOf('=');
        String attrval = nextStr.substring(0, i).trim().toLowerCase();
        String attrname = nextStr.substring(i + 1).trim();

        if (attrval.startsWith("cw_mo_"))
          names.add(attrname);
      }
      catch (Exception ignore) {
      }
    }
    return names;
  }
}
