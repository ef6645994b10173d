/*
 * Static helpers for a connector: formatting exceptions and numbers, reading configuration
 * properties with fallbacks, building business objects filled with generated keys, splitting
 * character streams on multi-character separators, opening a CORBA access session from a stored
 * object reference, a small scanf-style parser, and textual diffs of business objects, readers and
 * strings. Many helpers catch exceptions and return a default, null or a message string instead of
 * throwing. The business-object diff recurses through child objects and containers, extends a
 * dotted path prefix at each level, and hands plain values to a per-attribute comparator. The
 * shared mutable state is the random generator, the number format and a counter of created
 * objects.
 */
package com.valredor.connectors.utils;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusObjSpec;
import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;
import CxCommon.CxContext;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.SetDefaultFailedException;

import IdlAccessInterfaces.IAccessEngineHelper;
import IdlAccessInterfaces.IAccessEngineOperations;
import IdlAccessInterfaces.IInterchangeAccessSession;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;

public class ConnectorUtil {

  /**
   * This constructor is private to prevent object creation
   */
  private ConnectorUtil() {
    // private constructor to prevent object creation.
  }

  /**
   * Seeded from the clock when the class loads, and shared by every call to generateObjectEventID
   * for the random suffix.
   */
  protected static Random rand = new Random(System.currentTimeMillis());
  /**
   * NEWLINE ends the lines of the messages built by the diff and exception helpers, so reports use
   * the host's line separator.
   */
  public final static String NEWLINE = System.getProperty("line.separator");
  /**
   * SLASH joins the home directory to the reference file name in initAccessSession.
   */
  public final static String SLASH = System.getProperty("file.separator");
  public final static String PATH_SEP = System.getProperty("path.separator");
  public final static char TAB = '\t';

  /**
   * Renders the full printed stack trace of caught into a string; if printing fails, an empty
   * string is returned instead of an exception.
   */
  public static String getStackTrace(Throwable caught) {
    try {
      StringWriter sw = new StringWriter();
      // true means auto-flush
      PrintWriter pw = new PrintWriter(sw, true);
      caught.printStackTrace(pw);
      return sw.toString();
    } catch (Exception ex) {
    }
    return "";
  }

  /**
   * Joins the throwable's toString, a labelled header line and the stack trace; the diff reports
   * use this text for exception entries.
   */
  public static String getExceptionMsg(Throwable caught) {
    return caught.toString() + NEWLINE +
      "       Stack Trace : " + NEWLINE +
        getStackTrace(caught);
  }

  /**
   * Default-locale format shared by both formatNumber overloads, so grouping follows the host
   * locale; e.g. 1234567 may come out as 1,234,567.
   */
  static NumberFormat decimalFormat = NumberFormat.getInstance();

  public static String formatNumber(
    long number) {
    return decimalFormat.format(number);
  }

  public static String formatNumber(double number) {
    return decimalFormat.format(number);
  }

  /**
   * The size comes from the byte length of the object's string-message form, not from its
   * attribute count.
   */
  public static int calculateBOSize(BusinessObject bo) {
    return bo.toStringMessage().getSizeInBytes();
  }

  /**
   * Any failure yields defaultVal, including a missing property (null, which Integer.parseInt
   * rejects) and non-numeric text; e.g. "12" gives 12, "abc" gives the default.
   */
  public static int readIntProperty(String propName, int defaultVal) {
    try {
      return Integer.parseInt(JavaConnectorUtil.getConfigProp(propName));
    } catch (Exception ex) {
    } // end-catch
    return defaultVal;
  } // readIntProperty

  /**
   * Only a null property returns defaultVal; any other text that is not "true" (ignoring case)
   * gives false, so "yes" reads as false.
   */
  public static boolean readBoolProperty(String propName, boolean defaultVal) {
    try {
      String value = JavaConnectorUtil.getConfigProp(propName);
      if (value == null)
        return defaultVal;
      return Boolean.valueOf(value).booleanValue();
    } catch (Exception ex) {
    } // end-catch
    return defaultVal;
  } // readBoolProperty

