/*
 * Converts between SWIFT message text and business objects in both directions, driven by
 * per-attribute match rules (AttrMatchRule) that asiRet looks up by business object name and
 * attribute index. Writing starts at getStringFromBO, which turns each top-level block attribute
 * into a braced block and, for tag blocks, descends through printBO, printFieldObj, printTagBO and
 * collectData to emit ':tag:' lines that end in the SWIFT line break. Reading starts at either
 * getBO overload, which builds a new SWIFTParser over the reader and parses the header blocks
 * before populateBO fills each block attribute. Tag blocks are matched in order by
 * populateSequence and processChild, and each tag's text is split into subfields by populateTagBO,
 * populateDataField or populateDataField61. The parser field and the look-ahead field cur are
 * instance state that getBO sets up and the reading methods advance, so those methods depend on a
 * getBO call having created the parser.
 */
package com.valredor.DataHandlers.swift;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.swift.AppTextCache.ASIRetriever;
import com.valredor.DataHandlers.swift.AppTextCache.AppSpecInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.StringTokenizer;

public class SwiftDataHandler extends DataHandler {

    /**
     * Replaced by a new parser on each getBO call and read by populateBO and every populate
     * helper; it stays null until the first getBO call.
     */
    private SWIFTParser parser = null;

    /**
     * Marker looked for in a business object's app text by getMOConfigIndex; the text after it
     * names an attribute that getStringFromBO leaves out of the output.
     */
    static final String MOCONFIG = "cw_mo_conn="; // looking for MO attr
                                                    // name
    static final int MOCONFIG_LEN = MOCONFIG.length();

    /**
     * Attribute names looked up on tag business objects; CR_LF is the marker value a subfield's
     * Delim setting uses for a line break, not the line break itself.
     */
    static final String LETTER = "Letter";
    static final String DATA = "Data";
    static final String DATAFIELD = "DataField";
    static final String QUALIFIER = "Qualifier";
    static final String IC = "IC";
    static final String CR_LF = "CrLf";

    /**
     * Look-ahead tag shared by populateSequence and processChild: the field already read from the
     * parser but not yet placed into an attribute, or null once the parser has no more fields.
     */
    private Field cur = null;

    /**
     * Rule class handed to ASIRetriever; every lookup result in this handler is cast to
     * AttrMatchRule.
     */
    final static String ATTRIBUTE_INFO_CLASS = "com.valredor.DataHandlers.swift.AttrMatchRule";

    /**
     * Gives the AppSpecInfo for a business object name, whose getAttributeInfo(i) is the parsed
     * rule for attribute i.
     */
    private final ASIRetriever asiRet = ASIRetriever.getRetriever(null, ATTRIBUTE_INFO_CLASS);

    /**
     * Initial capacity only; the StringBuffer grows past it for longer messages.
     */
    private static final int OUTPUT_BUFFER_SIZE = 500;

    /**
     * Initial capacity for option names such as "Swift_98_A" built by constructCurrOpt.
     */
    private static final int TAG_UNION_OPT_BUFFER_SIZE = 25;

    /**
     * Upper bound on the amount characters read by populateDataField61.
     */
    private static final int AMOUNT_LEN = 15;

    /**
     * Writes one tag as ':' + rule number + optional letter + ':', then an optional ':' +
     * qualifier + '/' and an IC value + '/', then the content; for number 20, letter C, qualifier
     * QUAL and Data ABC the text is ":20C::QUAL/ABC" followed by the SWIFT line break.
     */
    private void printTagBO(StringBuffer aOut, AttrMatchRule rule, BusinessObjectInterface tagBO)
        throws Exception {
        aOut.append(':');
        aOut.append(rule.number);

        int letterInd = tagBO.getAttributeIndex(LETTER);
        if (!tagBO.isBlank(letterInd) && !tagBO.isIgnore(letterInd))
            aOut.append((String) tagBO.getAttrValue(letterInd));
        aOut.append(':');

        int qualInd = tagBO.getAttributeIndex(QUALIFIER);
        if (!tagBO.isBlank(qualInd) && !tagBO.isIgnore(qualInd)) {
            aOut.append(':');
            aOut.append((String) tagBO.getAttrValue(qualInd));
            aOut.append('/');
        }

        int IC_Ind = tagBO.getAttributeIndex(IC);
        // Unlike letter and qualifier, the IC value is written whenever it is not ignored, without
        // a blank check.
        if (!tagBO.isIgnore(IC_Ind)) {
            aOut.append((String) tagBO.getAttrValue(IC_Ind));
            aOut.append('/');
        }

        // A plain string tag writes Data converted to SWIFT line breaks and a line break after it;
        // when Data is blank or ignored nothing follows the header.
        if (!rule.isDataField) // content is a string
        {
            int ind = tagBO.getAttributeIndex(DATA);
            if (!tagBO.isBlank(ind) && !tagBO.isIgnore(ind)) {
                aOut.append(SWIFTCrLf.convertStringToSWIFTString((String) tagBO.getAttrValue(ind)));
                aOut.append(SWIFTCrLf.getSWIFTRepresentation());
            }
        }
        else {
            // content is a special number split over several subfields
            aOut.append(collectData(rule, tagBO).toString());
        }

        // Make sure the tag is terminated with a line break.
        if (aOut.length() > SWIFTCrLf.getSWIFTRepresentation().length()
            && !aOut.substring(aOut.length() - SWIFTCrLf.getSWIFTRepresentation().length()).equals(
                SWIFTCrLf.getSWIFTRepresentation()))
            aOut.append(SWIFTCrLf.getSWIFTRepresentation());
    }

    /**
     * Will collect the data from the business object and format the data according to the Swift Format String
     * associated to the object. This collected data is found output for the data in the tag portion of the swift
     * message, Block4.
     */
    private StringBuffer collectData(AttrMatchRule rule, BusinessObjectInterface obj) throws Exception {
        StringBuffer tagUnionData = new StringBuffer();
        String startDelim;
        // Cached once because the CR_LF marker is turned into this real line break for every
        // subfield that uses it.
        String swiftCrLf = SWIFTCrLf.getSWIFTRepresentation();
        boolean foundQualifier = false;
        String letter = null;

        // The letter picks the option attribute inside DataField; a blank or ignored letter leaves
        // it null, so the option name has no letter suffix.
        int letterInd = obj.getAttributeIndex(LETTER);
        if (!obj.isBlank(letterInd) && !obj.isIgnore(letterInd)) {
            letter = (String) obj.getAttrValue(letterInd);
        }

        int qualInd = obj.getAttributeIndex(QUALIFIER);
        if (!obj.isBlank(qualInd) && !obj.isIgnore(qualInd)) {
            foundQualifier = true;
        }

        // With no DataField object the returned buffer is empty and the tag gets only its header.
        BusinessObjectInterface currOpt = (BusinessObjectInterface) obj.getAttribute(DATAFIELD);
        if (currOpt != null) {

            // The option attribute is found by name, e.g. rule number 98 and letter A give
            // "Swift_98_A"; the start delimiter for each subfield comes from getStartDelims.
            BusinessObjectInterface dataField = (BusinessObjectInterface) currOpt.getAttribute(constructCurrOpt(
                rule.number, letter).toString());
            String[] subFieldDelims = getStartDelims(dataField);
            int i = 0;
            // Walks the subfields in attribute order, leaving out the option object's last
            // attribute, matching the length of subFieldDelims.
            for (i = 0; i < dataField.getAttrCount() - 1; i++) {
                // Options 16R and 16S carry no subfield data; the rule's content text is written
                // once and the loop ends.
                if (dataField.getName().equalsIgnoreCase("Swift_Tag_Union_16_Opt_R")
                    || dataField.getName().equalsIgnoreCase("Swift_Tag_Union_16_Opt_S")) {
                    tagUnionData.append(rule.content);
                    break;
                }

                // The format is the part of the subfield's app text between '=' and the first ';'.
                String formatToEvaluate = getFormat(dataField.getAttrDesc(i).getAppText());
                startDelim = subFieldDelims[i];
                // A line-break delimiter before the first written value is dropped so the content
                // does not start with an empty line; later it becomes the real SWIFT line break.
                if (startDelim != null && startDelim.equals(CR_LF)) {
                    if (tagUnionData.toString().equals("")) {
                        startDelim = "";
                    }
                    else {
                        startDelim = swiftCrLf;
                    }
                }

                // append field onto the buffer.
                if (dataField.isBlank(i) || dataField.isIgnore(i)) {
                    // check if field is optional field. In which case
                    // a missing subfield should be displayed by its
                    // startDelim.
                    if (formatToEvaluate.equals("[N]")) {
                        // A missing "[N]" subfield still writes its delimiter when the next
                        // subfield (not the last attribute) has a value, keeping the following
                        // value in its position.
                        int nPos = i + 1;
                        if (nPos < dataField.getAttrCount() - 1
                            && (!dataField.isBlank(nPos) && !dataField.isIgnore(nPos)) && startDelim != null) {
                            tagUnionData.append(startDelim);
                        }
                    }
                    // Blank or ignored subfields otherwise add nothing, not even their delimiter.
                    continue;
                }

                // need to append the delim of the field to the string buffer
                if (startDelim != null)
                    tagUnionData.append(startDelim);

                String fieldContent = (String) dataField.getAttrValue(i);
                // A '*' in the format marks multi-line content, so embedded line breaks are
                // converted to the SWIFT representation.
                if (formatToEvaluate.indexOf("*") != -1) {
                    // if the format has a {<CR><LF>} (which is represented by
                    // \s) rather than a CrLF, then replace the CrLF with {CrLF}
                    fieldContent = SWIFTCrLf.convertStringToSWIFTString(fieldContent);
                }

                // looking for additional info in following BO
                // Attribute if formatToEvaluate is [N]
                String subFieldFormat = formatToEvaluate;
                // For "[N]" the optional-check below is made on the next subfield's format
                // instead.
                if (formatToEvaluate.equals("[N]")) {
                    subFieldFormat = getFormat(dataField.getAttrDesc(i + 1).getAppText());
                }

                // With a qualifier the header already ends in "::QUAL/", so the first non-optional
                // value gets one more '/' to give "::QUAL//value"; option 95R is left out of this
                // rule.
                if (tagUnionData.toString().length() == 0 && !subFieldIsOptional(subFieldFormat) && foundQualifier
                    && !dataField.getName().equalsIgnoreCase("Swift_Tag_Union_95_Opt_R")) {
                    tagUnionData.append('/');
                }
                else if (startDelim != null && startDelim.equals(SWIFTCrLf.getSWIFTRepresentation())) {
                    // After a line-break delimiter the value gets a '/' in front when its format
                    // starts with '/' inside any brackets, via addInternalStartDelim.
                    fieldContent = addInternalStartDelim(fieldContent, formatToEvaluate);
                }

                tagUnionData.append(fieldContent);
            }
        }
        return tagUnionData;
    }

