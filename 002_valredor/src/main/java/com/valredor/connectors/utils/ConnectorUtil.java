package com.valredor.connectors.utils;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusObjSpec;
import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;
import CxCommon.CxContext;
import CxCommon.CxListBuffer;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.SetDefaultFailedException;

import IdlAccessInterfaces.IAccessEngine;
import IdlAccessInterfaces.IAccessEngineHelper;
import IdlAccessInterfaces.IInterchangeAccessSession;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Stack;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;

/**
* Class for implementing reusable general utility functions needed in a connector.  
* The static methods in this class are useful to connectors and other java based components.
*/

public class ConnectorUtil {
	protected static Random rand = new Random(System.currentTimeMillis ());
	public static final String NEWLINE = System.getProperty ("line.separator");
	public static final String SLASH = System.getProperty ("file.separator");
	public static final String PATH_SEP = System.getProperty ("path.separator");
	public static final char TAB = '\t';

	private ConnectorUtil () {
		
	}

	/**
	* Retrieve the stacktrace of a Throwable in its String representation
	* @param t Throwable
	* @return String stacktrace
   */
	public static String getStackTrace (Throwable t) {
		// If printing the trace fails, the result is the empty string.
		String strExceptionInfo = "";

		try {
			StringWriter sw = new StringWriter ();
			t.printStackTrace (new PrintWriter (sw, true));
			strExceptionInfo = sw.toString ();
		} catch (Exception e) {

		}

		return strExceptionInfo;
	}

	/**
	* Format an exception's information (stringized exception and stacktrace) into  
	* a String
	* @param t Throwable
	* @return String exception information
	*/
	public static String getExceptionMsg (Throwable t) {
		return t.toString () + NEWLINE +
				"       Stack Trace : " + NEWLINE + ConnectorUtil.getStackTrace (t);
	}
	
	/**
	 * One formatter is shared by all callers, with the default locale taken at class load.
	 * NumberFormat instances are not synchronized. Doubles keep at most three fraction digits, so
	 * 1.23456 gives "1.235" in an English locale.
	 */
	static NumberFormat i18nFmt = DecimalFormat.getInstance ();
	
	/**
	* Format a long value in e.g. 1134560000 into 1,134,560,000 based on the regional settings 
	* @param value long value
	* @return String formatted value (based on the regional setting format)
	*/
	public static String formatNumber (long value) {
		return i18nFmt.format (value);
	}
	
	/**
	* Format a double value in e.g. 11345600 into 11,345,600 based on the regional settings 
	* @param value double value
	* @return String formatted value (based on the regional setting format)
	*/
	public static String formatNumber (double value) {
		return i18nFmt.format (value);
	}
	
	/**
	* Calculate the size of a businessobject in terms of bytes if it were to be represented in wire format
	* @param bo businessobject
	* @return size of the BO
	*/
	public static int calculateBOSize (BusinessObject bo) {
		return bo.toStringMessage ().getSizeInBytes ();
	}

	/**
	* Retrieve the int value of a connector config property
	* @param key name of the config prop
	* @param defaultvalue deafult value
	* @return value of the config prop as an int
	*/
	public static int readIntProperty (String key, int defaultvalue) {
		try {
			String value = JavaConnectorUtil.getConfigProp (key);
			if (value == null)
				return (defaultvalue);

			// Non-numeric text falls back to the default through the catch.
			int retValue = Integer.parseInt (value);
			return (retValue);
		} catch (Exception e) {
			return (defaultvalue);
		}
	}

	/**
	* Retrieve the boolean value of a connector config property
	* @param key name of the boolean config prop
	* @param defaultvalue deafult value
	* @return value of the config prop as a boolean
	*/
	public static boolean readBoolProperty (String key, boolean defaultvalue) {
		try {
			String property = JavaConnectorUtil.getConfigProp (key);
			if (property == null)
				return (defaultvalue);
			// Any text other than "true", in any case, gives false rather than the default.
			Boolean value = Boolean.valueOf (property);
			return (value.booleanValue ());
		} catch (Exception e) {
			return (defaultvalue);
		}
	}

	/**
	* Attempt to parse/extract an int from an object.
	* @param obj Object to attempt extraction from
	* @param defaultValue default value
	* @return int value from parsing the object representation
	* @return default value if unsuccesful
	*/
	public static int parseInt (Object obj, int defaultValue) {
		try {
			if (obj instanceof Integer) {
				return ((Integer)obj).intValue ();
			}

			// Types other than Integer and String, such as Long, give the default. Strings are
			// trimmed, so " 42 " gives 42.
			if (!(obj instanceof String)) {
				return defaultValue;
			}

			Integer i = Integer.valueOf (((String)obj).trim ());
			return i.intValue ();
		} catch (Exception e) {
			return (defaultValue);
		}
	}

	/**
	* Generate a temporary unique object event id
	* @param strPrefix use this prefix for the return string
	* @return object event id
	*/
	public static String generateObjectEventID (String strPrefix) {
		// The result has the form prefix_millis_random. Two calls within the same millisecond
		// differ only by the random part.
		StringBuffer sb = new StringBuffer ();
		sb.append (strPrefix);
		sb.append ("_");
		sb.append (System.currentTimeMillis ());
		sb.append ("_");
		sb.append (rand.nextInt (Integer.MAX_VALUE));

		return (sb.toString ());
	}

