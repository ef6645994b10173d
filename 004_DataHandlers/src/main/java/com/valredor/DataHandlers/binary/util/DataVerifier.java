package com.valredor.DataHandlers.binary.util;

/**
 * Class to handle verification of data before parsing.
 * 
 * <p>
 * The class does the following checks on the parts of incoming data:
 * <ul>
 * <li>
 * check incoming data for ranges of valid characters
 * </li>
 * <li>
 * check incoming data for valid signs
 * </li>
 * <li>
 * check incoming data for valid digits
 * </li>
 * </ul>
 *
 */

public class DataVerifier 
{
    public static final int EBCDIC_null 	= 0x00;
    public static final int EBCDIC_space 	= 0x40;
    
	/**
	 * Constructs a new DataVerifier.
	 */
	public DataVerifier()
	{
	}
	
	/**
	 * Accepts the two named constants plus the listed ranges. Each range compares signed bytes,
	 * and both ends of every range share a sign.
	 */
	public boolean isValidEbcdic(byte ebcdicByte)
	{
        boolean isValidEbcdic	= false;
        
        // values above 0x7F are compared as signed bytes
        if (	(ebcdicByte == EBCDIC_null) || 
		      	(ebcdicByte == EBCDIC_space) ||
		        ((ebcdicByte >= 0x4A) &&
			     (ebcdicByte <= 0x50)) ||
		        ((ebcdicByte >= 0x5A) &&
			     (ebcdicByte <= 0x61)) ||
		        ((ebcdicByte >= 0x6A) &&
			     (ebcdicByte <= 0x6F)) ||
		        ((ebcdicByte >= 0x79) &&
			     (ebcdicByte <= 0x7F)) ||
		        ((ebcdicByte >= (byte) 0x81) &&
			     (ebcdicByte <= (byte) 0x89)) ||
		        ((ebcdicByte >= (byte) 0x91) &&
			     (ebcdicByte <= (byte) 0x99)) ||
		        ((ebcdicByte >= (byte) 0xA1) &&
			     (ebcdicByte <= (byte) 0xA9)) ||
		        ((ebcdicByte >= (byte) 0xC0) &&
			     (ebcdicByte <= (byte) 0xC9)) ||
		        ((ebcdicByte >= (byte) 0xD0) &&
			     (ebcdicByte <= (byte) 0xD9)) ||
		      	(ebcdicByte == (byte) 0xE0) ||
		        ((ebcdicByte >= (byte) 0xE2) &&
			     (ebcdicByte <= (byte) 0xE9)) ||
		        ((ebcdicByte >= (byte) 0xF0) &&
			     (ebcdicByte <= (byte) 0xF9)) )
		     	isValidEbcdic = true;

		return isValidEbcdic;
	}

	/**
	 * Stops at the first rejected byte. An empty array returns true.
	 */
	public boolean isValidEbcdic(byte[] ebcdicBytes)
	{
        boolean isValidEbcdic	= true;
        int i = 0;
        
        while ((isValidEbcdic == true) && (i < ebcdicBytes.length))
        {
			if (isValidEbcdic(ebcdicBytes[i]) == false)
				isValidEbcdic = false;

			i++;
		}

		return isValidEbcdic;
	}

	/** 
	 * Method isSignValid.
	 * identifies and determines if the sign byte contained in the last byte of a bit
	 * package field is valid. Returns true if it is and false if it isnt.
	 * @param recordByte
	 * @return boolean
	 */

	public boolean isSignValid(byte[] recordByte)	
    {
        boolean isCharValid	= false;
        
        // Only the last byte is examined, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        byte signByte = recordByte[recordByte.length - 1] ;	
	
	    // Together these tests accept exactly a low nibble of 0xA to 0xF, because 0b1100 and
	    // 0b1010 already cover the others. For example, 0x3C passes and 0x39 fails.
	    if (	((signByte & 0b1100) == 0b1100) ||
		     	((signByte & 0b1101) == 0b1101) ||
	         	((signByte & 0b1010) == 0b1010) ||
		 	    ((signByte & 0b1011) == 0b1011) ||
		 	    ((signByte & 0b1110) == 0b1110) ||
		 	    ((signByte & 0b1111) == 0b1111) )
            isCharValid = true;

        return isCharValid;
	}

	/**
	 * Method isDigitValid.
	 * checks the recordByte for pattern range of digits 09 , Returns true if valid
	 *  false if not
	 * @param recordByte
	 * @return boolean
	 */
	public boolean isDigitValid(byte[] recordByte)	
    {
        boolean isCharValid = true;
        
        // Every byte but the last must hold two decimal nibbles, so 0x47 passes and 0x4A fails.
        for (int i=0; ((i < (recordByte.length - 1)) && (isCharValid == true)); i++) 
        {
            try
            {
                int dataByte = recordByte[i] & 0xF0;
                dataByte = dataByte >> 4;
                
                int signByte = recordByte[i] & 0x0F;
    
                if (((dataByte < 0) || (dataByte > 9)) ||
			        ((signByte < 0) || (signByte > 9)))
                    isCharValid = false;
            }
            catch (Exception e)
            {
                isCharValid = false;
                e.printStackTrace();
            }
		}

		// In the last byte only the high nibble is a digit; the low nibble is left to isSignValid.
		// An empty array throws here.
		int dataByte = recordByte[recordByte.length - 1] & 0xF0;
		dataByte = dataByte >> 4;

        if ((dataByte < 0) || (dataByte > 9))
            isCharValid = false;
        
		return isCharValid;
	}
}
