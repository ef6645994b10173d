package com.valredor.DataHandlers.binary;

import java.io.UnsupportedEncodingException;

/**
 * Single-byte host text conversion through a named Java charset. An unsupported charset name
 * prints a stack trace and returns null instead of throwing.
 */
public class EBCDICConverter {

	/**
	 * Empty constructor, can be used to call the class methods
	 * without instantiating an object explicitly
	 */
	public EBCDICConverter()
	{
	}
	
	/**
	 * Convert EBCDIC data on a raw byte stream to a Java String
	 * @param byteInput : Raw data in byte stream
	 * @param strEncoding : Character set encoding of the data
	 * @return A Java string representing the non-DBCS EBCDIC data in the input byte array
	 */
	public String decodeEBCDIC(byte[] byteInput, String strEncoding)
	{
		String strOutput = null;
		try {
			strOutput = new String(byteInput, strEncoding);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return strOutput;
	}
	
	/**
	 * 
	 * @param strInput : Input string to be converted to bytes
	 * @param strEncoding : Character set encoding for the product whose code the data is intended for
	 * @return Byte array containing input data encoded as per the specified character encoding
	 */
	public byte[] encodeEBCDIC(String strInput, String strEncoding)
	{
		byte[] byteOutput = null;
		
		try {
			byteOutput = strInput.getBytes(strEncoding);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		
		return byteOutput;
	}
		
}
