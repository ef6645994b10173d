/*
 * Converts between SWIFT message text and business objects in both directions, using per-attribute
 * match rules that the retriever builds from application text. On output, getStringFromBO treats
 * each top-level attribute as a block and writes it as size-delimited, bracket-delimited or
 * tag-by-tag text, with the tag-by-tag path running through printBO, printFieldObj, printTagBO and
 * collectData. On input, getBO creates a parser and parses the header blocks, then populateBO
 * fills the block attributes. Tag blocks are matched field by field in populateSequence and
 * processChild, which share a one-field lookahead in cur. Both parser and cur are instance fields
 * that each getBO call replaces, so overlapping calls on one instance would share that state.
 */
package com.valredor.DataHandlers.swift;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.swift.AppTextCache.ASIRetriever;
import com.valredor.DataHandlers.swift.AppTextCache.AppSpecInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;

public class SwiftDataHandler extends DataHandler {	
	/**
	 * Each getBO call replaces this parser, and the populate methods read fields from it, so they
	 * only work after a getBO call has created it and parsed the header blocks.
	 */
	private SWIFTParser parser = null;
	/**
	 * Marker in a top-level object's application text; the text after it names an attribute that
	 * output skips.
	 */
	static final String MOCONFIG = "cw_mo_conn="; 
	static final int MOCONFIG_LEN = MOCONFIG.length();
	/**
	 * Attribute names looked up in tag objects; CR_LF is instead the token that application text
	 * uses to name a SWIFT line break as a delimiter.
	 */
	static final String LETTER = "Letter";
	static final String DATA = "Data";
	static final String DATAFIELD = "DataField";
	static final String QUALIFIER = "Qualifier";
	static final String IC = "IC";
	static final String CR_LF = "CrLf";
	/**
	 * Lookahead during parsing: the next field not yet consumed, shared by populateSequence and
	 * processChild so that a field read by one is seen by the other.
	 */
	private Field cur = null;

	//Attribute Info class name
	static final String ATTRIBUTE_INFO_CLASS = "com.valredor.DataHandlers.swift.AttrMatchRule";	
	/**
	 * Supplies the match rule for each attribute index of a business object, looked up by the
	 * object's name.
	 */
	private final ASIRetriever asiRet = ASIRetriever.getRetriever(null, ATTRIBUTE_INFO_CLASS);

	/**
	 * Writes one tag as a colon, the number, an optional letter and a colon, then an optional
	 * qualifier between a colon and a slash, the issuer code with a trailing slash, and the data;
	 * number 20, letter C, qualifier SEME, an ignored issuer code and data REF give :20C::SEME/REF
	 * followed by the line break.
	 */
	private void printTagBO (StringBuffer dataBuff, AttrMatchRule ai, BusinessObjectInterface bo) throws Exception {
		dataBuff.append(":");
		// get tag number
		dataBuff.append(ai.number);
		
		// get letter
		int type = bo.getAttributeIndex(LETTER);
		if (!bo.isBlank(type) && !bo.isIgnore(type)) {
			dataBuff.append((String)bo.getAttrValue(type));
		}
		dataBuff.append(':');
		//
		// Then the qualifier if there is one
		//
		type = bo.getAttributeIndex(QUALIFIER);
		if (!bo.isBlank(type) && !bo.isIgnore(type)) {
			dataBuff.append(':');
			dataBuff.append((String)bo.getAttrValue(type));			
			dataBuff.append('/');
		}
		//
		// Then the Issuer Code if there is one
		//
		type = bo.getAttributeIndex(IC);
		if (!bo.isIgnore(type)) {
		  dataBuff.append((String)bo.getAttrValue(type));
		  dataBuff.append('/');
		}
		
		// Data-field rules build the data from the DataField sub-object instead of the single Data
		// attribute.
		if (!ai.isDataField) {
		  // Finally, print Data
		  type = bo.getAttributeIndex(DATA);
		  if (!bo.isBlank(type) && !bo.isIgnore(type)) {
		  	dataBuff.append(SWIFTCrLf.convertStringToSWIFTString ((String)bo.getAttrValue(type)));		  					
			dataBuff.append(SWIFTCrLf.getSWIFTRepresentation());
		  }
		}
		else {
		   	dataBuff.append(collectData(ai, bo).toString());
		}
			
		// finally, check to see if we need to add Cr/Lf
		if (dataBuff.length() > (SWIFTCrLf.getSWIFTRepresentation().length())) {
			if (!(dataBuff.substring(dataBuff.length()-SWIFTCrLf.getSWIFTRepresentation().length())).equals(SWIFTCrLf.getSWIFTRepresentation())) {
				dataBuff.append(SWIFTCrLf.getSWIFTRepresentation());				
			}
		}		
	}
	