  /**
   * Accepts only Integer or String; strings are trimmed before parsing, so " 42 " gives 42, while
   * a Long, null or malformed text gives defaultValue.
   */
  public static int parseInt(Object value, int defaultValue) {
    try {
      if (value instanceof Integer) {
        return ((Integer) value).intValue();
      } else if (value instanceof String) {
        return Integer.parseInt(((String) value).trim());
      } else {
        return defaultValue;
      }
    } catch (Exception e) {
    }
    return defaultValue;
  } // parseInt

  /**
   * Builds prefix_millis_random, e.g. EVT_<millis>_<n> with n a non-negative int below
   * Integer.MAX_VALUE; distinctness rests on the clock plus the random part, not on a counter.
   */
  public static String generateObjectEventID(String preFix) {
    return preFix + "_" +
      System.currentTimeMillis() + "_" +
      rand.nextInt(Integer.MAX_VALUE);
  } // generateObjectEventID

  /**
   * Collects the name of every spec in the context's spec directory; returns null rather than an
   * empty array when there are none, so callers must check for null.
   */
  public static String[] getAllKnownBusinessObjectNames() {
    ArrayList al = new ArrayList();
    Enumeration specs = CxContext.getSpecDir().getSpecList();
    while (specs.hasMoreElements()) {
      al.add(((BusObjSpec) specs.nextElement()).getName());
    } // end-while
    if (al.size() > 0) {
      String[] bonames = new String[al.size()];
      for (int i = 0; i < al.size(); i++) {
        bonames[i] = new String((String) al.get(i));
      }
      return bonames;
    } else {
      return null;
    } // end-if
  } // getAllKnownBusinessObjectNames

  /**
   * Counts objects built by createAndFillBusinessObject, nested children included; its running
   * value becomes the key of each object when keys are filled.
   */
  static long boCount = 0;

  /**
   * Builds an object with verb Create and initialized attributes, then walks the attributes in
   * index order, filling keys with the counter and object-typed attributes with recursively built
   * children.
   */
  public static BusinessObject createAndFillBusinessObject(String boName, boolean fillKey) {
    BusinessObject bo = null;
    try {
      bo = new BusinessObject(boName);
      boCount++;
      bo.setVerb("Create");
      JavaConnectorUtil.initAndValidateAttributes(bo);
    } catch (BusObjSpecNameNotFoundException e) {
      // Only an unknown spec name abandons the object; a failed default or verb below is logged
      // and filling goes on with the constructed object.
      JavaConnectorUtil.logMsg(getStackTrace(e));
      return null;
    } catch (SetDefaultFailedException e) {
      JavaConnectorUtil.logMsg(getStackTrace(e));
    } catch (BusObjInvalidVerbException e) {
      JavaConnectorUtil.logMsg(getStackTrace(e));
    } // end-catch

    int attrCount = bo.getAttrCount();
    for (int i = 0; i < attrCount; i++) {
      try {
        CxObjectAttr attrDesc = bo.getAttrDesc(i);
        // The key test comes first, so a key attribute gets the Long even if it is object-typed;
        // when fillKey is false, object-typed keys get a child instead.
        if (attrDesc.isKeyAttr() && fillKey) {
          bo.setAttrValue(i, new Long(boCount));
        } else if (attrDesc.isObjectType()) {
          // Recursion increments boCount before this parent's later keys are set; e.g. parent
          // built as 1 with a child at index 0 and its key at index 1: the child becomes 2, and
          // the parent's key is also 2.
          bo.setAttrValue(i, createAndFillBusinessObject(
            attrDesc.getTypeName(), fillKey));
        }
      } catch (Exception ex) {
        JavaConnectorUtil.logMsg(getStackTrace(ex));
      }
    } // end-for
    return bo;
  } // createAndFillBusinessObject

  /**
   * Returns the text after the last dot, or null when there is no dot or the dot is last; e.g.
   * "a.tar.gz" gives "gz", while "notes." and "README" give null. A dot in a directory counts, so
   * "dir.v2/file" gives "v2/file".
   */
  public static String getFileExtension(String fileName) {
    int dotIndex = fileName.lastIndexOf(".");
    if (dotIndex >= 0) {
      String ext = fileName.substring(dotIndex + 1);
      if (ext.length() == 0) {
        return null;
      } else {
        return ext;
      }
    } else {
      return null;
    }
  } // getFileExtension

