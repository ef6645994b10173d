/*
 * Derives a name from text data by scanning the reader line by line for the first <Body> tag. The
 * name of the next element after that tag is returned as subtype + '_' + name. The reader is
 * marked before scanning and reset before each return, so the caller can read the data again. Any
 * exception is rethrown as a MalformedDataException.
 */
package com.valredor.DataHandlers.xml;

import AppSide_Connector.JavaConnectorUtil;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.NameHandler;

import java.io.LineNumberReader;
import java.io.Reader;

public class BizTalkNameHandler extends NameHandler {

	public BizTalkNameHandler() {
		super();
	}
	/**
	 * Builds the BO name from the subtype and the name of the first element inside &lt;Body&gt;.
	 */
	public String getBOName(Reader is, String subtype) throws MalformedDataException{
		JavaConnectorUtil.traceWrite(4, "Entering BizTalkNameHandler.getBOName for subtype '" + subtype+"'.");
		try {
			String elementName = null;
			LineNumberReader lnr = new LineNumberReader(is);		
			is.mark(1000);
			int index = -1;
			String line = lnr.readLine();			
			while(line != null){		
				index = line.indexOf("<Body>");
				if (index == -1){
					line = lnr.readLine();
				}else{
					// begining of the body tag is found, look for the begining of the next tag 
					index = line.indexOf('<', index + "<Body>".length());
					// If nothing follows <Body> on its own line, later lines are searched from
					// their start.
					while(index == -1 && line != null){
						line = lnr.readLine();
						index = line == null ? -1 : line.indexOf('<');
					}
					if(line == null || index == -1 ){
						JavaConnectorUtil.traceWrite(5, "Warning: begining of the next tag after <Body> is not found!"); 
						is.reset();
						return null;
					}
					// The name ends at a space, else at '>', else at line end: '<Body><Order
					// id="1">' gives 'Order'.
					int index2 = line.indexOf(' ', index+1);
					if(index2 == -1){
						 index2 = line.indexOf('>',index+1);
						 if(index2 == -1)
						 	elementName = line.substring(index+1);
						 else				 	
							elementName = line.substring(index+1, index2);
					}else
						elementName = line.substring(index+1, index2);
					break;				
				}
			}
				
			// Null is returned when no <Body> appears or the extracted name is empty.
			if (elementName != null && elementName.length() != 0){				
				is.reset();
				return subtype + "_" + elementName;
			}else{
				JavaConnectorUtil.traceWrite(5, "Warning: <Body> tag is not found!");
				is.reset();
				return null;
			}
	} catch (Exception e) {
			throw new MalformedDataException(e.getMessage());
	}
}
}