	/**
	* Retrieve a string array of the names of all the businessobjects that this connector
	* knows about (based on the spec directory of the context)
	* @return names of all the businessobjects present locally as a string array, null if there are none
	*/
	public static String[] getAllKnownBusinessObjectNames () {
		// When no specs are known the result is null, not an empty array.
		ArrayList list = new ArrayList ();

		Enumeration objectTypes = CxContext.getSpecDir ().getSpecList ();
		while (objectTypes.hasMoreElements ()) {
			BusObjSpec bos = (BusObjSpec) objectTypes.nextElement ();
			list.add (bos.getName ());
		}

		if (list.size () > 0) {
			String[] retArray = new String[list.size ()];
			for (int i = 0; i < list.size (); i++) {
				retArray[i] = new String ((String) list.get (i));
			}
			return retArray;
		} else
			return null;
	} // getAllKnownBusinessObjectNames ()

	// counter for generated key values and guard against recursive BO types
	static long boCount = 0;
	static Stack boNameStack = new java.util.Stack ();

	/**
	* create a businessobject from a given businessobject name, and fill it with some temporary values.  
	* @param strBOName name of the businessobject
	* @param preserveKeys indicates whether key attributes are filled with a counter value
	* @return newly created businessobject
	*/

	public static BusinessObject createAndFillBusinessObject (String strBOName, boolean preserveKeys) {
		// Builds a BO of the named type with verb "Create", filling child BOs recursively.
		// boNameStack holds the types currently being built, so a type that contains itself gets
		// null for the inner attribute instead of recursing forever. The stack and boCount are
		// static and shared by every caller.
		BusinessObject bo = null;
		try {
			if (!boNameStack.isEmpty()) {
				if (boNameStack.contains (strBOName))
					return null;
			}
		} catch (Exception e) {
			JavaConnectorUtil.logMsg (getStackTrace (e));
			return null;
		}

		try {
			boNameStack.push (strBOName);

			bo = new BusinessObject (strBOName);
			boCount++;

			//	try to set a sensible default verb
			bo.setVerb ("Create");
			JavaConnectorUtil.initAndValidateAttributes(bo);
		} catch (BusObjSpecNameNotFoundException be) {
			JavaConnectorUtil.logMsg (getStackTrace (be));
			boNameStack.pop ();
			return null;
		} catch (SetDefaultFailedException setDefEx) {
			JavaConnectorUtil.logMsg (getStackTrace (setDefEx));
		} catch (BusObjInvalidVerbException busVerbEx) {
			JavaConnectorUtil.logMsg (getStackTrace (busVerbEx));
		}

		int iAttrs = bo.getAttrCount ();

		for (int idx = 0; idx < iAttrs; idx++) {
			try {
				CxObjectAttr attrDesc = bo.getAttrDesc (idx);
				if (attrDesc.isKeyAttr () && preserveKeys) {
						// The key receives boCount at the moment its attribute is reached, which
						// counts every BO created so far, children included.
						bo.setAttrValue (idx, new Long (boCount));
				}
				else if (attrDesc.isObjectType ()) {
					BusinessObject boSub = createAndFillBusinessObject (attrDesc.getTypeName (), preserveKeys);
					bo.setAttrValue (idx, boSub);
				}
			} catch (Exception e) {
				JavaConnectorUtil.logMsg (getStackTrace (e));
			}
		}
		// Pairs with the push at 240 on every path that gets here.
		boNameStack.pop ();

		return bo;
	}

	/**
	* Retrieve the file extension of a given filename 
	* @param strFile filename to get the extension from
	* @return file extension.  null is none is present
	*/

	public static String getFileExtension (String strFile) {
		String strExt = null;

		// Only the text after the last dot counts: "a.tar.gz" gives "gz", ".profile" gives
		// "profile", and "name." gives null.
		int idx = strFile.lastIndexOf (".");
		if (idx >= 0) {
			strExt = strFile.substring (idx + 1);
			if (strExt.length () == 0)
				return null;
			else
				return strExt;
		}

		return null;
	}

	/**
	* Retrieve the filename without extension of a given path
	* @param strFile path + filename to get the filename from
	* @return filename without its extension
	*/

	public static String getBaseFileName (String strFile) {
		String strRetFile = null;
		File fTemp = new File (strFile);
		File fTemp2 = null;
		String strFileName = fTemp.getName ();
		// The directory part is dropped and only the last extension is removed, so "/tmp/a.b.txt"
		// gives "a.b".
		int idx = strFileName.lastIndexOf (".");
		if (idx >= 0) {
			strRetFile = strFileName.substring (0,idx);
		} else
			strRetFile =  strFileName;

		return strRetFile;
	}

	/**
	* Read all of the remaining text of a given reader
	* @param reader reader to get the text from
	* @return text retrieved from the reader, null if nothing was left
	* @throw IOException raised by the reader.read operation
	*/

	public static String readNextToken (Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer ();
		char[] ca = new char[1000];
		int n = 0;

		while ((n = reader.read (ca)) != -1)
			sb.append (ca, 0, n);

		// An exhausted reader gives null, never "".
		return sb.length () == 0 ? null : sb.toString ();
	}

