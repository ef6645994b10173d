package com.valredor.DataHandlers.binary;

import java.io.UnsupportedEncodingException;

/**
 * This class provides the functionality for converting Double Byte Character String (DBCS)
 * EBCDIC data to ASCII
 * The input for decoding method is a byte array
 *
 */
public class DBCSConverter {


	/**
	 * Empty constructor, can be used to call the class methods
	 * without instantiating an object explicitly
	 */
	public DBCSConverter()
	{
	}

	/**
	 * Cut the first and the last byte (the shift characters SO & SI)
	 * @param byteInputData : Raw Data
	 * @return : Data with the first and last byte stripped
	 */
	public byte[] cutShiftInOut(byte[] byteInputData)
	{
		// Removes the first and last byte without checking that they are SO and SI. Input shorter
		// than two bytes yields an empty array, and six bytes yield the middle four.
		byte byteOutputData[] = new byte[Math.max(byteInputData.length-2, 0)];

		// We can further check to make sure the data is valid, and if not throw an exception
		for (int i=1; i<byteInputData.length-1; i++)
		{
			byteOutputData[i-1]=byteInputData[i];
		}

		return byteOutputData;
	}

	/**
	 * Prepends the Shift Out character (SO) to the data
	 * @param byteInput : Raw Data byte array
	 * @return : Input data preceded by SO
	 */
	public byte[] putShiftInOut(byte[] byteInput)
	{
		// Only the SO byte 0x0E is added at the front; no SI is appended, so the result is one
		// byte longer than the input.
		byte byteOutput[] = new byte[byteInput.length+1];

		// Insert Shift Out at the start
		byteOutput[0] = 0x0E;

		// Copy the data after it
		for (int i=0; i<byteInput.length; i++)
		{
			byteOutput[i+1]=byteInput[i];
		}

		return byteOutput;
	}


	/**
	 * Higher level method to convert DBCS data in bytes to a Java String
	 * @param byteInput Input byte stream, of double-byte characters, without SO & SI
	 * @param strEncoding : String representing the character-encoding of the multi-byte character set
	 * eg. : ISO-2022-JP
	 * @return : Java String representation of the DBCS encoded byte data, or null if the encoding is unsupported
	 */
	public String decodeDBCS(byte[] byteInput, String strEncoding)
	{
		String strOutput = null;


		// The SO prefix makes the decoder treat what follows as double-byte data, since the field
		// carries no shift bytes.
		try {
			// Create a new byte array, with SO inserted
			byte[] byteWithShift = putShiftInOut(byteInput);

			// Call the String constructor to get the required String
			strOutput = new String(byteWithShift, strEncoding);
		}
		catch (UnsupportedEncodingException UnsupEnc) {
			// An unsupported encoding is printed to stdout and null is returned; the caller gets
			// no exception.
			System.out.println("*** ERROR:: Error during DBCS decoding : Invalid data : UnsupportedEncodingException");
			UnsupEnc.printStackTrace();
		}

		return strOutput;
	}

	/**
	 * Higher level method to convert input String representing DBCS data, and convert it to bytes
	 * @param strInput Input Java String
	 * @param strEncoding The character encoding to be used
	 * @return Encoded bytes without SO & SI, or null if the encoding is unsupported
	 */
	public byte[] encodeDBCS(String strInput, String strEncoding)
	{
		byte[] byteOutput = null;

		try {
			// The first and last encoded bytes are dropped whatever they hold, on the expectation
			// that they are the shift bytes. A null input throws NullPointerException.
			byteOutput = this.cutShiftInOut(strInput.getBytes(strEncoding));

		}
		catch (UnsupportedEncodingException UnsupEnc) {
			System.out.println("*** ERROR:: Error during DBCS encoding : Invalid data : UnsupportedEncodingException");
			UnsupEnc.printStackTrace();
		}

		return byteOutput;
	}

}
