package com.valredor.DataHandlers.cwra;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;

/**
 * This class implements a DataHandler that reads and writes ValreDor Business Objects
 * in a simple name/value format.  It can be used to serialize Business Objects.
 */
public class namevalue extends DataHandler
{
    /**
     * Each tag keeps its trailing colon because parseAttribute returns the type with the colon
     * included, so the tags are compared whole.
     */
    private final String END_OF_BO_TAG      = "end:";
    private final String STRING_ATTR_TAG    = "str:";
    private final String OBJECT_ATTR_TAG    = "obj:";

    /**
     * Writes the specified Business Object as a string.  Raw data is ignored.
     * @param bo The Business Object to be serialized.
     * @param rawData The raw data.  Ignored by this datahandler.
     */
    public String getStringFromBO(BusinessObjectInterface bo, Object rawData) throws Exception
    {
        // Output layout: a "1.0" line, then for each object its name line, its verb line, one
        // "tag+name=value" line per non-ignored attribute and a closing "end:" line. Child objects
        // are written in full right after their "obj:" line.
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(cw);

        // Print format version number @ the top of the file
        pw.println("1.0");
        writeBusObj(pw, bo);
        String s = new String(cw.toCharArray());

        pw.close();
        cw.close();

        return s;
    }

    private void writeBusObj(PrintWriter pw, BusinessObjectInterface bo) throws Exception
    {
        pw.println(bo.getName());
        pw.println(bo.getVerb());

        int num = bo.getAttrCount();
        for (int i = 0; i < num; i++)
        {
            if (!bo.isIgnore(i)) //Write only non-ignored Attr.
            {
                // Attribute type 0 means a child-object attribute, both here and in readBo, so
                // writer and reader must keep the same test.
                if (bo.getAttributeType(i) == 0) // child object attribute
                {
                    //Recurse for child objects
                    if (bo.getAttrDesc(i).isMultipleCard())
                    {
                        CxObjectContainerInterface cxoc = (CxObjectContainerInterface)bo.getAttrValue(i);
                        int childNum = cxoc.getObjectCount();
                        // For example, "obj:Items=3" is followed by three nested objects, each
                        // closed by its own "end:".
                        pw.println(OBJECT_ATTR_TAG + bo.getAttrName(i) + "=" + childNum);
                        for (int j = 0; j < childNum; j++)
                            writeBusObj(pw, cxoc.getBusinessObject(j));
                    }
                    else
                    {
                        BusinessObjectInterface child = (BusinessObjectInterface) bo.getAttrValue(i);
                        // A single-cardinality child writes a count of 0 or 1. With 0 nothing
                        // nested follows, so the reader goes straight on to the next attribute
                        // line.
                        pw.println(OBJECT_ATTR_TAG + bo.getAttrName(i) + "=" + (child == null ? 0 : 1));
                        if (child != null)
                            writeBusObj(pw, child);
                    }
                }
                else // String attribute
                {
                    // The reader splits at the first '=', so a name must not contain '=' but a
                    // value may.
                    pw.println(STRING_ATTR_TAG + bo.getAttrName(i) + "=" + bo.getAttrValue(i));
                }
            }
        }
        // readBo ends the attribute loop for this object on this line.
        pw.println(END_OF_BO_TAG);
    }
    
    /**
     * Writes the specified Business Object to a stream.
     * @param bo The Business Object to be serialized.
     * @param rawData The raw data.  Ignored by this datahandler.
     */
    public InputStream getStreamFromBO(BusinessObjectInterface bo, Object rawData) throws Exception
    {
        //Implement the simple way.
        String s = getStringFromBO(bo, rawData);
        // getBytes() encodes with the platform default charset.
        java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(s.getBytes());
        return bais;
    }

    /**
     * Populates a Business Object from the given reader stream.
     * @param reader The reader object from which to read the business object.
     * @param bo The base business object to which data should be copied.
     * @param rawData The raw data object.  Ignored by this datahandler.
     */
    public void getBO(java.io.Reader reader, BusinessObjectInterface bo, Object rawData) throws Exception
    {
        LineNumberReader lnr = new LineNumberReader(reader);

        //Check 1st line for format version
        checkFormatVersion(lnr);

        // When a bo is passed in, its name must equal the first serialized name, or readBo throws.
        readBo(lnr, bo);
    }

    /**
     * Populates a Business Object from the given reader stream.
     * @param reader The reader object from which to read the business object.
     * @param rawData The raw data object.  Ignored by this datahandler.
     * @return The Business Object obtained from the reader.
     */
    public BusinessObjectInterface getBO(java.io.Reader reader, Object rawData) throws Exception
    {
        LineNumberReader lnr = new LineNumberReader(reader);

        //Check 1st line for format version
        checkFormatVersion(lnr);

        // null here for bo so that readBo() creates its own
        return readBo(lnr, null);
    }

