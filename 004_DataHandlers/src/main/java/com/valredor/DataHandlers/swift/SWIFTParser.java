/*
 * Reads one SWIFT message from a Reader and hands it out block by block. The first line is split
 * at the markers {1: to {5: and {S: into raw strings stored in blocksMap. For a user message the
 * walk stops at {4:, whose lines are then read one at a time, and the closing '-}' line supplies
 * blocks 5 and S. A caller picks a block and method with setCurrentBlockToParse, then pulls
 * bracketed subfields, tagged text fields or the raw block through getNextField(), or fixed-length
 * slices through getNextField(int).
 */
package com.valredor.DataHandlers.swift;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class SWIFTParser {
	
	static final int PARSE_NOTKNOWN = -1;	
	
	static final String DEFAULT_LETTER="NULL";

	static final int FIELD_DELIM = 0;
	static final int SIZE_DELIM = 1;
	static final int BRAKET_DELIM = 2;
	static final int TREAT_AS_STRING = 3;

	
	/**
	 * Set when the first line holds a second {1: marker; only the text before that marker is
	 * parsed.
	 */
	protected boolean isAck = false;
	
	protected BufferedReader reader = null;

	protected int	curParseBlock = -1; // 0 for the UUID header, 1 to 5 for the SWIFT blocks, 6 for the S block
	protected int	curParseMethod = -1; // FIELD_DELIM (delimiter) or SIZE_DELIM (fixed length) or TREAT_AS_STRING or BRAKET_DELIM
	/**
	 * Built on the first getNextBlockField call for the current block; nextField indexes the next
	 * element to return.
	 */
	protected Vector blockFields = null;
	protected int nextField = -1;
	protected boolean bSystemMessage = false;
	/**
	 * One line of lookahead: the line that ended the previous text field becomes the start of the
	 * next.
	 */
	private String unprocessedLine=null;
	private String edifactLine = null;
	private String completeTagLine = null;

	// block number -> raw block data
	HashMap blocksMap = new HashMap(7);
	private int pos = -1 ; //position in a block that has the data 
	
	public boolean isSystemMessage(){
		return bSystemMessage;
	}

	//parses the header blocks on first use
	public boolean setCurrentBlockToParse(int aBlock, int aParseMethod)	throws Exception 
	{
		// Choosing a block drops the subfield list and the fixed-length cursor, so reading
		// restarts at the block's start. A method not listed for the block throws without setting
		// curParseMethod.
		if( blocksMap.size() == 0 )
			parseHeaderBlocks();
		
		blockFields = null ;
		pos = -1;			
		
		this.curParseBlock = aBlock;			
		switch(aBlock)
		{
			case 0:
				if( aParseMethod != TREAT_AS_STRING )
					throw new Exception("Configuration error: UUID is always STRING!");
				this.curParseMethod = aParseMethod ;
				break;
			case 1:
				if ( aParseMethod != SIZE_DELIM && aParseMethod != TREAT_AS_STRING)
					throw new Exception("Configuration error: Block 1 is always SIZE Delimited!");
				this.curParseMethod = aParseMethod ;
				break;
			case 2:
				if( aParseMethod != SIZE_DELIM && aParseMethod != TREAT_AS_STRING)
					throw new Exception("Configuration error: Block 2 is always SIZE Delimited!");
				this.curParseMethod = aParseMethod ;
				break;
			case 3:
				if( aParseMethod != BRAKET_DELIM && aParseMethod != TREAT_AS_STRING)
					throw new Exception("Configuration error: Block 3 is always BRAKET Delimited!");
				this.curParseMethod = aParseMethod ;
				break;
			case 4:
				if( aParseMethod != BRAKET_DELIM && aParseMethod != TREAT_AS_STRING && aParseMethod != FIELD_DELIM )
					throw new Exception("Configuration error: Block 3 is always BRAKET Delimited!");
				this.curParseMethod = aParseMethod ;
				break;
			case 5:
				if( aParseMethod != BRAKET_DELIM && aParseMethod != TREAT_AS_STRING)
					throw new Exception("Configuration error: Block 3 is always 'delim' Delimited, or NOT parsed!");
				this.curParseMethod = aParseMethod ;
				break;	
			case 6:				
				if( aParseMethod != BRAKET_DELIM && aParseMethod != TREAT_AS_STRING )
					throw new Exception("Configuration error: S block is always 'delim' Delimited, or NOT parsed!");
				this.curParseMethod = aParseMethod ;
				break;	
			default:
				this.curParseBlock = -1 ;		
				throw new Exception("Invalid block number - " + aBlock );
		}
		return true;
	}
	
	protected boolean parseField(String lastLine, Field field) throws Exception {
		int pos1 = 1;
		// The tag lies between the leading ':' and the next one; "32A" splits into number 32 and
		// letter A.
		int pos2 = lastLine.indexOf(":", pos1);		
		
		field.tag=lastLine.substring(pos1,pos2);
		pos1 = -1;
		
		if( field.tag.length() == 2 )
		{
			field.number = field.tag;
			field.letter = null;
		}
		else
		{
			field.number=field.tag.substring(0,2);
			field.letter=field.tag.substring(2);
		}
		
		String data=lastLine.substring(pos2+1);
																	
		// Qualifier form: ":20C::SEME//REF1" gives qualifier SEME, empty IC, data REF1 and tag
		// ":20C::SEME//"; with "SEME/ABCD/REF1", IC is ABCD.
		if (data.startsWith(":")) {
			pos1 = data.indexOf('/');
			field.qualifier = data.substring(1, pos1);
			pos2 = data.indexOf('/', pos1+1);
			if(pos2-pos1>1) 
				field.IC=data.substring(pos1+1,pos2);
			else
				field.IC = "";
			data = data.substring(pos2+1);
			field.tag = lastLine.substring(0, lastLine.length() - data.length());
		}
				
		field.data.append(data);
		
		return true;
	}

	//not error aware ready.
	public Field getNextField()throws Exception
	{		
		if( curParseMethod == PARSE_NOTKNOWN )
			throw new Exception("Unknown parse method for the block!");
		
		if( curParseMethod == BRAKET_DELIM )
			return getNextBlockField();
		
		if( curParseMethod == FIELD_DELIM )
			return getNextTextField();		

		if( curParseMethod == SIZE_DELIM )
			throw new Exception("Invalid Method invocation");
		
		// Each call returns a new Field holding the whole raw block, left empty when the block was
		// not found.
		if( curParseMethod == TREAT_AS_STRING )
		{
			if( curParseBlock == -1 )
				throw new Exception("Invalid block number!");			
			Field newField = new Field();
			String block = (String)blocksMap.get(new Integer(curParseBlock));
			if( block != null )
				newField.data.append(block);
			return newField;				
		}
		return null;
	}
	
	//skips the first token if it is not closed by '}'
	protected void parseBlockFields(String data)
	{
		// Stored block text keeps its "n:" label. For "3:{108:ABC}{119:XYZ}" the tokens are "3:",
		// "108:ABC}" and "119:XYZ}": the label is skipped, and the rest give fields 108 and 119
		// holding ABC and XYZ.
		if( data == null )
			return;
		
		StringTokenizer s = new StringTokenizer(data, "{");
		int pos = -1 ;
		Object f = null;
		boolean processed = true; 
		while (s.hasMoreTokens()) {
			String str = s.nextToken();
			
			if(processed == true && str.endsWith("}") == false)
			{	
				processed = false;
			}
			else
			{
				pos = str.indexOf(':');
				Field field = new Field();
				field.number = str.substring(0, pos);
				field.tag = str.substring(0,pos+1);			
				int p=str.indexOf('}', pos+1);			
				field.data.append(str.substring(pos+1 ,p));		
				blockFields.add(field);
			}
		}
	}
	
	//not error aware ready. 
	public Field getNextBlockField() throws Exception
	{
		Field nextFld = null;
		
		if( blockFields == null )
		{
			nextField = 0;
			blockFields = new Vector();
			parseBlockFields((String)blocksMap.get(new Integer(curParseBlock)));
		}
		
		// Returns null once every field has been handed out.
		if( blockFields.size() ==  nextField ) 
			return null;					
		else
			nextFld = (Field)blockFields.elementAt(nextField);
		nextField++;
		return nextFld;		
	}
	
	//not error aware. 	
	//a fldSize of -1 returns the rest of the block; null if fewer than fldSize characters are left
	public String getNextField(int fldSize) throws Exception
	{
		if (pos == -1 ) pos = 0;
		
		if( fldSize == -1 )
			try
			{
				return ((String)blocksMap.get(new Integer(curParseBlock))).substring(pos);
			}
			catch( Exception e)
			{
				return null;
			}
			
		String rV = null;			
		String data = (String)blocksMap.get(new Integer(curParseBlock));
		int maxLength = data.length();
		
		// pos advances even when null is returned. With the block "ABCDEFG", sizes 1, 3, 3 and 1
		// give "A", "BCD", "EFG" and null.
		if(maxLength < fldSize + pos ) 
			rV = null;
		else if( maxLength == fldSize + pos ) // attempt to get the last field	
			rV = data.substring(pos);
		else // maxLength >  dataLen + pos )
			rV = data.substring(pos,fldSize + pos);
				
		pos = fldSize + pos ;
		return rV ;
	}

  /**
   * Only the pair CR LF ends a line, and it is dropped; a lone LF stays in the text. null comes
   * back only when input is already exhausted.
   */
  private String readSWIFTLine() throws IOException {
    StringBuffer sb = new StringBuffer(20);
    int c = reader.read();
    if(c == -1)return null;
    char d = (char)c;
    sb.append(d);
    d= (char)reader.read();
    
    while(!(c == '\r' && d == '\n')) {
      sb.append(d);
      c = d;
      int next = reader.read();
      if(next == -1)break;
      d = (char)next;
    }

    if(sb.charAt(sb.length()-1) == '\r') {
      sb.deleteCharAt(sb.length()-1) ;
    }
    return sb.toString();
  }

	public Field getNextTextField() throws Exception {
		if (unprocessedLine == null){
			unprocessedLine = readSWIFTLine();
		}
		
		// A '-}' line closes block 4 and may carry the trailer, so it is split into blocks 5 and
		// S, and null signals that no fields remain.
		if (unprocessedLine.startsWith("-}")) {
			parseBlock(5, "{5:", unprocessedLine); // this is for trailer block.  trailer block can be '-}'
			parseBlock(6, "{S:", unprocessedLine);
			return null;
		}
		Field fld = new Field();
		parseField(unprocessedLine, fld);
		completeTagLine = unprocessedLine;
		
		while (true) {
			unprocessedLine = readSWIFTLine();
			if (unprocessedLine == null) {
				return fld;
			}
			// The next tag or the block end finishes this field and stays in unprocessedLine for
			// the next call; done stays false if input simply runs out.
			if (unprocessedLine.startsWith(":") || unprocessedLine.startsWith("-}")) {
				fld.done = true;
				return fld;
			}
			// continuation line of the current field
			fld.data.append("\r\n");
			fld.data.append(unprocessedLine);
			completeTagLine = completeTagLine.concat("\r\n");
			completeTagLine = completeTagLine.concat(unprocessedLine);
		}
	}
	
	/**
	 * Stores the text from just after the '{' of marker str up to the '}' before the next marker
	 * found, so the stored value keeps its "n:" label. Missing blocks are skipped: from block 2
	 * with no {3:, the search finds {4: and returns 4. Returns -1 when str is absent or no later
	 * marker exists.
	 */
	protected int parseBlock(int aBlock, String str, String data) throws Exception {
		
		int b = -1; // start 
		int e = -1;
				
		b = data.indexOf(str);
		
		if( b == -1 ) 
			return b;
		
		b++; // skip the opening brace
				
		int myBlock = -1;
		for( int i = aBlock + 1 ; i < 7 ; i++ )
		{
			if( i == 6 )
				str = "{S:";
			else
				str = "{"+i+":";
			e = data.indexOf(str, b);
			if( e == -1 )
				continue; 
			else{
				String newData = data.substring(b,e-1);
				blocksMap.put(new Integer(aBlock), newData);
				// If block 4 also closes on this line with "}}", the message is treated as a
				// system message.
				if(i == 4 && data.endsWith("}}")){
					bSystemMessage = true;
				}				
				return i ; //return the next block found
			}
		}
		
		// no further block follows
		
		e = data.indexOf("{1:",b);
		// With no later block, the text stops before a following {1:, or else drops the line's
		// final character.
		if( e == -1 )
			str = data.substring(b,data.length() - 1) ;
		else 
			str = data.substring(b,e-1);
		blocksMap.put(new Integer(aBlock), str);
		return -1;
	}

	public String getBlockData(int blocknum) throws Exception {
			return (String)blocksMap.get(new Integer(blocknum));
	}
	
	public boolean parseHeaderBlocks() throws Exception 
	{
		int block = -1;		
		//text in front of the first block is not part of the
		//configured SWIFT tags. parked in block "0".

		//will discard block if its length is < 45, otherwise makes it available.

		String tmpLine = readSWIFTLine();
		
		String max = "{1:";
		int p1 = 0;
		p1 = tmpLine.indexOf(max);

		// Text before {1: becomes block 0: its last 45 characters when longer, the whole text at
		// exactly 45, and null when shorter.
		if (p1 !=0) {
		  String data = tmpLine.substring(0, p1);
		  String tmp1 = data;
		  if (data.length() > 45) {
		    tmp1 = data.substring(data.length() - 45);
		  } else if (data.length() < 45) {
			tmp1 = null;
		  }
		  blocksMap.put(new Integer(0), tmp1);		  
		}

		int p2 = tmpLine.indexOf(max, p1 + 3);
		if (p2 != -1)
		{
			tmpLine = tmpLine.substring(p1, p2);
			isAck = true;
		}
		
		block = parseBlock(1, max, tmpLine);

		while(block != -1) {						
			if( block != 6 )
				max = "{"+block+":";
			else 
				max = "{S:";
			
			block = parseBlock(block, max, tmpLine);
			// A user message stops here with block 4 unparsed, keeping any text after {4: as
			// edifactLine; system messages walk on through 4, 5 and S.
			if( block == 4 && bSystemMessage == false ) //stop at the text block of a user message
			{
				if( tmpLine.endsWith("{4:") == false )
					edifactLine = tmpLine.substring(tmpLine.indexOf("{4:") + 3);
				break;
			}
		}

		// true means the walk stopped at block 4 of a user message.
		if( block == -1 ) 
			return false ;
		else 
			return true ;
	}
	
	//before block 4 ~ block 5:
	public Field getFFDataFields() throws Exception
	{
		// Reads block 4 as one free-format field: lines up to '-}' joined with CR LF, or null at
		// end of input or when the trailer comes first.
		if (unprocessedLine == null){
			unprocessedLine = readSWIFTLine();
		}
		if (unprocessedLine == null)
			return null;
		
		if (unprocessedLine.startsWith("-}")) {
			parseBlock(5, "{5:", unprocessedLine); // this is for trailer block.  trailer block can be '-}'
			parseBlock(6, "{S:", unprocessedLine);
			return null;
		}

		Field fld = new Field();
		fld.data.append(unprocessedLine);
		while ((unprocessedLine = readSWIFTLine()) != null) {
			if (unprocessedLine.startsWith("-}")) {
				fld.done = true;
				return fld;
			}
			else {
        fld.data.append("\r\n"); 
        fld.data.append(unprocessedLine);
			}
		}
		return fld;
	}

	public String get119Value(int aBlockNum){
		String strBlock = (String)blocksMap.get(new Integer(aBlockNum));

		// Takes the six characters after the first {119: in the block; the block must be present
		// and hold that marker.
		int startPos = strBlock.indexOf("{119:");

		int p1 = startPos + 5;
		String str119Value = strBlock.substring(p1, p1+6);
		
		return str119Value;
	}

	public String getCompleteTagLine(){
		return completeTagLine;
	}

	public String getEdifactLine(){
		return edifactLine;
	}
	
	public SWIFTParser(Reader theReader) {
		super();
		reader  = new BufferedReader(theReader);
	}
}
