package com.valredor.DataHandlers.swift.pimovm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * ASIProcessor extracts app-specific info of business objects in SWIFT application.
 */
public class ASIProcessor {
	protected String ASIText;
	protected HashMap propertyDictionary;
	protected int lastKeyIndex;
	protected ArrayList itemList;

	/**
	 * Creates a new ASIProcessor for the given text.
	 * @param ASIText the text to parse.
	 */
	public ASIProcessor(String ASIText){
		// For example, "a=1; flag ; b = 2" gives the items [a, flag, b] and the properties a→"1"
		// and b→"2", and lastKeyIndex becomes 2.
		this.ASIText = ASIText;
		propertyDictionary = new HashMap();
		this.itemList = new ArrayList();
		// -1 means no key=value item has been seen yet, so getRestOfItems returns every item.
		this.lastKeyIndex = -1;
	}

	/**
	 * Parses the text.
	 * @throws PIMOCompilationException if a property cannot be processed.
	 */
	public void process() throws PIMOCompilationException {
		int itemCount = 0;
		// Consecutive ";" produce no token, but a token of only spaces becomes an empty item after
		// trimming.
		StringTokenizer tokenizer = new StringTokenizer(ASIText,";");

		while (tokenizer.hasMoreTokens()) {
			itemCount++;
			processProperty(tokenizer.nextToken().trim());
		}
	}


	/**
	 * Extracts the property from parsed text by its key.
	 * @param key name of the property.
	 * @return the value as a string. If the property does not exist then returns null.
	 */	
	public String getProperty(String key) {
		return (String) propertyDictionary.get(key);
	}

	/**
	 * @param key the name of a item.
	 * @return the index of the key among all items in parsed text. -1 if not found.
	 */
	public int getItemIndex(String key) {
		return itemList.indexOf(key);
	}

	/**
	 * @return all items as a ArrayList that come after previous property item.
	 */
	public ArrayList getRestOfItems() {
		ArrayList restItems = new ArrayList();

		// Returns the items after the last key=value item. For "a=1;x;y" that is [x, y]. When the
		// key is the last item, the list is empty.
		if (this.lastKeyIndex == this.itemList.size() -1 ) return restItems;
		
		int limit = this.itemList.size();
		for (int i = lastKeyIndex + 1; i <  limit; i++) {
			restItems.add(this.itemList.get(i));
		}
				
		return restItems;
	}

	/*
	 * Processes ITEM which should be in the form of "key = value".
	 * An item without "=" is stored as a plain item without value.
	 */
	protected void processProperty(String propertyItem) throws PIMOCompilationException{
		String key, value;

		//find the first "=" sign
		int keyEndIndex = propertyItem.indexOf('=');
		// The text is split at the first "=", so "a=b=c" gives the key "a" and the value "b=c".
		if (keyEndIndex == -1){//this is item without value
			this.itemList.add(propertyItem);
			return;
		}

		//now in here, our key=value. 
		//the key ends before keyEndIndex;
		key = propertyItem.substring(0,keyEndIndex).trim();

		if (key.indexOf(keyEndIndex) > 0 ){
			throw new PIMOCompilationException("too many \"=\" " + 
					"in the property" + key);
		}

		//get value string;
		value = propertyItem.substring(keyEndIndex+1).trim();

		this.itemList.add(key);
		// A repeated key is listed twice and keeps only its latest value. getItemIndex finds its
		// first occurrence.
		this.lastKeyIndex = this.itemList.size() - 1;
		this.propertyDictionary.put(key,value);
	}
}
