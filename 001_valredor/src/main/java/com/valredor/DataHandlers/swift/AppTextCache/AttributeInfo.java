package com.valredor.DataHandlers.swift.AppTextCache;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.swift.AppTextCache.exceptions.ASIRetrieverException;

import java.util.Hashtable;

/**
 * Properties come from parsed key=value app text.
 */
public class AttributeInfo {
	
	protected Hashtable props = new Hashtable(); 
	
	Hashtable getHash() { return props; }
	
	public Object getProperty(String key) {
		return props.get(key);
	}
	
	/**
	 * Hashtable rejects a null key or value with NullPointerException.
	 */
	protected void setProperty(String key, Object value) {
		props.put(key, value);
	}

	
	/**
	 * This method should be implemented by subclasses of <LI>AttributeInfo</LI>
	 * in order to retrieve any attribute specific information off of the MO that
	 * might be needed.   By overriding this method, a developer could do per
	 * attribute validation, etc.
	 * @param MO The MO which is being retrieved.
	 * @param i The attribute number of the MO, corresponding to the current AttributeInfo.
	 */
    public void init(BusinessObjectInterface MO, int i) throws ASIRetrieverException {
    	
    }

}
