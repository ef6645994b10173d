package com.valredor.DataHandlers.xml;

import com.valredor.DataHandlers.DataHandler;

import org.xml.sax.EntityResolver;

/**
 * Subclasses read configuration options through dh, so it must be set before any entity is
 * resolved.
 */
public abstract class CWEntityResolver implements EntityResolver {
	protected DataHandler dh = null;

	public CWEntityResolver() {
		super();
	}
	
		/**
		 * Sets the dh.
		 * @param dh The dh to set
		 */
	public void setDataHandler(DataHandler dh) {
		this.dh = dh;
	}

}