	/**
	 * Rebuilds a tag's data from the subfield attributes of the option object inside DataField,
	 * using each subfield's format and delimiter from its application text; returns an empty
	 * buffer when DataField is missing.
	 */
	private StringBuffer collectData (AttrMatchRule ai, BusinessObjectInterface bo) throws Exception {
		StringBuffer dataBuff = new StringBuffer();
		BusinessObjectInterface tmpBo = null;
		BusinessObjectInterface dataFieldBO = null;

		String letter = null;
		boolean isQualifier = false;
			
		int index = bo.getAttributeIndex(LETTER);
		if (!bo.isBlank(index) && !bo.isIgnore(index)){
		  letter = (String)bo.getAttrValue(index);
		}
		index = bo.getAttributeIndex(QUALIFIER);
		if (!bo.isBlank(index) && !bo.isIgnore(index)){
		  isQualifier = true;
		}
		// Names the option attribute to read under DataField, for example Swift_22_F.
		String currBO = constructCurrOpt(ai.number, letter).toString();	
	
		dataFieldBO = (BusinessObjectInterface)bo.getAttribute(DATAFIELD);
		if (dataFieldBO == null) {
			JavaConnectorUtil.logMsg("Error in getting " + DATAFIELD + " attribute of " + bo.getName() + " BusObj.");
			return dataBuff;
		} else {
			tmpBo = (BusinessObjectInterface)dataFieldBO.getAttribute(currBO);
		}
			
		String currFormat = null;
		String currDelim = null;
		//Begin loop Tag Data object
		for (index = 0; index < (tmpBo.getAttrCount()-1); index++) {
			
			// The last attribute is never visited, here or in the other attribute loops that stop
			// at count minus one.
			currFormat = getFormat(tmpBo.getAttrDesc(index).getAppText());
			// Swift_Tag_Union_16_Opt_R and Swift_Tag_Union_16_Opt_S are written from the rule content as is
			if (((tmpBo.getName()).equalsIgnoreCase("Swift_Tag_Union_16_Opt_R")) || ((tmpBo.getName()).equalsIgnoreCase("Swift_Tag_Union_16_Opt_S"))){
				dataBuff.append(ai.content);
				return dataBuff;
			}
			// Delimiter following the subfield, e.g.
            //field name='Tag_Union_18_Commad'
            //application_text='Len = *; Delim = ","'
			//
			currDelim = getDelim(tmpBo.getAttrDesc(index).getAppText());
			
			if (tmpBo.isBlank(index) || tmpBo.isIgnore(index)) {
				// An empty [N] subfield after a qualifier keeps its leading "/",
				// and an empty optional subfield keeps its "/" separator
				if ((currFormat.equals("[N]") && isQualifier && index == 0) || (currDelim != null && currDelim.equals("/"))) {
					dataBuff.append("/");
				}
			}
			else {
				String tmpStr = (String)tmpBo.getAttrValue(index); 
				// Formats containing * are free text whose line breaks are converted to the SWIFT
				// representation.
				if (currFormat.indexOf("*") != -1) { 
					tmpStr = SWIFTCrLf.convertStringToSWIFTString (tmpStr);
				}

				// The first subfield after a qualifier needs a leading slash; an optional format
				// gets it only as [N], and a mandatory one gets it always, except in option 95R.
				if (currFormat.startsWith("[") && currFormat.endsWith("]")) {
					// if a format starts with "/" then add "/" in front of the returned String
					if (currFormat.indexOf("/") == 1)
						tmpStr = "/" + tmpStr;
					if (currFormat.equals("[N]") && isQualifier && index == 0)
						tmpStr = "/" + tmpStr;
				} else {
					if (index == 0 && isQualifier && !(tmpBo.getName()).equalsIgnoreCase("Swift_Tag_Union_95_Opt_R")) {
						tmpStr = "/" + tmpStr;				
					}
				}
				dataBuff.append(tmpStr);				  
			}

			// The delimiter follows any written subfield; a CrLf delimiter is also written after a
			// blank subfield once the buffer holds data, so the line structure is kept.
			if ( (currDelim != null) ) {
				if (currDelim.equals(CR_LF)){
					currDelim = SWIFTCrLf.getSWIFTRepresentation();
                }
				if (!(tmpBo.isBlank(index) || tmpBo.isIgnore(index)) || ((currDelim.equals(SWIFTCrLf.getSWIFTRepresentation())) && (dataBuff.length() > 0))) {
					dataBuff.append(currDelim);
				}
            } 
		}//End loop Tag Data object
		return dataBuff;
	}

	/**
	 * A String attribute is written whole as one tag line and needs a rule with exactly one
	 * letter; an object attribute goes through printTagBO once for each contained object.
	 */
	private void printFieldObj(StringBuffer buff, 
							   CxObjectAttr type, Object tmpBo, AttrMatchRule ai) throws Exception {
		
		CxObjectAttr tmpType = type;
		BusinessObjectInterface child = null;

		if (!tmpType.isObjectType()) {
			buff.append(":"); 
			buff.append(ai.number);
			if (ai.letter.size() != 1)
				throw new Exception("Invalid attribute definition: " + type.getAppText());
			buff.append((String)ai.letter.firstElement());			
			buff.append(":");
			buff.append((String)tmpBo);
			buff.append(SWIFTCrLf.getSWIFTRepresentation());
		}
		else {//Sub Businfo
			if (tmpType.isMultipleCard()) {//its multiple card						
				CxObjectContainerInterface container = (CxObjectContainerInterface)tmpBo;
				for(int i = 0; i < container.getObjectCount(); i++){
					child = container.getBusinessObject(i);
					printTagBO(buff, ai, child);
				}
			}
			else {
				child = (BusinessObjectInterface)tmpBo;
				printTagBO(buff, ai, child);
			}
		}
	  	return;
	}

