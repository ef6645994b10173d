package com.valredor.DataHandlers.swift;

import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Splits the header blocks of the first line into blocksMap, keyed 0 to 6, with 6 for the "{S:"
 * block. Callers then select a block and a method and pull fields one at a time.
 */
public class SWIFTParser
 {
  static final int    PARSE_NOTKNOWN=-1;
  static final String DEFAULT_LETTER = "NULL";  // implied default letter for any field with no letter.

  static final int FIELD_DELIM = 0;
  static final int SIZE_DELIM = 1;
  static final int BRAKET_DELIM = 2;
  static final int TREAT_AS_STRING = 3;

  protected boolean            isAck = false;
  protected LineNumberReader      reader;

  protected int   curParseBlock = PARSE_NOTKNOWN;  // Indicates number of block currently parsed. one of 0-6, PARSE_NOTKNOWN
  protected int   curParseMethod = PARSE_NOTKNOWN; // one of SIZE_DELIM, FIELD_DELIM, BRAKET_DELIM, TREAT_AS_STRING, PARSE_NOTKNOWN

  protected Vector    blockFields = null;
  protected int      nextField = PARSE_NOTKNOWN;

  protected boolean    bSystemMessage = false;

  protected String    unprocessedLine =null;  // if bracket/field delimeted - contains the line we have read and not processed yet

  public boolean isSystemMessage()
  {
    return bSystemMessage;
  }

  //
  // Instructs to parse next block, using method parseBy.
  public boolean setCurrentBlockToParse(int block, int parseBy) throws Exception
  {

    // Headers are parsed lazily, once, on the first block selection.
    if (blocksMap.size()==0)
    {
       parseHeaderBlocks(); // parse the header blocks on first call
    }

    // Reset the per-block cursors so the new block is read from its start.
    blockFields = null;
    pos = -1; // if block parsed as fixed length;
    curParseBlock = block;
    switch (curParseBlock)
    {
    case 0:
      if (parseBy != SWIFTParser.TREAT_AS_STRING)
        throw new Exception("Configuration error: UUID is always STRING!");
      curParseMethod = parseBy;
      break;
    case 1:
      if (parseBy != SWIFTParser.SIZE_DELIM && parseBy != SWIFTParser.TREAT_AS_STRING)
        throw new Exception("Configuration error: Block 1 is always SIZE Delimeted!");
      curParseMethod = parseBy;
      break;
    case 2:
      if (parseBy != SWIFTParser.SIZE_DELIM && parseBy != SWIFTParser.TREAT_AS_STRING)
        throw new Exception("Configuration error: Block 2 is always SIZE Delimeted!");
      curParseMethod = parseBy;
      break;
    case 3:
      if (parseBy != SWIFTParser.BRAKET_DELIM && parseBy != SWIFTParser.TREAT_AS_STRING)
        throw new Exception("Configuration error: Block 3 is always BRAKE Delimeted!");
      curParseMethod = parseBy;
      break;
    case 4:
      // Block 4 also allows FIELD_DELIM, because for user messages its body is read from the
      // following lines.
      if (parseBy != SWIFTParser.BRAKET_DELIM && parseBy != SWIFTParser.TREAT_AS_STRING && parseBy != SWIFTParser.FIELD_DELIM)
        throw new Exception("Configuration error: Block 3 is always BRAKE Delimeted!");
      curParseMethod = parseBy;
      break;
    case 5:
      if (parseBy != SWIFTParser.BRAKET_DELIM && parseBy != SWIFTParser.TREAT_AS_STRING)
        throw new Exception("Configuration error: Block 3 is always 'delim' Delimeted, or NOT parsed!");
      curParseMethod = parseBy;
      break;
    case 6:
      if (parseBy != SWIFTParser.BRAKET_DELIM && parseBy != SWIFTParser.TREAT_AS_STRING)
        throw new Exception("Configuration error: S block is always 'delim' Delimeted, or NOT parsed!");
      curParseMethod  = parseBy;
      break;
    default:
      // Cleared before throwing, so a later string read rejects the block.
      curParseBlock = PARSE_NOTKNOWN;
      throw new Exception("Invalid block number - " + block);
    }

    return true;
  }

  //
  // Expects a line, starting with ":" or undecoded string
  protected boolean parseField(String text, Field repo) throws Exception
  {

    //
    // I know this line starts with : ...
   String line = text;
   // The tag lies between the leading ':' and the next ':'. ":20C::SEME//REF1" gives number "20",
   // letter "C", qualifier "SEME", IC "", data "REF1" and tag ":20C::SEME//".
   int tagEnd = text.indexOf(":", 1);
   repo.tag = text.substring(1, tagEnd);
   // does the tag have a "letter" as well?
   if (repo.tag.length()==2)  // no letter
   {
     repo.number = repo.tag;
     repo.letter = null;
   }
   else
   {
     repo.number = repo.tag.substring(0,2);
     repo.letter = repo.tag.substring(2);
   }
   text = text.substring(tagEnd+1);
   // Here continue parsing the rest of the line.
   if (text.startsWith(":"))
   {
     // ":NumField:QUAL:#XXY/content..."
     int nextSlash = text.indexOf('/');
     repo.qualifier = text.substring(1,nextSlash);
     int nextSlash1 = text.indexOf('/',nextSlash+1);
     if (nextSlash1-nextSlash>1)
       repo.IC = text.substring(nextSlash+1, nextSlash1);  // the symbol
     else
       repo.IC = ""; // no/empty IC
     text = text.substring(nextSlash1+1); // what is left is the data
     repo.tag = line.substring(0, tagEnd+1+nextSlash1+1); // will need it later to re-create messasge
   }
   repo.data.append(text);

   return true;

  }

  public Field getNextField() throws Exception
  {

    if (curParseMethod == PARSE_NOTKNOWN)
      throw new Exception("Unknown parse method for the block!");

    if (curParseMethod==BRAKET_DELIM)
    {
      return getNextBlockField();
    }
    else if (curParseMethod ==FIELD_DELIM)
    {
      return getNextTextField();
    }
    else if (curParseMethod==SIZE_DELIM)
    {
      throw new Exception("Invalid Method invocation");
    }
    else if (curParseMethod==TREAT_AS_STRING)
    {
      // Might call as a single field with NULL tag if treat block as a single field

      if (curParseBlock == PARSE_NOTKNOWN)
        throw new Exception("Invalid block number!");
      Field retVal = new Field();
      // The Field has no tag or number and holds the whole block; if the block is absent, data is
      // empty.
      String block = (String)blocksMap.get(new Integer(curParseBlock));
      if (block != null)
        retVal.data.append(block);
      return retVal;
    }
    else
      return null;
  }


  //
  // Takes single block as a param, splits it into fields stored in blockFields
  protected void parseBlockFields(String blockContents)
  {
   if (blockContents==null) return;

   //
   // The first token not closed by '}' is skipped, later ones are parsed as they are.
   StringTokenizer st = new StringTokenizer(blockContents, "{");
   String currToken = null;

   boolean bFineFormat = true; // initially...
   while (st.hasMoreTokens())
   {
     currToken = st.nextToken();
     if (bFineFormat && !currToken.endsWith("}")){
         bFineFormat = false;
         continue;
     }

     int tokenTagPos = currToken.indexOf(':');
     Field store = new Field();
     store.number = currToken.substring(0, tokenTagPos);
     store.tag = currToken.substring(0, tokenTagPos+1);
     // data follows
     int trailingPos =currToken.indexOf('}', tokenTagPos+1);
     store.data.append(currToken.substring(tokenTagPos+1, trailingPos));
     blockFields.add(store);
   }
  }

  //
  // @returns null in case of failure
  public Field getNextBlockField() throws Exception
  {

    if (blockFields==null)
    {
      nextField = 0;
      blockFields = new Vector();
      // Built on the first call after setCurrentBlockToParse set blockFields to null.
      parseBlockFields((String)blocksMap.get(new Integer(curParseBlock)));
    }

    if (blockFields.size()==nextField)
    {
      // Keeps returning null on every later call.
      return null;
    }
    else
    {
      Field retVal = (Field)blockFields.elementAt(nextField);
      nextField++;
      return retVal;
    }
  }





  //
  // Returns the next len chars of the current block; -1 returns the rest of it
  private int pos  = PARSE_NOTKNOWN;
  //
  public String getNextField(int len) throws Exception
  {

    // -1 means the block was just selected.
    if (pos==-1)
       pos = 0;

    if (len==-1) // return whole block
    {
       try
       {
         // Returns the rest without moving pos; returns null if the block is absent.
         return ((String)blocksMap.get(new Integer(curParseBlock))).substring(pos);
       }
       catch(Exception e)
       {
         return null;
       }
    }

    String retVal = null;
    String content = (String)blocksMap.get(new Integer(curParseBlock));

    int contentLen = content.length();

    // If fewer than len characters remain, this returns null but pos still advances.
    if (contentLen<(pos+len))
    {
      retVal = null;
    }
    else if (contentLen==(pos+len))
    {
      retVal = content.substring(pos);
    }
    else
      retVal = content.substring(pos, pos+len);
    pos+=len;
    return retVal;
  }

  //
  // Returns one field per invocation. For getting multiple lines...
  // Returned data is NOT trimed, so watch out. The line discoverd during
  // previous invocation was retained and new field retrieved.
  // @returns NULL on end of block.
  public Field getNextTextField() throws Exception
  {
    // unprocessedLine holds the look-ahead line that ended the previous field.
    if (unprocessedLine == null)
      unprocessedLine = reader.readLine();

    if (unprocessedLine == null)
      return null;
    // "-}" closes block 4; the trailer blocks 5 and S are taken from the same line.
    if (unprocessedLine.startsWith("-}"))
    {
        parseBlock(5, "{5:", unprocessedLine);
        parseBlock(6, "{S:", unprocessedLine);
      return null;
    }

    Field ret = new Field();
    parseField(unprocessedLine, ret);

    //
    // Keep on collecting, untill the end
    while (true)
    {
      unprocessedLine = reader.readLine();
      if (unprocessedLine==null || unprocessedLine.startsWith(":") || unprocessedLine.startsWith("-}"))
        break;

      // Continuation lines are joined with CRLF.
      ret.data.append("\r\n");
      ret.data.append(unprocessedLine);
    }
    ret.done = true;
    return ret;
  }

  //
  // Holds block contents (strings), keyed by block number
  HashMap  blocksMap = new HashMap(7);

  //
  // Parses out the header blocks only, with the following logic:
  // 0 - 45 chars with UUID on the base
  // 3 connected blocks: 1,2 and 3
  // 0-1 - required AFTER block3
  // Template to parse: "{X:...}{X:...{X:...}}"
  //
  public boolean parseHeaderBlocks() throws Exception
  {
   //
   // read the firtst line fro the reader
   String cur="1";
   // Only the first line holds the header blocks.
   String line = reader.readLine();

   //
   // Need to extract the header, (from the block 0)
   // Look for "{1:"
   String blockOneStart="{1:";
   int blockOnePos = line.indexOf(blockOneStart);

   if (blockOnePos!=0) // there is something in the front
   {
     String uuid = line.substring(0, blockOnePos);
     // Block 0 is kept only when at least 45 characters precede "{1:". A longer prefix keeps its
     // last 45 characters; a shorter one is stored as null.
     if (uuid.length()>45)
     {
       //trim to last 45 chars;
       uuid = uuid.substring(uuid.length()-45);
     }
     else if (uuid.length()<45)
       uuid = null;
     blocksMap.put(new Integer(0), uuid);
   }

   //
   // If we have acknowledgement, we have to skip past first {1: tag,
   int ack = line.indexOf(blockOneStart, blockOnePos+3);
   // A second "{1:" marks an acknowledgement; only the part before it is parsed.
   if (ack!=-1)
   {
      line = line.substring(blockOnePos, ack);
      isAck = true;
   }

   blockOnePos = parseBlock(1, blockOneStart, line);
   while (blockOnePos!=-1)
   {
     String startTag=null;

     if (blockOnePos!=6)
       startTag = "{" + blockOnePos + ":";
     else
       startTag = "{S:";
     // parseBlock returns the id of the next block found, or -1 when none is left.
     blockOnePos = parseBlock(blockOnePos, startTag, line);
     // For user messages, stop at block 4, because its body continues on the next lines.
     if (blockOnePos==4 && !bSystemMessage)
        break;
   }

   // Returns true only after stopping at block 4.
   if (blockOnePos==-1)
     return false;

   // All done!
   return true;
  }

  //
  // Parse contents of the block, tag goes thru here as well
  //
  protected int parseBlock(int blockId, String startStr, String contents) throws Exception
  {
    int startPos = contents.indexOf(startStr);
    if (startPos==-1)
      return -1;

    // Stored data starts at the block digit. "{1:F01ABC}{2:I103}" stores "1:F01ABC" for block 1,
    // so getNextField(len) begins at "1:".
    startPos++;  // point to digit tag number
    int endPos = -1;
    for (int tagId=blockId+1; tagId<7; tagId++)
    {
      String pattern;
      if (tagId!=6)
        pattern = "{" + String.valueOf(tagId) + ":";
      else
        pattern = "{S:";

      endPos = contents.indexOf(pattern, startPos);
      if (endPos!=-1)
      {
        // Drops the '}' that closes this block.
        String currBlockData = contents.substring(startPos, endPos-1); // -1 for }
        blocksMap.put(new Integer(blockId), currBlockData);

        // A block 4 found on a line ending in "}}" marks a system message, whose block 4 stays on
        // the header line.
        if (tagId==4 && contents.endsWith("}}"))
           bSystemMessage = true;
        return tagId;
      }
    }

    // at the end. this must be block 1...
    endPos = contents.indexOf("{1:", startPos);
    String currBlockData = null;
    if (endPos==-1) // that is 1:OOOOO form
      currBlockData = contents.substring(startPos, contents.length()-1);
    else
      currBlockData = contents.substring(startPos, endPos-1);


    blocksMap.put(new Integer(blockId), currBlockData);
    return -1;  // nothing left...
  }

  //
  // returns block as original string
  public String getBlockData(int blockId) throws Exception
  {
     return (String)blocksMap.get(new Integer(blockId));
  }

  public SWIFTParser(Reader in) {
     super();
     reader = new LineNumberReader(in);
  }


 }