  /**
   * Drops directories with File.getName, then cuts from the last dot on; e.g. "/tmp/report.tar.gz"
   * gives "report.tar", and ".profile" gives an empty string.
   */
  public static String getBaseFileName(String fullName) {
    File f = new File(fullName);
    String baseName = f.getName();

    int dotIndex = baseName.lastIndexOf(".");
    if (dotIndex >= 0) {
      return baseName.substring(0, dotIndex);
    } else {
      return baseName;
    }
  } // getBaseFileName

  /**
   * Reads the reader to end of stream in 1000-char chunks and returns everything, or null when
   * nothing was read.
   */
  public static String readNextToken(Reader ifsr) throws IOException {
    StringBuffer sbf = new StringBuffer();
    char[] buffer = new char[1000];
    int bytesRead;
    while ((bytesRead = ifsr.read(buffer)) != -1) {
      sbf.append(buffer, 0, bytesRead);
    }
    if (sbf.length() == 0) {
      return null;
    } else {
      return sbf.toString();
    }
  } // readNextToken

  public static String readNextToken(Reader ifsr, String sep) throws IOException {
    return readNextToken(ifsr, sep, false);
  }

  /**
   * Returns text up to the next occurrence of sep (with sep appended when sepIncluded) and leaves
   * the reader just after it. It scans for sep's first character, then matches the rest one by
   * one; a null or empty sep reads to end of stream.
   */
  public static String readNextToken(Reader ifsr, String sep, boolean sepIncluded) throws IOException {
    StringBuffer sb = new StringBuffer();
    int ch;
    StringBuffer part;
    if (sep != null && !sep.equals("")) {
      char c = '\0';
      while (true) {
        ch = ifsr.read();
        if (ch == -1) {
          break;
        }
        // Copies characters into the token until the first separator character turns up; that
        // character is held in c and is not appended.
        while (ch != -1 && (c = (char) ch) != sep.charAt(0)) {
          sb.append(c);
          ch = ifsr.read();
        } // end-while
        if (ch == -1) {
          // The stream ended before any separator character, so what was scanned is returned as
          // the final token.
          return sb.toString();
        }
        part = new StringBuffer();
        int i = 0;
        int l = sep.length();
        do {
          part.append(c);
          i++;
        } while (i < l && (ch = ifsr.read()) != -1
          && ((c = (char) ch) == sep.charAt(i)));
        // e.g. sep "--" on "a-b--c": the first '-' starts a match that 'b' breaks, so "a-b" stays
        // in the token; the next "--" matches and "a-b" is returned with the reader at 'c'.
        if (i == l) { // match
          // return the current contents of sb as token
          return sepIncluded ? sb.toString()
            + part.toString() : sb.toString();
        } else {
          // The stream ended partway through a possible separator, so the partial text is kept in
          // the token.
          if (ch == -1) {
            // looks like we got a partial token. return the contents
            return sb.toString() + part.toString();
          }
          // On a mismatch, the matched prefix and the breaking character go into the token as
          // plain text, and scanning resumes with the next character read.
          sb.append(part.toString()).append(c);
          // continue with main loop
        } // end-if
      } // end-while
      return null;
    } else
      return readNextToken(ifsr);
  } // readNextToken

  /**
   * Reads a token and rewinds, leaving the reader where it was; the reader must support mark, as
   * BufferedReader does, and the mark limit covers the rest of the stream.
   */
  public static String peekNextToken(Reader ifsr, String sep, boolean sepIncluded) throws IOException {
    ifsr.mark(Integer.MAX_VALUE);
    String nt = readNextToken(ifsr, sep, sepIncluded);
    ifsr.reset();
    return nt;
  } // peekNextToken

  /**
   * The same rewind around the read-to-end form, which returns all remaining text without
   * consuming it.
   */
  public static String peekNextToken(Reader ifsr) throws IOException {
    ifsr.mark(Integer.MAX_VALUE);
    String nt = readNextToken(ifsr);
    ifsr.reset();
    return nt;
  } // peekNextToken

