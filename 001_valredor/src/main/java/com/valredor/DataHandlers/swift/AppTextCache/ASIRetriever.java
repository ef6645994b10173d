package com.valredor.DataHandlers.swift.AppTextCache;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;

import com.valredor.DataHandlers.swift.AppTextCache.exceptions.ASIRetrieverException;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Keeps one retriever per pair of class names, and each retriever keeps one AppSpecInfo per
 * business object name.
 */
public class ASIRetriever {

	private static Hashtable retrievers = new Hashtable();

	private Hashtable ASIList = new Hashtable();

	/* Class name of AttributeInfo to use for this retriever. */

	String mAttrInfoName = null;

	/* Class name of AppSpecInfo to use for this retriever. */

	String mAppSpecInfoName = null;

	/**
	 * This method will return the static instance of this class associated with the passed in
	 * classnames.  It caches
	 * these retrievers so if you keep calling getRetriever with the same arguments,
	 * it will return the same instance.
	 * @param attrInfoName The name of the class to use to implement the <LI>AttributeInfo</LI> .
	 * You may leave this null to
	 * use the default <LI>AttributeInfo</LI>.
	 * @param appSpecInfoName The class name to use for the <LI>AppSpecInfo</LI> class.  Leaving
	 * this null will cause the default AppSpecInfo to be used.
	 * @return The ASIRetriever configured to build AppSpecInfo's for these class names.
	 */

	public static ASIRetriever getRetriever(String appSpecInfoName, String attrInfoName) {
		String attr = attrInfoName;
		String as = appSpecInfoName;
		if (appSpecInfoName == null)
			as = "null";
		if (attrInfoName == null)
			attr = "null";

		// A null name adds the text "null", so two null names give the key "nullnull".
		String key = as + attr;

		/* Check to see if we have one of these retrievers. */
		ASIRetriever retriever = (ASIRetriever)retrievers.get(key);
		// Only a missing key builds a new retriever, so later calls with the same names get the
		// stored instance.
		if (retriever == null) {
			retriever = new ASIRetriever(appSpecInfoName, attrInfoName);
			retrievers.put(key, retriever);
		}

		return retriever;
	}

	/**
	 * Constructor
	 * @param attrInfoName The name of the AttributeInfo class to use.
	 * @param appSpecInfoName The name of the AppSpecInfo class to use.
	 */
	private ASIRetriever(String appSpecInfoName, String attrInfoName) {
		mAttrInfoName = attrInfoName;
		mAppSpecInfoName = appSpecInfoName;
	}

	private ASIRetriever() {

	}

	public AttributeInfo createAttributeInfo() throws ASIRetrieverException {
		AttributeInfo ai = null;
		try {
			if (mAttrInfoName != null) {
				Class c = Class.forName(mAttrInfoName);
				Object obj = c.newInstance();
				ai = (AttributeInfo)obj;
			}
			else
				ai = new AttributeInfo();
		}
		catch (Exception e) {
			// Load, instantiation and cast failures all leave here as ASIRetrieverException
			// carrying only the cause's text.
			throw new ASIRetrieverException(e.toString());
		}
		catch (Throwable t) {
			throw new ASIRetrieverException(t.toString());
		}
		return ai;
	}

	public AppSpecInfo createAppSpecInfo(int attrCount) throws ASIRetrieverException {
		AppSpecInfo ai = null;
		try {
			if (mAppSpecInfoName != null) {
				Class c = Class.forName(mAppSpecInfoName);
				Object obj = c.newInstance();
				ai = (AppSpecInfo)obj;
				// The class is built with its no-argument constructor, so the attribute count is
				// set afterwards.
				ai.setAttrCount(attrCount);
			}
			else
				ai = new AppSpecInfo(attrCount);
		}
		catch (Exception e) {
			throw new ASIRetrieverException(e.toString());
		}
		catch (Throwable t) {
			throw new ASIRetrieverException(t.toString());
		}
		return ai;
	}

	/**
	 * Retrieve will return an <LI>AttributeInfo</LI> instance for a particular attribute of the
	 * specified MO.
	 * @param boName The name of the MObject to retrieve.
	 * @param attribute The attribute of the MObject to retrieve.
	 * @return The <LI>AttributeInfo</LI>.
	 */

	public AttributeInfo retrieve(String boName, int attribute) throws ASIRetrieverException {
		AttributeInfo ai = retrieve(boName).getAttributeInfo(attribute);
		return ai;
	}