	/**
	* Add all of the remaining text from the reader into a string buffer
	* @param  listbuf string buffer to which the text read from the reader should be added
	* @param  reader reader to get the text from
	* @return true if text read successfully.  fail otherwise.
	* @throw IOException raised by the reader.read operation
	*/

	public static boolean readNextTokenInto (CxListBuffer listbuf, Reader reader) throws IOException {
		return parseNextToken (listbuf, reader);
	}

	/**
	* Add the a token from the reader (delimited by the given delimitor string) into a string buffer
	* The delimitor itself will not be appended to the buffer.
	* @param  listbuf string buffer to which the next token read from the reader should be added
	* @param  reader reader to get the next token from
	* @param  delim token delimitor
	* @return true if token read successfully.  fail otherwise.
	* @throw IOException raised by the reader.read operation
	*/

	public static boolean readNextTokenInto (CxListBuffer listbuf, Reader reader, String delim) throws IOException {
		return (readNextTokenInto (listbuf, reader, delim, false));
	}

	/**
	* Retrieve the a token from the reader (delimited by the given delimitor string)
	* The delimitor itself will not be included in the text.
	* @param  reader reader to get the next token from
	* @param  delim token delimitor
	* @return text token
	* @throw IOException raised by the reader.read operation
	*/

	public static String readNextToken (Reader reader, String  delim) throws IOException {
		return (readNextToken (reader, delim, false));
	}

	/**
	* Skip all of the remaining text of the reader
	* @param  reader reader to skip the text of
	* @return true if text read successfully.  fail otherwise.
	* @throw IOException raised by the reader.read operation
	*/

	public static boolean skipNextToken (Reader reader) throws IOException {
		return (parseNextToken (null, reader));
	}

	/**
	* Skip the next token of the reader (including and upto the next following delimitor (that itself is didscarded)
	* @param  reader reader to get the next token from
	* @param  delim token delimitor
	* @return true if token read successfully.  fail otherwise.
	* @throw IOException raised by the reader.read operation
	*/

	public static boolean skipNextToken (Reader reader, String  delim) throws IOException {
		return (skipNextToken (reader, delim, false));
	}

	/**
	* Skip the next token (including and upto the next following delimitor)
	* @param  reader reader to get the next token from
	* @param  delim token delimitor
	*	@param	includeDelim boolean	flag to add or discard the delimitor
	* @return true if token read successfully.  fail otherwise.
	* @throw IOException raised by the reader.read operation
	*/

	public static boolean skipNextToken (Reader reader, String  delim, boolean includeDelim) throws IOException {
		return (parseNextTokens (null, reader, delim, includeDelim));
	}

	/**
	* Retrieve the a token from the reader and add it to the given string buffer (delimited by the given delimitor string)
	* The delimitor itself will not be included in the text.
	* @param  listbuf string buffer to which the next token read from the reader should be added
	* @param  reader reader to get the next token from
	* @param  delim token delimitor
	*	@param	skipDelim boolean	flag to add or discard the delimitor to the appended text
	* @return true if token read successfully.  fail otherwise.
	* @throw IOException raised by the reader.read operation
	*/

	public static boolean readNextTokenInto (CxListBuffer listbuf, Reader reader, String  delim, boolean skipDelim) throws IOException {
		return (parseNextTokens (listbuf, reader, delim, skipDelim));
	}

	/**
	* Retrieve the a token from the reader (delimited by the given delimitor string)
	* The delimitor character itself will not be included in the text.
	* @param  reader reader to get the next token from
	* @param  delim token delimitor
	* @return text token
	* @throw IOException raised by the reader.read operation
	*/

	public static String readNextToken (Reader reader, String  delim, boolean skipDelim) throws IOException {

		// Reads the reader one character at a time up to delim. When the delimiter is never
		// completed, null is returned unless skipDelim is true, in which case the collected text
		// is returned. For example, with delim "ab", "xacab" gives "xac", or "xacab" when
		// skipDelim is true.
		StringBuffer sb = new StringBuffer ();
		StringBuffer sbTemp = null;
		int iDelimLen = 0;
		int iIndex = -1;
		int c = '\000';

		if ((delim == null) || (delim.equals (""))) {
			return (readNextToken (reader));
		}

		while ((c = reader.read()) != -1) {
			while ((c != -1) && ((c = (char)c) != delim.charAt (0))) {
				sb.append ((char)c); 
				c = reader.read();
			}

			if (c == -1) {
				return skipDelim ? sb.toString () : null;
			}

			sbTemp = new StringBuffer ();
			iDelimLen = delim.length ();
			iIndex = 0;

			// Collects the characters that match delim, starting from its first character, until
			// it mismatches or the whole delimiter is seen.
			do {
				sbTemp.append ((char)c);
			} while ((++iIndex < iDelimLen) && 
				((c = reader.read ()) != -1) && ((c = (char)c) == delim.charAt (iIndex)));

			if (iIndex == iDelimLen)
				return skipDelim ? sb.toString () + sbTemp.toString () : sb.toString ();

			if (c == -1)
				return skipDelim ? sb.toString () + sbTemp.toString () : null;

			// Partial match: the held characters and the mismatching character become ordinary
			// token text.
			sb.append (sbTemp.toString ()).append ((char)c);
		}
        
		return null;
	}

