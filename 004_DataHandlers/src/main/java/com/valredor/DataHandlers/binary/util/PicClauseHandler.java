package com.valredor.DataHandlers.binary.util;

import com.valredor.DataHandlers.binary.exception.InvalidPicClauseException;

/**
 * This class parses the Picture Clause of an Element and determines
 * the size of the Element in Bytes.
 * <ul>
 * <li>
 * For the characters <b>9</b>, <b>A</b> and <b>X</b> the size is the 
 * length of the format specified
 * </li>
 * <li>
 * For the character <b>G</b> the size is twice the length of the format specified
 * </li>
 * </ul>
 * If the Comp Tag is COMP-3, then the size is the packed decimal size 
 * of the length.
 */

public class PicClauseHandler 
{
	public static final String _Comp_1 = "COMP-1" ;
	public static final String _Comp_3 = "COMP-3" ; 
	/**
	 * Constructs a new PicClauseHandler.
	 */
	public PicClauseHandler()
	{
	}

	/**
	 * This method determines the size of the element in bytes specified by 
	 * picString. Please note that picString should be displayed without the
	 * comp tag.
	 * For example, for the Picture Clause <b>AAA</b> or <b>A(3)</b> the size is 
	 * three. A <b>V</b> between two parts of the Picture Clause is skipped.
	 * 
	 * This is method is made public so that the *.def file creation process
	 * can also make use of this method.
	 * 
	 * @param picString
	 * 			The PIC Clause
	 * 
	 */
	public int getSizeInBytes(String picString) throws Exception
	{ 
		// The keyword is matched only in all-upper or all-lower case, so "Pic 999" is not
		// stripped.
		if (picString.indexOf("PIC")>=0 || picString.indexOf("pic")>=0)
		{
			picString = concatPicClause(picString);	
		}
		
		int totalBytes = 0; 
		int dataStartPos = 0;
		int dataEndPos = 0;
		String remainderStr = null ;
		boolean fault = false; 
		char dataChar = 'Z' ; 
		
		try{
			// Only the first bracket group is found; later groups are sized by recursion on the
			// remainder.
			dataStartPos = picString.indexOf("(");
			dataEndPos = picString.indexOf(")");
			
			// A clause holding only one of the two brackets matches neither branch and sizes to 0.
			if ((dataStartPos != -1) && (dataEndPos != -1))
			{
				if (dataStartPos == 0)
				{
					throw new InvalidPicClauseException("Invalid PIC Clause of the form x(y); x invalid " );
				}
				// The repeated character is the one just before "(". For "G(5)" that gives 2 * 5 =
				// 10 bytes.
				dataChar = picString.charAt(dataStartPos - 1);
				// the characters before the repeated one, the implied decimal point left out
				String leading = picString.substring(0, dataStartPos - 1).replace("V", "");
				if (leading.length() > 0)
					totalBytes += getSizeInBytes(leading);
				// "()" is rejected. Non-numeric content fails in the Integer parse and is rethrown
				// as a plain Exception.
				if (dataEndPos - dataStartPos < 2)
				{
					throw new InvalidPicClauseException("Invalid PIC Clause of the form x(y); y invalid " );
				}
				else
				{
					totalBytes += calculateBytes(dataChar, ((new Integer(picString.substring(dataStartPos + 1 , dataEndPos).trim())).intValue()));
					// Text after ")" is sized outside the try below, so an
					// InvalidPicClauseException it raises keeps its type.
					if (picString.length() > (dataEndPos + 1 ))
					{
						// recursive call to process the remaining picString
						fault = true;
						remainderStr = picString.substring(dataEndPos + 1) ; 
					}
				}
			}
			else if ((dataStartPos == -1) && (dataEndPos == -1))
			{
				// An empty clause throws here. Only the leading run is counted: "999V99" gives 3,
				// then the remainder "V99" gives 2, so 5 in total.
				dataChar = picString.charAt(0);
				int charCount = 0 ;
				char[] dataChars = picString.toCharArray();
				try{	
					for (int i =0; ((i < dataChars.length) && (dataChars[i] == dataChar)) ; i++)
					charCount ++ ;		
					totalBytes += calculateBytes(dataChar, charCount);
					if (charCount < dataChars.length)
					{
						fault = true;
						remainderStr = picString.substring(charCount); 
					}
				}
				catch(Exception e){
					// An InvalidPicClauseException from calculateBytes loses its type here, and
					// the outer catch wraps it a second time.
					throw new Exception ("Exception from within getSizeInBytes(Str) " + e.toString());
				}
			}
		 }
		 catch(InvalidPicClauseException ipce){
			 throw ipce;
		 }
		 catch(Exception e){
			 throw new Exception ("Exception from within getSizeInBytes(Str) " + e.toString()); 
		 }
		 
		if (fault) 
		{	if (remainderStr.charAt(0) == 'V')
				remainderStr = remainderStr.substring(1);
			totalBytes += getSizeInBytes(remainderStr);
		}		 
		return totalBytes;
	}

