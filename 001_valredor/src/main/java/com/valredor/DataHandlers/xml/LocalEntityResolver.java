package com.valredor.DataHandlers.xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LocalEntityResolver extends CWEntityResolver
{

    protected String path_ = null;

    /**
     * Tries to find DTD locally based on the 'DTDPath' configuration property
     *
     * @param publicId public identifier (if any)
     * @param sysid system identifier, the URI address of the entity
     * @return the InputSource for the entity
     * @throws SAXException
     * @throws IOException
     */
    public InputSource resolveEntity(String publicId, String sysid)
        throws SAXException, IOException
    {
        // DTDPath is looked up once and then reused. A null result is looked up again on the next
        // call.
        if( path_ == null )
        {
            path_ = dh.getOption("DTDPath");
        }

        // checks that the system id is a file or http URL and a local path is configured
        if((sysid.startsWith("file:/") || sysid.toLowerCase().startsWith("http:/"))
            && path_ != null && !path_.equals("") )
        {
            FileInputStream inst = null;
            int sep1 = sysid.lastIndexOf('/');
            if( sep1 == -1 )
                sep1 = sysid.lastIndexOf('\\');

            if( sep1 != -1)
            {
                String fn = path_ + "/" + sysid.substring( sep1);
                // A missing file throws FileNotFoundException here instead of falling through to
                // the empty source.
                inst = new FileInputStream(fn);
                return new InputSource(inst);
            }
        }

        // didnt find the stream so return an empty input source
        // to prevent the parser from attempting to get it from the net
        StringReader reader = new StringReader( "" );
        // Empty content, returned for any sysid that is not file: or http: or when no DTDPath is
        // set.
        InputSource source = new InputSource(reader);
        return source;
    }



}
