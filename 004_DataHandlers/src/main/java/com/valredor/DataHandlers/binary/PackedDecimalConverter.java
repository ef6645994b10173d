package com.valredor.DataHandlers.binary;

import java.math.BigInteger;

/**
 * This class provides the functionality for converting Packed Decimal Data (EBCDIC)
 * to ASCII
 * The input for decoding method is a byte array
 */

public class PackedDecimalConverter
{

	/**
	 * Empty constructor, can be used to call the class methods
	 * without instantiating an object explicitly
	 */
	public PackedDecimalConverter()
	{
	}

	// Packs an integer into a packed decimal byte array

	public byte[] packIntoBytes(int nInput)
	{
		// Packs two decimal digits per byte, with the sign in the low nibble of the last byte:
		// 0x0C for positive and zero, 0x0D for negative. For example, 123 becomes 12 3C and 1234
		// becomes 01 23 4C. The result has minimum length; callers pad it.
		byte[] byteOutput = null;
		byte[] byteArrayForDigits = null;
		int nDigits = 0;
		int nIndex = 0;
		boolean bNegativeOrPositive = false;

		bNegativeOrPositive = (nInput > 0 ? true : false);

		if (nInput == 0)
		{
			byteOutput = new byte[1];
			byteOutput[0] = 0x0c;
			return byteOutput;
		}
		else
		{
			byteArrayForDigits = new byte[100];
		}

		try
		{
			int nTempNum = (bNegativeOrPositive ? nInput : nInput * -1);

			while (nTempNum != 0)
			{
				byteArrayForDigits[nDigits] = (byte)(nTempNum % 10);
				nTempNum = (nTempNum - byteArrayForDigits[nDigits]) / 10;

				nDigits++;
			}

		}
		catch (Exception Err)
		{
			Err.printStackTrace();
		}

		int nLength;

		try
		{

			// An odd digit count d fills (d+1)/2 bytes exactly. An even d needs d/2+1 bytes, with
			// a leading zero nibble taken from the zero-filled digit buffer.
			if (nDigits % 2 == 0)
			{
				// even number of digits; 0 will be added in the most significant digit
				nLength = nDigits / 2 + 1;
				byteOutput = new byte[nLength];
			}
			else
			{
				// number of digits is odd; even number of digits + 1 sign-byte will be there
				nLength = (nDigits + 1) / 2;
				byteOutput = new byte[nLength];
			}

		}
		catch (Exception Err)
		{
			Err.printStackTrace();
		}

		// fill the bytes from the least significant end; the last byte carries the sign

		nIndex = 0;
		int m = byteOutput.length - 1;

		try
		{
			while (m >= 0)
			{

				// stop at the end of the digit buffer
				if (nIndex == byteArrayForDigits.length)
					break;

				if (m == byteOutput.length - 1)
				{
					if (bNegativeOrPositive)
						byteOutput[m] = 0x0c;
					else
						byteOutput[m] = 0x0d;	// for negative #

					byteOutput[m] = (byte)(byteOutput[m] | (byteArrayForDigits[nIndex++] << 4));


					m--;
				}
				else
				{
					byteOutput[m] = byteArrayForDigits[nIndex++];

					if (nIndex < byteArrayForDigits.length)	// for odd #'s
						byteOutput[m] = (byte)(byteOutput[m] | (byteArrayForDigits[nIndex++] << 4));

					m--;
				}
			}
		}
		catch (Exception Err)
		{
			Err.printStackTrace();
		}

		return byteOutput;
	}

	/**
	 * Reverses packIntoBytes. A last low nibble of 0x0B or 0x0D means negative, and any other
	 * value is read as positive. Nibble 0 is the sign, so digit weights start at nibble 1: 12 3C
	 * gives 3 + 20 + 100 = 123. An empty array throws ArrayIndexOutOfBoundsException.
	 */
	public int unpackIntoInt(byte[] byteInput)
	{
		int nOutput = 0;
		int nNum;
		byte[] byteArrayNums = new byte[byteInput.length * 2 + 1];
		boolean bNegativeOrPositive = true;

		// NOTE :: DO A SIGN VALIDITY CHECK BEFORE CALLING THIS ROUTINE

		if ((byteInput[byteInput.length - 1] & 0xf) == 0xb || (byteInput[byteInput.length - 1] & 0xf) == 0xd)
			bNegativeOrPositive = false;

		// Split each byte into its two nibbles, least significant first
		for (int nIndex = 0; nIndex < byteInput.length; nIndex++)
		{
			byteArrayNums[2 * nIndex] = (byte)(byteInput[byteInput.length - nIndex - 1] & 0xf);
			byteArrayNums[2 * nIndex + 1] = (byte)((byteInput[byteInput.length - nIndex - 1] & 0xf0) >> 4);
		}

		// halfbytes --> a decimal # obtained from 2 digits
		// eg. 47 --> from 4 & 7

		BigInteger biPlace = new BigInteger("10");
		int i = 0;
		nNum = byteArrayNums.length;

		for (i = 1; i < nNum; i++)
		{

			nOutput += byteArrayNums[i] * biPlace.pow(i - 1).intValue();
		}

		if (!bNegativeOrPositive)
			nOutput = nOutput * -1;

		return nOutput;
	}

}
