/*
 * Derives a business object name by running a SAX parse of the incoming XML with a handler built
 * from the NamePattern option, then appending the matched value to the caller's prefix. The
 * handler reports a match by throwing MatchFoundException, so a parse that ends normally means no
 * match and leads to the final exception. The reader is marked before parsing and reset afterwards
 * so the caller can read the same data again.
 */
package com.valredor.DataHandlers.xml;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.NameHandler;
import com.valredor.DataHandlers.xml.namefinder.MatchFoundException;
import com.valredor.DataHandlers.xml.namefinder.MyReader;
import com.valredor.DataHandlers.xml.namefinder.Pattern;
import com.valredor.DataHandlers.xml.namefinder.XMLNameHandler;

import java.io.Reader;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

public class PatternMatchNameHandler extends NameHandler 
{
	private static final String DEFAULT_PARSER_NAME =
		"org.apache.xerces.parsers.SAXParser";

	public String getBOName(Reader reader, String skipBOName) throws MalformedDataException
	{
    	try
    	{
    		// Without a data handler there are no options to read, so no name is produced.
    		if (dh == null)
    			return null;
    			
    		dh.traceWrite("Entering AttributeValueNameHandler.getBOName", 5);
    		
	        // The mark is what lets reset() go back after the parse; a reset may fail once more
	        // than 4000 characters were read, and a reader without mark support throws here, which
	        // the outer catch turns into a MalformedDataException.
	        reader.mark(4000);
	        MyReader newReader = new MyReader(reader);
    		     	
	        String parserName = dh.getOption("Parser");
			// An empty Parser option falls back to the Xerces SAX parser class.
			if (parserName.length() == 0)
				parserName = DEFAULT_PARSER_NAME;
			Parser parser = ParserFactory.makeParser(parserName);
			
			String patternString = dh.getOption("NamePattern");
			if (patternString == null || patternString.equals(""))
				throw new MalformedDataException("required configuration property 'NamePattern' is not set!");
	
	        dh.traceWrite("AttributeValueNameHandler:  parsing the '" + patternString + "'...", 5);

			Pattern pattern = new Pattern(patternString);
			XMLNameHandler nameHandler = new XMLNameHandler(pattern);
	            
			// One handler object takes all four SAX callback roles, so document events, DTD
			// events, errors and entity lookups all reach the matching logic.
			parser.setDocumentHandler(nameHandler);
			parser.setDTDHandler(nameHandler);
			parser.setErrorHandler(nameHandler);
			parser.setEntityResolver(nameHandler);
            
			InputSource inputSrc = new InputSource(newReader);
			
	        try
	    	{
				dh.traceWrite("AttributeValueNameHandler: Starting the SAX parser...", 5);
	        	parser.parse(inputSrc);
	        	reader.reset();
		
				nameHandler = null;
				newReader = null;
	    	}
	        catch (MatchFoundException mex)
	        {
	        	// the name handler signals a match by throwing
	        	reader.reset();
	        	// Example: prefix 'Order' and match 'Create' give 'Order_Create'.
	        	return skipBOName + "_" + mex.getMatch();
	        }
    	}
		catch (Exception ex)
		{
			// Every failure in the try, including the missing-NamePattern exception thrown above,
			// is rewrapped here with the original exception's toString as its message.
			throw new MalformedDataException(ex.toString());
	    }
		//nothing was found....
		throw new MalformedDataException("Name Pattern '" + dh.getOption("NamePattern") + "' is not found in the data stream");
    }
}