	/**
	 * Recursively writes each non-blank attribute: attributes without application text are
	 * grouping objects whose contents are written in order, and attributes with it are tags
	 * written from the rule at the same index.
	 */
	private void printBO(StringBuffer buff, BusinessObjectInterface boi)throws Exception{
		AppSpecInfo asi = asiRet.retrieve(boi.getName());
		for (int index=0; index < (boi.getAttrCount()-1); index++) {
			if (boi.isBlank(index) || boi.isIgnore(index))
				continue; //Ignore Blank fields

			CxObjectAttr type = boi.getAttrDesc(index);
			String appText = type.getAppText();
			if (appText == null || appText.equals("")) {				
				if (type.isMultipleCard()) {//its multiple card		
					CxObjectContainerInterface container = (CxObjectContainerInterface)boi.getAttrValue(index);
						for(int i = 0; i < container.getObjectCount(); i++){
							BusinessObjectInterface child = container.getBusinessObject(i);
							printBO(buff, child);
						}
				} else if (type.isObjectType()) {//its a sub busobj
					BusinessObjectInterface child = (BusinessObjectInterface)boi.getAttrValue(index);
					printBO(buff, child);
				} else {
			        JavaConnectorUtil.logMsg("Warning: App Spec Info is not specified for " + type.getName() + " Attribute of " + boi.getName() + " BusObj.  Will ignore Attribute.");
				}
			} else {//parse AppTextCache
				AttrMatchRule ai = (AttrMatchRule)asi.getAttributeInfo(index);
				printFieldObj(buff, type, boi.getAttrValue(index), ai);
			}				
		}

	}
	
	/**
	 * Returns the index of the attribute named by the text after cw_mo_conn= in the object's
	 * application text, or -1 when the marker is absent or the lookup throws; for
	 * cw_mo_conn=MO_Cfg it looks up MO_Cfg, and any text after the name is taken as part of it.
	 */
	private int getMOConfigIndex (BusinessObjectInterface bo) {
		int attrIndex = -1;
		String moAppText = bo.getAppText();
		int type = moAppText.indexOf(MOCONFIG);
		if (type == -1)
		  return attrIndex;

		String boAttribute = moAppText.substring(type + MOCONFIG_LEN);
		try {
	      	 attrIndex = bo.getAttributeIndex(boAttribute);
		} catch (Exception e) {
			  JavaConnectorUtil.logMsg("Error in getting attribute index of " + boAttribute + " attribute of " + bo.getName() + " BusinessObjectInterface: " + e);
		}
		return attrIndex;
	}
	
	/**
	 * Each top-level attribute is one block; attributes with no rule, a block below 1 or parse -1
	 * are skipped. Parse 3 writes a String attribute as {value}, parse 1 and 2 go to the size- and
	 * bracket-delimited writers, and any other parse value writes the block tag by tag.
	 */
	public String getStringFromBO(BusinessObjectInterface boi, Object dh) throws Exception {		
		// initial check
		traceWrite("getStringFromBO: " + boi.getName(), 4);			
		String useDefaults = getOption("UseDefaults");
		// Defaults are applied only when the UseDefaults option is exactly true.
		if (useDefaults != null && useDefaults.equals("true")) {
			traceWrite("Setting defaults..", 3);
			boi.setDefaultAttrValues();
		}
		StringBuffer buff = new StringBuffer(500);
	  	BusinessObjectInterface child = null; 

		AppSpecInfo asi = asiRet.retrieve(boi.getName());
		int moConfigIndex = getMOConfigIndex(boi);
		for (int index=0; index < (boi.getAttrCount()-1); index++) {
			// The MO configuration attribute is skipped, so it is never written into the message.
			if ( (index == moConfigIndex) ||
					  boi.isIgnore(index) ||
					  boi.isBlank(index))
					continue; //Ignore Blank  MO_ configuration fields

			CxObjectAttr type = boi.getAttrDesc(index);
			
			AttrMatchRule ai = (AttrMatchRule)asi.getAttributeInfo(index);
			if ( ai == null || ai.block < 1 || ai.parse == -1)
				continue;//The attribute does not have any data or configured to be ignored!

			
			if (!type.isObjectType()) {	//Not Object type		
				if (ai.parse == 3) {//String
					buff.append('{');
	    		  	buff.append((String)boi.getAttrValue(index));
	    		  	buff.append('}');
				} else {//If data retrieved from string attribute and can't match it
					throw new Exception("Invalid BO Attribute ");
				}
			}
			else {//Sub Businfo
				// Top-level block attributes must hold a single object.
				if (type.isMultipleCard()) {//its multiple card						
					throw new Exception("Invalid BO Attribute:  Multiple Card is not supported on TLO!");					
				}
				child = (BusinessObjectInterface)boi.getAttrValue(index);
				if (ai.parse == 1)//size delimited
					printSizeDelim(child, buff);
				else if (ai.parse == 2)//bracket delimited
					printBraketDelim(child, buff, ai.block);
				else { //parse="yes"				
					// For block 4 this gives {4:, a line break, the tag lines from printBO, then
					// -}.
					buff.append('{');
					buff.append(ai.block);
					buff.append(":").append(SWIFTCrLf.getSWIFTRepresentation());
					printBO(buff, child);				
					buff.append('-');				  				
					buff.append('}');
				}
			}			
		}
		
		String outData = buff.toString();
		// A platform line separator is appended after the last block.
		outData += System.getProperty("line.separator");
		return outData;
	}