  /**
   * Reads a stringified object reference from a file in the user's home directory named after the
   * server, turns it into an object through a new ORB, narrows it to the access engine and opens a
   * session with the credentials. CORBA system exceptions are rethrown as plain Exceptions
   * carrying their text; all other exceptions propagate unchanged. Synchronized so only one caller
   * initializes at a time.
   */
  public synchronized static IInterchangeAccessSession initAccessSession(String serverName, String userName, String password)
      throws Exception {
    IInterchangeAccessSession accessSession = null;
    try {
      IAccessEngineOperations accessEngineOperations = null;
      ORB orb = ORB.init((String[]) null, new Properties());
      String iorFile = System.getProperty("user.home") +
        SLASH + serverName +
        "InterchangeServer.ior";
      LineNumberReader in = new LineNumberReader(new FileReader(iorFile));
      // Only the first line is used; it must hold the stringified reference.
      String ior = in.readLine();
      in.close();
      org.omg.CORBA.Object obj = orb.string_to_object(ior);
      accessEngineOperations = IAccessEngineHelper.narrow(obj);
      if (accessEngineOperations == null) {
        throw new Exception("Unable to communicate with server " + serverName +
          " using IOR from " + iorFile);
      }
      accessSession =
        accessEngineOperations.IgetInterchangeAccessSession(userName, password);
      if (accessSession == null) {
        throw new Exception("Invalid user name and password");
      } // end-if
    } catch (Exception e) {
      if (e instanceof SystemException) {
        throw new Exception(e.toString());
      } else {
        throw e;
      }
    } // end-catch
    return accessSession;
  } // initAccessSession

  /**
   * Parses text against a format in which each %x takes a value: i gives Integer, l Long, f Float
   * and s String. Literal format characters are found in text with indexOf, skipping anything
   * before them; each value ends at the next occurrence of the format character that follows its
   * conversion letter. Returns null when fmt has no %.
   */
  public static Object[] scanf(String fmt, String text) throws Exception {

    int nParms = 0;
    String originalFmt = fmt;
    String originalText = text;

    int fmtLen = fmt.length();
    for (int i = 0; i < fmtLen; i++) {
      if (fmt.charAt(i) == '%') {
        // Every % counts, including a doubled %%, so the array length is the number of % signs.
        nParms++;
      }
    }
    if (nParms == 0) {
      return null;
    }

    Object[] parms = new Object[nParms];
    try {
      int fmtIndex = 0;
      int textIndex = 0;
      char c;
      for (int i = 0; i < nParms; i++) {
        while ((c = fmt.charAt(fmtIndex++)) != '%') {
          textIndex = text.indexOf(c, textIndex);
          if (textIndex < 0) { throw new Exception("The parse string doesn't have char '" + c +
            "' =  format [" + fmtIndex + "]"); }
          textIndex++;
        } // end-while
        // A trailing % with no conversion letter throws, and the catch below turns that into
        // returning the partial array.
        if (fmtIndex >= fmtLen) {
          throw new Exception("No format string after % at location " + fmtIndex);
        }
        char type = fmt.charAt(fmtIndex++);
        int end = 0;
        if (fmtIndex < fmtLen) {
          // The character after the conversion letter is consumed here as the field delimiter;
          // e.g. "%i,%s" on "12,ab": the first field ends at the comma (index 2) and gives 12,
          // textIndex moves to 3, and the last field runs to the end and gives "ab".
          end = text.indexOf(fmt.charAt(fmtIndex++), textIndex);
          if (end == -1) {
            end = text.length();
          }
        } else { // last parm loop.
          end = text.length();
        }
        // An empty field, with the delimiter at the current position, stops parsing and returns
        // what has been filled so far.
        if (end <= textIndex) {
          return parms;
        }
        // An unknown conversion letter leaves its slot null but still consumes the field.
        if (type == 'i') {
          int p = Integer.parseInt(text.substring(textIndex, end).trim());
          parms[i] = new Integer(p);
        }
        if (type == 'l') {
          long p = Long.parseLong(text.substring(textIndex, end).trim());
          parms[i] = new Long(p);
        } else if (type == 's') {
          String p = text.substring(textIndex, end);
          parms[i] = new String(p);
        } else if (type == 'f') {
          float p = Float.valueOf(text.substring(textIndex, end).trim())
            .floatValue();
          parms[i] = new Float(p);
        }
        // Skips the delimiter so the next literal search starts after it.
        textIndex = end + 1;
      }
    } catch (Exception es) {
      // Malformed numbers, missing literals and running past the end of the format all end here
      // with the partial result, later slots still null.
      return parms;
    }
    return parms;
  } // end-scanf