    /**
     * A string attribute becomes ":<number><letter>:<value>" plus a line break, using the rule's
     * single letter; object attributes are written by printTagBO, once for a single object or once
     * per element of a container, in container order.
     */
    private void printFieldObj(StringBuffer buf, CxObjectAttr objAttr, Object objVal, AttrMatchRule attrInfo)
        throws Exception {
        if (!objAttr.isObjectType()) {
            // construct internal Business Object from data
            buf.append(':');
            buf.append(attrInfo.number);

            // The rule's letter list must hold exactly one entry here, since a plain string
            // attribute has no Letter attribute to choose from.
            if (attrInfo.letter.size() != 1)
                throw new Exception("Invalid attribute definition: " + objAttr.getAppText());

            buf.append((String) attrInfo.letter.firstElement());

            buf.append(':');
            buf.append((String) objVal);
            buf.append(SWIFTCrLf.getSWIFTRepresentation());
        }
        else { // handle CW Object
            if (objAttr.isMultipleCard()) {
                // handle multi-cardinality
                CxObjectContainerInterface aContainer = (CxObjectContainerInterface) objVal;
                for (int i = 0; i < aContainer.getObjectCount(); i++) {
                    BusinessObjectInterface tagBO = aContainer.getBusinessObject(i);
                    printTagBO(buf, attrInfo, tagBO);
                }
            }
            else {
                // handle single cardinality
                printTagBO(buf, attrInfo, (BusinessObjectInterface) objVal);
            }
        }
    }

    /**
     * Writes the tags of a block or sequence object, recursing into attributes that have no app
     * text (nested sequences) and writing tag attributes through printFieldObj or, for rule number
     * FF, as converted raw text.
     */
    private void printBO(StringBuffer buf, BusinessObjectInterface aBO) throws Exception {
        AppSpecInfo aASInfo = asiRet.retrieve(aBO.getName());
        // The last attribute is left out, as in every attribute loop in this handler.
        for (int i = 0; i < aBO.getAttrCount() - 1; i++) {
            CxObjectAttr objAttr = aBO.getAttrDesc(i);
            String typeName = objAttr.getTypeName();
            // Blank or ignored attributes are skipped, except that a Swift_Tag_16 attribute still
            // writes its start or end line from its app text.
            if (aBO.isBlank(i) || aBO.isIgnore(i)) {
                // an empty Swift_Tag_16 still writes its 16R or 16S line
                if (typeName.equals("Swift_Tag_16")) {
                    // App text is split on ';' into key=value tokens; tokens without '=' are
                    // ignored, keys are trimmed and compared without case, values are kept as
                    // written. "Content=ABC;Letter=R" gives ":16R:ABC" and a line break; a letter
                    // other than R or S writes nothing.
                    StringTokenizer tokens = new StringTokenizer(objAttr.getAppText(), ";");
                    String content = "";
                    String letter = "";
                    while (tokens.hasMoreTokens()) {
                        String token = tokens.nextToken();
                        int eq = token.indexOf('=');
                        if (eq == -1)
                            continue;
                        String key = token.substring(0, eq).trim();
                        if (key.equalsIgnoreCase("Content"))
                            content = token.substring(eq + 1);
                        else if (key.equalsIgnoreCase(LETTER))
                            letter = token.substring(eq + 1);
                    }
                    if (letter.equalsIgnoreCase("R"))
                        buf.append(":16R:" + content + SWIFTCrLf.getSWIFTRepresentation());
                    else if (letter.equalsIgnoreCase("S"))
                        buf.append(":16S:" + content + SWIFTCrLf.getSWIFTRepresentation());
                }
                continue;
            }
            String appText = objAttr.getAppText();
            // An attribute without app text is a nested object: container elements are each
            // written in order, a single object is written directly, and a string is only logged
            // as a warning.
            if (appText == null || appText.equals("")) { // handle CW Object
                if (objAttr.isMultipleCard()) {
                    // handle multi-cardinality
                    CxObjectContainerInterface aContainer = (CxObjectContainerInterface) (aBO
                        .getAttrValue(i));
                    for (int j = 0; j < aContainer.getObjectCount(); j++) {
                        BusinessObjectInterface tmpBO = aContainer.getBusinessObject(j);
                        printBO(buf, tmpBO);
                    }
                }
                else {
                    if (objAttr.isObjectType()) {
                        // handle single cardinality
                        printBO(buf, (BusinessObjectInterface) aBO.getAttrValue(i));
                    }
                    else {
                        StringBuffer msg = new StringBuffer();
                        msg.append("Warning: App Spec Info is not specified for ").append(objAttr.getName());
                        msg.append(" Attribute of ").append(aBO.getName()).append(" BusObj.");
                        msg.append("  Will ignore Attribute.");

                        JavaConnectorUtil.logMsg(msg.toString());
                    }
                }
            }
            else {
                // The rule list is fetched once per business object before the loop and indexed by
                // attribute position.
                AttrMatchRule attrInfo = (AttrMatchRule) aASInfo.getAttributeInfo(i);

                // Rule number FF holds free-format text that is written as it stands apart from
                // the line-break conversion.
                if (attrInfo.number.compareTo("FF") == 0) {

                    String value = (String) aBO.getAttrValue(i);
                    buf.append(SWIFTCrLf.convertStringToSWIFTString(value));
                    buf.append(SWIFTCrLf.getSWIFTRepresentation());
                }
                else {
                    printFieldObj(buf, objAttr, aBO.getAttrValue(i), attrInfo);
                }
            }
        }
    }

