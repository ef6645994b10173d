/*
 * Holds one rule for matching SWIFT fields. The rule is read from a string of name=value pairs
 * separated by semicolons, or from the inherited property lookup when no string is given. A rule
 * either tells how a block is parsed (a block number plus a parse method that maps onto the
 * SWIFTParser constants) or describes a field by number, letters, qualifier and content, which
 * match then tests against a parsed Field.
 */
package com.valredor.DataHandlers.swift;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.swift.AppTextCache.AttributeInfo;
import com.valredor.DataHandlers.swift.AppTextCache.exceptions.ASIRetrieverException;

import java.util.StringTokenizer;
import java.util.Vector;

public class AttrMatchRule extends AttributeInfo {

	public static String FIXLEN="fixlen";
	public static String DELIM="delim";
	public static String STRING="no";	
	public static String FIELD="field";

	public int parse=-1; // 0 for field parse: Tag,Letter,Content,Union, set the Tag only to do field parse
						 // 1 for fixed length: Block 
						 // 2 for delim:   
						 // 3 for no:  data passthru without parse
	public int block=-1;
	public String qualifier=null;
	public Vector letter = new Vector();
	public String content = null;
	public String number=null;
	public boolean isDataField=false;
	
	public AttrMatchRule(){			
	}
							
	public AttrMatchRule(String aBlock) throws Exception{
		parseNameVal(aBlock);
	}

	public void init(BusinessObjectInterface boi, int index) throws ASIRetrieverException 
	{
		try{
			// Passing null makes every property come from getProperty; any failure, such as a
			// non-numeric block, is rethrown as ASIRetrieverException.
			parseNameVal(null);
		}
		catch(Exception e) {
			throw new ASIRetrieverException(e.toString());
		}	
	}

	
    protected void parseNameVal(String value) throws Exception
    {
    	String p=null;
    	block=-1;
    	p=extractProperty(value,"block");
    	if(p != null)
    		block=Integer.parseInt(p);
    	
    	parse=-1;
    	p=extractProperty(value,"parse"); 
    	
    	// When parse is present the field properties are not read; an unrecognized parse value
    	// leaves parse at -1.
    	if(p!=null){
    		if(p.equals(DELIM))
    			parse = SWIFTParser.BRAKET_DELIM;
    		else if(p.equals(FIXLEN))
    			parse = SWIFTParser.SIZE_DELIM;
    		else if(p.equals(FIELD))
    			parse = SWIFTParser.FIELD_DELIM;
    		else if(p.equals(STRING))
    			parse = SWIFTParser.TREAT_AS_STRING;
    	}
    	else{
	    	number=extractProperty(value,"Tag");
	    	p=extractProperty(value,"Letter");
	    	if(p != null){
	    		// Letter lists alternatives separated by '|', so "K|F" adds K and F.
	    		StringTokenizer s = new StringTokenizer(p,"|");
	    		while(s.hasMoreTokens()){
	    			String tmp=s.nextToken();
	    			letter.add(tmp);
	    		}
	    	}
	    	content=extractProperty(value,"Content");
	    	p=extractProperty(value,"Union");
	    	if (p != null && p.equalsIgnoreCase("true"))
				isDataField = true;
    	}	
    }

    
	private String extractProperty(String value, String name) 
	{
		if(value==null)
			return (String) getProperty(name);
		
		String target=name+"=";
		// The key is found case-insensitively and its last occurrence wins; the value runs to the
		// next ';' or to the end. With "block=4;parse=field", the name "parse" gives "field" and
		// "Tag" gives null.
		int p=value.toUpperCase().lastIndexOf(target.toUpperCase());
		if(p==-1)
			return null;
		
		String result;
    	int q=value.indexOf(';',p+target.length());
   		if(q>0)
    		result=value.substring(p+target.length(),q);
    	else
    		result=value.substring(p+target.length());
    	
    	return result;
 	}

	

	public boolean match(Field f) 
	{
		//  content could be null, 
		if(f==null)
			return false;
		
		if(f.number.equals(number)==false)
			return false;
		
		// A field without a letter passes this check, so Tag=50 with Letter=K|F matches 50K and
		// plain 50 but not 50A.
		if((f.letter!=null) && (letter.contains(f.letter)==false))
			return false;
		
		// Qualifier and content are compared only when the rule sets them.
		if(qualifier != null)
			if(f.qualifier==null || f.qualifier.equals(qualifier)==false)
					return false;
		
		if(content != null)
			if(f.data.toString().equals(content)==false)
				return false;

		return true;
	}

	protected void parseDelim(String s) throws Exception{
		// Delimiters come back as tokens, so each '~' moves to the next slot even when a slot is
		// empty. For example, "20~A|B~~XYZ" sets number 20, letters A and B, no qualifier and
		// content XYZ.
		StringTokenizer s2 = new StringTokenizer(s,"~",true);
		int index = 0;
		
		while(s2.hasMoreTokens()){
			String token=s2.nextToken();
			
			if(token.equals("~")){
				index++;
				continue;
			}
			switch(index){
				case 0:
					number=token;
					break;
				case 1:
					StringTokenizer s3 = new StringTokenizer(token,"|");
					while(s3.hasMoreTokens()){
						String tmp=s3.nextToken();
						letter.add(tmp);
					}
					break;
				case 2:
					qualifier=token;
					break;
				case 3:
					content=token;
					break;
			}
		}
		return;
	}
}
