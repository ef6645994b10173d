/*
 * Converts EDI text to business objects and back, for documents that begin with a UNA advice or
 * whose fourth character is the element separator. On read, init fixes the separators, release
 * character and transaction header/trailer names from the start of the reader, then resolves
 * tokens such as tid and duns from the option named after the first segment; readBO walks the
 * target object's attributes through readSegment, readLoop and readComposite, looking ahead with
 * mark/reset. On write, init takes separators from the object's header, and writeBO recurses
 * through writeSegment and writeComposite, counting segments for the seg_count segment.
 * Separators, counters and segid maps are instance fields shared by every call, and init runs
 * first.
 */
package com.valredor.DataHandlers.edi;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.CxVersion;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.CW_BOFormatException;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;
import com.valredor.DataHandlers.NameHandler;
import com.valredor.DataHandlers.text.fixedwidth;
import com.valredor.connectors.utils.ConnectorUtil;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

//--------------------------------------------------------------------------------------------------------
// edi datahandler.
//
// This DH supports UNA.....UNZ, and ST...SE ==> get BO
//       BO ==> ST....SE
//--------------------------------------------------------------------------------------------------------

public class edi extends DataHandler {
    /**
     * Fallback delimiters that setDefaults puts back at the start of every init whenever the
     * matching option is empty. A UNA advice, the cs/rs/rc tokens or the header object can then
     * override them for the current document.
     */
    public static final String DEFAULT_SEPARATOR_ELEMENT    = "+";
    public static final String DEFAULT_SEPARATOR_SEGMENT    = "'";
    public static final String DEFAULT_SEPARATOR_COMPOSIT   = ":";
    public static final String DEFAULT_SEPARATOR_REPEAT     = "^";
    public static final char   DEFAULT_RELEASE_CHAR         = '?';

    // configurable seperators
    String SEPARATOR_ELEMENT = DEFAULT_SEPARATOR_ELEMENT;
    /**
     * After setDefaults this may be the two-character "\r\n" or a newline. insertEscapes and
     * filterEscapes only look at its first character.
     */
    String SEPARATOR_SEGMENT = DEFAULT_SEPARATOR_SEGMENT;
    String SEPARATOR_COMPOSIT = DEFAULT_SEPARATOR_COMPOSIT;
    String SEPARATOR_REPEAT = DEFAULT_SEPARATOR_REPEAT;
    /**
     * init sets these to "UNT"/"UNH" when the input starts with UNA and to "SE"/"ST" otherwise.
     * readLoop compares the next segment name with transactionTrailer to decide when to look past
     * the trailer.
     */
    String transactionTrailer = "";
    String transactionHeader = "";
    /**
     * init sets edifactDocFound for UNA input and x12DocFound otherwise. The segid pass in
     * readLoop tests x12DocFound first to pick how many element tokens to skip before the segment
     * id.
     */
    boolean edifactDocFound = false;
    boolean x12DocFound = false;
    
    /**
     * Release character that escapes a following separator or release character. It can come from
     * the fourth UNA character, the RELEASE_CHAR option or an rc token.
     */
    char       RELEASE_CHAR = DEFAULT_RELEASE_CHAR; 
    /**
     * On read this is either the first three characters of the input or, after a UNA, the next
     * segment name. On write it comes from the header object. It is also used as an option key:
     * that option holds the ';'-separated definition string. writeSegment writes no segment
     * separator in front of a segment with this name.
     */
    String FIRST_SEGMENT_NAME = null;
      /**
       * Filled only by the look-ahead in readLoop when the next segment is the transaction
       * trailer. The reader is reset after that read, so filling it consumes no input.
       */
      String segmentId = "TEMP";     
      /**
       * Values for the level argument of writeBO. They decide which attribute shapes are accepted
       * at each depth.
       */
      static int LEVEL_TOP = 0;
      static int LEVEL_HEADTAIL = 1;
      static int LEVEL_OTHER = 2;

      boolean segIdEqual = false;
      String previousSegId = "";
    
      /**
       * Set during readLoop's first pass when a loop attribute's apptext contains "segid". It
       * triggers the second pass that fills segid containers, and is cleared when that pass ends.
       */
      boolean segIdFound = false; 
      /**
       * Keyed by the segid value from the apptext. hmBOType gives the business object type that
       * the second readLoop pass instantiates for a segment carrying that id. readBO replaces both
       * maps with empty ones on each read.
       */
      HashMap hmSegId = null ;
      HashMap hmBOType = null ;
      
      boolean segIdDone = false;
      /**
       * hmContainer maps a segid value to the container that collects the sub-objects built in
       * readLoop's second pass. hmBO is filled alongside it with one object per segid.
       */
      HashMap hmContainer = null;
      HashMap hmBO = null;
      
      HashMap hm_Level = null;
      /**
       * Maps an attribute type name to the segid container created for it. At the end of the
       * second pass, readLoop assigns that container to every segid attribute of the same type.
       */
      HashMap hmtypeContainer = null;
      CxObjectContainerInterface loopContainerSegIdFound = null;
    
