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
 * Handles a BO with request and reply children and hands each child to the worker data handler
 * named by the RequestMime or ReplyMime option.
 */
public class RequestReply extends DataHandler  {

	
	/**
	 * Throws ConfigurationException if the option is missing or empty. A new worker handler is
	 * created on every call.
	 */
	private DataHandler getWorkerDH(String configPrefix) throws ConfigurationException
	{
	    String requestTemplateCfg = getOption(configPrefix);
	    		
	    if(requestTemplateCfg==null || requestTemplateCfg.equals(""))
	    {
	        throw new ConfigurationException("Configuration Option "+configPrefix+" is not defined in the MO ");
	    }
		DataHandler replyDH = null;
		
		try {
		    replyDH = DataHandler.createHandler(null, requestTemplateCfg, null);
		} catch (Exception e) {
			throw new ConfigurationException("Unable to create data handler for request/response object. " + e.toString());
		}
		return replyDH;
	}

	/**
	 * Creates a String representation of the reply child BO, using the
	 * data handler configured by the ReplyMime option.
	 * 
	 * @param boObject The BO holding the reply attribute
	 * @param context An optional object passed in by the calling system.
	 *        
	 * @return The string representation of the reply BO, or an empty string if there is none
	 * @throws Exception
	 */
	public String getStringFromBO(BusinessObjectInterface boObject, Object context) throws Exception
	{
	    traceWrite("Entering RequestReply::getStringFromBO()", 4);
	    // No autocreate here, so an ignored reply attribute returns null and the result is an
	    // empty string.
	    BusinessObjectInterface replyBO = getBOByAppTextKey(boObject, "type=reply",0,false);
	    if(replyBO == null)
	    {
	        traceWrite("No reply BO found. Returning empty string",4);
	        return "";
	    }
	    
	    DataHandler replyDH = getWorkerDH("ReplyMime");
	    traceWrite("Reply DataHandler is "+replyDH.toString(), 4);
	    replyBO.setDefaultAttrValues();
	    
	    return replyDH.getStringFromBO(replyBO, null);
	    
	}
 
	 /**
	  * Creates an InputStream representation of the BO.
	  * 
	  * @param bo The BO to convert to an Inputstream
	  * @param context An optional object passed in by the calling system.
	  * @return The InputStream representation of the BO
	  * @throws Exception
	  */
	 public InputStream getStreamFromBO(BusinessObjectInterface bo, Object context) throws Exception
	 {
	  String data = getStringFromBO(bo, context);
	  if(data == null)
	   return null;
	  else if(getEncoding() != null)
	   return new ByteArrayInputStream(data.getBytes(getEncoding()));
	  else
	   return new ByteArrayInputStream(data.getBytes());
	 }
	/**
	 * Populates the request child of the given BO from the data, using the
	 * data handler configured by the RequestMime option, and sets the verb.
	 * 
	 * @param sr  The data to parse
	 * @param boName The BO to populate
	 * @param context An optional object passed in by the calling system.
	 * @throws Exception
	 */
	public void getBO(Reader sr, BusinessObjectInterface boName, Object context) throws Exception
	{
		traceWrite("Entering getBO()", 4);
		
		// Options are read from the context BO before the worker lookup, so RequestMime and Verb
		// come from that BO.
		if (context instanceof BusinessObjectInterface) {
			setupOptions((BusinessObjectInterface) context);
		}

		DataHandler requestDH = getWorkerDH("RequestMime");
		BusinessObjectInterface requestBO = null;
		
				
		// With autocreate, an ignored request child is created and attached to the parent before
		// parsing.
		requestBO = getBOByAppTextKey(boName, "type=request",-1,true);
		if(requestBO == null)
		    throw new ConfigurationException("No request attribute in the " + boName.getName());
		requestDH.getBO(sr, requestBO, null);
		
		
			// Read after parsing, so a missing Verb fails only after the request child has been
			// filled.
			String verb = getOption("Verb");
			if(verb == null || verb.equals(""))
				throw new ConfigurationException("MO Property 'Verb' is not specified!");
			boName.setVerb(verb);
			if(boName != null && getLocale() != null) {
				boName.setLocale(getLocale());
			}
	}

	 /**
	 * Creates a business object named by the data and populates its request child
	 * from the data, using the data handler configured by the RequestMime option.
	 * 
	 * @param sr  The data to parse
	 * @param context An optional object passed in by the calling system.
	 * @return The new BO
	 * @throws Exception
	 */
	public BusinessObjectInterface getBO(Reader sr,  Object context) throws Exception
	{
		traceWrite("Entering getBO()", 4);
		
		if (context instanceof BusinessObjectInterface) {
			setupOptions((BusinessObjectInterface) context);
		}


		DataHandler requestDH = getWorkerDH("RequestMime");
		BusinessObjectInterface requestBO = null;
		
		String boname = getBOName(sr);
		if (boname == null || boname.length() == 0)
			throw new MalformedDataException("Error! Unable to determine the Name of the BusinessObject.");

		traceWrite("Current BO name is '" + boname + "'", 4);
		BusinessObjectInterface newBO = JavaConnectorUtil.createBusinessObject(boname);

		requestBO = getBOByAppTextKey(newBO, "type=request",-1,true);
		if(requestBO == null)
		    throw new ConfigurationException("No request attribute in the " + newBO.getName());
		
		
		requestDH.getBO(sr, requestBO, null);
		
		
			String verb = getOption("Verb");
			if(verb == null || verb.equals(""))
				throw new ConfigurationException("MO Property 'Verb' is not specified!");
			newBO.setVerb(verb);
			if(newBO != null && getLocale() != null) {
				newBO.setLocale(getLocale());
			}

		return newBO;
	}


	
	/* Finds the child BO whose attribute app text contains the key, creating it if ignored and autocreate is set. */
	private BusinessObjectInterface getBOByAppTextKey(BusinessObjectInterface bo, String key, int offset, boolean autocreate) throws Exception
	{
	    BusinessObjectInterface returnVal = null;
	    for(int i=0; i < bo.getAttrCount();i++)
	    {
	        CxObjectAttr attr = bo.getAttrDesc(i);
	        String appText = attr.getAppText();
	        // Only the app text is lowercased, so the key must be lowercase to match.
	        if(appText.toLowerCase().indexOf(key)>=0)
	        {
	            // The first matching attribute wins. A non-ignored one is returned as stored, even
	            // if its value is null.
	            if(!bo.isIgnore(i))
	            {
	                BusinessObjectInterface attrBO = (BusinessObjectInterface)bo.getAttrValue(i);
	                return attrBO;
	            }
	            else if(autocreate) {
	            	String typeName = attr.getTypeName();
	            	returnVal = JavaConnectorUtil.createBusinessObject(typeName);
	            	// Attaching the new child means the parent carries the parsed data.
	            	bo.setAttrValue(i, returnVal);
	            	return returnVal;
	            }
	        }
	    }
	    return returnVal;
	}
	
}