	/**
	* Read all of the remaining text from the reader and add it to the given string buffer
	* @param  listbuf string buffer to which the text read from the reader should be added, may be null
	* @param  reader reader to get the text from
	* @return true if text read successfully.  fail otherwise.
	* @throw IOException raised by the reader.read operation
	*/

	public static boolean parseNextToken (CxListBuffer listbuf, Reader reader) throws IOException {
		int c = 0;
		int i = 0;
		char[] ca = new char[1000];

		while ((c = reader.read (ca)) != -1) {
			if (listbuf != null) {
				listbuf.append (ca, 0, c);
				// With a listbuf, i is its total length, but it is only set after a successful
				// read, so an exhausted reader still returns false.
				i = listbuf.length ();
			} else 
				i += c;
		}

		return i == 0 ? false : true;
	}

	// Reads up to the next delimitor in chunks, marking the reader so that the unread rest can be restored
	public static boolean parseNextTokens (CxListBuffer listbuf, Reader reader, String  delim, boolean skipDelim) throws IOException {
		// Reads up to the first occurrence of delim, appending the text before it to listbuf when
		// listbuf is not null. The reader must support mark and reset, because the position after
		// the delimiter is restored with reset and skip. A null or empty delim reads or skips
		// everything that is left.
		if ((delim == null) || (delim.equals ("")))
			return listbuf != null ? readNextTokenInto (listbuf, reader) : skipNextToken (reader);

		int iRead = -1;
		int iBufPtr = 0;
		int iDelimLen = 0;
		int i = 0;
		int iOldBufLen = 0;
		int I_MAX_BUF_LEN = 8192;
		boolean bDone = false;
		boolean bDelimMatched = false;
		char[] ca = new char[I_MAX_BUF_LEN];
		boolean bAtStart = true;
		boolean bWasAtEdge = false;

		char firstDelimChar = delim.charAt (0);

		while (!bDone) {
			while (!bDone && !bDelimMatched) {
				if (bWasAtEdge == false) {
					// The mark covers one full chunk, so a later reset returns to the start of
					// this chunk and skip moves to the exact character after the delimiter.
					reader.mark (I_MAX_BUF_LEN);
					iRead = reader.read (ca, 0, I_MAX_BUF_LEN);
					// False is returned only when the reader is already at its end before anything
					// has been read.
					if ((iRead == -1) && bAtStart)
						return false;

					bAtStart = false;
					iBufPtr = 0;
				}
				bWasAtEdge = false;

				if (iRead >= 0) {
					int tempBufPtr = iBufPtr;
					while ((iRead > iBufPtr) && (bDelimMatched == false)) {
						if (ca[iBufPtr] == firstDelimChar)
							bDelimMatched = true;
						else
							iBufPtr++;
					}
					if ((iBufPtr > tempBufPtr) && (listbuf != null))
						listbuf.append (ca, tempBufPtr, iBufPtr - tempBufPtr);
				}
				else 
					bDone = true;
			}

			// The reader ended without a complete delimiter, so the result is just skipDelim.
			if (bDone == true) {
				return skipDelim;
			}

			iDelimLen = delim.length ();
			i = 0;
			int iOldLen = 0;
			if (listbuf != null)
				iOldLen = listbuf.length ();

			// Delimiter characters are appended while they match. When the full delimiter is found
			// and skipDelim is false, they are cut off again at 587 by restoring the earlier
			// length.
			do {
				if (listbuf != null) {
					listbuf.append (ca[iBufPtr]);
				}
				i++;
				iBufPtr++;

				// A partial delimiter can cross a chunk boundary. The next chunk is read here, and
				// bWasAtEdge stops the outer loop from reading another chunk over it.
				if (iBufPtr == I_MAX_BUF_LEN) {
					reader.mark (I_MAX_BUF_LEN);
					iRead = reader.read (ca, 0, I_MAX_BUF_LEN);
					iBufPtr = 0;
					bWasAtEdge = true;
				}

			} while ((i < iDelimLen) && (iRead != -1) && (iBufPtr < iRead) && (ca[iBufPtr] == delim.charAt (i)));

			if (i == iDelimLen) {
				if (iRead != -1) {
					// After reset, skip by iBufPtr leaves the reader directly after the delimiter.
					// For example, with delim "ab" and chunk "xyabz", iBufPtr is 4, so the next
					// read returns "z".
					reader.reset ();
					reader.skip (iBufPtr);
				}

				if (skipDelim) {
					return true;
				}
				else {
					if (listbuf != null)
						listbuf.setLength (iOldLen);
					return true;
				} 
			}
			else if (iRead == -1) {
				return skipDelim;
			} 
			// A partial match failed. The matched prefix is already in listbuf. The mismatching
			// character is kept as text and stepped over, and scanning goes on in the current
			// chunk without a new read.
			if ((listbuf != null) && (iBufPtr < iRead))
				listbuf.append (ca[iBufPtr]);
			bDelimMatched = false;
			iBufPtr++;
			bWasAtEdge = true;
		}

		if (iBufPtr != I_MAX_BUF_LEN) {
			reader.reset ();
			reader.skip (iBufPtr);
		}
		return false;
	}

	/**
	* Retrieve the a token from the reader (delimited by the given delimitor string) without advancing the reader.
	* The delimitor character itself will not be included in the text.
	* @param  reader reader to get the next token from
	* @param  delim token delimitor
	* @return text token
	* @throw IOException raised by the reader.read operation
	*/