	/**
	* Read bo stuff from buffer, return BO name.
   */
   Vector vectLevelCount = null;
   Vector vectLevel;
   Vector vectParent;
   Vector vectFirstLevel;
   boolean compositSegFound = false;
	/**
	 * A new NameHandler is built on every call, by reflection, from the class named in the
	 * NameHandlerClass option. It is given this handler before the reader is passed on to it, so
	 * the name comes entirely from that class.
	 */
	public String getBOName(Reader fromApp) throws MalformedDataException, NotImplementedException {
        String className = getOption ("NameHandlerClass");
        if ( className == null || className.length() == 0 ) {
            throw new NotImplementedException ("EdiDatahander can not figure out the 'NameHandler class'.  Make sure the appropriate MO has a field 'NameHandlerClass' with a right default value");
        }
        traceWrite ("DataHandler.getBOName(): Using '" + className + "' as the NameHandler", 3);
        
        NameHandler nameHandler = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any failure here,
            // including a wrong name or a class that is not a NameHandler, becomes a
            // NotImplementedException carrying the original message.
            nameHandler = (NameHandler) Class.forName (className).newInstance();
            nameHandler.setDataHandler(this);
        } catch (Exception e) {
            throw new NotImplementedException ("EdiDataHandler.getBOName(): Error in creating class '" + className + "'.  Check this class is in the class path, and the name is " +
                                               "correct (case sensitive) " + ConnectorUtil.NEWLINE + 
                                               "Exception is : " + e.getMessage());
        }    
		// The reader is handed over at whatever position the caller left it. getBO(Reader, Object)
		// has already run init, which either resets the reader or leaves it just after the UNA
		// advice.
		return nameHandler.getBOName(fromApp, null);
	}

   /** 
    * Writes out a single business object as an EDI document.
    * 
    * The configObject allows for a data handler to get temporary configurations options.
    * 
    * @param boi the <code>BusinessObjectInterface</code> whose attributes should be processed from the business object
    * @param configObject an option configuration object that the data handler can use
    * @return an <code>InputStream</code> that is implemented based on the contents of <code>boi</code>
    * @throws Exception multiple things can go wrong, based on the type of business object
    */
	public java.io.InputStream getStreamFromBO(BusinessObjectInterface boi, Object configObject) throws Exception {
        
        // writeSegment puts a separator before each segment but not after one, so the string ends
        // without a terminator.
        String s = getStringFromBO (boi, configObject);
        
        // Adds the closing terminator. Without it the last segment would be open, e.g.
        // "...UNZ+1+5" instead of "...UNZ+1+5'".
        s += SEPARATOR_SEGMENT; // terminate last segment
        // String.getBytes() without an argument encodes with the platform default charset.
        return new java.io.ByteArrayInputStream (s.getBytes());
    }
    
    //
    // get an EDI string from given BO.  If a configObject is specified, then first set option to be according
    // to it.
    //
    int SEG_COUNT_POS = -1;
    /**
     * Together with SEG_COUNT_POS, this is parsed by getStringFromBO from a token such as
     * "seg_count=SE+1". The first value names the segment that receives the running segment count;
     * the second is its 1-based attribute position.
     */
    String SEG_COUNT_SEGNAME = "";
    /**
     * Incremented by writeSegment, reset to 0 by init, and set back to -1 once the count segment
     * has been filled. Head/trailer segments decrement it again.
     */
    int segmentsWritten = 0;
    /**
     * Static cache of segment-name lists keyed by business object type. It is shared by all
     * instances, and entries are only ever added. Access is synchronized in
     * findSegmentPositionInBO.
     */
    static HashMap boSegmentList = new HashMap ();
    /**
     * When true, readBO rejects input that still has characters after the business object is
     * filled. The doStrictCheck option can change it, and it keeps its last value while that
     * option is empty.
     */
    private boolean doStrictCheck = true;
    /**
     * Verb from the DefaultVerb option. It is set on every object created while reading, but only
     * when non-blank, except for tmpboSub in readLoop.
     */
    private String DEFAULT_VERB;
    /**
     * Order matters. Options from configObject are applied first, because init calls setDefaults,
     * which reads those options. init then takes separators from the business object's header
     * before seg_count is looked up in the option named by FIRST_SEGMENT_NAME, which init has just
     * set.
     */
    public String getStringFromBO (BusinessObjectInterface boi, Object configObject) throws Exception {
		if ( boi == null ) {
			throw new Exception("EDI datahandler:: getStringFromBO () : Parent BO is NULL");
		}
		if ( configObject instanceof BusinessObjectInterface ) {
			traceWrite("Using config object (" + configObject.toString() + ") to set properties for class com.valredor.DataHandlers.edi", 5);
			setupOptions((BusinessObjectInterface)configObject);
		}
        // With a null reader, init only reads separators from the business object. It also sets
        // segmentsWritten back to 0 so that no count carries over from an earlier write.
        init (null, boi);

        // find 'seg_count=<segment name>+<offset>' stuff in MO
        SEG_COUNT_SEGNAME = null;
        // The option key is the first segment's name, e.g. "UNB", and its value is a ';'-separated
        // list of settings. Only the seg_count entry matters for writing.
        String fsOpt = getOption (FIRST_SEGMENT_NAME);
        if ( fsOpt != null ) {
            StringTokenizer st = new StringTokenizer (fsOpt, ";");
            while ( st.hasMoreElements() ) {
                String tok = st.nextToken().trim();
                if ( tok.startsWith ("seg_count=")) {
                    // Both the segment name and the position must scan, otherwise writing stops. A
                    // token like "seg_count=SE" with no position fails here.
                    Object [] scanVals = ConnectorUtil.scanf ("seg_count=%s+%i", tok);
                    if ( scanVals == null || scanVals.length != 2 || scanVals[0] == null || scanVals[1] == null) {
                        throw new Exception ("EdiDatahandler::init(): unable to determine the 'seg_count' segment & position!" + ConnectorUtil.NEWLINE + 
                                             "Make sure you have a 'seg_count=SEGNAME+pos' string in MO " +
                                             "attribute '" + FIRST_SEGMENT_NAME + "'");                         
                    }

                    SEG_COUNT_SEGNAME = scanVals[0].toString();
                    // A value that is not a number parses to -1 and is rejected just below, as is
                    // a literal -1.
                    SEG_COUNT_POS = ConnectorUtil.parseInt (scanVals[1], -1);
                    if ( SEG_COUNT_POS == -1) {
                        throw new Exception ("EdiDatahandler::init(): unable to determine the 'seg_count' segment & position!" + ConnectorUtil.NEWLINE + 
                                             "Make sure you have a 'seg_count=SEGNAME+pos' string in MO " +
                                             "attribute '" + FIRST_SEGMENT_NAME + "'");                         
                    }
                }
            } // while           
        } // if
        // Writing always needs a seg_count entry. A missing option or a missing token both end
        // here, because SEG_COUNT_SEGNAME was set to null above.
        if ( SEG_COUNT_SEGNAME == null ) {
            throw new Exception ("EdiDatahandler::init(): unable to determine the 'seg_count' segment & position!" + ConnectorUtil.NEWLINE + 
                                 "Make sure you have a 'seg_count=SEGNAME+pos' string in MO " +
                                 "attribute '" + FIRST_SEGMENT_NAME + "'");                         
        }
        
        StringBuffer sb = new StringBuffer ();
        // now write...
        String name = boi.getName();
        // The prefix is only used to build trace and error messages. Each recursion adds the
        // attribute name and a dot.
        writeBO (name + ".", boi, sb, LEVEL_TOP);
        return sb.toString();
	}


   /**
    * LEVEL_TOP = writing BO definition, made up of other BOs, header/trailer
    * LEVEL_HEADTAIL= writing header/trailer BO, final level
    * LEVEL_OTHER = writing loops (mult-cardinality BO), made up of loops, or flat segments
    */
	private void writeBO (String namePrefix, BusinessObjectInterface boi, StringBuffer sb, int level) throws Exception {
        // Goes through the attributes in order and picks a branch from each attribute's
        // cardinality and apptext. Loops and header/trailer objects recurse; single and repeating
        // segment objects go to writeSegment. Flat attributes are accepted only as the UNA string
        // at head/tail level, and everything else throws.
        String BOname = boi.getName();
        // The last attribute is excluded here, as in every attribute loop of this class, so it is
        // never written.
        int n = boi.getAttrCount() - 1;
		// At top level, attributes named in the configuration list are skipped entirely. At deeper
		// levels the list has no effect.
		List configAttrNames = fixedwidth.listMOAttrNames(boi);
        for (int i = 0; i < n; i++) {
            CxObjectAttr attr = boi.getAttrDesc (i);
            String attrName = attr.getName();
            String appText = attr.getAppText();            
            Object val = boi.getAttrValue (i);
			if (level == LEVEL_TOP && configAttrNames.contains(attrName)) {
				traceWrite ("EDI Datahandler :: getStringFromBO () : skipping '" + namePrefix + "." + attrName + "' as it is a " +
							"config object", 3);
				continue;
			}  
            // An attribute is processed when it has a value, or when it is the seg_count segment,
            // so that the count segment is created even if absent, or when it is a single flat
            // attribute. That last case means a null flat attribute still reaches the flat
            // branches below and can throw.
            if ( val != null || (SEG_COUNT_SEGNAME.length() > 0 && getSegmentName (boi, i).equals (SEG_COUNT_SEGNAME)) || (attr.isMultipleCard () == false && attr.isObjectType () == false)) {                
                // The match on "type=loop" is case-sensitive here, while the header/trailer test
                // below lower-cases the apptext. Each element of the container is written as its
                // own object at LEVEL_OTHER.
                if (attr.isMultipleCard () == true && appText.indexOf ("type=loop") > -1) {
                    CxObjectContainerInterface coci = (CxObjectContainerInterface) val;
                    int s = coci.getObjectCount ();
                    for (int k = 0; k < s; k++) {
                        BusinessObjectInterface tmpBo = coci.getBusinessObject (k);
                        writeBO (namePrefix + attrName + ".", tmpBo, sb, LEVEL_OTHER);
                    } // for
                } else if (attr.isObjectType () == true && (appText.trim ().toLowerCase ().indexOf ("type=header")> -1
                    || appText.trim ().toLowerCase ().indexOf ("type=trailer")> -1)) {

                        // The header or trailer object is written at LEVEL_HEADTAIL, so its
                        // segments do not add to segmentsWritten and its UNA attribute may be
                        // written flat.
                        BusinessObjectInterface boHeadTail = (BusinessObjectInterface)val;
                        writeBO (namePrefix + attrName + ".", boHeadTail, sb, LEVEL_HEADTAIL);
                } else if (attr.isObjectType () == true && (attr.isMultipleCard () == false))
                {
				
				  // fill in the segment count before writing the counting segment
                  if ( SEG_COUNT_SEGNAME.length() > 0 && SEG_COUNT_POS > 0 ) {
                    // The count includes the counting segment itself. Example: after five body
                    // segments segmentsWritten is 5, and attribute SEG_COUNT_POS-1 of the counting
                    // segment is set to 6.
                    if ( getSegmentName (boi, i).equals (SEG_COUNT_SEGNAME) ) {
                        if ( val == null )
                        {
                        val = JavaConnectorUtil.createBusinessObject (attr.getTypeName());
                      } 
                     ((BusinessObjectInterface)val).setAttrValue (SEG_COUNT_POS - 1, new Integer (segmentsWritten+1));                        
                        // Writing the counting segment raises this to 0, and the head/tail
                        // decrement then takes it to -1. Segments after the count therefore start
                        // again from that value.
                        segmentsWritten = -1;
                    }
                  }
                    writeSegment ((BusinessObjectInterface)val, appText, sb);       
                    // Cancels the increment from writeSegment, so head/tail segments outside the
                    // counting segment leave the count unchanged. For example, UNB in a header
                    // adds 1, and this takes it off again.
                    if (level == LEVEL_HEADTAIL) {
                        segmentsWritten--;
                    }
                } else if (attr.isObjectType() == true && (attr.isMultipleCard () == true)) {                
                    // A repeating segment attribute that is not a loop: each element becomes a
                    // separate segment with the same apptext, and each one is counted.
                    CxObjectContainerInterface coci = (CxObjectContainerInterface) val;
                    int s = coci.getObjectCount ();
                    for (int k  = 0; k < s; k++) {
                        writeSegment (coci.getBusinessObject (k), appText, sb);                        
                    } // for
                }
                 
				else if (level == LEVEL_TOP || level == LEVEL_HEADTAIL) 
                {
                    // level could also be HEADER
                    if (level == LEVEL_HEADTAIL && attrName.equals("UNA")) {
                        // get UNA from optionstring
                        String s = getOption ("UNA");
                      // The stored UNA option holds six characters ending in the segment
                      // terminator. processBOSeparators made the next header segment
                      // FIRST_SEGMENT_NAME, so no separator is inserted and the output reads
                      // "UNA:+.? 'UNB+...".
                      sb.append ("UNA" + s);

                    } else {
                        // Any other flat attribute at top or head/tail level is rejected,
                        // including a null one that passed the condition above.
                        throw new Exception ("FLAT attribute '" + namePrefix + attrName + "' at parent/header bo (" + namePrefix + BOname + ") level?");
                    }                    
                }
				else {
                    // Reached for a flat attribute inside a loop (LEVEL_OTHER) and for any
                    // combination the branches above do not handle.
                    throw new Exception ("EdiDH::writeBO(): attribute '" + namePrefix + attrName + "' with apptext '" + appText + "'  is not supported!" +
                                         ConnectorUtil.NEWLINE + "Reasons could be..." + ConnectorUtil.NEWLINE +
                                         "\t - apptext don't match the type!" + ConnectorUtil.NEWLINE+ 
                                         "\t - invalid BO structure " + ConnectorUtil.NEWLINE);
                                           
                        
                }
            } // if ! null
        } // for  
        
    } // writeBO

	/**
	 * Writes one segment as: segment separator (except before the first segment), name, then the
	 * element separator before each element. It writes and counts nothing for a null object or one
	 * whose attributes the helper reports empty from index 0.
	 */
	private void writeSegment (BusinessObjectInterface boi, String appText, StringBuffer sb) throws Exception {
        if ( boi == null ) {
            return;
        }
		else if (ConnectorUtil.areAllFollowingAttributesEmpty(boi,0)) {
			// all following are blank, so we are done...
            return ;
        }
		
        int n = boi.getAttrCount () - 1;
        // The segment name comes from the parent attribute's apptext, not from this object. A
        // blank or absent name= stops the write.
        Object [] res = ConnectorUtil.scanf ("name=%s", appText);
        if (res == null || res[0] == null || res[0].toString().trim().equals("")) {
            throw new Exception ("EDI datahandler::writeSegment () : can not decide segment name for bo " + boi.getName() + 
                                 ".  make sure apptext (" + appText + ") has a 'name=<a segment name>'");
        }
        String segName = res[0].toString();
        // Separators go before segments, so the first segment of the document opens the output
        // directly and the terminator of the final segment is added by getStreamFromBO.
        if ( ! segName.equals (FIRST_SEGMENT_NAME)) {
            sb.append (SEPARATOR_SEGMENT);
        }
        sb.append (insertEscapes(segName));
        for (int i = 0; i < n; i++) {            
            CxObjectAttr attr = boi.getAttrDesc(i);
            Object val = boi.getAttrValue (i);
            // A null element in the middle produces an empty element, e.g. "DTM+137++X". Once the
            // helper reports that the rest is empty, trailing elements are left out instead of
            // written as "+++".
            if (val == null) {                
                if ( ConnectorUtil.areAllFollowingAttributesEmpty(boi, i)) {
                    break;
                }
                // put separator
                sb.append (SEPARATOR_ELEMENT);
            } else if (attr.isObjectType() == true && val != null) {
                CxObjectContainerInterface coci = null;
                // One element separator opens the element. Repeats of a multi-cardinality
                // composite are then joined with SEPARATOR_REPEAT and have no trailing repeat
                // separator, e.g. "+A:B^C:D".
                sb.append (SEPARATOR_ELEMENT);
                if (attr.isMultipleCard () == true) {
                    coci = (CxObjectContainerInterface)val;
                    int s = coci.getObjectCount ();
                    for (int k = 0; k < s; k++) {
                        writeComposite (coci.getBusinessObject (k), sb);
                        // put repeat separator
                        if ( k == (s-1)) {
                            // do nothing
                        } else {
                            sb.append (SEPARATOR_REPEAT);
                        }
                    } // for
                } else {
                    writeComposite ((BusinessObjectInterface)val, sb);
                }
            } else if ( val != null) {
                // Every non-object attribute of a segment must hold a String. Any other value type
                // means the apptext and the structure disagree.
                if (( val instanceof String) == false) {
                    throw new Exception ("EdiDatahandler::writeSegment() : attribute '" + boi.getName() + "." + attr.getName()
                                         + "' is NOT a flat attribute" + 
                                         " where it should be.  Probably the apptext for this object (" + appText + ") is incorrect!");                    
                }
                String s = (String) val;
                sb.append (SEPARATOR_ELEMENT);
                // A value that exactly fills its maximum length is written without escapes.
                // Shorter values get release characters, so "A+B" with a larger max length becomes
                // "A?+B".
                if ( attr.getMaxLength() == s.length() ) {
                    // dont filter
                    sb.append (s);
                } else {
                    sb.append (insertEscapes(s));
                }
            }
        } // for
        // Counts only segments that are actually written. Early returns above leave the count
        // unchanged.
        segmentsWritten = segmentsWritten + 1;
    }

	/**
	 * Writes one composite value: each component after the first is preceded by the composite
	 * separator, and nothing is written for a component that is null.
	 */
	private void writeComposite (BusinessObjectInterface boi, StringBuffer sb) throws Exception  {

        int n = boi.getAttrCount () - 1;
        for (int i = 0; i < n; i++) {
            boolean bAddSeparator = true;
            boolean skipVal = false;
            Object val = boi.getAttrValue (i);
            if ( val != null && (val instanceof String) == false ) {                
                throw new Exception ("EdiDatahandler::writeComposite() : attribute '" + boi.getName() + "." + boi.getAttrName(i) + "' is NOT a flat attribute" + 
                                     " where it should be.  Probably the apptext for this object or parent " +
                                     " is incorrect!");
                
            }
            String s = (String) val;
            // A null component still gets its separator so that later components keep their
            // positions. Example with [A, null, C, null]: the output is "A::C", and writing stops
            // at the last null because nothing follows it.
            if (s == null) {
                skipVal = true;
                // if the rest of the attributes are all blank then leave...
                
                if (ConnectorUtil.areAllFollowingAttributesEmpty(boi,i)) {
                    bAddSeparator = false;
                    return;
                }                
            } 
            // only insert separator if not first composit
            if ( i > 0 && bAddSeparator ) {            
                // No separator goes before index 0, so a leading null component gives ":B" for
                // [null, B].
                sb.append (SEPARATOR_COMPOSIT);
            }
            if ( ! skipVal ) {
                // The same max-length rule as for segment elements: a component exactly at its
                // maximum length is copied as is, and shorter ones are escaped.
                if ( boi.getAttrDesc(i).getMaxLength() == s.length() ) {
                    // dont filter
                    sb.append (s);
                } else {
                    sb.append (insertEscapes(s));
                }
            }            
        } // for
    }


    /**
     * Fills a business object supplied by the caller. configObject options are applied before init
     * so that init's setDefaults sees them.
     */
    public void getBO (Reader appData, BusinessObjectInterface boi, Object configObject) throws Exception {
		if ( configObject instanceof BusinessObjectInterface ) {
			traceWrite("Using config object (" + configObject.toString() + ") to set properties for class com.valredor.DataHandlers.edi", 5);
			setupOptions((BusinessObjectInterface)configObject);
		}
        init (appData, null);
        readBO (boi, appData);
    }
	
   	/**
   	 * init runs before the name lookup so that separators, FIRST_SEGMENT_NAME and the
   	 * tid/DUNS/VERSION options are already set for the name handler. The same reader is then
   	 * parsed into the new object.
   	 */
   	public BusinessObjectInterface getBO(Reader appData, Object configObject) throws Exception {
        init (appData, null);
        // get bo name
        String name = getBOName (appData);
        // The type name comes straight from the NameHandler result. The verb is set only when
        // DefaultVerb is non-blank.
        BusinessObjectInterface boi = JavaConnectorUtil.createBusinessObject (name);
        if ( DEFAULT_VERB != null && DEFAULT_VERB.trim().length() > 0 ) {
            boi.setVerb (DEFAULT_VERB);
        }
        readBO (boi, appData);
        
		return boi;
	}

    // set separators, release char and default verb from the options
	private void setDefaults () {
        // Each separator is taken from its option, or from the default when that option is missing
        // or empty. resetSeparators writes the values found in a document back into these same
        // options, so they become the starting values for the next init on this instance.
        String tmp = null;

        tmp = getOption("SEPARATOR_COMPOSIT");
        if ( tmp != null && tmp.length() > 0) {
            SEPARATOR_COMPOSIT = tmp;
        } else {
            SEPARATOR_COMPOSIT = DEFAULT_SEPARATOR_COMPOSIT;
        }

        tmp = getOption("SEPARATOR_ELEMENT");
        if ( tmp != null && tmp.length() > 0) {
            SEPARATOR_ELEMENT = tmp;
        } else {
            SEPARATOR_ELEMENT = DEFAULT_SEPARATOR_ELEMENT;
        }

        tmp = getOption("SEPARATOR_SEGMENT");
        if ( tmp != null && tmp.length() > 0) {
            SEPARATOR_SEGMENT = tmp;
        } else {
            SEPARATOR_SEGMENT = DEFAULT_SEPARATOR_SEGMENT;
        }
        // The options may hold the two-character escapes "\n" or "\r\n" as typed text. These are
        // turned into real line breaks so that segments can be newline-terminated.
        if ( SEPARATOR_SEGMENT.equals("\\n") ) {
            SEPARATOR_SEGMENT = "\n";
        } else if ( SEPARATOR_SEGMENT.equals("\\r\\n")) {
            SEPARATOR_SEGMENT = "\r\n";
        }

        tmp = getOption("SEPARATOR_REPEAT");
        if ( tmp != null && tmp.length() > 0) {
            SEPARATOR_REPEAT = tmp;
        } else {
            SEPARATOR_REPEAT= DEFAULT_SEPARATOR_REPEAT;
        }

        tmp = getOption("RELEASE_CHAR");
        if ( tmp != null && tmp.length() > 0) {
            // Only the first character of the option counts. For example, "??" gives '?'.
            RELEASE_CHAR = tmp.charAt(0);
        } else {
            RELEASE_CHAR = DEFAULT_RELEASE_CHAR;
        }
		
		// Can be null. Every use checks for non-blank first, except readBO's fallback and tmpboSub
		// in readLoop.
		DEFAULT_VERB = getOption("DefaultVerb");
	} // setDefaults

	/**
	 * Reads the six characters after "UNA" by position. Example ":+.? '": composite ':', element
	 * '+', the third character is not read, release '?', repeat unchanged because the fifth is a
	 * space, and segment '''. Any length other than six is rejected.
	 */
	private void getSeparatorsFromUNA (String sUNA) throws Exception {
        // HARD CODED!!!!
        // EDI SEP. ON 1st CHAR = Composit
        // 2nd = element separator
        // 4th = Release char
        // 5th = repeatation sep
        // 6th =  segment terminator
        if ( sUNA.length() != 6 ) {
            throw new Exception (toString() + ": UNA Advice string is invalid -- '" + sUNA + "'!");
        } else {

            char tmp = sUNA.charAt(0);
            SEPARATOR_COMPOSIT = "" + tmp;
            tmp = sUNA.charAt(1);
            SEPARATOR_ELEMENT = "" + tmp;

            // now RELEASE char
            tmp = sUNA.charAt(3);
            // A space in the release or repeat position keeps the current value. The composite,
            // element and segment positions are always taken, even when they hold a space.
            if ( tmp != ' ')  {
                RELEASE_CHAR = tmp;
            }

            // now repeat seperator 
            tmp = sUNA.charAt(4);
            if ( tmp != ' ')  {
                SEPARATOR_REPEAT = "" + tmp;
            }
            // now segment seperator
            tmp = sUNA.charAt(5);
            SEPARATOR_SEGMENT = "" + tmp;
        }        // else from if 
        
    } // getSeparatorsFromUNA

	/**
	 * Write-side counterpart of init. It finds the header object, then either takes separators
	 * from a UNA value or applies the cs/rs tokens of the option named after the header's first
	 * segment, reading values from the business object instead of a reader.
	 */
	private void processBOSeparators(BusinessObjectInterface boi) throws CW_BOFormatException {
        // first determine attribute which has the header...
        BusinessObjectInterface hdr = null;
        for (int i = 0; i < boi.getAttrCount(); i++) {
        	try
        	{
            CxObjectAttr attr = boi.getAttrDesc(i);            
            // Only the first object attribute whose apptext contains "type=header" is used. Errors
            // raised while inspecting an attribute are ignored, and the search moves on to the
            // next one.
            if (attr.isObjectType () == true && attr.getAppText().trim().toLowerCase().indexOf("type=header") > -1) {
                 hdr = (BusinessObjectInterface) boi.getAttrValue (i);
                break;
            }
        	}
        	catch (Exception e)
        	{}
        } // for
        if ( hdr == null ) {
            throw new CW_BOFormatException (toString() + ": no header in the " + boi.getName() + " Business Object");
        }
        String definition = null;
        try {
        	// The header's first attribute decides the format: UNA means EDIFACT-style separators
        	// come from the UNA string; any other name is the key of the definition option.
        	String header = getSegmentName (hdr, 0);
        	 // Drops everything from the last ';', e.g. "UNB;x" becomes "UNB", so that the name
        	 // can be compared and used as an option key.
        	 if (header.lastIndexOf(";") > 0)
			{
				header = header.substring (0, header.lastIndexOf(";"));
			}
            if (header.equals("UNA")) {
            	Object value = hdr.getAttrValue(0);
            	String sUNA = "";
            	if (value == null) {
            		value = "";
            	}
            	sUNA = (String)value;
            	// A missing or short UNA value is replaced by one built from the current
            	// separators, with '.' in the third position. With the defaults that gives
            	// ":+.?^'".
            	if(sUNA.length() < 6) {
            		sUNA = "" + SEPARATOR_COMPOSIT + SEPARATOR_ELEMENT + "." + RELEASE_CHAR + SEPARATOR_REPEAT + SEPARATOR_SEGMENT;
            	}
                // get UNA
                getSeparatorsFromUNA (sUNA);
                setOption ("UNA", sUNA);
                // The second header attribute becomes the first segment, so writeSegment puts no
                // separator between the UNA string and it.
                FIRST_SEGMENT_NAME = getSegmentName (hdr, 1);
                return;
            } else {
                // Any exception while finding the header name leaves definition null.
                definition = getOption(header);
                FIRST_SEGMENT_NAME = header;
            }
        } catch (Exception e) {
            definition = null;
        }
        // Only cs and rs tokens are used here. parsePositionalAttribute fills a blank attribute
        // with the current separator, so a document without those values keeps the defaults.
        StringTokenizer st = new StringTokenizer (definition, ";");
        if ( st.countTokens() == 0 ) {
            throw new CW_BOFormatException ("'" + FIRST_SEGMENT_NAME + "' has no tokens." + 
			"  Can not determine Transaction ID & BO name." + "  make sure you have a 'tid=<segmentname>+<position>' in '" + FIRST_SEGMENT_NAME + "'" + " attribute in MO");
        }
        while ( st.hasMoreTokens()) {
            String token = st.nextToken();
            if ( token != null && token.trim().startsWith ("cs")) {
                try {
                    // A failure keeps the current separator and is only traced, so a misconfigured
                    // cs token does not stop the write.
                    String sRetVal = parsePositionalAttribute (token, boi, SEPARATOR_COMPOSIT);
                    if (sRetVal != null && sRetVal.equals("") == false) {
                        SEPARATOR_COMPOSIT = sRetVal;
                    }
                } catch (Exception e) {
                    // leave default as is..
                    traceWrite ("Can not determine SEPARATOR_COMPOSIT from edi msg " + 
								" Exception is : [" + e.toString() + "].... using default : '" + SEPARATOR_COMPOSIT + "'", 1); 
                }
            } else if (token != null && token.trim().startsWith ("rs")) {
                try {
                    String sRetVal = parsePositionalAttribute(token, boi, SEPARATOR_REPEAT);
                    if (sRetVal != null && sRetVal.length() != 0) {
                        SEPARATOR_REPEAT = sRetVal;
                    }
                } catch (Exception e) {
                    traceWrite ("Can not determine SEPARATOR_REPEAT from edi msg " + 
								" Exception is : [" + e.toString() + "].... using default : '" + SEPARATOR_REPEAT + "'", 1);
                }
            }
        }
    } //processBOSeparators
	
	/**
	 * Two modes. With only a business object, separators come from its header. With a reader, they
	 * come from the first characters of the document, which requires a reader that supports mark
	 * so the look-ahead can be undone.
	 */
	private void init (Reader appData, BusinessObjectInterface boi) throws Exception {
        setDefaults();
        // the segment count of an earlier message does not stay for this one
        segmentsWritten = 0;
        String definition  = null;
        // Write path: processBOSeparators sets the separators and FIRST_SEGMENT_NAME, then
        // resetSeparators publishes them as options before returning.
        if ( appData == null && boi != null)
        {
            processBOSeparators(boi);
            // done with BO, change props accordingly...
            resetSeparators();
            return;
        }

        // Every look-ahead in this class relies on mark/reset. A plain FileReader, for example,
        // would fail here, while a BufferedReader or StringReader passes.
        if (appData.markSupported() == false) {
            throw new Exception ("EDI datahandler :: init () : The input reader '" + appData.toString() + "' doesn't support mark() method!  Consider giving another type of " + 
								 "reader as input");
        }
        // The mark has no practical read-ahead limit, so the non-UNA path can reset to the very
        // start after reading as many characters as it needs.
        appData.mark (Integer.MAX_VALUE);
        // get first three char's now
        char [] buf = new char[3];
        appData.read(buf);
        // The first three characters are taken as the segment name, such as "UNA" or "ISA". Their
        // option holds the definition string.
        FIRST_SEGMENT_NAME = new String(buf);

        definition = getOption(FIRST_SEGMENT_NAME);
        if (FIRST_SEGMENT_NAME.equals("UNA")) {
            // The UNA branch consumes the nine-character advice without resetting. The reader
            // stays just after it, which is why readBO later takes UNA from the option rather than
            // from the text.
            char [] buf2 = new char[6];
            appData.read (buf2);
			edifactDocFound = true;
            String sUNA = new String (buf2);
            setOption ("UNA", sUNA);
            getSeparatorsFromUNA(sUNA);

            // The segment after UNA, e.g. "UNB", replaces FIRST_SEGMENT_NAME, and its option
            // becomes the definition that is tokenised below.
            FIRST_SEGMENT_NAME = peekNextToken(appData, SEPARATOR_ELEMENT);
            definition = getOption(FIRST_SEGMENT_NAME);
			transactionTrailer = "UNT";
			transactionHeader  = "UNH";
        } else {
			// Not reading UNA as it is x12 doc
			x12DocFound = true;
			
			// read 1st character
			char ch = (char)appData.read();
			transactionTrailer = "SE";
			transactionHeader  = "ST";
			// The fourth character is taken as the element separator, e.g. '*' for input starting
			// "ABC*...". The reader then goes back to the start.
			SEPARATOR_ELEMENT = ch + "";
            appData.reset ();
             // try to determine first segment terminator, using 'length='
            Object [] val = ConnectorUtil.scanf ("length=%i;", definition);
            // An optional "length=N;" in the definition gives the fixed length of the first
            // segment, without its terminator. When it is absent, the default or configured
            // segment separator stays.
            if ( val != null && val.length == 1 && val[0] != null ) {
                int fsLen = ConnectorUtil.parseInt (val[0], -1);
                if ( fsLen < 1 ) {
                    throw new Exception ("First segment length is not valid (" + val[0].toString() + 
										 ").  Please have a " + "length=<length of first segment, including segment name, excluding " + 
										 "segment seperator in MO attribute " + FIRST_SEGMENT_NAME);                         
                }
                // get fsLen chars, starting at current position.
                appData.mark (Integer.MAX_VALUE);
                // Reads exactly N characters to reach the end of the first segment. A shorter
                // stream is reported as an error rather than left partly read.
                char [] chBuf = new char[fsLen];
                if ( appData.read (chBuf) < fsLen ) {
                    throw new Exception ("Immature end of stream encountered when trying to read ahead " + fsLen + 
										 " chars to determine segment seperators");                     
                }
                // The text up to the next element separator is the terminator followed by the
                // second segment's name, e.g. "~GS" or "~\r\nGS".
                String tmpSeg = ConnectorUtil.readNextToken (appData, SEPARATOR_ELEMENT);
                appData.reset ();
                int segLen = tmpSeg.length();
                int i = segLen - 1;
                // Scans back over letters and digits. In "~GS", i stops at 0, so the separator is
                // "~". If the text is all alphanumeric (i < 0) or ends in a non-alphanumeric
                // character, it is rejected.
                for (; i > -1 && Character.isLetterOrDigit (tmpSeg.charAt (i)); i--);
                if ( i < 0 || ((i+1) >= segLen)) {
                    throw new Exception ("Can not find segment separator using first segment length " + 
										 fsLen + ".  string between this position & " + "next element separator is '" + tmpSeg + "'.  " + 
										 "Check this number in MO attribute '" + FIRST_SEGMENT_NAME + "'");                      
                }
                // The separator may be several characters long, e.g. "~\r\n". The reader was reset
                // above, so parsing starts again at the first segment.
                SEPARATOR_SEGMENT = tmpSeg.substring (0, i+1);                                        
            } else {
                traceWrite ("using default SEGMENT SEPARATOR = " + SEPARATOR_SEGMENT, 1);
            }
        } // else from if UNA
        // Each ';' token is name=segment+position[+offset] and is resolved against the document.
        // tid, duns, version and rc must resolve or init fails; cs and rs only log a trace on
        // failure.
        StringTokenizer st = new StringTokenizer (definition, ";");
        if ( st.countTokens() == 0 ) {
            throw new Exception ("'" + FIRST_SEGMENT_NAME + "' has no tokens." + "  Can not determine Transaction ID & BO name." + 
								"  make sure you have a 'tid=<segmentname>+<position>' in '" + FIRST_SEGMENT_NAME + "'" + " attribute in MO");
        }
        while ( st.hasMoreTokens()) {
            String token = st.nextToken();
            if ( token != null && token.trim().startsWith ("tid")) {
                try {
                    // Stored as options so the NameHandler can combine tid, DUNS and VERSION to
                    // choose the target business object.
                    setOption ("tid", parsePositionalAttribute (token, "tid", appData));
                } catch (Exception e) {
                    throw new Exception ("Can not determine TID number." + "  Error was : " + e.toString());
                }
            } else if (FIRST_SEGMENT_NAME.equals("UNA") == false && token != null && token.trim().startsWith ("cs")) {
                try {
                    SEPARATOR_COMPOSIT = 
                        parsePositionalAttribute (token, "cs", appData);
                } catch (Exception e) {
                    // leave default as is..
                    traceWrite ("Can not determine SEPARATOR_COMPOSIT from edi msg " + 
								" Exception is : [" + e.toString() + "].... using default : '" + SEPARATOR_COMPOSIT + "'", 1); 
                }
            } else if (FIRST_SEGMENT_NAME.equals("UNA") == false && token != null && token.trim().startsWith ("rs")) {
                try {
                    SEPARATOR_REPEAT = 
                        parsePositionalAttribute (token, "rs", appData);
                } catch (Exception e) {
                    traceWrite ("Can not determine SEPARATOR_REPEAT from edi msg " + 
								" Exception is : [" + e.toString() + "].... using default : '" + SEPARATOR_REPEAT + "'", 1);
                }
            
            } else if (token != null && token.trim().startsWith ("duns")) {
                try {
                    // The error text notes that the cross-reference lookup depends on this value,
                    // so a missing DUNS ends the read.
                    setOption ("DUNS", parsePositionalAttribute (token, "duns", appData));
                } catch (Exception e) {
                    throw new Exception ("Can not determine DUNS number from edi msg " + 
										 " Exception is : [" + e.toString() + "].  Without DUNS number BO x-ref will fail!.. can't proceed");
                }
            } else if (token != null && token.trim().startsWith ("version")) {
                try {
                    setOption ("VERSION", parsePositionalAttribute (token, "version", appData));
                } catch (Exception e) {
                    throw new Exception ("Can not determine Version number from edi msg " + 
										 " Exception is : [" + e.toString() + "].  Without Version number BO x-ref will fail!.. can't proceed");
                }
            }
			else if (token != null && token.trim().startsWith ("rc")) {
                try {
                    String rc = parsePositionalAttribute (token, "rc", appData);
					if (rc != null && rc.length() > 0)
					{
						RELEASE_CHAR = rc.charAt(0);
					}
                } catch (Exception e) {
                    throw new Exception ("Can not determine Release Charector." + "  Error was : " + e.toString());
                }
            }
        } // while
		// Boolean.valueOf gives true only for "true" in any case. Any other non-empty text turns
		// the check off.
		String optValue = getOption("doStrictCheck");
		if (optValue != null && optValue.equals("") == false)
			doStrictCheck = Boolean.valueOf(optValue);
		
		resetSeparators();
    } // init 

	/**
	 * Runs at the end of both init paths so that the values in effect are visible through
	 * getOption, both to the NameHandler and to the next setDefaults.
	 */
	private void resetSeparators() {
		// If composite and repeat are the same, readComposite could not tell repeats from
		// components. In that case repeat is changed to the element separator.
		if(SEPARATOR_COMPOSIT.equals(SEPARATOR_REPEAT)) {
			SEPARATOR_REPEAT=SEPARATOR_ELEMENT;
		}

		// Publishes the resolved values under the option names that setDefaults reads, so a
		// separator found in one document remains the default for the next conversion.
		setOption ("FIRST_SEGMENT_NAME", FIRST_SEGMENT_NAME);
		setOption ("SEPARATOR_ELEMENT", SEPARATOR_ELEMENT);
		setOption ("SEPARATOR_SEGMENT", SEPARATOR_SEGMENT);
		setOption ("SEPARATOR_COMPOSIT", SEPARATOR_COMPOSIT);
		setOption ("SEPARATOR_REPEAT", SEPARATOR_REPEAT);
		setOption ("RELEASE_CHAR", RELEASE_CHAR + "");			
	}
    /** Read the main BO for each trasactio from APP */  
	private void readBO (BusinessObjectInterface boi, Reader appData) throws Exception {
		// Fills the object top-down, attribute by attribute: header/trailer objects take segments
		// in definition order, loop attributes go to readLoop, and plain segment attributes must
		// match the next segment name or be optional. The segid maps are recreated here for each
		// read.
		String parent = boi.getName();
		hmtypeContainer = new HashMap();
		hmSegId = new HashMap();
		hmBOType = new HashMap();
		hmBO = new HashMap();
		hmContainer = new HashMap();			
		traceWrite ("EDI datahandler :: entering readBO (boname=" + parent + ", reader=" + appData.toString() + ")", 4);
		CxObjectAttr attr = null;
		// The last attribute is not read, matching the write side.
		int k = boi.getAttrCount() - 1;
		String segmentName;
		if ((boi.getVerb() == null) || (boi.getVerb().length() == 0)) 
		{
			// Only a missing verb is replaced. A verb already set by the caller stays.
			boi.setVerb(DEFAULT_VERB);
		}

		List configAttrNames = fixedwidth.listMOAttrNames(boi);
		// first level attribute --> Should be a segment
        for (int i = 0; i < k; i++) {
            attr = boi.getAttrDesc(i);
			String attrName = attr.getName();
			String typeName = attr.getTypeName();
			// Every first-level attribute, configuration attributes included, must be an object
			// type. This check comes before the configuration skip.
			if (!attr.isObjectType()) {
                throw new Exception ("EDI datahandler :: readBO() : first level attribute [" + i + "]=" + attrName + 
									 "  is NOT a segment");
            }
			
            String appText = attr.getAppText();
			// Configuration attributes stay unfilled, as on the write side.
			if (configAttrNames.contains(attrName)) {
				traceWrite ("EDI Datahandler :: readBO () : skipping '" + parent + "." + attrName + " (index = " + i + ") as it is a " +
							"config object", 3);
				continue;
			}
            if (appText != null && (appText.trim().toLowerCase().indexOf ("type=header")> -1 || appText.trim().toLowerCase().indexOf ("type=trailer")> -1)) {                
          
                // The scanned type value is not used further. The check only confirms that the
                // apptext has a type= entry.
                Object [] res = ConnectorUtil.scanf ("type=%s", appText);
                if ( res != null && res.length == 1 && res[0] != null )
                {
                    String type = res[0].toString();
                    BusinessObjectInterface hdrBo = JavaConnectorUtil.createBusinessObject (typeName);
                    if ( DEFAULT_VERB != null && DEFAULT_VERB.trim().length() > 0 ) {
                        hdrBo.setVerb (DEFAULT_VERB);
                    }
                    // if HEADER bo has UNA, then set it..
                    String unaString = getOption ("UNA");
                    // The UNA advice was consumed by init, so it is copied from the option into
                    // the header's UNA attribute. The option is then cleared so that a trailer or
                    // later header does not get it as well.
                    if ( unaString != null && unaString.equals("") == false ) {
                        try {
                            
                            // look for UNA in hdr
                            int l = hdrBo.getAttributeIndex ("UNA");
                            if ( l >= 0 ) {
                                hdrBo.setAttrValue (l, unaString);
                                // one shot try...
                             	setOption ("UNA", "");
                            }
                        } catch ( CxObjectNoSuchAttributeException excp ) {
                            // no UNA, dont worry
                        }
                    } // if != null 
                    // now read all segments
                    int lastPos = -1;
                    // Peeks the next segment name and looks for it in the header type's list,
                    // starting after the last matched position. Segments must therefore appear in
                    // definition order, and the first name not found ends the header or trailer.
                    while ( true ) {
                        // before reading a segment, find out the position of this segment in the bo
                        String tmpSeg = peekNextToken (appData, SEPARATOR_ELEMENT);
                        // The returned index is used directly as an attribute index on hdrBo, so
                        // the cached list must have one entry per attribute.
                        int m = findSegmentPositionInBO (tmpSeg, typeName, lastPos+1);
                        if ( m < 0 ) {
                            break;
                        }
                        lastPos = m;
                        CxObjectAttr at = hdrBo.getAttrDesc (m);
                        Object res2 = readSegment (parent + "." + attrName + ".", at, appData);
                        hdrBo.setAttrValue (m, res2);
                    }
                    // now, assign to parent attribute
                    boi.setAttrValue (i, hdrBo);
                } else {
                    throw new Exception ("Missing segment list in apptext of header/trailer attribute '" + attrName + "'.  The apptext should read " +
										 "'type=header/trailer '");
                }
            } else if (appText != null && appText.trim().toLowerCase().indexOf ("type=loop")> -1 ) {       
                // A loop can repeat, so its attribute must hold a container. A single-cardinality
                // loop attribute is a configuration error.
                if ( attr.isMultipleCard() == false ) {
                    throw new Exception ("EdiDataHandler::readBO(): Loop attribute '" + parent + "." + attrName + "' MUST be N cardinality!");
                }
                Object loop = readLoop (parent + ".", attr, appData);
                boi.setAttrValue (i, (CxObjectContainerInterface)loop);
            } else {
                // The peeked name is unescaped before it is compared. Null means the document
                // ended before this attribute.
                String nextToken = peekNextToken (appData, SEPARATOR_ELEMENT);
                segmentName = getSegmentName (boi, i);
                nextToken = filterEscapes(nextToken);
                if ( nextToken == null ) {
                    throw new Exception ("EdiDataHandler::readBO() : premature end of EDI document when trying to read attribute '" + parent + "." + attrName + 
										 "'.  Expected segment '" + segmentName + "' but got NULL." + 
										 "  Possiblities are..." + ConnectorUtil.NEWLINE + "   - EDI document is corrupted" + ConnectorUtil.NEWLINE + 
										 "   - wrong BO is choosen to process (check your " + "X-ref file that you have a right BOname specified for " + 
										 "combination of trasaction id [" + getOption("tid") + "] & DUNS# [" + getOption("DUNS") + "]");  
                }
                // On a mismatch, an optional attribute is left unset and the same peeked segment
                // is tried against the next attribute.
                if (nextToken.equals (segmentName)) {
                    // this might be first segment of a transaction (ST/UNA/UNB/...).
                    Object res = readSegment(parent + ".", attr, appData);
                    boi.setAttrValue (i, res);
                    // read subsequent other segments...
                    if (attr.isMultipleCard ()== true){
                        // Consecutive segments with the same name are read into the same
                        // multi-cardinality attribute until a different name appears.
                        nextToken = filterEscapes(peekNextToken(appData, SEPARATOR_ELEMENT));
                        while (segmentName.equals(nextToken)) {
                            res = readSegment(parent + ".", attr, appData);
                            boi.setAttrValue (i, res);
                            nextToken = filterEscapes(peekNextToken (appData, SEPARATOR_ELEMENT));
                        }
                    } 
                } else if (attr.isRequiredAttr ()== true) {
                    // A required attribute whose segment is absent at this point stops the read.
                    throw new Exception ("Object attribute '" + parent + "." + attrName + "' (index=" + i + ") is Required.  But EDI " + 
										" doc doesn't have a corresponding segment");
                }
            } // if else loop
        } // for
		
		// Any character left unread fails here, including a trailing line break after the final
		// segment.
		if (doStrictCheck) {
			// It is very strict check
			if (appData.read() !=  -1)
				throw new Exception("Reader has more stuff, after filling BO");
		}
		
	} // readBO
	
	/**
	 * Consumes one segment from the reader and splits it by element. Each attribute except the
	 * last takes one element; the last takes the rest of the segment. Repeating and single
	 * composites are passed to readComposite, and flat values are unescaped.
	 */
	private BusinessObjectInterface readSegment (String parentBO, CxObjectAttr attr, Reader appData) throws Exception {
		traceWrite ("EDI datahandler :: entering readSegment for (" + parentBO + attr.getName() + ", reader=" + appData.toString() + ")", 4);
		String segment = "";
        // read text until Segment separator
		if(peekNextToken(appData,SEPARATOR_SEGMENT) != null) {
			// The separator is consumed but not included. If no separator follows, the rest of the
			// input is the final segment.
			segment = readNextToken (appData, SEPARATOR_SEGMENT);
		} else {
            // last segment, no separator
            segment = readNextToken (appData, null); 
		}
        
        if ( segment == null ) {
            throw new Exception ("EDI datahandler :: readSegment () : premature  ending of document when trying to read BO attr " +
			parentBO + attr.getName() + ", type=" + attr.getTypeName() + ")");
        }

        BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject (attr.getTypeName());
        if ( DEFAULT_VERB != null && DEFAULT_VERB.trim().length() > 0 ) {
            bo.setVerb (DEFAULT_VERB);
        }
                            
        StringReader strReader = new StringReader (segment);
		
		// nested is true only when the first composite separator comes before the first element
		// separator, e.g. "AB:1+..." but not "AB+1:2". When no element separator exists, the index
		// is -1 and nested stays false.
		boolean nested = false;
		if (segment.indexOf(SEPARATOR_COMPOSIT) > 0 )
		{
			if ( segment.indexOf(SEPARATOR_COMPOSIT)  < segment.indexOf(SEPARATOR_ELEMENT))
			{
				nested = true;
			}
		}
		
				if ( nested)
				{
					CxObjectAttr tmpAttr = attr;
						// The pieces of the segment between ':' characters are used as attribute
						// names, one level deeper each time, to walk down from attr. Creating an
						// object of each type checks that the names exist.
						int levelCount = getLevelCount(segment);
						for ( int nel = 1; nel < levelCount; nel = nel +1 )
						{
							if(tmpAttr.isObjectType() == true)
							{ 
								BusinessObjectInterface tmpbo = null;
								tmpbo = JavaConnectorUtil.createBusinessObject (tmpAttr.getTypeName());
								CxObjectAttr tmp = tmpbo.getAttrDesc((String)vectLevelCount.get(nel)); 
								tmpAttr = tmp;
								System.out.println("Child Attribute is .." + tmpAttr.getName());
							} 
						}
				}		 
			// first token is segment name. ignore it.
		String tmp = filterEscapes(readNextToken (strReader, SEPARATOR_ELEMENT));
		// The first element is the segment name. It is read only to move past it, and a null means
		// the segment text was empty.
		if (tmp == null ) {
            throw new Exception ("EDI datahandler :: readSegment () : segment name is NULL  when trying to read BO attr " +
								 parentBO + attr.getName() + ", type=" + attr.getTypeName() + ")");
        }
        // Only attributes before the last one are filled, so k-1 is the last data attribute.
        int k = bo.getAttrCount () - 1;    
        for (int i = 0; i < k; i++) {
            CxObjectAttr at = bo.getAttrDesc (i);
            if (at.isMultipleCard() == true) {
                // repeating composite; the last attribute reads up to the segment separator
              
				String tok;
                // The last data attribute reads to the segment separator, which no longer appears
                // in the segment text, so it takes all the rest. Example: "DTM+137+X+Y" with two
                // data attributes gives "137" and "X+Y".
                if ( i == k-1) 
                {
                      tok = readNextToken (strReader, SEPARATOR_SEGMENT);
                } else
                {
                     tok = readNextToken (strReader, SEPARATOR_ELEMENT);
                }
                // readNextToken returns null for an empty element such as the middle of "++", so
                // an empty required element fails here just like a missing one.
                if ( tok == null && at.isRequiredAttr() ) 
                {
                        throw new Exception
				        ("EdiDatahandler::readSegment (): composit string null for a required attribute '" + parentBO + attr.getName() + "." + at.getName() + "'");
                }
                if ( tok != null ) {
                    // Every repeat separated by SEPARATOR_REPEAT becomes an object in a new
                    // container of the attribute's type.
                    List alist = readComposite (parentBO + at.getName() + ".", at.getTypeName(), tok);
                    CxObjectContainerInterface coci = JavaConnectorUtil.createContainer (at.getTypeName());
                    int c = alist.size();
                    for (int s = 0; s < c; s++) 
                    {
                        coci.insertBusinessObject ((BusinessObjectInterface) alist.get(s));
                    }
                    bo.setAttrValue (i, coci);
                    if ( coci != null ) {
                        traceWrite ("EDI datahandler :: readSegment() : filled attribute " + ConnectorUtil.NEWLINE + "\t" + parentBO + attr.getName() + "." + at.getName() + " with container of " + coci.getObjectCount() + " objects of type " + (coci.getBusinessObject(0).getName()), 5);
                    }
                }
            } else if (at.isObjectType() == true) 
                { 
                	String sTmp2 ; 
                	if ( i == k-1) 
					{
						sTmp2 = readNextToken (strReader, SEPARATOR_SEGMENT);
					}
					else
					{
						 sTmp2 = readNextToken (strReader, SEPARATOR_ELEMENT);
					}
					if ((sTmp2 == null ) && at.isRequiredAttr() ) 
			        {
			                throw new Exception
			                ("EdiDatahandler::readSegment (): composit string null for a required attribute '" + parentBO + attr.getName() + "." + at.getName() + "'");
			        }
					
					// A single composite takes only the first repeat. For example, "A:B^C:D" keeps
					// "A:B".
					if ( sTmp2 != null ) {
	                    // composite            
	                    List alist = readComposite (parentBO + attr.getName() + "." + at.getName() + ".", at.getTypeName(), sTmp2);
	                    bo.setAttrValue (i, (BusinessObjectInterface)alist.get(0));
	                    traceWrite ("EDI datahandler :: readSegment() : filled attribute " + ConnectorUtil.NEWLINE + "\t" + parentBO + attr.getName() + "." + at.getName() + " = " + ((BusinessObjectInterface)alist.get(0)).getName(), 5);
	                }	
            } else
                {
                	// Flat values are unescaped: with '?' as release, "A?+B" becomes "A+B". Null
                	// or empty values leave the attribute unset unless it is required.
                	String flatVal = null;
                	if( i == k-1) 
                	{
	                	flatVal = filterEscapes(readNextToken (strReader, SEPARATOR_SEGMENT));
                	}
                	else
                	{
	                	flatVal = filterEscapes(readNextToken (strReader, SEPARATOR_ELEMENT));
                	}
	                if ( flatVal != null ) {
	                    bo.setAttrValue (i, flatVal);
	                    traceWrite ("EDI datahandler :: readSegment() : filled flat attribute " + ConnectorUtil.NEWLINE + "\t" + parentBO + attr.getName() + "." + at.getName() + " = " + flatVal, 5);
	                } else {
	                    if (at.isRequiredAttr ()){
	                        throw new Exception ("EDI datahandler :: readSegment() : flat attribute "+parentBO + attr.getName() + "." + at.getName() + " is 'Required'.  " + 
											 "No corresponding value in EDI document!!");
	                    }
	                }
                }
	    }
        return bo;
	} // readSegment
	/**
	 * Splits on a literal ':', not the configured composite separator, and skips empty pieces.
	 * "A:B:C" returns 3 and "A::B" returns 2. The pieces are kept in vectLevelCount, which
	 * readSegment reads right afterwards.
	 */
	public int getLevelCount(String segment)
	{
		
		vectLevelCount = new Vector();
		int nelem = 0;
		StringTokenizer st = new StringTokenizer(segment, ":");
		
		while(st.hasMoreTokens())
		{
			vectLevelCount.add(nelem, st.nextToken());
			nelem++;
		}
		
		
		return nelem; 
	}
	/**
	 * Turns one element into objects of typeName: one per repeat, each filled component by
	 * component, e.g. "A:B^C" with ':' and '^' gives [A, B] and [C, unset]. Callers check for null
	 * before calling.
	 */
	private List readComposite (String parentName, String typeName, String value) throws Exception 
    {
        traceWrite ("EDI datahandler :: entering readComposite with bo " + parentName + "(type " + typeName + ")", 4);
        ArrayList list = null;
        // A null value returns null rather than an empty list.
        if ( value == null ) return null;
        StringReader strReader = new StringReader (value);

        list = new ArrayList();
        String _value;
        int c = 0;
        // loop will break when no more repeats are left
        while ((_value = readNextToken(strReader, SEPARATOR_REPEAT)) != null) 
        {
            c++;
            BusinessObjectInterface tmpbo = JavaConnectorUtil.createBusinessObject (typeName);
            if ( DEFAULT_VERB != null && DEFAULT_VERB.trim().length() > 0 ) {
                tmpbo.setVerb (DEFAULT_VERB);
            }

            StringReader strReader2 = new StringReader (_value);
            int s = tmpbo.getAttrCount() - 1;
            for (int k = 0; k < s; k++)
            {
                // Escapes are kept while splitting and removed afterwards, so "A?:B" stays one
                // component and is stored as "A:B".
                String token = readNextToken (strReader2, SEPARATOR_COMPOSIT);
                token = filterEscapes(token);
                if (token != null) 
                {
                    tmpbo.setAttrValue (k, token);
                } else {
                    if (tmpbo.getAttrDesc (k).isRequiredAttr()) {
                        throw new Exception
					    ("EdiDataHandler::fillComposite(): No EDI for required attribute '" + 
                                                               parentName + "[" + c + "]." + tmpbo.getAttrName(k) + "'");
                    }
                }
                traceWrite ("EDI datahandler :: readComposite() : Setting " + 
								ConnectorUtil.NEWLINE + "\t" + parentName + "[" + k + "]." + tmpbo.getAttrName(k) + " = " + token, 5);
            }
            list.add(tmpbo);
        }
        return list;
    } // readComposite

	/**
	 * Builds one loop object per pass while the next segment belongs to the loop's type. Segments
	 * are matched attribute by attribute, nested loops recurse, and any segid attributes are
	 * filled by a second pass that sorts sub-objects into containers by a segment id read from the
	 * document.
	 */
	private CxObjectContainerInterface readLoop (String parent, CxObjectAttr attr, Reader appData) throws Exception {
		CxObjectContainerInterface coci = null;
		String attrText = attr.getAppText();
		String attrName = attr.getName();
		String type = attr.getTypeName();
		Object [] res;
		
		if (attrText != null && attrText.trim().toLowerCase().indexOf ("type=loop")> -1 ) {
            // A loop apptext needs a name=. Its value is not compared later; it only has to be
            // present.
            res = ConnectorUtil.scanf ("name=%s", attrText);
            if ( res != null && res[0] != null && ! "".equals (res[0])) {
                
				coci = JavaConnectorUtil.createContainer (type);
                String nextToken;
				// A peek of null, meaning the input has ended, finishes the loop, as does a
				// segment name not found in the loop type.
				while ((nextToken = peekNextToken(appData, SEPARATOR_ELEMENT)) != null) {
					int idx = findSegmentPositionInBO (nextToken, type, 0);
					
					String firstToken = null; // = segment name of first,'type' attribute in the loop
					if ( idx < 0 ) 
					{
						break;
					}
					BusinessObjectInterface tmpbo = JavaConnectorUtil.createBusinessObject (type);                    
					if ( DEFAULT_VERB != null && DEFAULT_VERB.trim().length() > 0 ) 
					{
                        tmpbo.setVerb (DEFAULT_VERB);
                    }

                    // Walks the new object's attributes in order, with nextToken holding the
                    // segment that is next in the input.
                    int s = tmpbo.getAttrCount() - 1;
                    for (int i = 0; i < s; i++) {
                        CxObjectAttr at = tmpbo.getAttrDesc (i);
						
						String atText = at.getAppText();
						if (atText == null || atText.equals("")) {
							throw new Exception ("EDI datahandler :: readLoop() NULL apptext in attribute " + parent + at.getName());
						}
						String attrtypeName = at.getTypeName();
						Object ar[] = ConnectorUtil.scanf("name=%s", atText);
						int segIdPos = atText.indexOf("segid");
						String segName = ar[0].toString();
						// The first attribute's segment name marks the start of an iteration. A
						// later attribute declaring the same name ends this object after checking
						// that no required attributes remain empty.
						if (firstToken == null) {
							// new one else, read UNTIL firstToken hits!
							firstToken = segName;
						} else if (segName.equals (firstToken) == true) {
							// done here!  If a required attribute is left in the loop, then complain!
							if (ConnectorUtil.areAnyRequiredAttributesLeft(tmpbo, 0)) {
								throw new Exception ("Required attributes are not filled in loop '" + parent + at.getName() + "' after/at position " + 0 + ", no EDI available");
							}
							break;
						}
						
						// attribute keyed by segment id: prepare its container for the sub loop below
						if (segIdPos > -1) {
							// Only containers and lookup entries are prepared here; every branch
							// below requires segIdPos <= -1, so no segment is read for a segid
							// attribute in this pass.
							segIdFound = true;
							String segIdKey = ConnectorUtil.scanf("segid=%s", atText)[0].toString();
							CxObjectContainerInterface segIdContainer = JavaConnectorUtil.createContainer (attrtypeName);
							BusinessObjectInterface segIdBo = JavaConnectorUtil.createBusinessObject (attrtypeName);
							hmContainer.put(segIdKey, segIdContainer);
							hmBO.put(segIdKey, segIdBo);
							hmtypeContainer.put(attrtypeName, segIdContainer);
							hmSegId.put(segIdKey, segIdContainer);
							hmBOType.put(segIdKey, attrtypeName);
						}
						
						// A nested loop takes over the reader and returns when the next segment no
						// longer belongs to its type.
						if (atText.trim().toLowerCase().indexOf ("type=loop") > -1 && segIdPos <= -1) {
							Object _loop = readLoop (parent + attrName + ".", at, appData);
							tmpbo.setAttrValue (i, (CxObjectContainerInterface)_loop);
							} else if (segName.equals(nextToken) && segIdPos <= -1) {
							 
							// The same segment may repeat, and each repeat is read into this
							// attribute, as in readBO.
							Object res2 = readSegment (parent + attrName + ".", at, appData);
							tmpbo.setAttrValue (i, res2);
							if (at.isMultipleCard ()== true){
								nextToken = filterEscapes(peekNextToken(appData, SEPARATOR_ELEMENT));
								while (segName.equals(nextToken)) {
									res2 = readSegment(parent + attrName + ".", at, appData);
									tmpbo.setAttrValue (i, res2);
									nextToken = filterEscapes(peekNextToken (appData, SEPARATOR_ELEMENT));
								}
							}
						} else if (at.isRequiredAttr ()== true && i > 0 && segIdPos <= -1) {     
							// A required attribute other than the first must match the next
							// segment here. If the first attribute is required and missing, the
							// container built so far is returned and the current object is
							// dropped.
							throw new Exception ("Required attribute in loop '" + parent + attrName + "." + at.getName() + "' is missing from EDI doc.  " + 
							"Expecting  segment name '" + segName + "' but encountered '" + nextToken + "'");
						} else if (at.isRequiredAttr ()== true && i == 0 && segIdPos <= -1) {     
							//loop is not flled as the required attribute is first 
							return coci;
						} else if (nextToken.equals (firstToken) != true && findSegmentPositionInBO (nextToken, type, i)<0 && segIdPos <= -1) 
						{
							// (type) is probably another segment of this loop, not needed here
							break;
						}
						// Refreshed after every attribute so the next attribute is compared with
						// the segment actually next in the input.
						nextToken = peekNextToken(appData, SEPARATOR_ELEMENT);
						if (nextToken.equals(transactionTrailer)) 
						{
							// Looks past the trailer segment to capture segmentId and resets
							// afterwards, so the trailer stays unread for the caller.
							appData.mark (1000);
							ConnectorUtil.readNextToken (appData, SEPARATOR_SEGMENT, true);
							ConnectorUtil.readNextToken (appData, SEPARATOR_ELEMENT, true);
							segmentId = ConnectorUtil.readNextToken (appData, SEPARATOR_ELEMENT, true);
							appData.reset ();
						}
					} //for
				    // Second pass, run only when a segid attribute was seen: every following
				    // segment of this loop type is read into a sub-object chosen by its segment
				    // id.
				    if (segIdFound == true)
					{
						String nextTokens = null;
						int levelno = 1;
						
						while((nextTokens = peekNextToken(appData, SEPARATOR_ELEMENT)) != null)
						{								
							if (findSegmentPositionInBO (nextTokens, type, 0)<0) 
							{
								break;
							}
							// The id is read ahead and the reader reset, so the segment itself is
							// then read normally by readSegment.
							appData.mark (1000);
							String segIdName = null;
							if (x12DocFound)
							{
								// For the ST/SE format, the id is the first data element, e.g.
								// "KEY" in "ABC*KEY*...". The value is cut at the element
								// separator.
								ConnectorUtil.readNextToken (appData, SEPARATOR_ELEMENT, true);
								String tempSegName = ConnectorUtil.readNextToken (appData, SEPARATOR_ELEMENT, true);
								segIdName = tempSegName.substring(0,tempSegName.indexOf(SEPARATOR_ELEMENT));	
							}
							else if (edifactDocFound)
							{
								// For the UNA format, the id is the first component of the second
								// data element, e.g. "KEY" in "ABC+X+KEY:Z+...", with escapes
								// removed.
								ConnectorUtil.readNextToken (appData, SEPARATOR_ELEMENT, true);
								ConnectorUtil.readNextToken (appData, SEPARATOR_ELEMENT, true);
								String tempSegName = ConnectorUtil.readNextToken (appData, SEPARATOR_ELEMENT, true);
								String tempSegName2 = tempSegName.substring(0,tempSegName.indexOf(SEPARATOR_ELEMENT));	
								StringReader strReader2 = new StringReader (tempSegName2);
								segIdName = filterEscapes(readNextToken (strReader2, SEPARATOR_COMPOSIT));
							}
							appData.reset ();
						
							// The sub-object type comes from the segid value in hmBOType, so a
							// document id that was not declared in any apptext has no type.
							BusinessObjectInterface tmpboSub = JavaConnectorUtil.createBusinessObject ((String)hmBOType.get(segIdName));	
							tmpboSub.setVerb(DEFAULT_VERB);
							int lastIndex = tmpboSub.getAttrCount() -1;
						
							for (int i = 0; i < lastIndex; i++)
							{
								CxObjectAttr at = tmpboSub.getAttrDesc(i);
								String atText = at.getAppText();
								at.getTypeName();
								Object ar[] = ConnectorUtil.scanf("name=%s", atText);
								String segName = ar[0].toString();								
								// The flag is cleared before recursing so that the nested readLoop
								// starts its own segid detection.
								if(atText.trim().toLowerCase().indexOf("type=loop") > -1)
								{
									segIdFound = false;
									Object _loop = readLoop (parent + attrName + ".", at, appData);
									tmpboSub.setAttrValue (i, (CxObjectContainerInterface)_loop);
								}
								else if (segName.equals(nextTokens))
								{
									Object res2 = readSegment (parent + attrName + ".", at, appData);
									tmpboSub.setAttrValue(i, res2);
								}
								nextTokens = peekNextToken(appData, SEPARATOR_ELEMENT);
							}
							CxObjectContainerInterface tmpContainer = null;
						
							// Sub-objects are appended to the container for their id, which has
							// already been put into hmContainer in the first pass.
							tmpContainer = (CxObjectContainerInterface)hmContainer.get(segIdName);
							tmpContainer.insertBusinessObject(tmpboSub);
						}
						// Each segid attribute gets the container registered for its type, so two
						// segid attributes of the same type share one container.
						for (int i = 0; i < s; i++)
						{
							CxObjectAttr attr1 = tmpbo.getAttrDesc(i);
							String atText = attr1.getAppText();	
							String attrtypeName  =attr1.getTypeName();
							if (atText.indexOf("segid") > -1)
								tmpbo.setAttrValue(i, (CxObjectContainerInterface)hmtypeContainer.get(attrtypeName));
						}
						segIdFound = false;
					}
					// The object is added even when its walk ended early, as long as the loop did
					// not return.
					coci.insertBusinessObject (tmpbo);
				
				} //while				
				return coci;
			} else {
				throw new Exception ("EDI datahandler :: readLoop() called with attribute " + parent + attrName + ") whose " + 
				" apptext (" + attrText + ") doesn't have 'name=someName' specifier");
			}
        } else {
            throw new Exception ("EDI datahandler :: readLoop() : called with attr " + parent + attrName + ") whose " + 
			" apptext (" + attrText + ") doesn't have 'type=loop' specifier");
        } 
		
	} // readLoop 

    /**
     * Depth-first search: attributes with a "type=" apptext are searched inside their object
     * value, and others match on name=. The first match's value is returned, or null.
     */
    private Object findAttrbySegmentName (String segName, BusinessObjectInterface boi) throws Exception {
        Object ret = null;
        for (int i = 0; i < boi.getAttrCount()-1; i++) {
            String appText = boi.getAttrDesc(i).getAppText();
            if (appText != null) {
                if (appText.trim().toLowerCase().indexOf ("type=") > -1 && boi.getAttrDesc(i).isObjectType())
                 {                
                    ret = findAttrbySegmentName (segName, (BusinessObjectInterface) boi.getAttrValue (i));
                    if ( ret != null ) break;
                } else {
                    // try with current segment...
                    Object [] res = ConnectorUtil.scanf ("name=%s", appText);
                    if ( res == null || res.length != 1 || res[0] == null ) continue;
                    if ( res[0].toString().equals (segName)) {
                        // got it
                        ret = boi.getAttrValue (i);
                        break;
                    }                    
                }
            }
        }
        return ret;
	}


    /**
     * Gives the segment name an attribute stands for. For a typed object attribute it descends
     * into the value's first attribute; for example, a header whose first segment is "name=UNB"
     * gives "UNB". Any exception, such as a null child, yields an empty string.
     */
    private String getSegmentName (BusinessObjectInterface bo, int i) {

        try {
            String appText = bo.getAttrDesc(i).getAppText();
            if (appText == null) return "";
            if (appText.trim().toLowerCase().indexOf ("type=") > -1 && bo.getAttrDesc(i).isObjectType())
             {                
                appText = getSegmentName ((BusinessObjectInterface)bo.getAttrValue (i), 0);
            } else {
                Object [] res = ConnectorUtil.scanf ("name=%s", appText);
                if ( res == null || res.length != 1 || res[0] == null )
                     {
                    return "";
                }
                appText = res[0].toString();
            }            
            return appText;
        } catch ( Exception e ) {
            // no more segments...
            return "";
        }
       
    }

    public String getVersion() {

        // Version reported by this handler: 1.3.0.
        return new CxVersion (1,3, 0).toString();
    }

    // given a segvment name, find the index in the bo level, that matches
    private int findSegmentPositionInBO (String segName, String boType, int fromIndex) throws Exception {
        ArrayList al = null;

        // The list is built once per type under the class-wide lock and then reused by every
        // instance. Later changes to that type's definition are not picked up.
        synchronized (boSegmentList) {
            if (null == boSegmentList.get(boType)) {
                BusinessObjectInterface tmpbo = JavaConnectorUtil.createBusinessObject (boType);
                int s = tmpbo.getAttrCount();
                al = new ArrayList();
                for (int i = 0; i < s; i++) {
                    CxObjectAttr at = tmpbo.getAttrDesc (i);
                    String appText = at.getAppText();
                    // Attributes without type= contribute their name=, or an empty string when
                    // there is none, so list positions stay aligned with attribute indexes.
                    if (appText.toLowerCase().indexOf ("type=") < 0 ) {
                        Object [] res = ConnectorUtil.scanf ("name=%s", appText);
                        // keep the list's positions those of the attributes
                        if ( res == null || res.length != 1 || res[0] == null ) { al.add (""); continue; }
                        al.add (new String (res[0].toString()));
                        
                    } 
                    if (appText.toLowerCase().indexOf ("type=") >= 0 ) {
                        // Typed attributes need both name= and type= to scan. One that does not
                        // scan adds no entry.
                        Object [] res = ConnectorUtil.scanf ("name=%s;type=%s", appText);
                        if ( res == null || res.length != 2 || res[0] == null ) continue;
                        
                        al.add (new String (res[0].toString()));
                    }

                } // for
                boSegmentList.put (boType, al);
            }
        } // syncronized
        
        // now match
        al = (ArrayList)boSegmentList.get (boType);
        int s = al.size();
        // The search starts at fromIndex. readBO passes lastPos+1 so that a header segment is
        // matched only after the previous one.
        for (int i = fromIndex; i < s; i++) {
            if ( al.get(i).toString().equals(segName)) {
                return i;
            }
            
        }
        return -1;
    } // findSegmentPositionInBO

	/**
	 * Same lookup and same shared cache as findSegmentPositionInBO. When it builds a list itself,
	 * attributes without a name= are left out, so its indexes count only named attributes.
	 */
	private int findSegmentPositionInBO1 (Reader appData, String segName, String boType, int fromIndex) throws Exception {
        ArrayList al = null;

        synchronized (boSegmentList) {
            if (null == boSegmentList.get(boType)) {
                BusinessObjectInterface tmpbo = JavaConnectorUtil.createBusinessObject (boType);
                int s = tmpbo.getAttrCount();
                al = new ArrayList();
                for (int i = 0; i < s; i++) {
                    CxObjectAttr at = tmpbo.getAttrDesc (i);
                    String appText = at.getAppText();
                    if (appText.toLowerCase().indexOf ("type=") < 0 ) {
                        Object [] res = ConnectorUtil.scanf ("name=%s", appText);
                        if ( res == null || res.length != 1 || res[0] == null ) continue;
                        al.add (new String (res[0].toString()));
                        
                    } 
                    if (appText.toLowerCase().indexOf ("type=") >= 0 ) {
                        Object [] res = ConnectorUtil.scanf ("name=%s;type=%s", appText);
                        if ( res == null || res.length != 2 || res[0] == null ) continue;
                        
                        al.add (new String (res[0].toString()));
                    }
					
                } // for
                boSegmentList.put (boType, al);
            }
        } // syncronized
        
        // now match
        al = (ArrayList)boSegmentList.get (boType);
        int s = al.size();
        for (int i = fromIndex; i < s; i++) {
            if ( segName.equals(al.get(i).toString())) {
                return i;
            }
            
        }
        return -1;
    } // findSegmentPositionInBO1

    /* given an element for, like cs=SEGMENT+3[+2], return the value of that attribute from the bo,
     * filling it with defaultValue when blank.
     * boi is used to find 'SEGMENT' attribute from bo...
     */
    private String parsePositionalAttribute (String def, BusinessObjectInterface boi, String defaultValue) throws Exception 
    {
        
        // For "cs=SEGMENT+3+2", the values are the segment name, a 1-based element position and an
        // optional 1-based composite position.
        Object[] res = ConnectorUtil.scanf ("=%s+%i+%i", def);
        if (res.length < 2 || res[0] == null || res[1] == null)
        {
            throw new Exception 
		    ("Invalid configuration: Can not parse the equation '" + def);
        }

        // The segment is looked up in the business object's current values. A segment that is
        // absent or unfilled means the configuration cannot be applied.
        BusinessObjectInterface resBO = (BusinessObjectInterface)findAttrbySegmentName (res[0].toString(), boi);
        if ( resBO == null ) { // component is not found in BO !
            throw new CW_BOFormatException ("Invalid configuration: " + res[0].toString() + " segment in not found in the BusinessObject " + boi.getName());
        }


        // A position of 0 becomes -1 and is rejected, as is a position that fails to parse.
        int position = ConnectorUtil.parseInt (res[1], -1);
        position = position - 1; // IT is 0 based in BO
        if ( position == -1) {
            throw new Exception ("invalid position in '" + def + "'");             
        }

        // composite part
        if (res[2] != null) 
        {
            int composit = -1;
            composit = ConnectorUtil.parseInt (res[2], -1);
            composit = composit -1;
            if ( composit == -1) 
            {
                throw new Exception ("invalid position in '" + def + "'");             
            }
            // first check if this another object, since we are looking for composit...
            if ( ! resBO.getAttrDesc (position).isObjectType() )
            {
                throw new Exception ("Second invalid position in '" + def + "' is invalid");                     
            }
            // The element holding the composite must be filled. Only the component inside it gets
            // the default when blank.
            if ( resBO.isBlank (position) || resBO.isIgnore (position)) 
            {
                throw new CW_BOFormatException ("Error while parsing '" + def + "': attribute '" + res[0].toString() + "' is not populated. ");
            }
            resBO = (BusinessObjectInterface) resBO.getAttrValue (position);
            if ( resBO.isBlank (composit) || resBO.isIgnore (composit))
            {
                resBO.setAttrValue (composit, defaultValue);
            }

            return (String)resBO.getAttrValue(composit);
        } 
        // fill a blank attribute with the default value
        if ( resBO.isBlank (position) || resBO.isIgnore (position))
        {
            // Writing the default into the object means the separator actually used also appears
            // in the written segment.
            resBO.setAttrValue (position, defaultValue);
        }

        return (String)resBO.getAttrValue (position);
    }
	
	/**
	 * Finds the named segment in the document ahead of the current position, then returns an
	 * element, or a component of one, without consuming anything. Example: "tid=ABC+1" on
	 * "ABC+P1+P2" gives "P1", because position 0 is the segment name.
	 */
	private String parsePositionalAttribute (String def, String attrName, Reader appData) throws Exception {
		Object []res = null;
		Object segVal = null;
		if ( attrName.equals("version") ) {
			// The version pattern has an extra text field, so its results come back in a different
			// layout from the other tokens.
			res = ConnectorUtil.scanf ("=%s+%s+%i+%i", def);
		} else {
			res = ConnectorUtil.scanf ("=%s+%i+%i", def);
		}
        if (res.length < 2 || res[0] == null || res[1] == null) 
        {
            throw new Exception ("Can not determine attr '" + attrName + "' from equation '" + def + "'." +
			"  make sure you have a '" + attrName + "=<segmentname>+<position> [+<position>]' in MO");
        } else {
			// scan for segment
			int pos = ConnectorUtil.parseInt (res[1], -1);
            // An unparseable position turns into -1 and is rejected. Position 0 would return the
            // segment name itself.
            if ( pos == -1) {
                throw new Exception ("invalid position in '" + attrName + "=<segmentName>+<position>");             
            }
			String tmpToken = null;
			String tempToken = null;
			// Scanning for the segment reads whole segments forward. The mark lets reset return to
			// the current position afterwards.
			appData.mark(Integer.MAX_VALUE);
			while ( (tmpToken = readNextToken (appData, SEPARATOR_SEGMENT)) != null) 
            {
				// Matching is by prefix, so a name like "UN" matches the first segment starting
				// with those letters.
				if ( ! tmpToken.startsWith (res[0].toString().trim())) {
					// not found
				} else {
					// found here at index i
					break;
				}				
			} // while
			// Nothing is consumed: the next reader operation starts where this method was called.
			appData.reset();				
			segVal = tmpToken;
            if (segVal == null) {
                throw new Exception ("Can not determine attribute '" + attrName + "'." + 
				                     "  segment named '" + res[0].toString() + "' doesn't exist in EDI doc");
            }
			
			StringReader strReader = new StringReader ((String)segVal);
			int i = 0;
			// Skips pos element tokens. Escapes are not handled and the value is not unescaped.
			for (i = 0; i < pos; i+=1) 
			{
				ConnectorUtil.readNextToken (strReader, SEPARATOR_ELEMENT);
			}
			// Peeks the element. When no element separator follows, as for the last element, the
			// remaining text is taken.
			tmpToken = ConnectorUtil.peekNextToken (strReader, SEPARATOR_ELEMENT, false);
            if ( tmpToken == null ) {
				tmpToken = ConnectorUtil.readNextToken (strReader);
            }
			if ( tmpToken == null ) {
				throw new Exception ("seg '" + (String)segVal + "' doesn't have " + pos + " number of tokens");
			}
			else if (res.length == 3 && res[2] != null) 
            {								
				// second position

				int composit = 1;
                // The repeat index is fixed at 1, so only the first repeat of the element is used.
                if ( composit == -1) 
                {
                    throw new Exception ("invalid composit in '" + attrName + "=<segmentName>+<position>+<composit>+<offset>");             
                }

				strReader = new StringReader (tmpToken);

                for (i = 0; i < composit; i+=1) 
				{
                    // If the element has no repeats, the whole element is used.
                    tempToken = ConnectorUtil.readNextToken (strReader, SEPARATOR_REPEAT);
                    if ( tempToken == null ) 
   					{
						tempToken = tmpToken;
                    }										
				}			       

                // The third number is the 1-based component. For example, "duns=ABC+2+1" on
                // "ABC+P1+D1:Z" gives "D1".
                int offset = ConnectorUtil.parseInt (res[2], -1);
                if ( offset == -1) 
                {
                    throw new Exception ("invalid offset in '" + attrName + "=<segmentName>+<position>+<composit>+<offset>");             
                }
				strReader = new StringReader (tempToken);
				Object sTmpToken = null;
				// Skips offset-1 components, then peeks or reads the component at that offset.
				for (i = 0; i < offset-1; i+=1) {
					ConnectorUtil.readNextToken (strReader, SEPARATOR_COMPOSIT);
				}	
				sTmpToken = ConnectorUtil.peekNextToken (strReader, SEPARATOR_COMPOSIT, false);
            	if ( sTmpToken == null ) {
                    sTmpToken = ConnectorUtil.readNextToken (strReader);
            	}
				if ( sTmpToken == null ) 
				{
					throw new Exception ("seg '" + (String)segVal + "' doesn't have " + pos + " number of tokens");
				}
                
                return sTmpToken.toString();
			}
			else 
			{
				// Return the peek point.
				return tmpToken.toString();
			}

		}
    }

    // read next token from reader, 'terminated' by 'separator'
    public String readNextToken (Reader buffer, String separator) throws Exception {
	// if token last char is release then the separator will not be consider as part of token. 
        StringBuffer sTmp = new StringBuffer ();
        // Builds a token up to the next unescaped separator. Example with '?' and '+': "A?+B+C"
        // first gives the piece "A?+", which ends in a lone '?', so reading continues and returns
        // "A?+B". "A??+B" stops at "A??" because the release is itself escaped. A null separator
        // reads to the end.
        String tmp = null;
        int nextSeparatorLength = 0;
		int count = 0;
		char ch;
		
        if ( separator != null ) {
            nextSeparatorLength = separator.length();
        }

        while ((tmp = ConnectorUtil.readNextToken (buffer, separator, true)) != null) 
        {
			boolean lastCharAsRel = false;
            int tempTokenLength = tmp.length();
            // The separator is removed only if the piece ends with it; a final piece at end of
            // input is taken as is.
            if ( separator != null && tmp.endsWith ("" + separator)) 
            {
                tempTokenLength = tempTokenLength - nextSeparatorLength;
            }
			count = 0;
			// lastCharAsRel ends true only when the text before the separator ends in an odd run
			// of release characters, which means the separator is escaped.
			while( count <  tempTokenLength)
			{
				ch = tmp.charAt(count++);
				if(ch == RELEASE_CHAR && lastCharAsRel == true)
				{
					lastCharAsRel = false;
					continue;
				} else if (ch == RELEASE_CHAR && lastCharAsRel == false) {
					lastCharAsRel = true;
					continue;
				}
				lastCharAsRel = false;
			}
			// An escaped separator is kept in the token, still with its release character, and
			// reading goes on to the next piece.
			if(lastCharAsRel == true)
			{
				sTmp.append(tmp);
			} else {
				sTmp.append(tmp.substring(0, tempTokenLength));
				break;	 
			}
        }
		// An empty result, such as an empty element between two separators or end of input, is
		// returned as null instead of "".
		if (sTmp.length() == 0) {
			return null;
		}
		return sTmp.toString();
    }
	// read next token from reader. But not discarding it from reader
    String peekNextToken (Reader buffer, String separator) throws Exception {
        String tmp = null;
        
        // A reader keeps a single mark, so this replaces any mark the caller set. Reset may fail
        // if a token runs past 500 characters.
        buffer.mark(500);
        tmp = readNextToken (buffer, separator);
        buffer.reset();
        return tmp;
    }
    
    // escape separators and release char in input strings..
    public String insertEscapes (String s) throws Exception {
        
        if ( s == null ) return null;

        int l = s.length();
        
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < l; i++)
        {
            // Only the first character of each separator is compared. With "\r\n" as segment
            // separator, only '\r' is escaped. Example: "A+B?" becomes "A?+B??".
            char chTmp = s.charAt(i);
            if ( chTmp == SEPARATOR_ELEMENT.charAt(0) ||
                    chTmp == SEPARATOR_SEGMENT.charAt(0) || 
                    chTmp == SEPARATOR_COMPOSIT.charAt(0) ||
                    chTmp == SEPARATOR_REPEAT.charAt(0) ||
                    chTmp == RELEASE_CHAR )
            {    
                sb.append (RELEASE_CHAR);
            }
            sb.append (chTmp);
        }
        return sb.toString();
    }
    
    // filter out the escapes from the string that this method receives
    public String filterEscapes (String s) throws Exception {
        
        // Reverses insertEscapes: "A?+B??" becomes "A+B?". A release followed by any other
        // character throws, e.g. "?x".
        if ( s == null ) return null;
        int l = s.length();
        
        boolean bEscape = false;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < l; i++)
        {
            char chTmp = s.charAt(i);
            if ( bEscape == true && 
                 (chTmp == SEPARATOR_ELEMENT.charAt(0) ||
                  chTmp == SEPARATOR_SEGMENT.charAt(0) || 
				 chTmp == SEPARATOR_REPEAT.charAt(0) || 
                  chTmp == SEPARATOR_COMPOSIT.charAt(0) ||
                  chTmp == RELEASE_CHAR) ) {
                bEscape = false;
                sb.append (chTmp);
            } else if ( bEscape == false && chTmp == RELEASE_CHAR ) {
                // The release character itself is dropped; only the escaped character after it is
                // kept.
                bEscape = true;                
            } else if ( bEscape ) {
                throw new Exception ("Edi datahandler::filterEscapes () : encountered a charector ?(" + chTmp + ") that can not be escaped");
            } else {
                sb.append (chTmp);
            }
        }
        // A release as the last character has nothing to escape and is kept literally, so "AB?"
        // stays "AB?".
        if (bEscape)
        {
            // '?' is last char of s:((
            sb.append ( s.substring(l - 1));
        }
        return sb.toString();        
    }
}