	/**
	 * Retrieve will return an <LI>AppSpecInfo</LI> instance for the specified MO.
	 * @param boName The name of the MObject to retrieve.
	 * @return The <LI>AppSpecInfo</LI>.
	 * @throws ASIRetrieverException
	 */
	public AppSpecInfo retrieve(String boName) throws ASIRetrieverException {
		// This read takes no lock, so a complete entry is returned without waiting.
		AppSpecInfo asi = (AppSpecInfo)ASIList.get(boName);
		boolean partiallyCreated = false;
		if (asi != null) {
			if (asi.isComplete())
				return asi;
			else
				partiallyCreated = true;
		}
		/* Build only if the entry is missing or still incomplete. */
		synchronized (this) {
			// Checked again under the lock because another thread may have stored the entry
			// meanwhile. An incomplete entry is rebuilt in place.
			if (partiallyCreated == true || ASIList.containsKey(boName) == false) {
				BusinessObjectInterface bo = null;
				try {
					bo = JavaConnectorUtil.createBusinessObject(boName);
				}
				catch (Exception e) {
					throw new ASIRetrieverException(e.toString());
				}
	
				/* Get and parse the app specific topic text. */
	
				if (partiallyCreated == false)
					asi = createAppSpecInfo(bo.getAttrCount());
				else {
					asi = (AppSpecInfo)ASIList.get(boName);
				}
				buildASI(bo, asi);
			}
			else
				asi = (AppSpecInfo)ASIList.get(boName);
		}

		return asi;
	}

	private void buildASI(BusinessObjectInterface bo, AppSpecInfo asi) throws ASIRetrieverException {

		String appSpecInfo = bo.getAppText();
		parseASI(appSpecInfo, asi);

		/* Process any data necessary for this AppSpecInfo from the business object. */
		asi.init(bo);

		/* Now look at the attribute properties. */
		AttributeInfo attrInfo = null;

		// Visits indexes 0 to getAttrCount() - 2.
		for (int i = 0; i < bo.getAttrCount() - 1; i++) {
			// When an incomplete entry is rebuilt, its existing AttributeInfo objects are reused.
			if (i < asi.getAttrVecSize())
				attrInfo = asi.getAttributeInfo(i);
			else {
				attrInfo = createAttributeInfo();
			}

			CxObjectAttr attr = null;
			try {
				attr = bo.getAttrDesc(i);
				if (attr != null && (attr.getAppText() == null || attr.getAppText().equals(""))) {
					/* An attribute without app text needs no attributeinfo. */
					asi.setAttributeInfo(null, i);
					continue;
				}
			}
			catch (Exception e) {
				throw new ASIRetrieverException(e.toString());
			}
			parseASI(attr.getAppText(), attrInfo);
			/* Process any data necessary for this AttributeInfo from the business object. */
			attrInfo.init(bo, i);
			/*
			 * Put the AttributeInfo in the AppSpecInfo Vector of AttributeInfos.
			 */
			asi.setAttributeInfo(attrInfo, i);
		}
		/* Verb info is not processed here. */
		String verb = bo.getVerb();
		if (verb.length() > 0 && bo.getVerbAppText(verb) != null) {

		}

		/* Store the AppSpecInfo in the Hash if it's not already there. */
		if (ASIList.containsKey(bo.getName()) == false) {
			// Stored before the child types are parsed, so a child that refers back to this type
			// finds the key and is not parsed again.
			ASIList.put(bo.getName(), asi);
		}

		/* Now see if this boName has subattributes that need to be parsed. */
		doRecursiveParse(bo);
		
		// Set only after all child types are built. If building throws, the entry stays incomplete
		// and the next retrieve rebuilds it.
		asi.Completed();
	}

	private void parseASI(String appSpecInfo, AttributeInfo attrInfo) throws ASIRetrieverException {
		/* This next section will parse the appText. */
		StringTokenizer st = new StringTokenizer(appSpecInfo, "=;", true);

		String key = null;
		boolean gotKey = true;
		String value = null;
		while (st.hasMoreTokens()) {
			value = st.nextToken();
			if (value.equals("=")) {
				gotKey = false;
				continue;
			}
			else if (value.equals(";")) {
				gotKey = true;
				continue;
			}
			else if (gotKey == true)
				key = value;
			else {
				/* We got a key and value pair. */
				attrInfo.setProperty(key, value);
				key = null;
			}
		}
		if (gotKey == false && value != null && key != null) {
			attrInfo.setProperty(key, value);
		}
	}

	private void doRecursiveParse(BusinessObjectInterface bo) throws ASIRetrieverException {
		CxObjectAttr attr = null;
		for (int i = 0; i < bo.getAttrCount() - 1; i++) {
			try {
				attr = bo.getAttrDesc(i);
			}
			catch (Exception e) {
				throw new ASIRetrieverException(e.toString());
			}
			if (attr.isObjectType() == true && ASIList.containsKey(attr.getTypeName()) == false) {
				// Runs while this thread holds the lock from retrieve. Java monitors are
				// reentrant, so the nested call does not block.
				retrieve(attr.getTypeName());
			}
		}
	}
}