	public static String peekNextToken (Reader reader, String  delim, boolean skipDelim) throws IOException {
		// The mark limit of Integer.MAX_VALUE lets reset work however much was read. The reader
		// must support mark, or reset throws IOException.
		reader.mark (Integer.MAX_VALUE);
		String tok = readNextToken (reader, delim, skipDelim);
		reader.reset ();

		return tok;
	}

	/**
	* Retrieve all of the remaining text from the reader without advancing the reader.
	* @param  reader reader to get the text from
	* @return text token
	* @throw IOException raised by the reader.read operation
	*/

	public static String peekNextToken (Reader reader) throws IOException {
		reader.mark (Integer.MAX_VALUE);
		String token = ConnectorUtil.readNextToken (reader);
		reader.reset ();

		return token;
	}

	/**
	* initialize and retrieve an access to the interchange access session on the given server
	* @param  serverName the name of the Server to connect to
	* @param  login
	* @param  password
	* @return IInterchangeAccessSession
	*/
	public static synchronized IInterchangeAccessSession initAccessSession (final String serverName, final String login, final String password) throws Exception {
		IInterchangeAccessSession ias = null;
		try {
			ORB orb = null;
			Properties props = new Properties ();
			orb = ORB.init ((String[]) null, props);

			String strIORFileName = System.getProperty ("user.home") + System.getProperty ("file.separator") +
					serverName + "InterchangeServer.ior";

			LineNumberReader rdr = new LineNumberReader (new FileReader (strIORFileName));
			String strIOR = rdr.readLine ();

			IAccessEngine accEngine = IAccessEngineHelper.narrow (orb.string_to_object (strIOR));
			if (accEngine == null) {
				throw new Exception ("Unable to communicate with server " + serverName + " using IOR from " + strIORFileName);
			}

			ias = accEngine.IgetInterchangeAccessSession (login, password);
		} catch (Exception e) {
			if (e instanceof SystemException)
				throw new Exception (e.toString ());

			throw e;
		}

		// A null session from the engine is reported as bad credentials.
		if (ias == null) {
			throw new Exception ("Invalid user name and password");
		}

		return ias;
	}

	/**
	* scanf action as in the good old C language function.
	* @param  fmt pattern and embedded formatting identifiers (e.g. "Client=%s Testing=%i")
	* @param  parse string to parse (e.g. "Client=abc123 Testing=3")
	* @return Object[] of parsed values in same order as parse string;
	* @throw Exception when format and input string are mismatched
	*/
	public static Object[] scanf (String fmt, String parse) throws Exception {

		// Each literal in fmt is found by searching forward in parse, so extra text before it is
		// skipped rather than rejected. The character after a specifier ends the field and is
		// consumed. For example, "Client=%s Testing=%i" with "Client=abc123 Testing=3" gives
		// {"abc123", Integer 3}.
		String fmtParse = fmt;
		String parseInput = parse;

		int ilen = fmt.length ();
		int iPercentCount = 0;

		for (int i = 0; i < ilen; i++) {
			if (fmt.charAt (i) == '%') {
				++iPercentCount;
			}
		}

		// Without any '%' the result is null, not an empty array.
		if (iPercentCount == 0)
			return null;

		Object[] os = new Object[iPercentCount];

		try {
			int idx = 0;
			int iStart = 0;
			char ch = '\000';
			for (int i1 = 0, j = iStart; i1 < iPercentCount; i1++) {
				while ((ch = fmt.charAt (idx++)) != '%') {//process until next percent
					j = parse.indexOf (ch, j);

					if (j < 0)
						throw new Exception ("The parse string doesn't have char '" + ch + "' =  format [" + idx + "]");
					else
						j++; 
				}

				if (idx >= ilen)
					throw new Exception ("No format string after % at location " + idx);

				char cParseChar = fmt.charAt (idx++);

				int k = 0;
				if (idx < ilen) {
					k = parse.indexOf (fmt.charAt (idx++), j);
					if (k == -1)
						k = parse.length ();
				}
				else
					k = parse.length ();

                // An empty field stops parsing and returns the slots filled so far.
                if (k <= j) {
                    return os;
                }

				if (cParseChar == 'i') {
					int v = Integer.parseInt (parse.substring (j, k).trim ());
					os[i1] = new Integer (v);
				}
				if (cParseChar == 'l') {
					long lv = Long.parseLong (parse.substring (j, k).trim ());
					os[i1] = new Long (lv);
				} else if (cParseChar == 's') {
					String v = parse.substring (j, k);
					os[i1] = new String (v);
				} else if (cParseChar == 'f') {
					float v = Float.valueOf (parse.substring (j, k).trim ()).floatValue ();
					os[i1] = new Float (v);
				}

				j = k + 1;
			}

			return os;
		} catch (Exception e) {
			return os;
		}
	}

	/**
	* compare two businessobjects given THE COMPARAND BO'S, dive them and return one big string of the differences
	* @param CxCommon.BusinessObjectInterface  bo1 first bo to compare
	* @param CxCommon.BusinessObjectInterface  bo2 second bo to compare
	* @param boolean  deepCompare true for a deep compare (including complex attrs and its sub-attributes)
	* @param boolean  compareAppText true if appText should be regarded as well as part of the compare
	* @param boolean  diffAll true if all differences should be colleced or just the 1st one
	* @return String composite String with all of the differences concatenated together
	*/

