/*
 * SAX entity resolver that passes file: and http: system ids (http matched case-insensitively)
 * back to the parser as URI input sources. Every other id is replaced with empty content.
 */
package com.valredor.DataHandlers.xml;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class URIEntityResolver extends CWEntityResolver {
	protected String path_ = null;

	public URIEntityResolver() {
		super();
	}
	public InputSource resolveEntity(String publicId, String systemId)
		throws SAXException, IOException {
		if (systemId.startsWith("file:/") || systemId.toLowerCase().startsWith("http:/")) {
			return new InputSource(systemId);
		}else{		
			StringReader sr = new StringReader("");
			return new InputSource(sr);				
		}		
	}
}
