/*
 * Resolves SAX external entities to files in a local directory taken from the data handler's
 * 'DTDPath' option. In each branch that resolves, only the last segment of the system id is kept.
 * That segment is joined to the directory with the platform file separator and opened as the input
 * source. Otherwise null is returned.
 */
package com.valredor.DataHandlers.xml;

import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LocalEntityResolver extends CWEntityResolver {
	protected String path_ = null;

	public LocalEntityResolver() {
		super();
	}
	public InputSource resolveEntity(String publicId, String systemId)
		throws SAXException, IOException {
				
			String filename = null;
			// The option is looked up only while path_ is null, so the first value read is kept;
			// dh must already be set via setDataHandler.
			if(path_ == null)
				path_ = dh.getOption("DTDPath");
			InputSource ret = null;
			FileInputStream fis = null;
			String separator = System.getProperty("file.separator");
			// For example, DTDPath /dtd with 'file:/tmp/order.dtd' opens /dtd/order.dtd.
			if ( (systemId.startsWith("file:/") || systemId.toLowerCase().startsWith("http:/")) && path_ != null && !path_.equals("")) {
				int index = systemId.lastIndexOf('/');				
				if (index == -1){
					index = systemId.lastIndexOf('\\');
				}
				if (index != -1){					 
					filename = path_ + separator + systemId.substring(index + 1);
					fis = new FileInputStream(filename);
					ret = new InputSource(fis);				
				}
			} else if (systemId.length() > 1 && (systemId.lastIndexOf(separator) == -1)) { //should search locally
				filename = path_ + separator + systemId;
				fis = new FileInputStream(filename);
				ret = new InputSource(fis);
			}else if (systemId.length() > 1 && (systemId.lastIndexOf(separator) != -1)) { //should search locally for the part after the last file separator
				int index = systemId.lastIndexOf(separator);
				filename = path_ + separator + systemId.substring(index + 1);
				fis = new FileInputStream(filename);
				ret = new InputSource(fis);
			}
				
			return ret;
	}
}