	public static String diff (BusinessObjectInterface bo1, BusinessObjectInterface bo2, boolean deepCompare, boolean compareAppText, boolean diffAll) {
		if ((bo1 == null) || (bo2 == null)) {
			return "BO(s) is(are) null";
		}

		return diffBO2 (bo1, bo2, deepCompare, compareAppText, diffAll, bo1.getName () + ".", bo2.getName () + ".");
	}

	/**
	 * Name and attribute-count mismatches return at once regardless of diffAll. Verb, apptext and
	 * attribute differences stop early only when diffAll is false. Prefixes grow with the
	 * attribute path, for example "Order.Lines.".
	 */
	private static String diffBO2 (BusinessObjectInterface bo1, BusinessObjectInterface bo2, boolean deepCompare, boolean compareAppText, boolean diffAll,
			String strPrefix1, String strPrefix2) {
		String diffs = "";

		if ((bo1 == null) && (bo2 == null)) {
			return "";
		}

		if ((bo1 == null) && (bo2 != null)) {
			return strPrefix1 + bo1 + " is null, " + strPrefix2 + bo2 + " is NOT null";
		}

		if ((bo1 != null) && (bo2 == null)) {
			return strPrefix1 + bo1 + " is NOT null, " + strPrefix2 + bo2 + " IS null";
		}

		String strName1 = bo1.getName ();
		String strName2 = bo2.getName ();

		if (strName1.equals (strName2) == false) {
			return diffs + "bonames don't match.  BO1 : " + strPrefix1 + strName1 + 
					" !=  " + "BO2 : " + strPrefix2 + strName2 + ConnectorUtil.NEWLINE;
		}

		int iAttrs1 = bo1.getAttrCount ();
		int iAttrs2 = bo2.getAttrCount ();
		if (iAttrs1 != iAttrs2) {
			return diffs + "Attribute counts don't match.  BO1 : " + strPrefix1 + 
					iAttrs1 + " !=  " + "BO2 : " + strPrefix2 + iAttrs2 + 
					ConnectorUtil.NEWLINE;
		}

		String strVerb1 = bo1.getVerb ();
		String strVerb2 = bo2.getVerb ();
		if (strVerb1.equals (strVerb2) == false) {
			diffs = diffs + "Verbs don't match.  BO1 = " + strPrefix1 + strVerb1 +
					", BO2 = " + strPrefix2 + strVerb2 + ConnectorUtil.NEWLINE;
			if (!diffAll)
				return diffs;
		}

		if (compareAppText) {
			String strAppText1 = bo1.getAppText ();
			String strAppText2 = bo2.getAppText ();
			if (strAppText1.equals (strAppText2) == false) {
				diffs = diffs + "apptext don't match.  BO1 = " + strPrefix1 + strAppText1 +
						", BO2 = " + strPrefix2 + strAppText2 + ConnectorUtil.NEWLINE;
			if (!diffAll)
				return diffs;
			}
		}

		for (int i = 0; i < iAttrs1; i++) {
			try {
				int iRet = 0;
				CxObjectAttr attrDesc1 = bo1.getAttrDesc (i);
				CxObjectAttr attrDesc2 = bo2.getAttrDesc (i);

				String strType1 = attrDesc1.getTypeName ();
				String strType2 = attrDesc2.getTypeName ();

				if (strType1.equals (strType2) == false) {
					diffs = diffs + "attribute typenames don't match.  " + strPrefix1 + 
							strName1 + " [" + i + "] (" + strType1 + ") !=  " +
							strPrefix2 + strName2 + " [" + i + "] (" + strType2 + ")" + ConnectorUtil.NEWLINE;
					if (!diffAll)
						return diffs;
				}

				String strAttrName1 = attrDesc1.getName ();
				String strAttrName2 = attrDesc2.getName ();

				Object value1 = bo1.getAttrValue (i);
				Object value2 = bo2.getAttrValue (i);
				if ((attrDesc1.isMultipleCard ()) && (attrDesc2.isMultipleCard ()) ) {
					CxObjectContainerInterface list1 = (CxObjectContainerInterface) value1;
					CxObjectContainerInterface list2 = (CxObjectContainerInterface) value2;

					int iCount1 = list1 != null ? list1.getObjectCount () : 0;
					int iCount2 = list2 != null ? list2.getObjectCount () : 0;

					if (iCount1 != iCount2) {
						diffs = diffs + "cardinality mismatch.  " + strPrefix1 + strAttrName1 + 
								"(" + iCount1 + ") != " + strPrefix2 + strAttrName2 +
								"(" + iCount2 + ")" + ConnectorUtil.NEWLINE;
						// With different counts the entries are not compared one by one, and
						// checking moves on to the next attribute.
						continue;
					}

					for (int j = 0; j < iCount1; j++) {
						diffs = diffs + diffBO2 (list1.getBusinessObject (j), list2.getBusinessObject (j), deepCompare, compareAppText, diffAll, 
								strPrefix1 +  strAttrName1 + ".", strPrefix2 +  strAttrName2 + ".");
						if ((!diffAll) && (diffs.trim ().length () > 0)) {
							return diffs;
						}
					}
				}
				else if ((attrDesc1.isObjectType ()) && (attrDesc2.isObjectType ())) {
					diffs = diffs + diffBO2 ((BusinessObjectInterface) value1, (BusinessObjectInterface) value2, deepCompare, compareAppText, diffAll, 
							strPrefix1 +  strAttrName1 + ".", strPrefix2 +  strAttrName2 + ".");
					if ((!diffAll) && (diffs.trim ().length () > 0)) {
						return diffs;
					}
				}
				else if ((!attrDesc1.isObjectType ()) && (!attrDesc2.isObjectType ())) {
					diffs = diffs + diff_flat_attribute (bo1, bo2, i, strPrefix1, strPrefix2);
					if ((!diffAll) && (diffs.trim ().length () > 0)) {
						return diffs;
					}
				}
			} catch (Exception e) {
				// An exception on one attribute is added to the result, and the remaining
				// attributes are still compared.
				diffs = diffs + ConnectorUtil.getExceptionMsg (e) + ConnectorUtil.NEWLINE;
			}
		}
		return diffs;
	}

