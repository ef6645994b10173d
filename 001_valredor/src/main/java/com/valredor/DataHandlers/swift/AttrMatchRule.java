package com.valredor.DataHandlers.swift;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.swift.AppTextCache.AttributeInfo;
import com.valredor.DataHandlers.swift.AppTextCache.exceptions.ASIRetrieverException;

import java.util.StringTokenizer;
import java.util.Vector;

public class AttrMatchRule extends AttributeInfo
{
  //
  // data
  //
  public int block = -1;
  public int parse = -1;

  //
  // Field matching parameters
  public String    number = null;		  // Field Number
  public Vector letter = new Vector();// Field Letter(s), reptable
  public String  qualifier = null;
  public String content = null;

  public AttrMatchRule()
  {
     super();
  }

  public AttrMatchRule(String nameValPairs) throws Exception
  {
    parseNameVal(nameValPairs);
  }
  

  public void init(BusinessObjectInterface bObj, int AttrID)
    throws ASIRetrieverException
  {
    try{
    	// Passing null makes extractProperty read each key through getProperty instead of from a
    	// string.
    	parseNameVal(null);
    }catch(Exception e){
    	throw new ASIRetrieverException(e.toString());
    }
  }
  
  protected void parseNameVal(String nameValPairs) throws Exception
  {
      //
      // Parse the name/value pairs. Expected Format :
      // block=<??>;parse=fixlen|delim|field|no; or
      // block=<??>;Tag=<num>;Letter=<l1|l2>;Content=<??>

      String val = extractProperty(nameValPairs, "block");
      block = -1;
      if (val != null)
      {
          // A non-numeric block value throws NumberFormatException.
          block = Integer.parseInt(val);
      }

      //
      // get and parse the parse value

      parse = -1; // initial value;
      // An unrecognised parse value leaves parse at -1.
      val = extractProperty(nameValPairs, "parse");
      if (val != null)
      {
    	if (val.equals(DELIM))
            parse = SWIFTParser.BRAKET_DELIM;
        else if (val.equals(FIXLEN))
            parse = SWIFTParser.SIZE_DELIM;
        else if (val.equals(FIELD))
            parse = SWIFTParser.FIELD_DELIM;
        else if (val.equals(STRING))
            parse = SWIFTParser.TREAT_AS_STRING;
        // A rule with a parse key is a block rule only; Tag, Letter and Content are not read for
        // it.
        return;
      }

      //
      // get other values
      number = extractProperty(nameValPairs, "Tag");

      // Extract letter
      val = extractProperty(nameValPairs, "Letter");
      if (val!=null)
      {
         // can have more than one value separated by |
         StringTokenizer st = new StringTokenizer(val, "|");
         while (st.hasMoreTokens())
         {
           String curr = st.nextToken();
           // letter is never cleared, so parsing again appends to the earlier letters.
           letter.add(curr);
         }
      }
      // extract contents
      content = extractProperty(nameValPairs,"Content");
  }

  private String extractProperty(String nameValPairs, String tag)
  {
   if (nameValPairs==null)
      return (String)getProperty(tag);

   String findthis = tag + "=";
   // The last occurrence wins, e.g. "block=3;block=4" gives "4".
   int lastOccurrence = nameValPairs.lastIndexOf(findthis);
   if (lastOccurrence == -1)
      return null;

   int tagLen = findthis.length();

   int semicolonPos = nameValPairs.indexOf(';', lastOccurrence + tagLen);
   String val;

   // The value runs to the next ';' or to the end, e.g. parse in "block=4;parse=delim" gives
   // "delim".
   if (semicolonPos > 0)
      val = nameValPairs.substring(lastOccurrence + tagLen, semicolonPos);
   else
      val = nameValPairs.substring(lastOccurrence + tagLen);

   return val;
  }

  public boolean match(Field curr)
  {
    if (!curr.number.equals(number))
      return false;

    // match letter if have a value
    if (curr.letter!=null)
    {
      // The letter list is checked only when the field has a letter; with an empty list every
      // lettered field fails.
      if (!letter.contains(curr.letter))
         return false;
    }

    //
    // match qualifier if we have a value
    if (qualifier != null)
    {
      if (curr.qualifier == null)
         return false;
      if (!curr.qualifier.equals(qualifier))
         return false;
    }

    // match content if we have a value
    if (content!=null)
    {
       // Compared with the whole untrimmed data, including any "\r\n" joins.
       if (!curr.data.toString().equals(content))
         return false;
    }

    return true;
  }

  //
  // Reads the rule from a tilde-delimited string
  protected void parseDelim(String nameValPairs) throws Exception
  {
    //
    // Since we defined delimeters in syntax like <Tag>~<Letter>~<Qualifier>~<Content>
    // need to find all. The items are optional, the tilde is not. If have more than one item
    // for a tag, separated by |
    StringTokenizer st = new StringTokenizer(nameValPairs, "~",true);

    // Counts tildes seen so far; empty items keep earlier values. "20~C|D~~XYZ" gives number 20,
    // letters C and D, no qualifier and content XYZ. Items after a fourth tilde are ignored.
    int field = 0;
    while (st.hasMoreTokens())
    {
      String current = st.nextToken();
      if (current.equals("~"))
      {
        field++;
        continue;
      }
      switch (field)
      {
      case 0:
        number = current;
        break;
      case 1:
        StringTokenizer subTokens = new StringTokenizer(current, "|");
        while (subTokens.hasMoreTokens())
        {
          String curr = subTokens.nextToken();
          letter.add(curr);
        }
        break;
      case 2:
        qualifier = current;
        break;
      case 3:
        content=current;
        break;
      }
    }
  }
  
  public static String FIXLEN = "fixlen";
  public static String DELIM = "delim";
  public static String STRING = "no";
  public static String FIELD = "field";  
  
}
