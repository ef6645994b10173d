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
	 * This is the length of the literal, not of moconfig, so the two strings must be kept equal;
	 * both give 11.
	 */
	static final int moconfigLen = "cw_mo_conn=".length();

	static final String ATTRIBUTE_INFO_CLASS =
		"com.valredor.DataHandlers.swift.AttrMatchRule";

	SWIFTParser parser = null;
	// easy access to the field object we're currently looking at.
	public Field cur = null;

	/**
	 * Retrieves application specific info as AttrMatchRule objects.
	 */
	ASIRetriever asiRet =
		ASIRetriever.getRetriever(null, ATTRIBUTE_INFO_CLASS);

	/**
	 * Builds a string representation of an attribute.  Attribute is of type TLO.
	 * TLO subattributes letter, qualifier, and IC correspond to the 
	 * :NN[x]ASCC:...:/IC/ 
	 * @param buf Buffer to output results 
	 * @param info Type final class AttrMatchRule AttributeInfo previously retrieved
	 * @param bo BusinessObject to process
	 * @throws Exception bad BO
	 */
	public void printTagBO(
		StringBuffer buf,
		AttrMatchRule info,
		BusinessObjectInterface bo)
		throws Exception {
		//	encode block4 tag objects
		int idx = 0;
		// With number "32", letter "A", no qualifier, an ignored IC and data "X", this writes
		// ":32A:X\r\n". Blank data writes no line end.
		buf.append(':');
		buf.append(info.number);
		idx = bo.getAttributeIndex(LETTER);
		if (!bo.isBlank(idx) && !bo.isIgnore(idx))
			buf.append((String) bo.getAttrValue(idx));
		buf.append(':');
		idx = bo.getAttributeIndex(QUALIFIER);
		if (!bo.isBlank(idx) && !bo.isIgnore(idx)) {
			buf.append(':');
			buf.append((String) bo.getAttrValue(idx));
			buf.append('/');
		}
		idx = bo.getAttributeIndex(IC);
		if (!bo.isIgnore(idx)) {
			buf.append((String) bo.getAttrValue(idx));
			buf.append('/');
		}
		idx = bo.getAttributeIndex(DATA);
		if (!bo.isBlank(idx) && !bo.isIgnore(idx)) {
			buf.append((String) bo.getAttrValue(idx));
			buf.append("\r\n");
		}

	}
	public void printFieldObj(
		StringBuffer buf,
		CxObjectAttr aobj,
		Object value,
		AttrMatchRule info)
		throws Exception {

		if (!aobj.isObjectType()) {
			buf.append(':');
			buf.append(info.number);
			// An outgoing scalar needs exactly one letter in its rule; any other count is an
			// error.
			if (info.letter.size() == 1)
				buf.append((String) info.letter.firstElement()); // for outgoing, will only be one.
			else
				throw new Exception(
					"Invalid attribute definition: " + aobj.getAppText());
			buf.append(':');
			buf.append((String) value);
			buf.append("\r\n");
		} else {
			if (aobj.isMultipleCard()) {
				CxObjectContainerInterface coci =
					(CxObjectContainerInterface) value;
				for (int i = 0; i < coci.getObjectCount(); i++) {
					printTagBO(buf, info, coci.getBusinessObject(i));
				}
			} else
				printTagBO(
					buf,
					info,
					(BusinessObjectInterface) value);
		}
	}

	public void printBO(StringBuffer buf, BusinessObjectInterface bo)
		throws Exception {
		CxObjectAttr aobj;
		AttrMatchRule info;
		String appText;
		AppSpecInfo ai = asiRet.retrieve(bo.getName());

		// The last attribute is never visited, in this loop and in every similar loop in this
		// class.
		for (int i = 0; i < bo.getAttrCount() - 1; i++) {
			// no need to process an attribute if it has no info in the TLO.
			if (bo.isBlank(i) || bo.isIgnore(i))
				continue;
			aobj = bo.getAttrDesc(i);
			appText = aobj.getAppText();
			if (appText == null || appText.equals("")) { // appSpecific info is missing for BO type
				if (aobj.isMultipleCard()) { // multiple cardinality
					CxObjectContainerInterface coci =
						(CxObjectContainerInterface) bo.getAttrValue(i);
					for (int j = 0; j < coci.getObjectCount(); j++) {
						BusinessObjectInterface botemp =
							coci.getBusinessObject(j);
						printBO(buf, botemp);
					}
				} else {
					if (aobj.isObjectType())
						printBO(
							buf,
							(BusinessObjectInterface) bo.getAttrValue(i));
				}
			} else {
				info = (AttrMatchRule) ai.getAttributeInfo(i);
				printFieldObj(buf, aobj, bo.getAttrValue(i), info);
			}
		}

	}
	public int getMOConfigIndex(BusinessObjectInterface bo) {
			String appText = null;
			String attrName = null;
			appText = bo.getAppText();
			int i = appText == null ? -1 : appText.indexOf(moconfig);
			if (i == -1) 
				return -1;
			else {
				// Everything after the marker, up to the end of the app text, is taken as the
				// attribute name. For "cw_mo_conn=Cfg" the name is "Cfg".
				attrName = appText.substring(i + moconfigLen);
				try {
					return bo.getAttributeIndex(attrName);
				} catch (Exception e) {
					// An unknown attribute name is treated like a missing marker.
					return -1;
				}
			}
		
	}
 
	public String getStringFromBO(BusinessObjectInterface bo, Object obj)
		throws Exception {
		traceWrite("getStringFromBO: " + bo.getName(), 4);

		// check to see if this object has the UseDefaults option set.  If so,
		// call the setDefaultAttrValues method.
		String use_defaults = getOption("UseDefaults");
		// Only the exact, case-sensitive value "true" enables defaults.
		if (use_defaults != null && use_defaults.equals("true"))
		{
			traceWrite("Setting defaults..", 3);
			bo.setDefaultAttrValues();
		}
		
		StringBuffer buf = new StringBuffer(500);
		Object value = null;
		AppSpecInfo ai = asiRet.retrieve(bo.getName());
		int moConfigIndex = getMOConfigIndex(bo);
		for (int i = 0; i < bo.getAttrCount() - 1; i++) {
			// The attribute named in the cw_mo_conn marker is never written to the message.
			if (i == moConfigIndex)
				continue;
			// no need to process an attribute if it has no info in the TLO.
			if (bo.isIgnore(i) || bo.isBlank(i))
				continue;
			CxObjectAttr aobj = bo.getAttrDesc(i);
			String appText = aobj.getAppText();

			AttrMatchRule info = (AttrMatchRule) ai.getAttributeInfo(i);
			// Block numbers below 1 are skipped on output, while populateBO only skips numbers
			// below 0, so a block 0 attribute is read but never written.
			if (info.block < 1 || info.parse == SWIFTParser.PARSE_NOTKNOWN)
				continue;
			if (!aobj.isObjectType()) { // scalar
				if (info.parse == SWIFTParser.TREAT_AS_STRING) { //if parse="no" needs braces for scalar.
					buf.append('{');
					buf.append((String) bo.getAttrValue(i));
					buf.append('}');

				} else
					throw new Exception("Invalid BO Attribute ");
			} else {
				// now process the object
				if (aobj.isMultipleCard()) {
					// Only single-cardinality sub-objects are allowed at the top level.
					throw new Exception(
						"Invalid BO Attribute:  Multiple Card is not supported on TLO!");
				} else {
					BusinessObjectInterface botemp =
						(BusinessObjectInterface) bo.getAttrValue(i);
					if (info.parse == SWIFTParser.SIZE_DELIM)
						printSizeDelim(botemp, buf);
					else if (info.parse == SWIFTParser.BRAKET_DELIM)
						printBraketDelim(botemp, buf, info.block);
					else {
						// A default block is written as "{" + number + ":\r\n", its tag lines,
						// then "-}"; block 4 gives "{4:\r\n...-}".
						buf.append('{');
						buf.append(info.block);
						buf.append(":\r\n");
						printBO(buf, botemp);
						buf.append("-}"); // end the bracket
					}
				}
			}
		}
		return buf.toString();
	}
	protected void printSizeDelim(
		BusinessObjectInterface botemp,
		StringBuffer buf)
		throws Exception {
		// Values are concatenated with no separators, so each one must already have its fixed
		// width.
		buf.append('{');
		for (int i = 0; i < botemp.getAttrCount() - 1; i++) {
			if (botemp.isIgnore(i) || botemp.isBlank(i))
				continue;
			buf.append((String) botemp.getAttrValue(i));
		}
		buf.append('}');
	}
	/**
	 * Prints out the object using { } content.....
	 * Block Starts with a { and number - ends with }
	 * @param bo BusinessObjcet to process
	 * @param buf StringBuffer to write to
	 * @param blocknum block id number to start block with.
	 * @throws Exception Bad BusinessObject
	 */
	protected void printBraketDelim(
		BusinessObjectInterface bo,
		StringBuffer buf,
		int blocknum)
		throws Exception {
		AttrMatchRule info;
		AppSpecInfo ai = asiRet.retrieve(bo.getName());
		buf.append('{');
		// For block 1 with attributes numbered 1 and 2 this writes "{1:{1:a}{2:b}}".
		buf.append(blocknum);
		buf.append(':');
		for (int i = 0; i < bo.getAttrCount() - 1; i++) {
			if (bo.isIgnore(i) || bo.isBlank(i))
				continue;
			info = (AttrMatchRule) ai.getAttributeInfo(i);
			buf.append('{');
			buf.append(info.number);
			buf.append(':');
			buf.append((String) bo.getAttrValue(i));
			buf.append('}');
		}
		buf.append('}');
	}

	public InputStream getStreamFromBO(BusinessObjectInterface bo, Object Obj)
		throws Exception {
		String returnStr=getStringFromBO(bo, null);
		// getBytes() uses the platform default charset.
		return new ByteArrayInputStream(returnStr.getBytes());
	}
	public void getBO(Reader r, BusinessObjectInterface bo, Object obj)
		throws Exception {
		parser = new SWIFTParser(r);
		// This fills a caller-supplied object; the other getBO creates one named from the header
		// blocks.
		parser.parseHeaderBlocks();
		populateBO(bo);
	}
	/**
	 * Parses a SWIFT message into a business object.
	 */
	public BusinessObjectInterface getBO(Reader r, Object obj)
		throws Exception {
		traceWrite("Entering getBO", 5);
		BusinessObjectInterface bo = null;

		parser = new SWIFTParser(r);
		parser.parseHeaderBlocks();
		bo = JavaConnectorUtil.createBusinessObject(getBOName(parser));
		populateBO(bo);
		return bo;
	}

	/**
	 * Fills a business object from the parsed message.
	 */
	protected void populateBO(BusinessObjectInterface bo)
		throws Exception {
		// The verb is set first from the DefaultVerb option.
		bo.setVerb(getOption("DefaultVerb"));
		String boName = bo.getName();
		AppSpecInfo parseInfo = null;
		parseInfo = asiRet.retrieve(boName);

		for (int i = 0; i < bo.getAttrCount() - 1; i++) {
			CxObjectAttr aobj = bo.getAttrDesc(i);
			String appText = aobj.getAppText();
			AttrMatchRule info = (AttrMatchRule) parseInfo.getAttributeInfo(i);
			// Attributes without a rule, with a negative block or with an unknown parse mode are
			// left untouched.
			if (info == null || info.block < 0 || info.parse == SWIFTParser.PARSE_NOTKNOWN)
				continue;
			if (!aobj.isObjectType())
				if (info.parse == SWIFTParser.TREAT_AS_STRING) {
					String value = parser.getBlockData(info.block);
					bo.setAttrValue(i, value);
				} else
					throw new Exception(
						"Invalid BO Attribute: " + aobj.getName());
			else {
				// now process the object
				BusinessObjectInterface botemp =
					JavaConnectorUtil.createBusinessObject(aobj.getTypeName());
				// The parser must be positioned on the block before either populate method reads
				// fields from it.
				parser.setCurrentBlockToParse(info.block, info.parse);
				if (info.parse == SWIFTParser.SIZE_DELIM) {
					String unread = populateSizeDelim(botemp, parser);
					// Any data left in a size-delimited block makes the whole message fail.
					if (unread != null && !unread.equals(""))
						throw new Exception("Unparsed data is " + unread);
					bo.setAttrValue(i, botemp);
				} else {
					if (info.parse == SWIFTParser.TREAT_AS_STRING && aobj.isObjectType()) {
						throw new Exception(
							"Invalid BO Attribute: "
								+ aobj.getName()
								+ " parse=no can be set on Strind attribute ONLY!");
					}

					// Parsing starts at index -1 so that the first attribute is 0 and no first
					// field is preset.
					Field unmatched = populateSequence(botemp, -1, null);
					if (unmatched != null) {
						traceWrite(
							"Unmatched field: " + unmatched.dump(),
							0);
						throw new Exception(
							"Invalid BO definition.  Unmatched Field is: "
								+ unmatched.dump());
					}
					bo.setAttrValue(i, botemp);
				}
			}
		}
		traceWrite("Leaving getBO", 5);
	}
	/**
    * Parse a block for size length attributes.   Returns any unparsed info at the end of a block.
    * @param bo Business Object to initialize
    * @param parser parser with the fields parsed out for the given block.
    * @return the unparsed data left in the block
    * @throws Exception bad BO
    */
	protected String populateSizeDelim(
		BusinessObjectInterface bo,
		SWIFTParser parser)
		throws Exception {
		int i;
		String value;
		for (i = 0; i < bo.getAttrCount() - 1; i++) {
			// Each attribute takes at most its maximum length; the first null ends the loop and
			// leaves the rest of the attributes unset.
			value =
				parser.getNextField(bo.getAttrDesc(i).getMaxLength());
			if (value == null)
				break;
			bo.setAttrValue(i, value);
		}
		// A length of -1 returns whatever is left in the block.
		return parser.getNextField(-1);
	}

	/**
	 * allows us to process blocks4 entry.
	 * @param attr CxObject Descriptor for our Letter Attr
	 * @param f Field object containing some one of our subAttrs
	 * @return Object
	 * @throws Exception bad BO type.
	 */
	protected Object populateTagBO(CxObjectAttr attr, Field f)
		throws Exception {

		// A scalar attribute receives only the field's data text.
		if (!attr.isObjectType())
			return f.data.toString();

		BusinessObjectInterface bo =
			JavaConnectorUtil.createBusinessObject(attr.getTypeName());
		int idx = 0;
		if (f.letter != null)
			bo.setAttrValue(bo.getAttributeIndex(LETTER), f.letter);
		if (f.qualifier != null)
			bo.setAttrValue(QUALIFIER, f.qualifier);
		if (f.IC != null)
			bo.setAttrValue(IC, f.IC);
		bo.setAttrValue(DATA, f.data.toString());
		return bo;
	}
	/**
	* Parses the body of a field block. This is greaatly 
	* complicated  by the messages that start a block with Field
	* data or sub-objects.
	* @param bo intialized business object
	* @param idx index value to begin.
	* @param firstField first field to use, from other 'multiple' structures in the main class.
	* @return First field Object for another structure. 
	*/
	protected Field populateSequence(
		BusinessObjectInterface bo,
		int idx,
		Field firstField)
		throws Exception {
		if (firstField != null && idx > -1)
			bo.setAttrValue(idx, populateTagBO(bo.getAttrDesc(idx), firstField));
		// cur is shared state: it always holds the next field not yet consumed, and processChild
		// and recursive populateSequence calls read and advance the same field.
		cur = parser.getNextField();
		AppSpecInfo ai = asiRet.retrieve(bo.getName());
		CxObjectAttr aobj;
		AttrMatchRule info;
		// Now process each field
		for (int i = idx + 1; cur != null && i < bo.getAttrCount() - 1; i++) {
			aobj = bo.getAttrDesc(i);
			String appText = aobj.getAppText();
			traceWrite(
				"Processing tag: " + cur.tag + "; apptext = " + appText,
				5);

			// if apptext is missing - then assume we need to go recursive
			// if apptext - lets do it directly.
			if (appText == null || appText.equals("")) { // not scalar
				if (!aobj.isObjectType())
					traceWrite(
						"Warning:  Attribute "
							+ bo.getName()
							+ "."
							+ aobj.getName()
							+ " is a String, but has NO AppSpecificInfo!",
						1);
				else
					processChild(bo, i);
			} else {
				// get the info structure
				info = (AttrMatchRule) ai.getAttributeInfo(i);
				// method enters with cur = this field we want to deal with
				while (cur != null && info.match(cur)) {
					traceWrite("Match found", 5);
					bo.setAttrValue(i, populateTagBO(aobj, cur));
					cur = parser.getNextField();
					// A single-cardinality attribute takes one matching field; a multiple one
					// keeps consuming consecutive fields while they match.
					if (!aobj.isMultipleCard())
						break;
					if (cur == null)
						break;
				} // while//
			} // else

		} // for (i = 

		// The returned field is the first one this structure did not consume; null means the
		// message has no more fields.
		return cur;
	}
	/**
	 * Semi-recursive call on a Sub-object.
	 * CALL this method with a NON-prpoerly INITIALIZED child object.  It will
	 * do the object initialization.
	 * @param parent container
	 * @param idx child attributeIndex from Parent.
	 * @throws Exception puke on bad!
	 */
	public void processChild(BusinessObjectInterface parent, int idx)
		throws Exception {

		CxObjectAttr pattr = parent.getAttrDesc(idx);
		String appText = pattr.getAppText();

		if (appText != null && !appText.equals("")) {
			// Attributes with app text are filled by populateSequence, not here.
			return;
		}

		// Attr has no AppText because it is a subobject
		//We make our bo based on the typename, since we do not know the name yet.
		BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject(parent.getAttrDesc(idx).getTypeName());
		CxObjectAttr aobj = null;
		AttrMatchRule ai = null;
		
		// matching rule for the current field
		AttrMatchRule info = null;

		for (int i = 0; i < bo.getAttrCount() - 1; i++) {
			ai = (AttrMatchRule) asiRet.retrieve(bo.getName(), i);
			aobj = bo.getAttrDesc(i);
			appText = aobj.getAppText();
			// Sub-objects without app text are parsed first and may advance cur before this
			// attribute's rule is tested.
			if (appText == null || appText.equals("")) {
				if (!aobj.isObjectType()) {
					traceWrite(
						"Warning:  Attribute "
							+ bo.getName()
							+ "."
							+ aobj.getName()
							+ " is a String, but has NO AppSpecificInfo!",
						1);
				} else
					processChild(bo, i);
			}

			if (appText == null || appText.equals(""))
				continue; // no more useful info.

			// code below works only for Objects and siblings below them.

			// check to see if the current rule matches the
			// current.
			if (ai != null && cur != null) {
				// A required attribute whose rule does not match the current field abandons this
				// child completely, so the parent attribute is left unset.
				if (aobj.isRequiredAttr() && !ai.match(cur))
					return; // drop out of here completely.
				else if (ai.match(cur))
					info = ai;
			}
			if (info != null) {
				while (cur != null && info.match(cur)) {
					parent.setAttrValue(idx, bo);
					cur = populateSequence(bo, i, cur);
					if (!pattr.isMultipleCard())
						return; // endwhile loop

					// Each further repetition of a multiple-cardinality child is filled into a
					// fresh object.
					bo =
						JavaConnectorUtil.createBusinessObject(parent.getAttrDesc(idx).getTypeName());
				}
			} // if info
		}
	} // processChild

	/**
	 * Given an instance of a parser object, extract the name of the Business
	 * Object which will represent the swift message in our software.
	 *@param parser Fully Filled parser object - headerblocks have been extracted.
	 */
	public String getBOName(SWIFTParser parser) throws Exception {
		// For block 2 data "abcXYZ..." the name is BOPrefix + "_MTXYZ"; data shorter than 6
		// characters throws StringIndexOutOfBoundsException.
		String s = parser.getBlockData(2);
		if (s != null) {
			setOption(
				"BOName",
				getOption("BOPrefix")
					+ "_MT"
					+ s.substring(3, 6));
		} else {
			// Block 1 uses characters 2 to 4. If neither block exists, the BOName option is
			// returned unchanged.
			s = parser.getBlockData(1);
			if (s != null) {
				setOption(
					"BOName",
					getOption("BOPrefix")
						+ '_'
						+ s.substring(2, 5));
			}
		}
		return getOption("BOName");
	}
	static final String moconfig = "cw_mo_conn=";
	static final String LETTER = "Letter";
	static final String DATA = "Data";
	static final String QUALIFIER = "Qualifier";
	static final String IC = "IC";
}
