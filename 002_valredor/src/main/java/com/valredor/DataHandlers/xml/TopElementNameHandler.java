package com.valredor.DataHandlers.xml;

import AppSide_Connector.JavaConnectorUtil;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.NameHandler;

import java.io.IOException;
import java.io.Reader;

/**
 * Scans one character at a time, skipping the XML declaration, processing instructions, comments
 * and declarations, to find the root element name.
 */
public class TopElementNameHandler extends NameHandler {
	final int NONE = -1; 
	final int STARTELEM = 0; 
	final int STARTCOMMENT = 1;
	final int COMMENT = 2;
	final int ELEM_NAME = 3; 
	final int ENDCOMMENT = 4;

	public TopElementNameHandler() {
		super();
	}
	/**
	 * Builds the BO name from the subtype and the local name of the root element.
	 */
	public String getBOName(Reader is, String subtype) throws MalformedDataException{
		JavaConnectorUtil.traceWrite(4, "Entering TopElementNameHandler:getBOName() method for subtype '" + subtype+"'.");
		try {
			StringBuffer elementName = null;		
			// If the root element starts beyond the 1000-character mark limit, reset may fail.
			is.mark(1000);
			int c = 0;
			int index = 0;
			elementName = new StringBuffer();		
			int state = NONE;
			String buf = "!--";
			String buf2 = "-->";
			int i = 0;
			char[] char_buf = new char[1];					
			int alen = 0;
			scan:
			while( (c = is.read(char_buf, 0, 1)) != -1) {
				char nextChar = char_buf[0];						
				switch(state) {		
					// a '<' starts the next markup item
					case(NONE):
					if (nextChar == '<')
						state = STARTELEM;
					break;
					case(STARTELEM):			
					if (nextChar == '?'){
						// this is xml version information or processing instruction -- return to NONE state 
						state = NONE;
					}else if (nextChar == '!') {
						state = STARTCOMMENT;
						// Index 1 because '!' (buf position 0) already matched; "--" is expected
						// next.
						index = 1;						
					}else{
						// the first char of the root element name
						state = ELEM_NAME;
						elementName.append(nextChar);					
					}	
					break;
					case(STARTCOMMENT):
					// A mismatch such as "<!DOCTYPE" drops back to NONE, skipping the declaration
					// up to the next '<'.
					if (nextChar == buf.charAt(index)){
						//equal																
						if (index == buf.length() - 1) {
							state = COMMENT;
						} else
							index++;
					}else
						state = NONE;													
					break;
					case(COMMENT):				
					if (nextChar == '-'){
						state = ENDCOMMENT;
						// Index 1 because the first '-' of "-->" already matched.
						index = 1;
					}
					break;
					case(ENDCOMMENT):
					if (nextChar == buf2.charAt(index)){
						//equal																
						if (index == buf2.length() - 1) {
							state = NONE;
							index = 0;
						} else
							index++;
					}else
						state = COMMENT;	
					break;
					case(ELEM_NAME):
					// For example, "<ns:Order xmlns:ns='u'>" collects "ns:Order".
					if (nextChar == '>' || nextChar == '/' || nextChar == ' ' || nextChar == '\n' || nextChar == '\t'|| nextChar == '\r'){
						//the last character of the root element is found					
						break scan;
					}else{
						elementName.append(nextChar);	
					}							
					break;
					default:
					break;
			}																										
			}			
			String s1 = elementName.toString();
			// Reset comes before the result or the throw, so the stream is restored either way.
			is.reset();
			if (s1 != null && s1.length() != 0) {
				// strip the namespace prefix
				int index2 = s1.indexOf(':');
				if (index2 != -1){
					s1 = s1.substring(index2 + 1);
				}
				return subtype + "_" + s1;
			}
			throw new MalformedDataException("Begining of a root element is not found in the stream");					
		}catch (IOException ie) {
				// propagate this error up to DataHandler to stop processing 
				throw new MalformedDataException(ie.toString());
		}		
	}
}