  /**
   * Returns a mismatch report, or an empty string when the objects match; entries are prefixed
   * with each object's name plus a dot, extended with attribute names on each descent, e.g.
   * Order.Lines. With collectAllMismatches false, most checks return after the first mismatch.
   */
  public static String diff(BusinessObjectInterface bo1, BusinessObjectInterface bo2, boolean byReference, boolean compareAppText, boolean collectAllMismatches) {
    if (bo1 == null || bo2 == null) {
      return "BO(s) is(are) null";
    } // end-if

    return diffBO2(bo1, bo2, byReference, compareAppText, collectAllMismatches, bo1.getName() + ".", bo2.getName() + ".");
  } // diff

  /**
   * Checks in order: nullness, type name, attribute count, verb, app text (optional), then each
   * attribute by position. A type-name or count difference returns at once whatever
   * collectAllMismatches says, since the attributes could no longer be paired by position.
   */
  private static String diffBO2(BusinessObjectInterface bo1, BusinessObjectInterface bo2, boolean byReference, boolean compareAppText, boolean collectAllMismatches,
      String boName1, String boName2) {
    Object objVal1 = null, objVal2 = null;

    String mismatches = "";

    // Two null children count as equal, so the recursion treats children that are absent on both
    // sides as matching.
    if (bo1 == null && bo2 == null) {
      return "";
    } else if (bo1 == null && bo2 != null) {
      return boName1 + bo1 + " is null, " +
        boName2 + bo2 + " is NOT null";
    } else if (bo1 != null && bo2 == null) {
      return boName1 + bo1 + " is NOT null, " +
        boName2 + bo2 + " IS null";
    } // end-if

    String boType1 = bo1.getName();
    String boType2 = bo2.getName();
    if (!boType1.equals(boType2)) {
      return mismatches +
        "bonames don't match.  BO1 : " + boName1 + boType1 +
        " !=  BO2 : " + boName2 + boType2 + NEWLINE;
    } // end-if

    int attrCount1 = bo1.getAttrCount();
    int attrCount2 = bo2.getAttrCount();

    if (attrCount1 != attrCount2) {
      return mismatches +
        "Attribute counts don't match.  BO1 : " + boName1 +
        attrCount1 + " !=  BO2 : " + boName2 + attrCount2 + NEWLINE;
    }

    String verb1 = bo1.getVerb();
    String verb2 = bo2.getVerb();
    if (!verb1.equals(verb2)) {
      mismatches =
        mismatches + "Verbs don't match.  BO1 = " +
          boName1 + verb1 + ", BO2 = " + boName2 + verb2 + NEWLINE;
      if (!collectAllMismatches) { return mismatches; }
    }

    if (compareAppText) {
      String appText1 = bo1.getAppText();
      String appText2 = bo2.getAppText();
      if (appText1 == null ? appText2 != null : !appText1.equals(appText2)) {
        mismatches =
          mismatches +
            "apptext don't match.  BO1 = " + boName1 + appText1 +
            ", BO2 = " + boName2 + appText2 + NEWLINE;
        if (!collectAllMismatches) { return mismatches; }
      }
    }

    for (int i = 0; i < attrCount1; i++) {
      try {
        int count1 = 0;

        CxObjectAttr attrDesc1 = bo1.getAttrDesc(i);
        CxObjectAttr attrDesc2 = bo2.getAttrDesc(i);
        String atType1 = attrDesc1.getTypeName();
        String atType2 = attrDesc2.getTypeName();
        if (!atType1.equals(atType2)) {
          mismatches =
            mismatches +
              "attribute typenames don't match.  " + boName1 +
              boType1 + " [" + i + "] " + "(" +
              atType1 + ") !=  " + boName2 + boType2 + " [" + i + "] " +
              "(" + atType2 + ")" + NEWLINE;
          if (!collectAllMismatches) { return mismatches; }
        }

        String attrName1 = attrDesc1.getName();
        String attrName2 = attrDesc2.getName();

        objVal1 = bo1.getAttrValue(i);
        objVal2 = bo2.getAttrValue(i);

        // Multiple-cardinality attributes hold containers, and a null container counts as zero
        // children. A count difference is recorded and the loop moves to the next attribute even
        // when stopping at the first mismatch is requested.
        int cardinality1 = (attrDesc1.isMultipleCard()) ? 1 : 0;
        int cardinality2 = (attrDesc2.isMultipleCard()) ? 1 : 0;
        if ((cardinality1 > 0) && (cardinality2 > 0)) {
          CxObjectContainerInterface boc1 = (CxObjectContainerInterface) objVal1;
          CxObjectContainerInterface boc2 = (CxObjectContainerInterface) objVal2;

          count1 = (boc1 != null) ? boc1.getObjectCount() : 0;
          int count2 = (boc2 != null) ? boc2.getObjectCount() : 0;

          if (count1 != count2) {
            mismatches =
              mismatches +
                "cardinality mismatch.  " + boName1 + attrName1 +
                "(" + count1 + ") != " + boName2 + attrName2 + "(" +
                count2 + ")" + NEWLINE;
            continue;
          } // end-if

          // Children are paired by index, so order matters; e.g. two Lines containers of 2 items
          // compare item 0 with item 0 and item 1 with item 1, both under the prefix Order.Lines.
          for (int j = 0; j < count1; j++) {
            mismatches =
              mismatches +
                diffBO2(boc1.getBusinessObject(j), boc2.getBusinessObject(j), byReference,
                  compareAppText, collectAllMismatches,
                  boName1 + attrName1 + ".",
                  boName2 + attrName2 + ".");
            // trim() makes a report of only whitespace count as no mismatch when deciding whether
            // to stop early.
            if (!collectAllMismatches && mismatches.trim().length() > 0) { return mismatches; }
          } // end-for

        } else {
          boolean cond1 = attrDesc1.isObjectType();
          // Single child objects recurse; when exactly one side is object-typed, nothing is added
          // here.
          if (cond1 && attrDesc2.isObjectType()) {
            mismatches = mismatches + diffBO2((BusinessObjectInterface) objVal1, (BusinessObjectInterface) objVal2, byReference,
                compareAppText, collectAllMismatches, boName1 + attrName1 + ".",
                boName2 + attrName2 + ".");
            if (!collectAllMismatches && mismatches.trim().length() > 0) { return mismatches; }
          } else {
            if (!cond1 && !attrDesc2.isObjectType()) {
              // Plain values on both sides are compared by diff_flat_attribute.
              mismatches = mismatches + diff_flat_attribute(bo1, bo2, i, boName1, boName2);
              if (!collectAllMismatches && mismatches.trim().length() > 0) { return mismatches; }
            }
          }
        }
      } catch (Exception ee) {
        // An exception on one attribute, such as a failed container cast, is written into the
        // report and the loop continues, even when stopping at the first mismatch is requested.
        mismatches =
          mismatches + getExceptionMsg(ee) +
            NEWLINE;
      }
    } // end-for
    return mismatches;
  } // end-diff