    /**
     * Overloaded method.
     * 
	 * This method determines the size of the element in bytes specified by 
	 * picString. The representation string compTag indicates if the Element  
	 * was represented in bytes to start with.
	 * With COMP-3, for an even length the size is length by 2 + 1, for an 
	 * odd length it is (length + 1) by 2. For any other compTag the size is zero.
	 * 
	 * This is method is made public so that the *.def file creation process
	 * can also make use of this method.
	 * 
	 * @param picString The PIC Clause
	 * @param compTag 	The Representation String for the Attribute
	 * 
	 */
	public int getSizeInBytes(String picString, String compTag) throws Exception
	{
		if (picString.indexOf("PIC")>=0 || picString.indexOf("pic")>=0)
		{
			picString = concatPicClause(picString);	
		}
	
		int totalBytes = 0 ; 
		int dataStartPos = 0 ;
		int dataEndPos = 0 ;
		char dataChar = '0';
		int charCount = 0 ;

		try{
			dataStartPos = picString.indexOf("(");
			dataEndPos = picString.indexOf(")");
			// Without "(" this throws StringIndexOutOfBoundsException and control falls to the
			// bracket-free count below.
			dataChar = picString.charAt(dataStartPos - 1); // preceding char
			// the digits of all groups, those after the implied decimal point included
			charCount = getSizeInBytes(picString.replace("S", "").replace("V", ""));
		}
		catch(StringIndexOutOfBoundsException strExp)
		{
			// Only the leading run is counted, so "999V99" gives 3 and the digits after the V are
			// left out.
			dataChar = picString.charAt(0);
			char[] dataChars = picString.toCharArray();
			charCount = 0 ;
			for (int i =0; ((i < dataChars.length) && (dataChars[i] == dataChar)) ; i++)
			charCount ++ ;		
		}
		catch(Exception e)
		{
			throw new Exception ("Exception from within getSizeInBytes(Str, Str) " + e.toString());
		}

		// COMP-1 and every other tag yield 0, and a null tag throws.
		if (compTag.equalsIgnoreCase(_Comp_3))
		{
			// Both branches equal charCount / 2 + 1: 4 digits give 3 bytes and 5 digits also give
			// 3.
			if (charCount % 2 == 0)
				totalBytes = (charCount / 2 ) + 1 ;						
			else
				totalBytes = (charCount + 1) / 2 ;	 	
		}	 		
		return totalBytes;
	}
	
    /**
     * For testing.
     * 
     * @param args
     */
	public static void main(String args[]){
		// "abc-3" is not COMP-3, so the single-argument form runs: G(5) is 10 bytes, V is skipped,
		// 9(3) is 3, and the total is 13.
		String picString = "G(5)V9(3)" ;
		String tag = "abc-3";
		PicClauseHandler pch = new PicClauseHandler();
		int size = 0 ;
		try{
			if ((tag != null) && tag.equalsIgnoreCase(_Comp_3))
				size = pch.getSizeInBytes(picString, tag);
			else
				size = pch.getSizeInBytes(picString);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("---------------------- TOTAL # of bytes : " + size);
	}

	/**
	 * This method just determines the size in bytes of a particular element.
	 * For the characters 9, A and X it is equal to the number specified by size. 
	 * For the character G it is twice that number.
	 * 
	 * @param dc:  
	 * 			  The character specfied in the Picture Clause
	 * @param size:
	 * 			  The length of the Attribute in the Picture Clause 
	 * 			  for the element
	 */
	private int calculateBytes(char dc, int size) 
	throws Exception 
	{
		// Only A, X, 9 and G are accepted; S, V or any other character throws. A size of 0 yields
		// 0.
		char dataChar = 'Z'; // default char 
		int bytes = 0 ;
		try{
			dataChar = dc;
			switch(dataChar) 
			{
				case 'A':
				case 'X':
				case '9':
					bytes = size ;
					break;

				case 'G':
					bytes = 2 * size;
					break;
		
				default:
					throw new InvalidPicClauseException("Invalid character " + dataChar + " specified in the Picture Clause " );
			}
		}
		catch(InvalidPicClauseException ipce){
		   throw ipce;
		}
		catch(Exception e){
		   throw new Exception ("Exception from within calculateBytes() " + e.toString());
		}
		return bytes; 
	}

	/**
	 * This method returns the part of picString that follows the PIC 
	 * keyword, which is the Parsable Picture Clause specified in the 
	 * Application Specific Information.
	 * The String specified in picString could be PIC 999V999 (or)
	 * PIC999V999. This method extracts from the string only the string 
	 * assumed to be parsable.
	 * 
	 * @param picString
	 *			The Attribute Type & Picture Clause Delimited by a space
	 */
	private String concatPicClause(String picString) 
	{
		// Text is cut after the first "PIC", otherwise after "pic", and then trimmed, so "PIC
		// 999V999" becomes "999V999".
		int begin = 0;
		if (picString.indexOf("PIC")>=0)
	    {
		    begin = picString.indexOf("PIC") + 3;
	    }
		else if (picString.indexOf("pic")>=0)
		{
			begin = picString.indexOf("pic") + 3;
		}		
		return picString.substring(begin).trim();
	}	
}
