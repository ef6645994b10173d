/*
 * Searches SAX events for the first element matching a Pattern. It reports the result by storing
 * it in the Pattern's match field and throwing MatchFoundException, which ends the parse.
 * startElement decides the case. For value() on a bare element, characters then gathers text until
 * endElement throws.
 */
package com.valredor.DataHandlers.xml.namefinder;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

public class XMLNameHandler extends HandlerBase {

	private Pattern pat;
	private String value = null;
	private boolean capture = false;
	
	public XMLNameHandler (Pattern p) {
		pat = p;
		// Clears any match left from earlier use of the same Pattern object.
		pat.match = null;
	}
	public void characters (char[] data, int offset, int length) throws SAXException {
		if (!capture) return;
		pat.match = (pat.match == null ? "" : pat.match) + new String (data, offset, length);
	}

	public void endElement (String name) throws SAXException {
		// If no text arrived before the end tag, match is still null and parsing continues.
		if (capture && pat.match != null) throw new MatchFoundException (pat.match);
	}

	public void startElement (String name, AttributeList amap) throws SAXException {
		if (capture) throw new SAXException ("Invalid Pattern. Element " + pat.elemName + " has hildren; .value() option is invalid " );
		// An element name of "/" matches every element.
		if (!pat.elemName.equals ("/") && !name.equals (pat.elemName)) return;

		if (pat.attrName == null && pat.attrPos == -1) {
			if (pat.needName != -1) {
				pat.match = name;
				throw new MatchFoundException (pat.match);
			}
			if (pat.needValue != -1) {
				capture = true;
				return;
			}
			return;
		}
		
		int pat_ix = -1;
		// Attributes are scanned in order. The first index equal to attrPos, or the first name
		// equal to attrName, wins. For example, attrPos 1 picks the second attribute.
		for (int ix=0; ix<amap.getLength(); ix++) {
			String a_name = amap.getName (ix);
			if (pat.attrPos == ix) {
				pat_ix = ix;
				break;
			}
			if (pat.attrName != null && a_name.equals (pat.attrName)) {
				pat_ix = ix;
				break;
			}
		}

		// A matching element that lacks the attribute ends the parse with an error rather than
		// trying later elements.
		if (pat_ix == -1) throw new SAXException ("Match for '" + pat.pattern_ + "' is not found in the '" + name + "' element!");
		
		if (pat.needValue != -1) pat.match = amap.getValue (pat_ix);
		if (pat.needName != -1) pat.match = amap.getName (pat_ix);
		throw new MatchFoundException (pat.match);
	}
}