  /**
   * Compares the values at index i through their toString forms, so Long 5 and String "5" match;
   * two nulls also match. Any exception becomes a one-line message in the report.
   */
  private static String diff_flat_attribute(BusinessObjectInterface bo1, BusinessObjectInterface bo2, int i, String boName1, String boName2) {
    try {
      String mismatches = "";
      String boType1 = bo1.getName();
      String boType2 = bo2.getName();
      Object objVal1 = bo1.getAttrValue(i);
      Object objVal2 = bo2.getAttrValue(i);
      String attrName1 = bo1.getAttrName(i);
      String attrName2 = bo2.getAttrName(i);

      if (objVal1 != null && objVal2 != null && !objVal1.toString().equals(objVal2.toString())) {
        mismatches =
          mismatches + "attribute values don't match.  " +
            boName1 + " [" + i + "] " + attrName1 + " ( " +
            objVal1 + ") !=  " + boName2 + " [" + i + "] " +
            attrName2 + " ( " + objVal2 + ")" + NEWLINE;
      } else if (objVal1 == null && objVal2 != null) {
        mismatches =
          mismatches + "attribute values don't match.  " +
            boName1 + " [" + i + "] " + attrName1 + " (" +
            objVal1 + ") !=  " + boName2 + " [" + i + "] " +
            attrName2 + "(" + objVal2 + ")" + NEWLINE;
      } else if (objVal1 != null && objVal2 == null) {
        mismatches =
          mismatches + "attribute values don't match.  " +
            boName1 + " [" + i + "] " + attrName1 + "(" +
            objVal1 + ") !=  " + boName2 + " [" + i + "] " +
            attrName2 + "(" + objVal2 + ")" + NEWLINE;
      }
      return mismatches;
    } catch (Exception ee) {
      return ee.toString() + NEWLINE;
    }
  } // diff_flat_attribute