	/**
	 * Values are compared by toString, so values of different types with equal text count as
	 * equal, and two nulls count as equal.
	 */
	private static String diff_flat_attribute (BusinessObjectInterface bo1, BusinessObjectInterface bo2, int iAttrIndex, String strPrefix1, String strPrefix2) {
		String diffs = "";

		try {
			String strName1 = bo1.getName ();
			String strName2 = bo2.getName ();
			Object value1 = bo1.getAttrValue (iAttrIndex);
			Object value2 = bo2.getAttrValue (iAttrIndex);
			String attrName1 = bo1.getAttrName (iAttrIndex);
			String attrName2 = bo2.getAttrName (iAttrIndex);

			if ((value1 != null) && (value2 != null) && (value1.toString ().equals (value2.toString ()) == false)) {
				diffs = diffs + "attribute values don't match.  " + strPrefix1 + " [" 
						+ iAttrIndex + "] " + attrName1 + 
						" ( " + value1 + ") !=  " + strPrefix2 + " [" 
						+ iAttrIndex + "] " + attrName2 + " ( " + value2 + ")" + ConnectorUtil.NEWLINE;
			}
			else if ((value1 == null) && (value2 != null)) {
				diffs = diffs + "attribute values don't match.  " + strPrefix1 + " [" 
						+ iAttrIndex + "] " + attrName1 + " (" + value1 + ") !=  " + strPrefix2 + " [" 
						+ iAttrIndex + "] " + attrName2 + "(" + value2 + ")" + ConnectorUtil.NEWLINE;
			}
			else if ((value1 != null) && (value2 == null)) {
				diffs = diffs + "attribute values don't match.  " + strPrefix1 + " [" 
						+ iAttrIndex + "] " + attrName1 + "(" + value1 + ") !=  " + strPrefix2 + " [" 
						+ iAttrIndex + "] " + attrName2 + "(" + value2 + ")" + ConnectorUtil.NEWLINE;
			}
		} catch (Exception e) {
			diffs = diffs + e.toString () + ConnectorUtil.NEWLINE;
		}
		return diffs;
	}

	/**
	* Return true if the businessobject attribute given specified is a Config object; 
	* Use the standard marker i.e. "cw_cfg_conn" if no marker text is provided, 
	* otherwise use the provided marker text to flag it as a config object
	* @param  attr businessobject attribute to check
	*	@return	boolean	true if it is a config object, false otherwise.
	*/
	public static boolean isConfigObject (CxObjectAttr attr) {
		return isConfigObject (attr, null);
	}
	
	/**
	* Return true if the businessobject attribute given specified is a Config object; 
	* Use the standard marker i.e. "cw_cfg_conn" if no marker text is provided, 
	* otherwise use the provided marker text to flag it as a config object
	* @param  attr businessobject attribute to check
	* @param  strCWMarker used to find the marker, on the apptext of the attr to determine its config-ness
	*	@return	boolean	true if it is a config object, false otherwise.
	*/
	public static boolean isConfigObject (CxObjectAttr attr, String strCWMarker) {
		// The apptext is lowercased before searching, so only a lowercase marker can match.
		// "CW_CFG_CONN" in the apptext matches the default marker.
		if (strCWMarker == null)
			strCWMarker = "cw_cfg_conn";
		
		String strAppTxt = attr.getAppText ();
		if (strAppTxt != null) {
			strAppTxt = strAppTxt.toLowerCase ();
			if (strAppTxt.indexOf (strCWMarker) >= 0)
				return true;
		}
		return false;
	}
	
	/**
	* Find the differences between 2 files
	* @param File  file1 first file to compare
	* @param File  file2 second file to compare
	* @param boolean  diffAll true if all differences should be colleced or just the 1st one
	*	@return	String	differences, if any
	*/
	public static String diff (File file1, File file2, boolean diffAll) {
		try {
			return diff (new FileReader (file1), new FileReader (file2), diffAll);
		} catch (Exception e) {
			return (ConnectorUtil.getExceptionMsg (e));
		}
	}
	