    /* Checks whether 1st line of file is a string representing a float.
     * Compares the float with a hardcoded version number using != (as opposed to less than).
     */
    private void checkFormatVersion(LineNumberReader lnr) throws Exception
    {
        // This must read the "1.0" line written by getStringFromBO. On empty input readLine
        // returns null, and parseFloat(null) throws NullPointerException, which the catch below
        // does not handle.
        String line = lnr.readLine();
        try
        {
            float v = Float.parseFloat(line);
            // The test is exact equality of the parsed float: "1.00" is accepted and "1.1" is
            // rejected.
            if (v != 1.0f)
                throw new Exception("Unsupported format version: " + line);
        }
        catch (NumberFormatException x)
        {
            throw new Exception("Invalid format version: " + line);
        }
    }

    /*
     * Parses an attribute name-value line and returns it as a string array.
     *  line format must be "attribute-type:attribute-name=val"
     */
    private String[] parseAttribute(String line) throws Exception
    {
        // Returns {type with colon, name, value}, e.g. "str:City=Paris" gives {"str:", "City",
        // "Paris"}. "end:" has no '=', so it gives {"end:", null, null}.
        String[] ret = new String[3];
        try
        {
            int index1 = line.indexOf(':');
            ret[0] = line.substring(0, index1 + 1);
            int index2 = line.indexOf('=');
            ret[1] = line.substring(index1 + 1, index2);
            ret[2] = line.substring(index2 + 1);
        }
        catch (Exception x)
        {
        }
        return ret;
    }
    
    /**
     * Attempts to construct a Business Object.
     * @param lnr The Reader object from which to read the Business Object.
     * @param bo If specified, will be used as the Business Object template.
     */
    private BusinessObjectInterface readBo(LineNumberReader lnr, BusinessObjectInterface bo) throws IOException, Exception
    {
        // For nested children this is the name line that follows an "obj:" count line.
        String boName = lnr.readLine(); // Read BO name from serialized data
        
        if (null != bo)
        {
            // Got BO from outside of DataHandler. Make sure BO name from serialized
            // data matches BO name from outside
            if (!boName.equals(bo.getName()))
                throw new Exception("Business object name specified in serialized data (\"" + boName + "\") " +
                        "is not compatible with business object " +
                        "passed to datahandler (\"" + bo.getName() + "\")");
        }
        else // bo is null. So, in this case, create the bo itself, from serialized data
            bo = JavaConnectorUtil.createBusinessObject(boName);

        bo
        .setVerb(lnr.readLine()); // Verb
        
        // read name/value attribute pairs
        for (;;)
        {
            // Each nested readBo consumes lines through its own "end:", so this loop resumes on
            // the parent's next attribute line.
            String[] s = parseAttribute(lnr.readLine());
            String datatype   = s[0]; // datatype tag
            String attrName = s[1]; // attribute name
            String attrValue = s[2]; // attribute value

            // check for end o' bo tag.
            if (END_OF_BO_TAG.equals(datatype))
                break;

            else if (OBJECT_ATTR_TAG.equals(datatype))
            {
                if (0 != bo.getAttributeType(attrName)) // not a child object attribute
                    throw new Exception("Attribute does not correspond to a child OBJECT: " + attrName);

                // A count of 0 reads no nested objects.
                int num = Integer.parseInt(attrValue);
                if (num > 1)
                {
                    // A count above 1 needs a multiple-cardinality attribute. A count of 1 is read
                    // into either kind.
                    if (!bo.getAttrDesc(attrName).isMultipleCard())
                        throw new Exception("Attribute does not correspond to a MULTI-CARDINAL child object: " + attrName);
                    
                    for (int i=0; i < num; i++)
                    {
                        bo.setAttrValue(attrName, readBo(lnr, null));
                    }
                }
                else if (num == 1)
                {
                    bo.setAttrValue(attrName, readBo(lnr, null));
                }
            }
            else if (STRING_ATTR_TAG.equals(datatype))
            {
                // This is the reverse of the object check: a "str:" line must not name a
                // child-object attribute.
                if (0 == bo.getAttributeType(attrName)) // child object attribute
                    throw new Exception("Attribute does not correspond to a SIMPLE (string, number, etc.) attribute: "
                            + attrName);
                bo.setAttrValue(attrName, attrValue);
            }
            else
                throw new Exception("Unexpected tag: " + datatype);
        }
        
        return bo;
    }
}
