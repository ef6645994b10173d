/*
 * Derives a name by running a SAX parser, named by the 'Parser' option, over the marked reader. An
 * XMLNameHandler built from the 'NamePattern' option serves as the parser's document, DTD, error
 * and entity handler. A found match ends the parse through MatchFoundException; the reader is then
 * reset and subtype + '_' + the match is returned. A parse that finishes without a match, a
 * missing pattern, or any other failure ends in MalformedDataException.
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

public class PatternMatchNameHandler extends NameHandler {
	private static final java.lang.String DEFAULT_PARSER_NAME =
		"org.apache.xerces.parsers.SAXParser";

	public PatternMatchNameHandler() {
		super();
	}
	public String getBOName(Reader r, String subtype)
		throws MalformedDataException {
		try {
			// Without a data handler no options can be read, so null is returned instead of a
			// name.
			if (dh == null) {
				return null;
			}

				dh.traceWrite("Entering AttributeValueNameHandler.getBOName", 5);
				// The mark lets r be rewound after the parser has consumed part of it.
				r.mark(4000);
				MyReader reader = new MyReader(r);
				// parser class comes from the 'Parser' option, Xerces by default
				String parserName = dh.getOption("Parser");
				if (parserName.length() == 0)
					parserName = DEFAULT_PARSER_NAME;
				Parser parser = ParserFactory.makeParser(parserName);

				String pt = dh.getOption("NamePattern");

				if (pt == null || pt.equals(""))
					throw new MalformedDataException(
						"required configuration property 'NamePattern' is not set!");
				dh.traceWrite(
					"AttributeValueNameHandler:  parsing the '"
						+ pt
						+ "'...",
					5);
				Pattern p = new Pattern(pt);
				XMLNameHandler handler = new XMLNameHandler(p);
				parser.setDocumentHandler(handler);
				parser.setDTDHandler(handler);
				parser.setErrorHandler(handler);
				parser.setEntityResolver(handler);
				InputSource in = new InputSource(reader);
				try {						
					dh.traceWrite("AttributeValueNameHandler: Starting the SAX parser...",5);
					parser.parse(in);							
					r.reset();						
					handler = null;
					parser = null;

					}
					
				catch (MatchFoundException e) {
					r.reset();											
					return subtype + "_" + e.getMatch();
				}
		} catch (Exception e) {
			throw new MalformedDataException(e.toString());
		}
		// This is reached only when the parse completes without reporting a match.
		throw new MalformedDataException(
			new StringBuffer("Name Pattern '")
				.append(dh.getOption("NamePattern"))
				.append("' is not found in the data stream")
				.toString());
	}
}
