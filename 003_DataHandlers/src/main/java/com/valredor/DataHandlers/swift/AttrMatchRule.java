/*
 * Describes one SWIFT field-matching rule, read from an ASI "key=value;..." string or from the
 * inherited attribute properties. A rule either names a parse strategy and block, or gives a tag
 * number, allowed letters, optional content and a union flag. match compares a Field against the
 * stored tag, letters, qualifier and content. parseDelim fills the same fields from a
 * '~'-separated form instead.
 */
package com.valredor.DataHandlers.swift;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.swift.AppTextCache.AttributeInfo;
import com.valredor.DataHandlers.swift.AppTextCache.exceptions.ASIRetrieverException;

import java.util.StringTokenizer;
import java.util.Vector;

public class AttrMatchRule extends AttributeInfo {

	public static String FIXLEN = "fixlen";
	public static String DELIM = "delim";
	public static String STRING = "no";
	public static String FIELD = "field";

	/**
	 * Stays -1 when the parse property is missing or has an unrecognised value.
	 */
	public int parse = -1;
	public int block = -1;
	public String qualifier = null;
	public Vector letter = new Vector();
	public String content = null;
	public String number = null;
	public boolean isDataField = false;

	public AttrMatchRule() {
		super();
	}

	public AttrMatchRule(String asiProps) throws Exception {
		super();
		parseNameVal(asiProps);
	}


	/**
	 * bo and maxOccurs are not used. Properties come from the inherited getProperty lookup, and
	 * any failure, such as a non-numeric block, is rethrown as ASIRetrieverException.
	 */
	public void init(BusinessObjectInterface bo, int maxOccurs)
			throws ASIRetrieverException {
		try {
			parseNameVal(null);
		} catch (Exception e) {
			throw new ASIRetrieverException(e.toString());
		}
	}

	/*
	 * Reads the block, parse strategy, tag, letters, content and union flag
	 * from the given ASI string, or from this attribute's properties when it
	 * is null. When a parse strategy is given, nothing else is read.
	 * Parse codes: 0 = field, 1 = fixlen, 2 = delim, 3 = no.
	 */
	protected void parseNameVal(String p) throws Exception {

		block = -1;
		String blkStr = extractProperty(p, "block");
		if (blkStr != null) {
			block = Integer.parseInt(blkStr);
		}

		parse = -1;
		String parseStr = extractProperty(p, "parse");
		if (parseStr != null) {
			if (parseStr.equals(DELIM)) {
				parse = 2;
			} else if (parseStr.equals(FIXLEN)) {
				parse = 1;
			} else if (parseStr.equals(FIELD)) {
				parse = 0;
			} else if (parseStr.equals(STRING)) {
				parse = 3;
			}
			// Returning here means a strategy rule never reads Tag, Letter, Content or Union, even
			// if they are present.
			return;
		}

		number = extractProperty(p, "Tag");

		String letterStr = extractProperty(p, "Letter");
		if (letterStr != null) {
		    StringTokenizer tokens = new StringTokenizer(letterStr, "|");
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				letter.add(token);
			}
		}
		content = extractProperty(p, "Content");

		String isDf = extractProperty(p, "Union");

		// Only sets the flag. Union absent or anything other than "true" leaves it unchanged.
		if (isDf != null && isDf.equalsIgnoreCase("true")) {
			isDataField = true;
		}
	}

	private String extractProperty(String p, String prop) {
		if (p == null) {
			return (String) getProperty(prop);
		}

		String key = prop + "=";
		// The key is searched ignoring case, and the last occurrence wins when a key repeats.
		int startIdx = p.toUpperCase().lastIndexOf(key.toUpperCase());
		if (startIdx == -1) {
			return null;
		}
		int valIndex = key.length();
		int endIdx = p.indexOf(';', startIdx + valIndex);

		String val;
		// For p "Tag=20;Letter=A|B" and prop "Letter", the value starts at index 14. No ';'
		// follows, so the result is "A|B".
		if (endIdx > 0) {
			val = p.substring(startIdx + valIndex, endIdx);
		} else {
			val = p.substring(startIdx + valIndex);
		}

		return val;
	}

	/**
	 * The tag must be equal. A field letter must be among the rule's letters, but a field with no
	 * letter passes. Qualifier and content are checked only when the rule sets them.
	 */
	public boolean match(Field f) {
		if (!f.number.equals(number)) {
			return false;
		}

		if (f.letter != null) {
			if (!letter.contains(f.letter)) {
				return false;
			}
		}

		if (qualifier != null) {
			if (f.qualifier == null || !f.qualifier.equals(qualifier)) {
				return false;
			}
		}

		if (content != null) {
			if (! f.data.toString().equals(content)) 
				return false;
		}

		return true;
	}
	
	protected void parseDelim(String p)
			throws Exception {
	    // Tildes come back as tokens, so each one advances the part. "20~A|B~~X" sets number 20,
	    // letters A and B, and content X, and leaves qualifier unchanged because the empty part
	    // yields no token.
	    StringTokenizer tokens = new StringTokenizer(p, "~", true);
		int part = 0;
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token.equals("~")) {
				part++;
				continue;
			}
			switch (part) {
			case 0:
				number = token;
				break;
			case 1: {
			    StringTokenizer tt = new StringTokenizer(token, "|");
				while (tt.hasMoreTokens()) {
					String t = tt.nextToken();
					letter.add(t);
				}
				break;
			}
			case 2:
				qualifier = token;
				break;
			case 3:
				content = token;
				break;
			}
		}
	}
}
