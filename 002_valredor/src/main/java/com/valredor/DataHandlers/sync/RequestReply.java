/*
 * A request/reply data handler that hands the real parsing and serializing to two worker handlers
 * named by the RequestMime and ReplyMime options. On input, either getBO fills the child business
 * object whose attribute app text contains "type=request" and then stamps the Verb option onto the
 * parent. On output, the child marked "type=reply" is serialized, and the stream form wraps that
 * string. getBOByAppTextKey is the shared lookup that locates these children.
 */
package com.valredor.DataHandlers.sync;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.ConfigurationException;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;

/**
 *  This is generic RequestResponse data handler.
 */
public class RequestReply extends DataHandler {

	/**
	 * Looks up the handler name in option opt. It fails when the option is null or empty.
	 */
	private DataHandler getWorkerDH(String opt) throws ConfigurationException {
		final String s = getOption(opt);
		if (s == null || s.equals(""))
			throw new ConfigurationException("Configuration Option " + opt + " is not defined in the MO ");

		// Any failure from createHandler is rewrapped as a ConfigurationException that keeps the
		// original exception's text.
		try {
			return createHandler(null, s, null);
		} catch (Exception e) {
			throw new ConfigurationException("Unable to create data handler for request/response object. " + e.toString());
		}
	}
	
	public String getStringFromBO(BusinessObjectInterface pBusObj, Object obj) throws Exception {
		traceWrite("Entering RequestReply::getStringFromBO()", 4);
		// Method 0 means an ignored reply attribute is skipped rather than created. The search
		// then moves on to later attributes.
		BusinessObjectInterface replyBO = getBOByAppTextKey( pBusObj, "type=reply", 0, 0);
		if (replyBO == null) {
			traceWrite("No reply BO found. Returning empty string", 4);
			return "";
		}

		DataHandler ddh = getWorkerDH("ReplyMime");
		traceWrite("Reply DataHandler is " + ddh.toString(), 4);
		// Default attribute values are applied to the reply child before the worker handler
		// serializes it.
		replyBO.setDefaultAttrValues();
		return ddh.getStringFromBO(replyBO, null);
	}
	
	public InputStream getStreamFromBO(BusinessObjectInterface pBusObj, Object obj) throws Exception {
		String s = getStringFromBO(pBusObj, obj);
		if (s == null)
			return null;
		else
			return new ByteArrayInputStream(s.getBytes());
	}

	public void getBO(Reader pData, BusinessObjectInterface outBO, Object oOption) throws Exception {
		traceWrite("Entering getBO()", 4);
		// When a business object is passed as the option, setupOptions runs before the RequestMime
		// and Verb lookups below.
		if (oOption instanceof BusinessObjectInterface) 
			setupOptions((BusinessObjectInterface) oOption);

		DataHandler ddh = getWorkerDH("RequestMime");

		String verb = null;
		// Method 1 creates and attaches a request child if that attribute is ignored, so a fresh
		// outBO can still be filled.
		BusinessObjectInterface requestBO = getBOByAppTextKey(outBO, "type=request", -1, 1);
		if (requestBO == null)
			throw new ConfigurationException("No request attribute in the " + outBO.getName());
			
		ddh.getBO(pData, requestBO, null);
		// Verb is checked only after parsing, so a missing Verb throws with the request child
		// already populated.
		verb = getOption("Verb");
		if (verb == null || verb.equals(""))
			throw new ConfigurationException("MO Property 'Verb' is not specified!");

		outBO.setVerb(verb);
	}
	
	public BusinessObjectInterface getBO(Reader pData, Object oOption) throws Exception {
		traceWrite("Entering getBO()", 4);
		if (oOption instanceof BusinessObjectInterface)
			setupOptions((BusinessObjectInterface) oOption);

		DataHandler ddh = getWorkerDH("RequestMime");

		String verb = null;
		// The business object type is derived from the data itself. The same Reader is then handed
		// to the worker handler.
		String boName = getBOName(pData);

		if ((boName == null || boName.length() == 0))
			throw new MalformedDataException("Error! Unable to determine the Name of the BusinessObject.");
		
		traceWrite("Current BO name is '" + boName + "'", 4);
		BusinessObjectInterface pBOI = JavaConnectorUtil.createBusinessObject(boName);
		BusinessObjectInterface requestBO = getBOByAppTextKey(pBOI, "type=request", -1, 1);
		
		if (requestBO == null)
			throw new ConfigurationException("No request attribute in the " + pBOI.getName());
		
		ddh.getBO(pData, requestBO, null);

		verb = getOption("Verb");
		if (verb == null || verb.equals(""))
			throw new ConfigurationException("MO Property 'Verb' is not specified!");

		pBOI.setVerb(verb);

		return pBOI;
	}
	
	// Finds the child BO whose attribute app text contains the key; with method 1 an
	// ignored (unset) child attribute gets a newly created BO.
	private BusinessObjectInterface getBOByAppTextKey(BusinessObjectInterface pBOI, String key, int type, int method) throws Exception {
		BusinessObjectInterface pResult = null;
		int i;

		for (i = 0; i < pBOI.getAttrCount(); ++i) {
			final CxObjectAttr attr = pBOI.getAttrDesc(i);
			// Only the app text is lower-cased, so keys must be passed in lower case to match.
			String tmp = attr.getAppText().toLowerCase();

			if (tmp.indexOf(key) >= 0) {
				if (pBOI.isIgnore(i) == false) {
					pResult = (BusinessObjectInterface) pBOI.getAttrValue(i);
					break;
				} else if (method == 1) {
					pResult = JavaConnectorUtil.createBusinessObject(attr.getTypeName());
					pBOI.setAttrValue(i, pResult);
					break;
				}
			}
		}

		return pResult;
	}
}
