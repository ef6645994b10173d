/*
 * Static helpers for the SWIFT line ending CR LF: the constant, its ASI name, the platform
 * separator, and a converter.
 */
package com.valredor.DataHandlers.swift;

public class SWIFTCrLf{

	private static String SWIFT_CR_LF = "\r\n";
	private static String ASI_REPRESENTATION = "CrLf";

	public static String getOSIndependentRepresentation()
	{
		return System.getProperty("line.separator");
	}

	public static String getSWIFTRepresentation()
	{
		return SWIFT_CR_LF;
	}

	public static String getASIRepresentation()
	{
		return ASI_REPRESENTATION;
	}

	public static String convertStringToSWIFTString(String str)
	{
		StringBuffer sb = new StringBuffer(str.length());
		for(int i = 0; i < str.length(); i++)
		{
			// Inserts CR before each LF that lacks one, so "a\nb" becomes "a\r\nb"; an LF at index
			// 0 is copied unchanged.
			if(i > 0 && str.charAt(i) == '\n' && str.charAt(i-1) != '\r'){
				sb.append(SWIFT_CR_LF);
				}
			else
				sb.append(str.charAt(i));
		}
		return new String(sb);
	}

}