  public static boolean isConfigObject(
    CxObjectAttr attributeSpec) {
    return isConfigObject(attributeSpec, null);
  } // end-isConfigObject

  /**
   * Matches when the attribute's app text, lowercased, contains the marker; a null marker means
   * the default. Only the app text is lowercased, so the marker has to be given in lowercase.
   */
  public static boolean isConfigObject(
    CxObjectAttr attributeSpec,
    String configObjectMarker) {

    if (configObjectMarker == null) configObjectMarker = "cw_cfg_conn";
    String appText = attributeSpec.getAppText();
    boolean isconfobj = false;
    if (appText != null
      && appText.toLowerCase().indexOf(configObjectMarker) >= 0) {
      isconfobj = true;
    } // end-if
    return isconfobj;
  } // end-isConfigObject

  /**
   * Opens both files with the platform default charset and closes them through try-with-resources;
   * an open failure returns the exception text as the report.
   */
  public static String diff(File f1, File f2, boolean collectAllMismatches) {
    try (FileReader fr1 = new FileReader(f1); FileReader fr2 = new FileReader(f2)) {
      return diff(fr1, fr2, collectAllMismatches);
    } catch (Exception ee) {
      return getExceptionMsg(ee);
    }
  } // end-diff

  /**
   * Reports each differing line with its number and both texts, then checks whether one input
   * still has lines after the other ends.
   */
  public static String diff(Reader r1, Reader r2, boolean collectAllMismatches) {
    String failureMessage = "";
    try {
      LineNumberReader lnr1 = new LineNumberReader(r1);
      LineNumberReader lnr2 = new LineNumberReader(r2);
      String line1 = null;
      String line2 = null;
      line1 = lnr1.readLine();
      // The short-circuit reads line2 only while line1 exists, so neither reader gets ahead of the
      // other.
      while (line1 != null && (line2 = lnr2.readLine()) != null) {
        String subdiff = diff(line1, line2);
        if (subdiff.trim().length() > 0) {
          failureMessage =
            failureMessage + "Files differ @ line " +
              lnr1.getLineNumber() + " : " + subdiff + NEWLINE + "\t[" +
              line1 + "] " + NEWLINE + "\t[" + line2 + "]" + NEWLINE;
          if (!collectAllMismatches) { return failureMessage; }
        }
        line1 = lnr1.readLine();
      }
      line2 = lnr2.readLine();
      if (line1 == null && line2 == null) {
        return failureMessage;
      } else if (line1 == null && line2 != null) {
        return failureMessage + NEWLINE +
          "First file EOF encountered @ line " + lnr1.getLineNumber();
      } else if (line2 == null && line1 != null) {
        return failureMessage + NEWLINE +
          "Second file EOF encountered @ line " + lnr2.getLineNumber();
      }
      return failureMessage;
    } catch (Exception ee) {
      return failureMessage +
        getExceptionMsg(ee) + NEWLINE;
    }

  } // end-diff

