package com.valredor.DataHandlers.swift;

/**
 *  Class that defines LF and CR LF functions.
 *  
 *  SWIFT messages use CR LF for new lines; bare LF characters
 *  can be converted to CR LF with convertStringToSWIFTString.
 */
public class SWIFTCrLf {

	private static String SWIFT_CR_LF = "\r\n"; 

	public static String getOSIndependentRepresentation() {
		return System.getProperty("line.separator");
	}
	
	public static String getSWIFTRepresentation() {
		return SWIFT_CR_LF;
	}

	public static String convertStringToSWIFTString(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0; i<s.length(); i++) {
			// Only an LF not already after a CR is replaced, so "a\nb\r\n" becomes "a\r\nb\r\n"; a
			// lone CR is kept.
			if(s.charAt(i) == '\n' && (i == 0 || s.charAt(i-1) != '\r')) {
				sb.append(SWIFT_CR_LF);
			} else {
				sb.append(s.charAt(i));
			}
		}
		return new String(sb);
	}   

}