	/**
	* Find the differences between 2 Readers
	* @param Reader  reader1 Reader to compare
	* @param Reader  reader2 Reader to compare
	* @param boolean  diffAll true if all differences should be colleced or just the 1st one
	*	@return	String	differences, if any
	*/
	public static String diff (Reader reader1, Reader reader2, boolean diffAll) {
		String strDiff = "";
		
		try {
			LineNumberReader linereader1 = new LineNumberReader (reader1);
			LineNumberReader linereader2 = new LineNumberReader (reader2);
			
			String line1 = null, line2 = null;
			
			// The && short-circuits: once the first reader ends, line2 is not read in that pass.
			// It is read once more below to tell which file ran out first.
			while (((line1 = linereader1.readLine ()) != null) && 
						((line2 = linereader2.readLine ()) != null)) {
				
				if (line1 != null) {
					String strFlatDiff = diff (line1, line2);
					if (strFlatDiff.trim ().length () > 0) {
						strDiff += "Files differ @ line " + linereader1.getLineNumber () + " : " + strFlatDiff + ConnectorUtil.NEWLINE + 
								 TAB + "[" + line1 + "] " + ConnectorUtil.NEWLINE +
								 TAB + "[" + line2 + "]" + ConnectorUtil.NEWLINE;
						if (diffAll == false)
							return strDiff;
					}
				}
			}
			
			line2 = linereader2.readLine ();
			
			// If both readers end together, both lines are null and only the collected differences
			// are returned.
			if ((line1 != null) || (line2 != null))
				return line1 == null ? strDiff + ConnectorUtil.NEWLINE + "First file EOF encountered @ line " +  linereader1.getLineNumber ()
										: strDiff + ConnectorUtil.NEWLINE + "Second file EOF encountered @ line " +  linereader2.getLineNumber ();

			return strDiff;
		} catch (Exception  e) {
			return strDiff + ConnectorUtil.getExceptionMsg (e) + ConnectorUtil.NEWLINE;
		}
	}

	/**
	* Find the differences between 2 String by merely traversingthe 2 Strings, char by char, and willreturn at first occurrence of difference
	* @param String  line1, line2 2 strings to compare
	*	@return	String	difference explanation, if any
	*/
	public static String diff (String line1, String line2) {
		// A length difference is always reported. After it, only the first differing character
		// within the shorter length is added. For example, "abc" and "abd" give index 2.
		String strDiff = "";
		int line1Len = line1.length ();
		int line2Len = line2.length ();
		if (line1Len != line2Len)
			strDiff = "line1.len (" + line1Len + ") not equal to line2.len (" + line2Len + ")";
			
		int iMin = Math.min (line1Len, line2Len);
		int i = 0;
		for (; i < iMin; i++) {
			if (line1.charAt (i) != line2.charAt (i))
				return strDiff + ConnectorUtil.NEWLINE + "char line1[" + i + "]=" + line1.charAt (i) + "  DIFFERS from " +
								"char line2[" + i + "]=" + line2.charAt (i);
		}	
		
		return strDiff;
	}

	
	/**
	* Use to create a filter class
	* @param: strFileType filter to apply on the extension type of files (null, "" or "*" matches everything).
	* @return FilenameFilter
	*/
	public static FilenameFilter createFileNameFilter (final String strFileType) {
		return (new FilenameFilter () {
			public boolean accept (File directory, String fileName) {
				String strExt = getFileExtension (fileName);

				// A null, "" or "*" type accepts every entry, directories included. Otherwise the
				// extension must match exactly and case-sensitively, so "TXT" does not match
				// "txt".
				if ((strFileType == null) || (strFileType.equals ("*")) || (strFileType.equals ("")))
					return true;

				else if ((strExt != null)
					&&
					(strExt.equals (strFileType))) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	* Use to check wether there are any more attributes left from a ceratin starting point within an attriute array
	* that has not yet been filled out AND is required
	* @param BusinessObjectInterface bo  bo (reference) whose attrlist should be tested for array completeness
	* @param intstartindex  start index to check from within the array
	* @return boolean true if any required attributes are left...
	*/
	public static boolean areAnyRequiredAttributesLeft (BusinessObjectInterface bo, int  iStartIndex) throws Exception {
		int iAttrCount = bo.getAttrCount ();

		// A required attribute counts as still open when it is blank or marked ignore.
		for (int idx = iStartIndex; idx < iAttrCount; idx++) {
			CxObjectAttr cxAttr = bo.getAttrDesc (idx);
			if (cxAttr.isRequiredAttr ()) {
				if (bo.isBlank (idx))
					return true;
				if (bo.isIgnore (idx))
					return true;
			}
		}

		return false;
	}

	/**
	* Use to check wether attributes from a certain starting point (e.g. 1) within an attriute array
	* is done such that the remaining (to the end of the array) is  empty.  The last element is ignored to figure this out.
	* @param BusinessObjectInterface bo  bo (reference) whose attrlist should be tested for array completeness
	* @param intstartindex  start index to check afterwards
	* @return boolean true of attributes after the startindex are empty
	*/
	public static boolean areAllFollowingAttributesEmpty (BusinessObjectInterface bo, int  iStartIndex) throws Exception {
		// The last attribute is never checked. For example, with 5 attributes and start 1, indexes
		// 1 to 3 are tested. A start at or past the last index gives true.
		int iLast = bo.getAttrCount () - 1;

		for (int idx = iStartIndex; idx < iLast; idx++) {
			if (!bo.isBlank (idx) && !bo.isIgnore (idx))
				return false;
		}

		return true;
	}

}
