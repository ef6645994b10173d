/*
 * Carries a found match out of a SAX parse as an exception, letting a handler stop parsing early.
 */
package com.valredor.DataHandlers.xml.namefinder;

import org.xml.sax.SAXException;

public class MatchFoundException extends SAXException {
	private String match_ = null;

	public MatchFoundException () {
		super ("OK");
	}

	public MatchFoundException (String m) {
		super (m);
		match_ = m;
	}

	public String getMatch () { return match_; }
}
