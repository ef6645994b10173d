package com.valredor.DataHandlers.xml;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.NameHandler;
import com.valredor.DataHandlers.xml.namefinder.MatchFoundException;
import com.valredor.DataHandlers.xml.namefinder.MyReader;
import com.valredor.DataHandlers.xml.namefinder.Pattern;
import com.valredor.DataHandlers.xml.namefinder.XMLNameHandler;

import java.io.Reader;

import org.apache.xerces.framework.XMLParser;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.ParserFactory;

/**
 * This is an implementation of a name handler for XML
 * that uses Pattern Matching 
 **/
public class PatternMatchNameHandler extends NameHandler
{

	private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";



    /** Determines the Name of the Business Object.
     * <p>
     * Call dataReader.reset() before returning
     * and throw exception if data not valid.
     * @param dataReader reade on the flat represenatiom od data
     * @return the Name of the Business Object.
     **/
    public String getBOName(Reader dataReader, String subtype) throws MalformedDataException
    {
        try
        {
            String parserName = null;
            // Returns before marking, so the reader is left untouched.
            if ( dh == null ) return null; // no data handler set

            dh.traceWrite("Entering AttributeValueNameHandler.getBOName", 5);
            // The final reset depends on the parser reading no more than this 4000-character limit
            // past the mark.
            dataReader.mark(4000);
         
			MyReader myReader = new MyReader(dataReader);

            // Get the parser to use
            parserName = dh.getOption("Parser");
            // An empty Parser option falls back to the Xerces SAXParser.
            if(parserName.length() == 0)
                parserName = DEFAULT_PARSER_NAME;

            // Create a new parser
            SAXParser parser = (SAXParser) ParserFactory.makeParser(parserName);

            // Create the XMLNameHandler
            String nameData = dh.getOption("NamePattern");
            if ( (nameData == null) || (nameData.equals("")) )
                throw new MalformedDataException("required configuration property 'NamePattern' is not set!");

            dh.traceWrite("AttributeValueNameHandler:  parsing the '" + nameData + "'..." , 5);
            Pattern pattern = new Pattern(nameData);
    		// The one handler object receives document, DTD, error and entity-resolution events.
    		XMLNameHandler handler = new XMLNameHandler(pattern);			

            parser.setDocumentHandler( handler );
            parser.setDTDHandler( handler );
            ((XMLParser) parser).setErrorHandler( handler );
            ((XMLParser) parser).setEntityResolver( handler );
            
            InputSource source = new InputSource(myReader);

            // A match is reported by MatchFoundException escaping parse(), so a parse that ends
            // normally means the pattern never matched.
            try {
            	 dh.traceWrite("AttributeValueNameHandler: Starting the SAX parser...", 5);
                 ((XMLParser) parser).parse(source);
                 dataReader.reset();
                 source = null;
                 myReader = null;
            }
            catch (MatchFoundException e)
            {            
                 dataReader.reset();
                 // For example, subtype "Create" and match "Order" give "Create_Order".
                 return (subtype + "_"+e.getMatch());
            }
        }
        catch(Exception e) {
             // This also rewraps the MalformedDataException for a missing NamePattern, using
             // toString().
             throw new MalformedDataException(e.toString());
        }               

        // Reached only when the parse finishes without a match.
        throw new MalformedDataException("Name Pattern '" + dh.getOption("NamePattern") + "' is not found in the data stream");
    }

}
