package com.valredor.DataHandlers.xml;

import com.valredor.DataHandlers.DataHandler;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base for resolvers that take their settings from a data handler through dh.
 */
public abstract class CWEntityResolver implements EntityResolver {

    protected DataHandler  dh;

    /**
     * Sets data handler
     *
     * @param dh The data handler refernce
     */
    public void setDataHandler(DataHandler dh)
    {
        // Must be called before resolveEntity in subclasses that read options through dh.
        this.dh = dh;
    }

    /**
     * This method is implemented by derived classes
     *
     * @param publicId
     * @param sysid
     * @return input source with resolved content
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public abstract InputSource resolveEntity(String publicId, String sysid)
        throws SAXException, IOException;
}