	/**
	 * Concatenates non-blank values inside braces with no separators, so field lengths alone carry
	 * the structure; values F and 01 give {F01}.
	 */
	protected void printSizeDelim (BusinessObjectInterface boi, StringBuffer buff) throws Exception{
		buff.append('{');
		for (int index=0; index < (boi.getAttrCount()-1); index++) {
			if ( boi.isIgnore(index) ||
			  boi.isBlank(index)
			  )
			  continue ; //Ignore Blank SIZE_DELIM configuration fields				 

			 buff.append((String)boi.getAttrValue(index));
		}
		buff.append('}');			
	}

	/**
	 * Writes each non-blank attribute as {number:value} inside {block:...}; block 3 with tag 108
	 * holding REF gives {3:{108:REF}}.
	 */
	protected void printBraketDelim (BusinessObjectInterface boi, 
									 StringBuffer buff, 
									 int block) throws Exception{
		AttrMatchRule ai = null;
		AppSpecInfo asi = asiRet.retrieve(boi.getName());

		buff.append('{');
		buff.append(block);
		buff.append(':');
		for (int index=0; index < (boi.getAttrCount()-1); index++) {
			if ( boi.isIgnore(index) ||
			  boi.isBlank(index))
			  continue ; //Ignore Blank fields


			ai = (AttrMatchRule)asi.getAttributeInfo(index);
			buff.append('{');
			buff.append(ai.number);
			buff.append(':');			
			buff.append((String)boi.getAttrValue(index));				  				
			buff.append('}');
		}
		buff.append('}');		
	}
	
	/**
	 * The string is encoded with the platform default charset, and the second argument is not
	 * passed on.
	 */
	public InputStream getStreamFromBO(BusinessObjectInterface boi, Object dh) throws Exception {
		String sData = getStringFromBO (boi, null);	                                
	    return new ByteArrayInputStream(sData.getBytes());
	}

	/**
	 * Fills an object the caller supplies; the header blocks must be parsed before populateBO
	 * reads any block.
	 */
	public void getBO(Reader inReader, BusinessObjectInterface boi, Object arg2) throws Exception {
		parser = new SWIFTParser(inReader);
		parser.parseHeaderBlocks();
		populateBO(boi);
	}
	
