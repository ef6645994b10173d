package com.valredor.DataHandlers.xml;

import AppSide_Connector.JavaConnectorUtil;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.NameHandler;

import java.io.LineNumberReader;
import java.io.Reader;

/**
 * This is an implementation of a name handler for BizTalk
 * and other messages with a generic header but unique
 * "message name" in the body. In brief it tries to find the
 * first element (tag) after <Body> tag
 */
public class BizTalkNameHandler extends NameHandler
{
    /** Determines the Name of the Business Object.
     * <p>
     * Call dataReader.reset() before returning
     * and throw exception if data not valid.
     * @param dataReader reade on the flat represenatiom od data
     * @return the Name of the Business Object.
     **/
    public String getBOName(Reader dataReader, String subtype) throws MalformedDataException
    {
        JavaConnectorUtil.traceWrite(4, "Entering BizTalkNameHandler.getBOName for subtype '" + subtype + "'.");
        try
        {
            String tag = null;
            LineNumberReader reader = new LineNumberReader(dataReader);
            // The mark goes on the caller's reader, not on the LineNumberReader wrapper, so every
            // dataReader.reset() below returns the caller to the marked position.
            dataReader.mark(1000);
            int ix = -1;
            String line = null;
            line = reader.readLine();

            while (line != null) {
                ix = line.indexOf("<Body>");
                if (ix == -1) {
                    line = reader.readLine();
                    continue;
                }
                /* Find next tag after <Body> */
                int openBracket = line.indexOf('<', ix + 6);
                // If no '<' follows "<Body>" on its own line, later lines are searched from column
                // 0 until one has a '<' or input ends.
                while(openBracket == -1 && line != null) {
                    line = reader.readLine();
                    openBracket = (line == null) ? -1 : line.indexOf('<');
                }
                if (line == null || openBracket == -1)
                {
                    JavaConnectorUtil.traceWrite(5, "Warning: begining of the next tag after <Body> is not found!");
                    dataReader.reset();
                    return null;
                }
                // The tag name ends at the first space or '>', whichever comes first. For example,
                // "<Order id='1'>" and "<Order>" both give "Order".
                ix = line.indexOf(' ', openBracket + 1);
                if (ix == -1 || (line.indexOf('>', openBracket + 1) != -1 && line.indexOf('>', openBracket + 1) < ix))
                    ix = line.indexOf('>', openBracket + 1);
                if (ix == -1) {
                    // With no space or '>' on the line, the rest of the line is taken as the name.
                    tag = line.substring(openBracket + 1);
                } else {
                    tag = line.substring(openBracket + 1,ix);
                }
                // Only the first line containing "<Body>" is examined.
                break;
            }
            // Also reached when no line contains "<Body>" at all.
            if (tag == null || tag.length() == 0) {
                JavaConnectorUtil.traceWrite(5, "Warning: <Body> tag is not found!");
                dataReader.reset();
                return null;
            }
            dataReader.reset();
            line = null;

            // For example, subtype "Create" and tag "Order" give "Create_Order".
            return (subtype + "_" + tag);
        }
        catch (Exception e) {
            // Every failure, I/O included, becomes a MalformedDataException that keeps only the
            // message.
            throw new MalformedDataException(e.getMessage());
        }
    }
}