    /**
     * Returns the index of the attribute named after "cw_mo_conn=" in the object's app text,
     * taking everything after the marker as the name; returns -1 when the marker is absent or the
     * lookup throws, which is logged.
     */
    private int getMOConfigIndex(BusinessObjectInterface aBO) {
        String appText = aBO.getAppText();
        int ind = appText.indexOf(MOCONFIG);
        if (ind == -1)
            return -1;
        String attrName = (appText.substring(ind + MOCONFIG_LEN));
        try {
            return aBO.getAttributeIndex(attrName);
        }
        catch (Exception e) {
            JavaConnectorUtil.logMsg("Error in getting attribute index of " + attrName + " attribute of " + aBO.getName()
                + " BusinessObjectInterface: " + e);
        }
        return -1;
    }

    /**
     * Builds the whole message: each top-level attribute with a block number of 1 or more and a
     * known parse mode becomes one braced block, in attribute order. String attributes are written
     * as "{value}"; object attributes are written as size-delimited, bracket-delimited or tag
     * blocks. Exceptions are thrown for a string attribute whose parse mode is not TREAT_AS_STRING
     * and for a multiple-cardinality top-level attribute.
     */
    public String getStringFromBO(BusinessObjectInterface aBO, Object cookie) throws Exception {
        traceWrite("getStringFromBO: " + aBO.getName(), 4);
        String useDefaults = getOption("UseDefaults");
        // With option UseDefaults set to "true" the defaults are written into the caller's object
        // before it is read, so the change stays on that object.
        if (useDefaults != null && useDefaults.equals("true")) {
            traceWrite("Setting defaults..", 3);
            aBO.setDefaultAttrValues();
        }

        StringBuffer outStream = new StringBuffer(OUTPUT_BUFFER_SIZE);
        CxObjectAttr objAttr = null;
        AppSpecInfo aASInfo = asiRet.retrieve(aBO.getName());

        // The attribute named in the MO marker is looked up once and skipped in the loop below.
        int indexMOconfig = getMOConfigIndex(aBO);
        for (int i = 0; i < aBO.getAttrCount() - 1; i++) {
            if (i == indexMOconfig || aBO.isIgnore(i) || aBO.isBlank(i))
                continue;
            objAttr = aBO.getAttrDesc(i);
            AttrMatchRule attrInfo = (AttrMatchRule) aASInfo.getAttributeInfo(i);
            // Attributes without a block number of at least 1, or with an unknown parse mode, are
            // not part of the message text.
            if ((attrInfo.block < 1) || (attrInfo.parse == SWIFTParser.PARSE_NOTKNOWN))
                continue;
            if (!objAttr.isObjectType()) {
                if (attrInfo.parse != SWIFTParser.TREAT_AS_STRING)
                    throw new Exception("Invalid BO Attribute ");
                outStream.append('{');
                outStream.append((String) aBO.getAttrValue(i));
                outStream.append('}');
            }
            else {
                // Only a single object can form a block, so a container at the top level is
                // rejected.
                if (objAttr.isMultipleCard())
                    throw new Exception("Invalid BO Attribute:  " + "Multiple Card is not supported on TLO!");
                BusinessObjectInterface tlo_bo = (BusinessObjectInterface) aBO.getAttrValue(i);
                if (attrInfo.parse == SWIFTParser.SIZE_DELIM)
                    printSizeDelim(tlo_bo, outStream);
                else if (attrInfo.parse == SWIFTParser.BRAKET_DELIM)
                    printBraketDelim(tlo_bo, outStream, attrInfo.block);
                else {
                    // A tag block is written as "{4:", a line break, the tag lines and "-}"; for
                    // MT121 block 4 the line break after the colon is left out.
                    outStream.append('{');
                    outStream.append(attrInfo.block);

                    // block 4 of MT121 carries EDIFACT data, so no line break follows the colon
                    if ((aBO.getName()).compareTo("Swift_MT121") == 0 && attrInfo.block == 4)
                        outStream.append(':');
                    else
                        outStream.append(':').append(SWIFTCrLf.getSWIFTRepresentation());

                    // printBO ends every tag with a line break, so "-}" starts on its own line.
                    printBO(outStream, tlo_bo);
                    outStream.append("-}");
                }
            }
        }

        return outStream.toString();

    } // end of getStringFromBO()

    /**
     * Concatenates the present values in attribute order with no separators, relying on fixed
     * widths, so values "1:" and "ABC" give "{1:ABC}"; populateSizeDelim reads them back by each
     * attribute's maximum length.
     */
    protected void printSizeDelim(BusinessObjectInterface aBO, StringBuffer buffer) throws Exception {
        buffer.append('{');
        for (int i = 0; i < aBO.getAttrCount() - 1; i++) {
            if (aBO.isIgnore(i) || aBO.isBlank(i))
                continue;
            buffer.append((String) aBO.getAttrValue(i));
        }
        buffer.append('}');
    }

    /**
     * Writes "{<block>:" followed by "{<rule number>:<value>}" for each present attribute and a
     * closing brace; block 3 with one value X under rule 108 gives "{3:{108:X}}".
     */
    protected void printBraketDelim(BusinessObjectInterface aBO, StringBuffer buffer, int blocknum)
        throws Exception {
        AppSpecInfo aASInfo = asiRet.retrieve(aBO.getName());
        buffer.append('{');
        // Block 6 is written with the identifier "S" instead of its number.
        buffer.append(blocknum == 6 ? "S" : String.valueOf(blocknum));
        buffer.append(':');
        for (int i = 0; i < aBO.getAttrCount() - 1; i++) {
            if (aBO.isIgnore(i) || aBO.isBlank(i))
                continue;
            AttrMatchRule attrInfo = (AttrMatchRule) aASInfo.getAttributeInfo(i);
            buffer.append('{');
            buffer.append(attrInfo.number);
            buffer.append(':');
            buffer.append((String) aBO.getAttrValue(i));
            buffer.append('}');
        }
        buffer.append('}');
    }

    /**
     * Wraps the string from getStringFromBO; the cookie is not passed on.
     */
    public InputStream getStreamFromBO(BusinessObjectInterface aBO, Object cookie) throws Exception {
        String message = getStringFromBO(aBO, null);
        // getBytes without a charset uses the platform default encoding.
        InputStream rval = new ByteArrayInputStream(message.getBytes());
        return rval;
    }

    /**
     * Parses a SWIFT message into the given business object.
     * 
     * @param is
     * @param bo_temp
     * @param obj
     * @throws Exception
     * @see com.valredor.DataHandlers.DataHandler#getBO(Reader, BusinessObjectInterface, Object)
     */
    public void getBO(Reader is, BusinessObjectInterface bo_temp, Object obj) throws Exception {
        // Fills an object the caller has already created, so unlike the other overload the object
        // name is not derived from the header; the parser of any earlier call is discarded.
        parser = new SWIFTParser(is);
        parser.parseHeaderBlocks();
        populateBO(bo_temp);
    }

    /**
     * Parses the header blocks first because the name of the object to create is read from them,
     * then fills the new object.
     */
    public BusinessObjectInterface getBO(Reader is, Object obj) throws Exception {
        traceWrite("Entering getBO", 5);
        BusinessObjectInterface outBO = null;

        parser = new SWIFTParser(is);

        // Parse header. The header will be used to determine the BO name
        parser.parseHeaderBlocks();

        // Also stores the name in the BOName option as a side effect.
        String boName = getBONameFromParser(parser);
        JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + boName);

