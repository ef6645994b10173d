/*
 * SAX entity resolver that logs each requested system id and supplies no content for it.
 */
package com.valredor.DataHandlers.xml;

import AppSide_Connector.JavaConnectorUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DefaultEntityResolver extends CWEntityResolver {

public DefaultEntityResolver() {
	super();
}
		public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {			
			JavaConnectorUtil.traceWrite(4, "Entering DefaultEntityResolver.resolveEntity() ");
			JavaConnectorUtil.traceWrite(5, "SystemId of '" + systemId + "' will be ignored!");
			// Because the reader is empty, the parser reads the external entity as empty content
			// instead of fetching it.
			StringReader sr = new StringReader("");
			return new InputSource(sr);
		}		
	}