	/**
	 * Same as the other getBO, except the object is created under the name getBOName derives from
	 * the header blocks.
	 */
	public BusinessObjectInterface getBO(Reader inReader, Object dh) throws Exception {
		
		//for debugging.
		traceWrite("Entering getBO", 5);
	  	
	  	BusinessObjectInterface retBo = null;
	  	BusinessObjectInterface child = null;
	  	String boName = null;
		
		parser = new SWIFTParser(inReader);
		parser.parseHeaderBlocks();
		
		boName = getBOName(parser);
		
	    //create business object!
	  	
	  	JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + boName);
	  	retBo = JavaConnectorUtil.createBusinessObject(boName);
		populateBO(retBo);
		return retBo;
	}

	/**
	 * Fills a business object from the parsed message.
	 */
	protected void populateBO(BusinessObjectInterface retBo) throws Exception {
	  	BusinessObjectInterface child = null;
		// The verb comes from the DefaultVerb option.
		retBo.setVerb(getOption("DefaultVerb"));
	  	
	    AppSpecInfo asi = asiRet.retrieve(retBo.getName());
		for (int index=0; index < (retBo.getAttrCount()-1); index++) {
			CxObjectAttr type = retBo.getAttrDesc(index);
			AttrMatchRule ai = (AttrMatchRule)asi.getAttributeInfo(index);
			// Unlike output, which skips blocks below 1, input accepts block 0 and skips only
			// negative blocks or parse -1.
			if ( ai == null || ai.block < 0 || ai.parse == -1)
				continue;//The attribute does not have any data or configured to be ignored!

			if (!type.isObjectType()) {	//Not Object type		
				if (ai.parse == 3) {//String
					retBo.setAttrValue(index, parser.getBlockData(ai.block));
				} else {//If data retrieved from string attribute and can't match it
					throw new Exception("Invalid BO Attribute: " + type.getName());
				}
			} else {//Child Business Object
				JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + type.getTypeName());
				child = JavaConnectorUtil.createBusinessObject(type.getTypeName());
				// The parser is pointed at the rule's block before any field of the child is read.
				parser.setCurrentBlockToParse(ai.block, ai.parse);
				if (ai.parse == 1) {//size delimited
					String s = populateSizeDelim(child, parser);
					// Any data left after the fixed fields makes the block an error.
					if (s == null || s.equals("")) {
						retBo.setAttrValue(index, child);
					} else {
						throw new Exception("Unparsed data is " + s);
					}
				} else {// (ai.parse == parse="yes")
					// This branch handles every parse value except 1; parse 3 on an object
					// attribute is rejected here.
					if (ai.parse == 3 && type.isObjectType())
						throw new Exception("Invalid BO Attribute: " + type.getName() + " parse=no can be set on Strind attribute ONLY!");
						
					// Starting at -1 with no field makes populateSequence begin at attribute 0 and
					// read the first field itself; a non-null result is a field that no attribute
					// matched.
					Field unMatchedField = populateSequence(child, -1, null);				
					if (unMatchedField != null) {
						traceWrite("Unmatched field: " + unMatchedField.dump(), 0);
					  	throw new Exception("Invalid BO definition.  Unmatched Field is: " + unMatchedField.dump());
					} else {
						retBo.setAttrValue(index, child);	
					}
				}
			}
		}

		traceWrite("Leaving getBO", 5);
	}
	
	/**
	 * populate attributes for BO that has size delimited fields
	 * @param child
	 * @param parser
	 * @return the data left unparsed
	 * @throws Exception
	 */
	protected String populateSizeDelim(BusinessObjectInterface child, 
									 SWIFTParser parser) throws Exception{
		// Each attribute takes the next field, cut to its maximum length; reading stops when the
		// parser returns null, leaving the later attributes unset.
		String validField = null;
		for (int index=0; index < (child.getAttrCount()-1); index++) {
			String crNumber = (String)child.getAttrValue(0);
			String tagVal = (String)child.getAttrValue(1);
			if(tagVal!=null){
			// When attribute 0 is 2: and attribute 1 is I, the step at index 3 jumps to 8, so
			// attributes 3 to 7 stay unset.
			if(crNumber.equalsIgnoreCase("2:")&&tagVal.equalsIgnoreCase("I")){
				
				if(index==3){
					index+=5;
				}
			}
			}
					
			validField = parser.getNextField(child.getAttrDesc(index).getMaxLength());
			if (validField == null)
			  	break;
			child.setAttrValue(index, validField);
		}
		// A length of -1 asks for whatever remains, which the caller treats as unparsed data.
		validField = parser.getNextField(-1);
		
		return validField;
			
	}	
	
	/*
	 * tag = "3", letter = "C", qualifier = "ZYZ", IC="/ABCD/"
	 *  - this method returns the tag BO for an object attribute, or the field data for a String attribute
	 */
	protected Object populateTagBO(CxObjectAttr field, Field fd) throws Exception{
		// For an object attribute, builds a tag object from the field's letter, qualifier and
		// issuer code, then either copies the data into Data or splits it into DataField subfields
		// as the attribute's rule says; a String attribute just gets the data text.
		BusinessObjectInterface bo = null;
		
		if (field.isObjectType()){
			JavaConnectorUtil.traceWrite(5, "Creating BusObj:" + field.getTypeName());
			bo = JavaConnectorUtil.createBusinessObject(field.getTypeName());
						
			int index = 0;
			
			if (fd.letter != null) {
				  index = bo.getAttributeIndex(LETTER);
				  bo.setAttrValue(index, fd.letter);
			}
			if (fd.qualifier != null) {
				  bo.setAttrValue(QUALIFIER, fd.qualifier);
			}
			
			if (fd.IC != null) {
				  bo.setAttrValue(IC, fd.IC);
			}
			
			// The rule is built again from the attribute's application text rather than taken from
			// the retriever.
			AttrMatchRule ai = new AttrMatchRule(field.getAppText());
			if (!ai.isDataField) {
				bo.setAttrValue(DATA, fd.data.toString());
			}
			else {//construct DataField BO and set it's value
				CxObjectAttr type = bo.getAttrDesc(DATAFIELD);
				JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + type.getTypeName());
				bo.setAttrValue(DATAFIELD, populateDataField(JavaConnectorUtil.createBusinessObject(type.getTypeName()),
															 constructCurrOpt(ai.number, fd.letter).toString(),
															 fd));
			}
		}
		else {
			return fd.data.toString();
		}
		
		return  bo;
	}

	/**
	 * Number 22 and letter F give Swift_22_F; a null letter gives Swift_22.
	 */
	private StringBuffer constructCurrOpt(String tagNumber, String letter) {
		StringBuffer currOpt = new StringBuffer(25);
		currOpt.append("Swift_");
		currOpt.append(tagNumber);
		if (letter != null) {
		  currOpt.append("_");
		  currOpt.append(letter);
		}
		return currOpt;
	}
	
	/**
	 * Returns the text between the first = and the first ;, or everything after the first = when
	 * there is no ;, so Format=4!c;Delim=/ gives 4!c; spaces around = are kept.
	 */
	private String getFormat(String delim) {
		int type = delim.indexOf(";");
		int stringLength = type;
		if (stringLength == -1) {
			return delim.substring(delim.indexOf("=") + 1);
		}		
		stringLength = delim.indexOf(";");
		return delim.substring(delim.indexOf("=") + 1,stringLength);
	}
	
	/**
	 * Reads the one or two characters before each !, dropping a leading non-digit, and sums them:
	 * ISIN1!e12!c gives 1 + 12 = 13. A ! at the very start stops the scan with 0.
	 */
	private int getSubFieldLength(String format){
		// Sum the lengths written before each "!"
		int length = 0;
		int start = format.indexOf("!");
		int stringLength = format.length();
		
		while (start > 0 && start < stringLength) {
		  int end = start - 2;
		  if (end < 0) 
			end += 1;
		  if (end >= 0 && !Character.isDigit(format.charAt(end)))
			end += 1;
		  
		  length += Integer.parseInt(format.substring(end, start));
		  
		  // look for more length fields
		  start = format.indexOf("!", start+1);
		  
		}
		return length;
	}
	
	/**
	 * With no next format, only an explicit Delim in the text counts.
	 */
	private String getDelim(String delim) {		
		return getDelim(delim, "");
	}
	/**
	 * An explicit Delim gives everything after the last =, so Delim=CrLf gives CrLf; otherwise a
	 * following optional subfield that opens with a slash, like [/4!c], makes / the delimiter, and
	 * null means there is none.
	 */
	private String getDelim(String delim, String nextFormat) {		
		if(delim.indexOf("Delim") == -1) {
			if (nextFormat.equals("")){
				return null;
			}
			else if (subFieldIsOptional(nextFormat) && (nextFormat.charAt(1) == '/'))
				return "/";
		}
		else
			return delim.substring(delim.lastIndexOf("=") + 1);
		
		return null;
	}
	
	/**
	 * True when the format is wrapped in square brackets, as in [N] or [/4!c].
	 */
	private boolean subFieldIsOptional(String format) {
		return (format.charAt(0) == '[') && (format.charAt(format.length()-1) == ']');
	}

	/**
	 * Splits the field data into the subfields of the option object named tmpString, moving cursor
	 * forward through the data; each subfield ends at its delimiter, after a fixed n! length, or
	 * at the end of the data for the last one. The filled option object is stored under tmpString
	 * in tmpBO.
	 */
	private BusinessObjectInterface populateDataField(BusinessObjectInterface tmpBO,
																	String tmpString,
																	Field fd) throws Exception{
	  	boolean isQualifier = false;
		int cursor = 0;
		int length = 0;
		boolean isIsin = false;
		boolean endOfString = false;
						
		String data = fd.data.toString();
		if (fd.qualifier != null)
		  isQualifier = true;

		CxObjectAttr DataFieldAttr = tmpBO.getAttrDesc(tmpString);

		JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + DataFieldAttr.getTypeName());
		BusinessObjectInterface dataFieldBO = JavaConnectorUtil.createBusinessObject(DataFieldAttr.getTypeName());
		
		//Begin loop Tag Data object
		for (int j = 0; j < dataFieldBO.getAttrCount() && !endOfString && !(((dataFieldBO.getAttrDesc(j)).getName()).equalsIgnoreCase("ObjectEventId")); j++) {
			
			//parse format
		  	String tmpStr = dataFieldBO.getAttrDesc(j).getAppText();
		  	String currFormat = getFormat(tmpStr);
			// The next attribute's format can imply a slash delimiter, so each step reads
			// attribute j+1.
			String nextFormat = getFormat(dataFieldBO.getAttrDesc(j+1).getAppText());
			String currDelim = null;
			String stringInDelim = null;
			
			currDelim = getDelim(tmpStr, nextFormat);
			// Any optional subfield sets isIsin, which later changes how slash subfields and an
			// empty last subfield are read; a leading slash before a qualifier's first subfield is
			// removed from data itself, without moving cursor.
			if (subFieldIsOptional(currFormat)) {
			  isIsin = true;
			  if (currFormat.equals("[N]") && ((data.charAt(cursor)) == '/') && isQualifier)
				data = data.substring(1);
			} else {
				if (j == 0 && (data.charAt(0) == '/') && isQualifier){				
					data = data.substring(1);
				}
			}
					
			
			if (currDelim != null && !currDelim.equals("")) {//Read until delimiter
				if (currDelim.equalsIgnoreCase(CR_LF)){
						int crLfLoc = data.indexOf(SWIFTCrLf.getSWIFTRepresentation(), cursor);
						// With no line break left, a slash format takes everything after the slash
						// and moves cursor to the end, or stays unset when the data there does not
						// start with a slash.
						if (crLfLoc == -1) {
							//40E: UNREGULATED OBLIGATIONS LEFT EMPTY  P!)?[!)?[N]/4!c] IS NOT ENDING W/ CR/LF. ALL DATA IS ALLOCATED IN DATAFIELD
							//Swift_Tag_Union_40E_Opt Letter: P  DataField: /1!a/!c         SI
							if (currFormat.indexOf('/') != -1) {
								if (cursor > data.length() || data.substring(cursor).indexOf('/') != 0)
									continue;
								stringInDelim = data.substring(cursor+1);
								cursor = data.length();									
							}
							// length is used as an end index from the start of the data: four plus
							// the summed subfield lengths, and the data is finished when that
							// equals its length.
							if (data.indexOf("ISIN") > -1 && currFormat.indexOf("ISIN") > -1) {
								length = 4 + getSubFieldLength(currFormat);
								stringInDelim = data.substring(cursor, length);
								if (length == data.length())
									endOfString = true;
							}						
						} else {
							// After an optional subfield, a slash format that is not last expects
							// its line to start with a slash, which is dropped.
							if (nextFormat != null && !nextFormat.equals("") && isIsin && currFormat.indexOf("ISIN")==-1) {
								if (currFormat.indexOf('/') != -1) {
									if (data.substring(cursor,crLfLoc).indexOf('/') != 0) {
										// skip the line separator and leave this subfield unset
										cursor = cursor + SWIFTCrLf.getSWIFTRepresentation().length();
										continue;
									}
									stringInDelim = data.substring(cursor+1, crLfLoc);
								} else {
									stringInDelim = data.substring(cursor, crLfLoc);
								}
							} else {
								stringInDelim = data.substring(cursor, crLfLoc);
							}						
							// Cursor moves past the line break, so the next subfield starts on the
							// next line.
							cursor = crLfLoc + SWIFTCrLf.getSWIFTRepresentation().length();
						}
				} else {
					// For data ABC,DEF with delimiter , and cursor 0, the subfield is ABC and
					// cursor moves to 4.
					int idx = data.indexOf(currDelim, cursor);
					boolean crLF = false;
					
					if (idx == -1){
            // no delimiter left: the field ends at the next Cr/Lf, or at the end of the data
						idx = data.indexOf(SWIFTCrLf.getSWIFTRepresentation(), cursor);
						if ( idx != -1) {
							crLF = true;
						} else {
							idx = data.length();
						}
					}
					stringInDelim = data.substring(cursor, idx);
					// When the subfield ended at a line break, cursor stays on it, leaving the
					// break for the next subfield.
					if (crLF) {
					  cursor = idx;
					} else {
					  cursor = idx + currDelim.length();
					}
				}				
			}
			else if (nextFormat != null && !nextFormat.equals("")) {//its Not last one, hence <maxLength>
				
				// [N] takes a single N only when one is at cursor; otherwise the subfield is set
				// to null.
				if (currFormat.equals("[N]")) {
					if (data.charAt(cursor) == ('N')) {
					   stringInDelim = "N";
					   cursor++;
					}
				} else 
				if (currFormat.indexOf('!') != -1) {
					int end;
					if (currFormat.indexOf("[/") == 0) {
						
						if (!data.substring(cursor).equals("/"))
							continue;
						end = cursor + Integer.parseInt(currFormat.substring(2, currFormat.indexOf('!')));
					} else {
						// Optional fields - <formats>? this format is for NON CrLF configured parse methods
						if (currFormat.charAt(0) == '[')
							end = cursor + Integer.parseInt(currFormat.substring(1, currFormat.indexOf('!')));
						else
							end = cursor + Integer.parseInt(currFormat.substring(0, currFormat.indexOf('!')));							
					}
					// With format 4!c and data ABCD/XY, the subfield is ABCD, and cursor moves to
					// 5 past the slash when the next format contains one.
					stringInDelim = data.substring(cursor, end);	
					if (nextFormat.indexOf('/') == -1) {
						cursor = end;
					} else {				  
						cursor = end + 1;
					} 
				}
			} else {
				//If IsIn exists at the end and there's is no data left
				if (!isIsin || (isIsin && data.length() > cursor)) {
					// The last subfield takes the rest of the data, or becomes empty after an
					// optional subfield when nothing is left.
					stringInDelim = data.substring(cursor);
				} else {
					stringInDelim = "";
				}
				endOfString = true;
			}
			// Subfields passed over with continue are never set here.
			dataFieldBO.setAttrValue(j, stringInDelim);			
		}//End loop Tag Data object
		
		tmpBO.setAttrValue(tmpBO.getAttributeIndex(tmpString), dataFieldBO);
		return tmpBO;
	}
	
	/**
	 * Walks the attributes after startingAttr in order against the lookahead field: matched tags
	 * are stored and the next field is read, multiple-cardinality attributes keep taking fields
	 * while they match, and grouping attributes go to processChild. Attributes are never
	 * revisited, so fields must come in attribute order. Returns the first field that no later
	 * attribute took, or null when the message is used up.
	 */
	protected Field populateSequence(BusinessObjectInterface bo, 
									 int startingAttr, 
									 Field validField) throws Exception {
		
	  	CxObjectAttr type = null;
	  	int i = startingAttr + 1;
	  	AttrMatchRule ai = null;

		// The field that selected a child object is stored first, in the attribute whose rule
		// matched it.
		if (validField != null && startingAttr > -1) {
			bo.setAttrValue(startingAttr, populateTagBO(bo.getAttrDesc(startingAttr), validField));				  	
		}

		// Reading here replaces the lookahead, so the field passed in counts as consumed.
		cur = parser.getNextField();		
		for (; cur != null && i < bo.getAttrCount()-1; i++){
		
			type = bo.getAttrDesc(i);
			String appText = type.getAppText();
			
			traceWrite("Processing tag: " + cur.tag + "; apptext = " + appText, 5);

			  if (appText == null || appText.equals("")) {
					if (!type.isObjectType()) {
						traceWrite("Warning:  Attribute " + bo.getName() + "." + type.getName() + " is a String, but has NO AppSpecificInfo!", 1);
				    	continue;
					}
					//processing child						
					processChild(bo, i);
				continue;
			} 
			
			//we have data
			ai = (AttrMatchRule)asiRet.retrieve(bo.getName()).getAttributeInfo(i);
			// A single-cardinality attribute takes one field and stops.
			while (cur != null && ai.match(cur)) {
				traceWrite("Match found", 5);				  
				bo.setAttrValue(i, populateTagBO(type, cur));
				cur = parser.getNextField();
				if (!type.isMultipleCard() || cur == null)
					break;
			}		  	

		}
		return cur;
	}
	
	/**
	 * Creates an object for a grouping attribute and attaches it only when one of its tagged
	 * attributes matches the lookahead field; a required attribute that does not match ends the
	 * call without attaching. Once there is a match, populateSequence fills the child from that
	 * attribute onward, and a multiple-cardinality attribute gets a fresh child for each further
	 * field that matches the same rule.
	 */
	public void processChild(BusinessObjectInterface bo, int startingAttr) throws Exception {
		AttrMatchRule ai = null;
		AttrMatchRule matchedRule = null;
		CxObjectAttr type = bo.getAttrDesc(startingAttr);
		String appText = type.getAppText();		
			
		if (appText != null && !appText.equals(""))
			return;	
			
		JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + bo.getAttrDesc(startingAttr).getTypeName());
		BusinessObjectInterface child = JavaConnectorUtil.createBusinessObject(bo.getAttrDesc(startingAttr).getTypeName());
		CxObjectAttr childType;
		for(int j=0;j<(child.getAttrCount()-1);j++){
			ai = (AttrMatchRule)asiRet.retrieve(child.getName(),j);
			childType=child.getAttrDesc(j);
			appText = childType.getAppText();
			if (appText == null || appText.equals("")){				
				if (!childType.isObjectType()) {						
					traceWrite("Warning:  Attribute " + child.getName() + "." + childType.getName() + " is a String, but has NO AppSpecificInfo!", 1);
				    continue;
				}
				//processing child						
				processChild(child, j);
				}
			if ((appText != null) && (!appText.equals("")))
				{		
				if ((ai != null)&& (cur!=null))
					{							
					if (childType.isRequiredAttr() && !ai.match(cur)) 
						return ;//a required field did not match, so this child does not apply
					if (ai.match(cur))
						matchedRule = ai;
					}
				if (matchedRule != null) {
					while (cur != null && matchedRule.match(cur)){					
						// The child is attached before populateSequence fills it.
						bo.setAttrValue(startingAttr, child);
						cur = populateSequence(child, j, cur);
						if (!type.isMultipleCard())
							return;
						JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + type.getTypeName());
						child = JavaConnectorUtil.createBusinessObject(type.getTypeName());
					}
				}
			}
		}
	}	

	/**
	 * The name is BOPrefix plus _MT and the characters at positions 3 to 5 of block 2, so block
	 * data 2:I103 gives prefix_MT103; without block 2 it uses positions 2 to 4 of block 1. The
	 * result is kept in the BOName option, whose earlier value is returned when neither block
	 * exists.
	 */
	public String getBOName(SWIFTParser parser) throws Exception{
		String blockContent = parser.getBlockData(2);
		if (blockContent != null) {			
			setOption("BOName", getOption("BOPrefix") + "_MT" + blockContent.substring(3, 6));
		} else {
			blockContent = parser.getBlockData(1);
			if (blockContent != null) {
				setOption("BOName", getOption("BOPrefix") + "_" + blockContent.substring(2, 5));
			}
		}
		return getOption("BOName");
	}
}