        outBO = JavaConnectorUtil.createBusinessObject(boName);
        populateBO(outBO);
        return outBO;
    }

    /**
     * Fills a business object from the parsed message.
     */
    protected void populateBO(BusinessObjectInterface outBO) throws Exception {
        // Fills each block attribute from the parsed message: string attributes take the raw block
        // text, object attributes are parsed by the block's parse mode. A size-delimited block
        // must be consumed completely and a tag block must leave no unmatched tag, otherwise an
        // exception describes the leftover. The verb comes from the DefaultVerb option.
        String boName = outBO.getName();
        outBO.setVerb(getOption("DefaultVerb"));

        String curBOName = outBO.getName();
        BusinessObjectInterface block_bo = null;
        CxObjectAttr objAttr = null;

        AppSpecInfo aASInfo = asiRet.retrieve(curBOName);
        for (int i = 0; i < outBO.getAttrCount() - 1; i++) {
            objAttr = outBO.getAttrDesc(i);
            AttrMatchRule attrInfo = (AttrMatchRule) aASInfo.getAttributeInfo(i);
            // Attributes without a rule, with a negative block number or an unknown parse mode are
            // left unset.
            if (attrInfo == null || (attrInfo.block < 0) || (attrInfo.parse == SWIFTParser.PARSE_NOTKNOWN))
                continue;
            if (!objAttr.isObjectType()) {
                if (attrInfo.parse != SWIFTParser.TREAT_AS_STRING)
                    throw new Exception("Invalid BO Attribute: " + objAttr.getName());
                outBO.setAttrValue(i, parser.getBlockData(attrInfo.block));
            }
            else {
                JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + objAttr.getTypeName());
                block_bo = JavaConnectorUtil.createBusinessObject(objAttr.getTypeName());
                // Must precede reading, since the field-reading parser calls work on the block
                // chosen here.
                parser.setCurrentBlockToParse(attrInfo.block, attrInfo.parse);
                if (attrInfo.parse == SWIFTParser.SIZE_DELIM) {
                    String unparsed = populateSizeDelim(block_bo, parser);

                    // populateSizeDelim returns whatever is left after the fixed-width fields;
                    // only null or "" counts as a complete parse.
                    if (unparsed == null || unparsed.equals(""))
                        outBO.setAttrValue(i, block_bo);
                    else
                        throw new Exception("Unparsed data is " + unparsed);
                }
                else if (attrInfo.parse == SWIFTParser.TREAT_AS_STRING && objAttr.isObjectType()) {
                    throw new Exception("Invalid BO Attribute: " + objAttr.getName()
                        + " parse=no can be set on Strind attribute ONLY!");
                }
                else {
                    String forBlock4 = "Swift_MT121";
                    Field unmatchedField = new Field();
                    // Block 4 of Swift_MT121 holds one EDIFACT line instead of tags and is read
                    // whole.
                    if (boName.compareTo(forBlock4) == 0 && attrInfo.block == 4) {
                        unmatchedField = populateEdifactBO(block_bo);
                    }
                    else {
                        unmatchedField = populateSequence(block_bo, -1, null);
                    }
                    // A non-null result is the first tag that no attribute of the block matched,
                    // which means the object definition does not cover the message.
                    if (unmatchedField != null) {
                        traceWrite("Unmatched field: " + unmatchedField.dump(), 0);
                        throw new Exception("Invalid BO definition.  " + "Unmatched Field is: " + unmatchedField.dump());
                    }
                    outBO.setAttrValue(i, block_bo);
                }
            }
        }

        traceWrite("Leaving getBO", 5);
    }

    /**
     * Reads one fixed-width value per attribute, each as wide as the attribute's maximum length,
     * until the parser runs out; returns the unread rest so the caller can check that nothing is
     * left.
     */
    protected String populateSizeDelim(BusinessObjectInterface aBO, SWIFTParser parser) throws Exception {
        for (int i = 0; i < aBO.getAttrCount() - 1; i++) {
            // Values 0 and 1 are re-read on each pass because they are filled by the first two
            // passes and then steer the skip below.
            String curval0 = (String) aBO.getAttrValue(0);
            String curval1 = (String) aBO.getAttrValue(1);
            // When the first value is "2:" and the second "I", reaching index 3 jumps the index to
            // 8, so attributes 3 to 7 stay unset and are not read from the text.
            if (curval1 != null && curval0.equalsIgnoreCase("2:") && curval1.equalsIgnoreCase("I")
                && i == 3) {
                // block 2 with direction "I": the five attributes after the third are skipped
                i += 5;
            }

            int length = aBO.getAttrDesc(i).getMaxLength();
            String field = parser.getNextField(length);
            // A null field means the block text is used up, leaving the remaining attributes
            // unset.
            if (field == null)
                break;
            aBO.setAttrValue(i, field);
        }
        // A length of -1 asks the parser for everything still unread in the block.
        String unparsed = parser.getNextField(-1);
        return unparsed;
    }

    /**
     * A string attribute gets the tag's raw data; an object attribute gets a new tag object
     * carrying the tag's letter, qualifier and IC where present, plus either the raw data in Data
     * or the data split into subfields under DataField, as the attribute's own rule says.
     */
    protected Object populateTagBO(CxObjectAttr objAttr, Field f) throws Exception {
        if (!objAttr.isObjectType())
            return f.data.toString();

        // Got Business Object
        JavaConnectorUtil.traceWrite(5, "Creating BusObj:" + objAttr.getTypeName());

        BusinessObjectInterface subBO = JavaConnectorUtil.createBusinessObject(objAttr.getTypeName());

        String currOption = null;

        if (f.letter != null)
            subBO.setAttrValue(subBO.getAttributeIndex(LETTER), f.letter);

        if (f.qualifier != null)
            subBO.setAttrValue(QUALIFIER, f.qualifier);

        if (f.IC != null)
            subBO.setAttrValue(IC, f.IC);

        // The rule is rebuilt from this attribute's app text instead of taken from asiRet, since
        // only the attribute descriptor is passed in.
        AttrMatchRule attrInfo = new AttrMatchRule(objAttr.getAppText());
        if (attrInfo.isDataField) {
            CxObjectAttr objAttr2 = subBO.getAttrDesc(DATAFIELD);
            JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + objAttr2.getTypeName());
            BusinessObjectInterface subBO2 = JavaConnectorUtil.createBusinessObject(objAttr2.getTypeName());
            // The option name is built the same way as on output, e.g. number 98 and letter A give
            // "Swift_98_A", so reading and writing find the same option attribute.
            currOption = constructCurrOpt(attrInfo.number, f.letter).toString();
            subBO.setAttrValue(DATAFIELD, populateDataField(subBO2, currOption, f));
        }
        else {
            subBO.setAttrValue(DATA, f.data.toString());
        }

        return subBO;
    }

    /**
     * Joins "Swift_", the tag number and, when a letter is given, "_" plus the letter: "95" and
     * "P" give "Swift_95_P", "95" and null give "Swift_95".
     */
    private StringBuffer constructCurrOpt(String num, String letter) {
        StringBuffer currOpt = new StringBuffer(TAG_UNION_OPT_BUFFER_SIZE);
        currOpt.append("Swift_");
        currOpt.append(num);
        if (letter != null) {
            currOpt.append("_");
            currOpt.append(letter);
        }

        return currOpt;
    }

    /**
     * Returns the text after the first '=' up to the first ';', or to the end when there is no
     * ';'; "Format=3!a;Delim=/" gives "3!a".
     */
    private String getFormat(String appText) {
        if (appText.indexOf(";") == -1) {
            String format = appText.substring(appText.indexOf("=") + 1);
            return format;
        }
        else
            return appText.substring(appText.indexOf("=") + 1, appText.indexOf(";"));
    }

    /**
     * Sums the fixed lengths ("n!") found in a format.
     */
    private int getSubFieldLength(String format) {
        // Adds up the number written before each '!', reading one or two characters back; "4!a2!a"
        // gives 4 + 2 = 6. A '!' at position 0 ends the loop without counting.
        int prev = format.indexOf("!");
        int start = 0, len = 0;
        int formatLen = format.length();
        while (prev > 0 && prev < formatLen) {
            start = prev - 2;
            if (start < 0) {
                start++;
            }
            // When the character two places back is not a digit, only the single digit just before
            // '!' is parsed.
            if (start >= 0 && !Character.isDigit(format.charAt(start))) {
                start++;
            }
            len += Integer.parseInt(format.substring(start, prev));
            prev = format.indexOf("!", prev + 1);
        }
        return len;
    }

    /**
     * Returns the start delimiter of a subfield, which is declared in the previous subfield's app
     * text as its Delim value. Without a Delim value it is inferred from this subfield's format:
     * "[//..." gives "//", "[/..." gives "/", and a leading '/' gives "/" for the first subfield
     * only; otherwise it is null, meaning no delimiter.
     */
    private String getDelim(String prevAppText, String format) {
        String delim = null;

        if (prevAppText.indexOf("Delim") == -1) {
            // delimiter is not explicitly defined for the previous subfield
            if (!format.equals("") && subFieldIsOptional(format) && format.substring(1, 3).equals("//"))
                delim = "//";
            else if (!format.equals("") && subFieldIsOptional(format) && format.charAt(1) == '/')
                delim = "/";
            else if (prevAppText.equals("") && format.length() > 0 && format.charAt(0) == '/')
                delim = "/";
            // else the delimiter will be null for the prev subfield
        }
        else {
            // delimiter is defined for the prev subfield
            delim = prevAppText.substring(prevAppText.lastIndexOf("=") + 1);
        }

        return delim;
    }

    /**
     * True only when the format both starts with '[' and ends with ']'; the format must not be
     * empty.
     */
    private boolean subFieldIsOptional(String format) {
        if (!(format.charAt(0) == '['))
            return false;
        if (!(format.charAt(format.length() - 1) == ']'))
            return false;

        return true;
    }

    /**
     * Builds one start delimiter per subfield, leaving out the object's last attribute; the first
     * subfield has no predecessor, so an empty previous app text is used for it.
     */
    private String[] getStartDelims(BusinessObjectInterface dataField) throws CxObjectNoSuchAttributeException {
        String[] subFieldDelims = new String[dataField.getAttrCount() - 1];

        subFieldDelims[0] = getDelim("", getFormat(dataField.getAttrDesc(0).getAppText()));
        String prevAppText = new String();
        String appText = new String();
        String formatToEvaluate = new String();

        for (int i = 1; i < dataField.getAttrCount() - 1; i++) {
            prevAppText = dataField.getAttrDesc(i - 1).getAppText();
            appText = dataField.getAttrDesc(i).getAppText();
            formatToEvaluate = getFormat(appText);
            String delim = getDelim(prevAppText, formatToEvaluate);
            // An optional subfield starting with '/' after a line-break marker gets the real line
            // break followed by '/', matching how it appears in the text.
            if (formatToEvaluate.startsWith("[/") && delim.equals(SWIFTCrLf.getASIRepresentation()))
                subFieldDelims[i] = SWIFTCrLf.getSWIFTRepresentation() + "/";
            else
                subFieldDelims[i] = delim;
        }

        return subFieldDelims;
    }

    /**
     * Splits the data of a tag into the subfields of the option attribute attr of currOpt.
     */
    private BusinessObjectInterface populateDataField(BusinessObjectInterface currOpt, String attr, Field f)
        throws Exception {
        // Splits a tag's data into the subfields of the option object, keeping pos as a cursor
        // into the tag text. Each pass skips subfields whose delimiter is not at pos, consumes the
        // delimiter, finds the next subfield that will really follow, and takes the value up to
        // that subfield's delimiter or, with no delimiter, by the format's length and character
        // type. The loop ends at the end of the text, after a last value, or at the ObjectEventId
        // attribute.
        int pos = 0;
        int delimLength = 0;
        boolean subFieldOptional = false;
        boolean hitCrLf = false;
        int length;

        String tag = f.data.toString();
        // A qualifier means the data starts with the '/' left after "::QUAL/", which is removed
        // before the first subfield is read.
        boolean swapKey = (f.qualifier != null) ? true : false;

        String name = currOpt.getAttrDesc(attr).getTypeName();

        // Option 61 has a layout of adjacent variable fields and is parsed by its own method.
        if (name.equals("Swift_Tag_Union_61_Opt")) {
            return populateDataField61(currOpt, attr, f);
        }

        JavaConnectorUtil.traceWrite(4, "Creating BusObj: " + name);
        BusinessObjectInterface unionObj = JavaConnectorUtil.createBusinessObject(name);

        // Worked case, for an option whose last attribute is ObjectEventId and whose second
        // subfield is non-optional with delimiter "/": tag "ABC/DEF" gives "ABC" for the first
        // subfield (up to the next delimiter) and "DEF" for the second (the rest of the tag, as
        // nothing follows it).
        String[] subFieldDelims = getStartDelims(unionObj);
        String format;
        int attrNum = 0;

        while (attrNum < unionObj.getAttrCount() && pos < tag.length() && !hitCrLf
            && !unionObj.getAttrDesc(attrNum).getName().equalsIgnoreCase("ObjectEventId")) {

            // skip subfields whose start delimiter is not found at the current position
            if (subFieldDelims[attrNum] != null && !subFieldDelims[attrNum].equalsIgnoreCase(CR_LF)
                && !tag.substring(pos).startsWith(subFieldDelims[attrNum])) {
                // The subfield's own delimiter is not at pos, so the subfield counts as absent and
                // the next one is tried without moving the cursor.
                attrNum++;
                continue;
            }

            format = getFormat((unionObj.getAttrDesc(attrNum)).getAppText());

            boolean delimFound;
            // A null delimiter has zero length and counts as found, so the value starts right at
            // pos.
            if (subFieldDelims[attrNum] == null) {
                delimLength = 0;
                delimFound = true;
            }
            else if (subFieldDelims[attrNum].equalsIgnoreCase(CR_LF)) {
                // The marker is matched against the real SWIFT line break, whose length is what
                // the cursor skips.
                delimLength = SWIFTCrLf.getSWIFTRepresentation().length();
                delimFound = tag.substring(pos).startsWith(SWIFTCrLf.getSWIFTRepresentation());
            }
            else {
                delimLength = subFieldDelims[attrNum].length();
                delimFound = tag.substring(pos).startsWith(subFieldDelims[attrNum]);
            }

            // When the delimiter is absent the cursor stays put and the value is read from pos.
            if (delimFound)
                pos += delimLength;

            // Begin of checking for next field which is not optional.
            // An optional subfield only counts when its delimiter is present.
            String nextDelim = null;
            // Looks for the subfield that will follow this value: a non-optional one always
            // counts, while an optional one counts only if its delimiter appears later in the
            // text.
            int nextNotOptional = attrNum + 1;
            int candidate = nextNotOptional;
            String nextFormat;
            while (candidate < subFieldDelims.length) {
                String candidateDelim = subFieldDelims[candidate];
                if (!unionObj.getAttrDesc(candidate).getName().equalsIgnoreCase("ObjectEventId"))
                    nextFormat = getFormat(unionObj.getAttrDesc(candidate).getAppText());
                else
                    nextFormat = "";

                if (subFieldIsOptional(nextFormat)) {
                    // An optional subfield without a delimiter cannot be located, so it is passed
                    // over.
                    if (candidateDelim == null) {
                        candidate++;
                        continue;
                    }
                    int delim2;
                    int laterDelim2Length;

                    if (candidateDelim.equalsIgnoreCase(CR_LF)) {
                        delim2 = tag.indexOf(SWIFTCrLf.getSWIFTRepresentation(), pos);
                    }
                    else {
                        delim2 = tag.indexOf(candidateDelim, pos);
                    }

                    if (candidateDelim.equalsIgnoreCase(CR_LF)) {
                        laterDelim2Length = SWIFTCrLf.getSWIFTRepresentation().length();
                    }
                    else {
                        laterDelim2Length = candidateDelim.length();
                    }

                    // An optional subfield is passed over when its delimiter does not occur from
                    // pos, or when a non-line-break delimiter is followed by '/', such as the
                    // first '/' of "//".
                    if (delim2 == -1 || (tag.charAt(delim2 + laterDelim2Length) == '/' && !candidateDelim
                        .equalsIgnoreCase(CR_LF))) {
                        candidate++;
                        continue;
                    }
                }
                // nextDelim is what ends the current value; with no candidate left it stays null
                // and nextNotOptional points past the last subfield.
                nextDelim = candidateDelim;
                nextNotOptional = candidate;
                break;
            }
            // Finished checking for next field which is not optional

            if (!unionObj.getAttrDesc(nextNotOptional).getName().equalsIgnoreCase("ObjectEventId"))
                nextFormat = getFormat(unionObj.getAttrDesc(nextNotOptional).getAppText());
            else
                nextFormat = "";

            // A value that stays null is stored as null, leaving the subfield empty.
            String value = null;
            int nodelimStartPos;
            int nodelimEndPos;

            if (subFieldIsOptional(format)) {
                subFieldOptional = true;
                if (format.equals("[N]") && tag.charAt(pos) == '/' && swapKey) {
                    tag = tag.substring(1);
                }
            }
            else if (attrNum == 0 && tag.charAt(0) == '/' && swapKey)
                tag = tag.substring(1);

            // When the next subfield starts on a new line but no line break is left, the rest of
            // the text is this value and parsing ends.
            if ((attrNum + 1) < (subFieldDelims.length)
                && subFieldDelims[(attrNum + 1)] != null
                && subFieldDelims[(attrNum + 1)].equalsIgnoreCase(CR_LF)
                && tag.indexOf(SWIFTCrLf.getSWIFTRepresentation(), pos) == -1) {
                value = tag.substring(pos);
                hitCrLf = true;
            }
            else if (nextDelim != null && !nextDelim.equals("")) {
                // Before a line-break delimiter, a multi-line format ('*') followed by another
                // subfield runs to the last line break of the tag; any other format stops at the
                // next one, and the cursor moves past it.
                if (nextDelim.equalsIgnoreCase(CR_LF)) {
                    if (format.indexOf('*') > 0 && nextFormat != null && !nextFormat.equals(""))
                        nodelimStartPos = tag.lastIndexOf(SWIFTCrLf.getSWIFTRepresentation());
                    else
                        nodelimStartPos = tag.indexOf(SWIFTCrLf.getSWIFTRepresentation(), pos);

                    // With no line break left, a format containing '/' takes the text after a '/'
                    // at pos, or skips to the next subfield when pos does not hold '/'.
                    if (nodelimStartPos == -1) {
                        if (format.indexOf('/') != -1) {
                            if (pos > tag.length() || tag.substring(pos).indexOf('/') != 0) {
                                attrNum = nextNotOptional;
                                continue;
                            }
                            value = tag.substring(pos + 1);
                            pos = tag.length();
                        }
                        // For ISIN formats the value ends at index 4 plus the summed fixed
                        // lengths, an index counted from the start of the tag.
                        if (tag.indexOf("ISIN") > -1 && format.indexOf("ISIN") > -1) {
                            nodelimStartPos = 4 + getSubFieldLength(format);
                            value = tag.substring(pos, nodelimStartPos);
                            hitCrLf = (nodelimStartPos == tag.length()) ? true : false;
                        }
                        else if (format.indexOf("ISIN") == -1 && subFieldIsOptional(nextFormat)
                            && (value == null || value.equals(""))) {
                            value = tag.substring(pos);
                            pos = tag.length();
                        }
                    }
                    else {
                        value = tag.substring(pos, nodelimStartPos);
                        pos = nodelimStartPos + SWIFTCrLf.getSWIFTRepresentation().length();
                    }
                }
                else {
                    // Before any other delimiter the value runs to that delimiter, else to the
                    // next line break, else to the end; the cursor stops at the delimiter so the
                    // next subfield consumes it.
                    nodelimStartPos = tag.indexOf(nextDelim, pos);
                    if (nodelimStartPos == -1) {
                        nodelimEndPos = tag.indexOf(SWIFTCrLf.getSWIFTRepresentation(), pos);
                        if (nodelimEndPos != -1)
                            nodelimStartPos = nodelimEndPos;
                        else
                            nodelimStartPos = tag.length();
                    }
                    if (pos <= nodelimStartPos) {
                        value = tag.substring(pos, nodelimStartPos);
                        pos = nodelimStartPos;
                    }
                    else
                        value = null;
                }
            }
            else if (nextFormat != null && !nextFormat.equals("")) {
                // With no delimiter to search for, the value's end comes from the format: "N" for
                // "[N]", the ISIN rule, fixed lengths, or a run of digits, upper-case letters,
                // decimal characters or any characters.
                if (format.equals("[N]")) {
                    if (tag.charAt(pos) == 'N') {
                        value = "N";
                        pos++;
                    }
                }
                else if (tag.indexOf("ISIN") > -1 && format.indexOf("ISIN") > -1) {
                    nodelimStartPos = 4 + getSubFieldLength(format);
                    value = tag.substring(pos, nodelimStartPos);
                    hitCrLf = (nodelimStartPos == tag.length()) ? true : false;
                }
                else if (tag.indexOf("ISIN") == -1 && format.indexOf("ISIN") > -1) {
                    // An ISIN format with no "ISIN" in the tag leaves this subfield empty.
                    value = null;
                }
                else if (format.indexOf('!') != -1) {
                    // Reads each fixed-length segment of formats like "3!a" or "4!a2!n" in turn,
                    // taking the digits before each '!' as the length, so "3!a" on "EURX" gives
                    // "EUR".
                    int prev = format.indexOf('!');
                    int start = pos;
                    StringBuffer str = new StringBuffer();
                    while (prev != -1) {
                        int digits = prev - 1;
                        while (digits > 0 && Character.isDigit(format.charAt(digits - 1)))
                            digits--;
                        int len = Integer.parseInt(format.substring(digits, prev));
                        // validate value if subfield is optional
                        if (subFieldOptional) {
                            // For optional subfields each segment must fit in the text and match
                            // its type ('n' digits, 'a' upper-case letters); otherwise str is set
                            // to null, the subfield gets no value and the cursor does not move.
                            if (start + len > tag.length()) {
                                str = null;
                                break;
                            }
                            char type = format.charAt(prev + 1);
                            boolean pass = true;
                            for (int i = start; i < start + len; i++) {
                                char c = tag.charAt(i);
                                if (type == 'n')
                                    pass = (pass && Character.isDigit(c)) ? true : false;
                                else if (type == 'a')
                                    pass = (pass && Character.isUpperCase(c)) ? true : false;
                            }
                            if (pass == false) {
                                str = null;
                                break;
                            }
                        }
                        str.append(tag.substring(start, start + len));
                        start += len;
                        prev = (prev + 1 < format.length()) ? format.indexOf('!', prev + 1) : -1;

                    }
                    // subfield does not have enough digits to be optional
                    if (str != null) {
                        // The cursor moves by the combined length of all segments read.
                        value = str.toString();
                        pos += value.length();
                    }
                }
                else if (format.endsWith("n") || format.endsWith("n]")) {
                    boolean pass = true;
                    // Only formats whose characters between the bracket and the type letter are
                    // all digits, such as "15n" or "[3n]", are read as a digit run.
                    for (int i = format.startsWith("[") ? 1 : 0; i < format.length() - (format.endsWith("]") ? 2 : 1); i++) {
                        pass = (pass && Character.isDigit(format.charAt(i))) ? true : false;
                    }
                    if (pass) {
                        int formatMaxLen = getFormatMaxLen(format);
                        length = 0;
                        boolean finished = false;
                        // Takes consecutive digits up to the format's maximum length; with none
                        // found the value stays null and pos is unchanged.
                        while (!finished && length < formatMaxLen && pos + length < tag.length()) {
                            if (!Character.isDigit(tag.charAt(pos + length)))
                                finished = true;
                            else
                                length++;
                        }
                        if (length > 0) {
                            value = tag.substring(pos, pos + length);
                            pos += length;
                        }
                    }
                }
                else if (format.endsWith("a") || format.endsWith("a]")) {
                    int formatMaxLen = getFormatMaxLen(format);
                    length = 0;
                    boolean finished = false;
                    // Takes consecutive upper-case letters up to the format's maximum length.
                    while (!finished && length < formatMaxLen && pos + length < tag.length()) {
                        if (!Character.isUpperCase(tag.charAt(pos + length)))
                            finished = true;
                        else
                            length++;
                    }
                    if (length > 0) {
                        value = tag.substring(pos, pos + length);
                        pos += length;
                    }
                }
                else if (format.endsWith("d") || format.endsWith("d]")) {
                    int formatMaxLen = getFormatMaxLen(format);
                    length = 0;
                    boolean finished = false;
                    // Takes digits and commas up to the maximum length, so "15d" on "1234,56EUR"
                    // gives "1234,56".
                    while (!finished && length < formatMaxLen && pos + length < tag.length()
                        && !finished) {
                        char c = tag.charAt(pos + length);
                        if ((!Character.isDigit(c) && c != ','))
                            finished = true;
                        else
                            length++;
                    }
                    if (length > 0) {
                        value = tag.substring(pos, pos + length);
                        pos += length;
                    }
                }
                else if (!(!format.endsWith("x") && !format.endsWith("x]"))) {
                    int i = 0;
                    while (!Character.isDigit(format.charAt(i)))
                        i++;
                    // An 'x' format takes its maximum length or whatever text remains, whichever
                    // is shorter.
                    int formatMaxLen = getFormatMaxLen(format);
                    if (pos + formatMaxLen > tag.length())
                        formatMaxLen = tag.length() - pos;
                    value = tag.substring(pos, pos + formatMaxLen);
                    pos += formatMaxLen;
                }
            }
            else {
                // last subfield takes the rest of the tag
                if (subFieldOptional && tag.length() <= pos)
                    value = "";
                else
                    value = tag.substring(pos);
                // This was the last subfield, so it takes all remaining text, or "" for an
                // optional subfield when nothing is left, and parsing ends.
                hitCrLf = true;
            }

            unionObj.setAttrValue(attrNum, value);
            // Jumping to nextNotOptional leaves the optional subfields in between unset.
            attrNum = nextNotOptional;
        }

        // The filled subfield object is stored under the option attribute, and the DataField
        // object holding it is returned.
        currOpt.setAttrValue(currOpt.getAttributeIndex(attr), unionObj);
        return currOpt;
    } // End of populateDataField method

    /**
     * Skips any leading '[' of the format; if the next format character is '/' and the content
     * lacks one, '/' is put in front, so "[/34x]" with "ABC" gives "/ABC".
     */
    private String addInternalStartDelim(String fieldContent, String formatToEvaluate)

    {
        int i = 0;
        while (i < formatToEvaluate.length()) {
            if (formatToEvaluate.charAt(i) != '[') // First char is not brackets
                break;
            i++;
        }

        if (formatToEvaluate.charAt(i) == '/' && fieldContent.charAt(0) != '/')
            // need an internal delimiter
            return ("/" + fieldContent);
        return fieldContent;

    }

    /**
     * Splits the data of tag 61 into the subfields of Swift_Tag_Union_61_Opt.
     * 
     * @param boi
     *            BusinessObjectInterface
     * @param attr
     *            String
     * @param f
     *            Field
     * @return BusinessObjectInterface
     */
    private BusinessObjectInterface populateDataField61(BusinessObjectInterface boi, String attr, Field f)
        throws CxObjectNoSuchAttributeException, BusObjSpecNameNotFoundException, CxObjectInvalidAttrException {
        // Reads tag 61 position by position into attributes 0 to 8. Worked case
        // "111111CD12,5NABCREF//BANK": "111111" to 0, no digit follows so 1 is unset, two letters
        // before a digit give "C" to 2 and "D" to 3, "12,5" to 4 (up to the upper-case N), "NABC"
        // to 5, "REF" to 6 and "BANK" to 7.
        String name = "Swift_Tag_Union_61_Opt";

        JavaConnectorUtil.traceWrite(4, "Creating BusObj: " + name);
        BusinessObjectInterface unionObj = JavaConnectorUtil.createBusinessObject(name);

        String tag = f.data.toString();
        int pos = 0;
        int numlen = 0;

        // first six characters
        unionObj.setAttrValue(0, tag.substring(pos, pos + 6));
        pos = pos + 6;

        // optional four digits
        char c = tag.charAt(pos);
        // Four more characters go to attribute 1 only when the next character is a digit.
        if (Character.isDigit(c)) {
            unionObj.setAttrValue(1, tag.substring(pos, pos + 4));
            pos = pos + 4;
            c = tag.charAt(pos);
        }

        // count the letters before the next digit
        if (Character.isDigit(tag.charAt(pos)))
            numlen = 0;
        else if (Character.isDigit(tag.charAt(pos + 1)))
            numlen = 1;
        else if (Character.isDigit(tag.charAt(pos + 2)))
            numlen = 2;
        else
            numlen = 3;

        // numlen counts the letters (at most 3) before the next digit and decides how they split
        // between attributes 2 and 3.
        if ((c == 'C' || c == 'D') && numlen == 2) {
            unionObj.setAttrValue(2, tag.substring(pos, pos + 1));
            pos = pos + 1;
            unionObj.setAttrValue(3, tag.substring(pos, pos + 1));
            pos = pos + 1;
        }
        else if ((c == 'R' || c == 'E') && (tag.charAt(pos + 1) == 'C' || tag.charAt(pos + 1) == 'D')) {
            unionObj.setAttrValue(2, tag.substring(pos, pos + 2));
            pos = pos + 2;
            if (numlen == 3) {
                unionObj.setAttrValue(3, tag.substring(pos, pos + 1));
                pos = pos + 1;
            }

        }
        else if (numlen > 0) {
            if (numlen == 3) {
                unionObj.setAttrValue(2, tag.substring(pos, pos + 2));
                pos = pos + 2;
                unionObj.setAttrValue(3, tag.substring(pos, pos + 1));
                pos = pos + 1;
            }
            else {
                unionObj.setAttrValue(2, tag.substring(pos, pos + numlen));
                pos = pos + numlen;
            }
        }

        // amount: up to the next upper-case letter, at most AMOUNT_LEN characters
        int tmp = pos;
        // The amount runs until an upper-case letter or AMOUNT_LEN characters, whichever comes
        // first.
        while (!Character.isUpperCase(tag.charAt(tmp)) && tmp - pos < AMOUNT_LEN)
            tmp++;
        unionObj.setAttrValue(4, tag.substring(pos, tmp));
        pos = tmp;

        // next four characters
        unionObj.setAttrValue(5, tag.substring(pos, pos + 4));
        pos = pos + 4;

        // Text up to an optional "//" goes to attribute 6; the rest is split at the first line break.
        String slashslash = "//";
        int dd = tag.indexOf(slashslash, pos);
        // Without "//" all remaining text goes to attribute 6 and attributes 7 and 8 stay unset.
        if (dd == -1)
        {
            unionObj.setAttrValue(6, tag.substring(pos));
        }
        else {
            unionObj.setAttrValue(6, tag.substring(pos, dd));

            pos = dd + slashslash.length();
            // After "//" the text up to the first line break goes to attribute 7 and everything
            // after that line break to attribute 8.
            int crlf = tag.indexOf(SWIFTCrLf.getSWIFTRepresentation(), pos);

            if (crlf == -1)
            {
                unionObj.setAttrValue(7, tag.substring(pos));
            }
            else {
                unionObj.setAttrValue(7, tag.substring(pos, crlf));
                unionObj.setAttrValue(8, tag.substring(crlf + SWIFTCrLf.getSWIFTRepresentation().length()));
            }
        }

        // Now simply bind the created BOI into the DataField attribute.
        boi.setAttrValue(boi.getAttributeIndex(attr), unionObj);
        return boi;
    }

    /**
     * Parses the digits between the first and last digit of the format as one number, so "35x" and
     * "[15d]" give 35 and 15; the format is expected to hold one contiguous number.
     */
    private int getFormatMaxLen(String format) {
        int first = format.length(), last = -1;
        for (int i = 0; i < format.length(); i++) {
            if (Character.isDigit(format.charAt(i))) {
                if (i < first) {
                    first = i;
                }
                if (i > last) {
                    last = i;
                }
            }
        }
        int maxLen = Integer.parseInt(format.substring(first, last + 1));
        return maxLen;
    }

    /**
     * 
     * @param obj
     *            BusinessObjectInterface
     * @param index
     *            int
     * @param prev
     *            Field
     * @return Field
     */
    protected Field populateSequence(BusinessObjectInterface obj, int index, Field prev) throws Exception {
        // Matches parsed tags to the object's attributes in attribute order and returns the first
        // field it could not place, or null when the parser ran out. When a field and index are
        // passed in, that already-read field is placed at the index first and matching goes on
        // from there.
        boolean leftOvers = (prev != null && index > -1) ? true : false;
        if (leftOvers) {
            // カーソルが事前に読み出したタグの処理が必要な時にprevに値を持たせる。
            obj.setAttrValue(index, populateTagBO(obj.getAttrDesc(index), prev));
        }

        cur = parser.getNextField();
        // After a leftover, a multiple-cardinality attribute keeps the same index so further
        // repeats can match it; otherwise matching moves to the next attribute.
        int tagInd = (leftOvers) ? ((obj.getAttrDesc(index).isMultipleCard()) ? index : (index + 1)) : (index + 1);

        while (cur != null && tagInd < obj.getAttrCount() - 1) {
            CxObjectAttr objAttr = obj.getAttrDesc(tagInd);
            String appText = objAttr.getAppText();
            traceWrite("Processing tag: " + cur.tag + "; apptext = " + appText, 5);
            // An attribute without app text is a nested sequence handled by processChild; its
            // index advances unless it repeats and a group was just found, so another repetition
            // is tried.
            if (appText == null || appText.equals("")) {
                if (!objAttr.isObjectType()) {
                    traceWrite("Warning:  Attribute " + obj.getName() + "." + objAttr.getName()
                        + " is a String, but has NO AppSpecificInfo!", 1);
                    tagInd++;
                    continue;
                }
                boolean successfulProcess = processChild(obj, tagInd);
                if (!objAttr.isMultipleCard() || !successfulProcess)
                    tagInd++;
                continue;
            }
            AppSpecInfo asInfo = asiRet.retrieve(obj.getName());
            AttrMatchRule attrInfo = (AttrMatchRule) asInfo.getAttributeInfo(tagInd);
            // A matching tag is stored and the next one read; a repeating attribute keeps taking
            // tags while they match, and the first tag that fails moves matching to the next
            // attribute.
            while (cur != null) {
                boolean hasMatch = attrInfo.match(cur);
                if (hasMatch && attrInfo.number.compareTo("FF") != 0) {
                    traceWrite("Match found", 5);
                    obj.setAttrValue(tagInd, populateTagBO(objAttr, cur));

                    cur = parser.getNextField();
                    if (objAttr.isMultipleCard() && cur != null)
                        continue;
                    break;
                }
                else if (!hasMatch && attrInfo.number.compareTo("FF") == 0) {
                    // need to handle FF tags here
                    StringBuffer ffBuf = new StringBuffer(parser.getCompleteTagLine());
                    Field newField = null;
                    // The loop condition is the rule number, which does not change inside the
                    // loop, so it ends only through the break when the parser has no more fields.
                    for (boolean started = false; attrInfo.number.compareTo("FF") == 0; started = true) {
                        if (started && cur != null)
                            ffBuf.append("\r\n").append(cur.data);

                        cur = parser.getFFDataFields();
                        if (cur == null)
                            break;
                    }

                    newField = new Field();
                    newField.number = attrInfo.number;
                    newField.data = newField.data.append(ffBuf);
                    obj.setAttrValue(tagInd, populateTagBO(objAttr, newField));
                }
                else
                    break;
            }
            tagInd++;
        }

        // Returns the look-ahead field; null means every tag was placed.
        return cur;
    } // end populateSequence

    /**
     * 
     * @param parent
     *            BusinessObjectInterface
     * @param childInd
     *            int
     * @return boolean - Success/Failure of processing the children
     */
    public boolean processChild(BusinessObjectInterface parent, int childInd) throws Exception {
        // Tries to fill a nested sequence attribute of parent from the look-ahead field cur,
        // returning true when at least one tag was placed. A required child attribute that does
        // not match cur means the sequence is absent, and parent is left unchanged. For a
        // repeating sequence a new child object is created after each filled one while cur still
        // matches the rule that started it.
        boolean foundCurrField = false;

        CxObjectAttr obj = parent.getAttrDesc(childInd);
        String appText = obj.getAppText();
        if (appText == null || appText.equals("")) {
            JavaConnectorUtil.traceWrite(4, "Creating BusObj:"
                + parent.getAttrDesc(childInd).getTypeName());
            BusinessObjectInterface child = JavaConnectorUtil.createBusinessObject(parent.getAttrDesc(childInd).getTypeName());
            AttrMatchRule childAttrMatchRule = null;
            AttrMatchRule lastChildMatchRule = null;
            int i = 0;

            CxObjectAttr childobj = null;
            String childAppText = null;

            for (i = 0; i < child.getAttrCount() - 1; i++) {
                // The two-argument retrieve returns the rule of child attribute i directly.
                childAttrMatchRule = (AttrMatchRule) asiRet.retrieve(child.getName(), i);
                childobj = child.getAttrDesc(i);
                childAppText = childobj.getAppText();
                if (childAppText == null || childAppText.equals("")) {
                    if (!childobj.isObjectType()) {
                        traceWrite("Warning:  Attribute " + child.getName() + "." + childobj.getName()
                            + " is a String, but has NO AppSpecificInfo!", 1);
                        continue;
                    }
                    // A nested group inside the child is tried first; if it places anything the
                    // child is attached to parent and processing ends.
                    boolean successfulProcess = processChild(child, i);
                    if (successfulProcess) {
                        parent.setAttrValue(childInd, child);
                        foundCurrField = true;
                        return foundCurrField;
                    }
                    foundCurrField = foundCurrField || successfulProcess;
                }
                if (childAppText != null && !childAppText.equals("")) {
                    if (childAttrMatchRule != null && cur != null) {
                        if (childobj.isRequiredAttr()) {
                            if (!childAttrMatchRule.match(cur)) {
                                return foundCurrField;
                            }
                        }

                        // The last matching rule is remembered across later attributes, so the
                        // repeat loop below keeps using it.
                        if (childAttrMatchRule.match(cur)) {
                            lastChildMatchRule = childAttrMatchRule;
                        }
                    }
                    if (lastChildMatchRule != null) {
                        while (cur != null && lastChildMatchRule.match(cur)) {
                            foundCurrField = true;
                            parent.setAttrValue(childInd, child);
                            // populateSequence places cur at index i of the child and continues
                            // from there, returning the new look-ahead field, which is stored back
                            // into cur.
                            cur = populateSequence(child, i, cur);
                            if (!obj.isMultipleCard())
                                return foundCurrField;
                            if (childobj.isRequiredAttr()) {
                                if (!lastChildMatchRule.match(cur)) {
                                    return foundCurrField;
                                }
                            }
                            // create new instance of this child
                            JavaConnectorUtil.traceWrite(4, "Creating BusObj:" + obj.getTypeName());
                            child = JavaConnectorUtil.createBusinessObject(obj.getTypeName());
                        }
                    }
                }
            }
        } // end if (appText == null ...

        return foundCurrField;
    } // end processChild

    /**
     * Stores the block's single EDIFACT line in attribute 0 and returns the next parsed field,
     * which populateBO treats as unmatched when not null. The local cur hides the shared
     * look-ahead field, which is left unchanged.
     */
    protected Field populateEdifactBO(BusinessObjectInterface obj) throws Exception {
        JavaConnectorUtil.traceWrite(5, "Entering : populateEdifactBO()");
        Field cur = new Field();

        // Besides the last attribute only one attribute is allowed, since the whole line goes into
        // attribute 0.
        if (obj.getAttrCount() - 1 > 1)
            throw new Exception("Invalid BO definition. " + "Can't handle more than one attribute");

        String appText = obj.getAttrDesc(0).getAppText();
        traceWrite("Processing tag: " + appText, 5);
        obj.setAttrValue(0, parser.getEdifactLine());
        cur = parser.getNextField();
        return cur;
    } // end populateEdifactBO()

    /**
     * Builds the object name from BOPrefix and the message type and also stores it in the BOName
     * option. With block 2 present, characters 3 to 5 of its text are the type, so "103" and
     * prefix "Swift" give "Swift_MT103"; without block 2, characters 2 to 4 of block 1 follow the
     * prefix and '_'. With neither block the current BOName option is returned unchanged.
     */
    public String getBONameFromParser(SWIFTParser parser) throws Exception {
        String msgType;
        String userHeaderBlockStr;
        userHeaderBlockStr = parser.getBlockData(2);

        if (userHeaderBlockStr != null) {
            // Parse the user header block to determine message type.

            msgType = userHeaderBlockStr.substring(3, 6);
            // Type 574 also needs field 119 of block 3, which must be IRSLST or W8BENO, giving
            // names such as "Swift_MT574_IRSLST"; any other value throws.
            if (msgType.compareTo("574") == 0) {
                // MT574 variants are told apart by field 119 of block 3
                String subType = parser.get119Value(3);
                if ((subType.compareTo("IRSLST") != 0) && (subType.compareTo("W8BENO")) != 0)
                    throw new Exception("Unable to create BO for the - " + msgType
                        + "message. Invalid Message");

                setOption("BOName", (getOption("BOPrefix") + "_MT" + msgType + "_" + subType));
            }
            else {// just plain message type without subtype
                setOption("BOName", (getOption("BOPrefix") + "_MT" + msgType));
            }
        }
        else {
            // If user header block is not present then check in Application
            // Header Block
            String applicationHeaderBlockStr = parser
                .getBlockData(1);
            if (applicationHeaderBlockStr != null) {
                setOption("BOName", (getOption("BOPrefix") + "_" + applicationHeaderBlockStr
                    .substring(2, 5)));
            }
        }
        return getOption("BOName");
    } // end of getBONameFromParser()
}
