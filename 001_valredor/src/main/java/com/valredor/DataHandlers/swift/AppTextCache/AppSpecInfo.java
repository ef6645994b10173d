package com.valredor.DataHandlers.swift.AppTextCache;

import CxCommon.BusinessObjectInterface;

import java.util.HashMap;
import java.util.Vector;

/**
 * Holds the object-level properties plus one AttributeInfo per attribute index. An entry for an
 * attribute with no app text is null.
 */
public class AppSpecInfo extends AttributeInfo{
	
	private boolean isComplete = false;
	
	Vector attributeInfo;
	
	HashMap verbAppInfo = new HashMap();
	
	public int getAttrVecSize() {
		return attributeInfo.size();
	}
	
	public boolean isComplete() {
		return isComplete;
	}
	
	public void Completed() {
		isComplete = true;
	}
	
	/**
	 * Constructor.
	 * @param attrCount The initial capacity for the <LI>AttributeInfo</LI> instances of this object.
	 */
	public AppSpecInfo(int attrCount) {
		// This is the capacity, not the size. The vector starts empty.
		attributeInfo = new Vector(attrCount);
	}
	
	/**
	 * attributeInfo stays null until setAttrCount is called.
	 */
	public AppSpecInfo() {}
	
	public void setAttrCount(int count) {
		attributeInfo = new Vector(count);
	}
	
	/**
	 * Used to set a particular attribute's settings.
	 * @param ai The <LI>AttributeInfo</LI> representing the desired settings.
	 * @param num The attribute number to set.
	 */
	public void setAttributeInfo(AttributeInfo ai, int num) {
		// An index at or past the current size appends instead. With size 2, num 5 is stored at
		// index 2.
		if (attributeInfo.size() > num) {
			attributeInfo.setElementAt(ai, num);
		}
		else {
			attributeInfo.add(ai);
		}
	}

	/**
	 * Used to retrieve a particular attribute's settings.
	 * @param num The attribute number to retrieve.
	 * @return The <LI>AttributeInfo</LI> representing the desired settings.
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public AttributeInfo getAttributeInfo(int num) throws ArrayIndexOutOfBoundsException {
		AttributeInfo returnVal = null;
		// Throws when num >= size.
		returnVal = (AttributeInfo)attributeInfo.get(num);
		return returnVal;
	}	

	/**
	 * This method should be implemented by subclasses of <LI>AppSpecInfo</LI> to retrieve any
	 * information about a
	 * <LI>AppSpecInfo</LI> that needs to be retrieved from the MO.  This method is called by
	 * ASIRetriever while building the <LI>AppSpecInfo</LI>.
	 * @param MO The MObject being retrieved.
	 */
	public void init(BusinessObjectInterface MO) {}	

}