  /**
   * Reports any length difference, then only the first differing character within the shared
   * length; e.g. "abc" vs "abd" gives an entry for index 2, while "ab" vs "abc" gives just the
   * length message. Equal strings give an empty string.
   */
  public static String diff(String line1, String line2) {
    String failureMessage = "";
    int len1 = line1.length();
    int len2 = line2.length();
    if (len1 != len2) {
      failureMessage =
        "line1.len (" + len1 + ") not equal to line2.len (" +
          len2 + ")";
    }

    char c1, c2;
    int lenOp = Math.min(len1, len2);
    for (int k = 0; k < lenOp; k++) {
      if ((c1 = line1.charAt(k)) != (c2 = line2.charAt(k))) {
        failureMessage =
          failureMessage + NEWLINE + "char line1[" +
            k + "]=" + c1 + "  DIFFERS from " + "char line2[" +
            k + "]=" + c2;
        return failureMessage;
      }
    }

    return failureMessage;
  } // diff

  /**
   * The filter keeps the dirExtn given here. It accepts every name when dirExtn is null, empty or
   * "*", and otherwise only names whose last extension equals it exactly, case included; so
   * "a.b.txt" passes for "txt" and "data.TXT" does not.
   */
  public static FilenameFilter createFileNameFilter(final String dirExtn) {
    return new FilenameFilter() {
      public boolean accept(File dir, String name) {
        String ext = ConnectorUtil.getFileExtension(name);
        String inDirExtn = dirExtn;
        if (inDirExtn == null
          || (inDirExtn != null && (inDirExtn.equals("*") || inDirExtn.equals("")))) {
          return true;
        } else {
          if (ext != null && ext.equals(inDirExtn)) {
            return true;
          } else {
            return false;
          }
        }
      }
    };
  } // end-createFileNameFilter


  /**
   * This method loops over the BO attributes from given startIndex onwards and determines if there
   * are any required attributes that are blank or ignored. If the answer is yes, then return true,
   * else return false.
   * 
   * @param bo BusinessObject to work on
   * @param startIndex start attribute
   * @return boolean
   * @throws Exception
   */
  public static boolean areAnyRequiredAttributesLeft(
    BusinessObjectInterface bo,
    int startIndex) throws Exception {

    // default is no required attributes left
    boolean areRequiredAttributesLeft = false;
    // Stops at the first required attribute that is blank or ignored; a startIndex at or past the
    // count returns false without checking anything.
    int attrCount = bo.getAttrCount();

    for (int i = startIndex; i < attrCount; i++) {

      CxObjectAttr attrDesc = bo.getAttrDesc(i);

      if (attrDesc.isRequiredAttr()) {

        // we are only interested in required attributes that are blank or ignored
        if (bo.isBlank(i) || bo.isIgnore(i)) {
          areRequiredAttributesLeft = true;
          break;
        }
      }
    }

    return areRequiredAttributesLeft;
  }


  /**
   * This method loops over the BO attributes from given startIndex onwards and determines if 
   * all attributes upto attrCount - 1 are empty. If the answer is yes, then return true, else return false.
   * 
   * @param bo BusinessObject to work on
   * @param startIndex start attribute 
   * @return boolean
   * @throws Exception
   */
  public static boolean areAllFollowingAttributesEmpty(
    BusinessObjectInterface bo,
    int startIndex) throws Exception {

    // default is no non-empty attribute found
    boolean isAnyAttributeNotEmpty = false;

    // the last attribute is not checked
    int attrSpecCount = bo.getAttrCount() - 1;

    // e.g. with 4 attributes and startIndex 1, only indices 1 and 2 are checked; a startIndex at
    // or past the bound returns true at once.
    for (int i = startIndex; i < attrSpecCount; i++) {

      // blank or ignored attributes count as empty
      if (bo.isBlank(i) || bo.isIgnore(i)) {
        continue;
      } else {
        isAnyAttributeNotEmpty = true;
        break;
      }
    }
    return !isAnyAttributeNotEmpty;
  }

}
