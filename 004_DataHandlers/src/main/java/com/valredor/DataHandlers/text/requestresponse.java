package com.valredor.DataHandlers.text;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.CW_BOFormatException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Request/response datahandler. The wrapper BO holds the got (request) and the
 * reply (response) as child business objects; the first populated child that is
 * not a meta-object is the got, the second one the reply.
 * Serialization and parsing are delegated to the datahandlers named by the
 * "RequestDataHandlerMimeType" and "ResponseDataHandlerMimeType" configuration
 * properties.
 */
public class requestresponse extends DataHandler {
	private static final String copyright =
		"(C) Copyright IBM Corporation 2002,2003.";

	/**
	 * typedef which holds some info about the busObj to be serialized
	 */
	class GetStringFromBOResult
	{
		/**
		 * isRequest defaults to false until the scan sets it.
		 */
		BusinessObjectInterface busObj;
		boolean isRequest;
	}

	/**
	 * This function gets the got and reply information from the TLO attributes to decide what to serialize
	 */
	public String getStringFromBO(BusinessObjectInterface busObj, Object MDObj) throws Exception {

		traceWrite("Entering getStringFromBO",4);

		// Setup the Datahandler's options
		if (MDObj instanceof BusinessObjectInterface)
		{
			setupOptions((BusinessObjectInterface)MDObj);
		}

		// Retrieve the got or reply from the busObj
		GetStringFromBOResult result = getObjectToBeSerialized(busObj);
		DataHandler dataHandler = null;

		// Determine the datahandler to use to serialize the got/reply
		if (result.isRequest == true)
		{
			dataHandler = createDataHandlerForRequest();
		}
		else
		{
			dataHandler = createDataHandlerForResponse();
		}

		traceWrite("Calling the getStringFromBO of the " +
			dataHandler.getClass().getName() + " datahandler to " +
			"serialize the BO: " + result.busObj.getName(), 
			5);

		String str = dataHandler.getStringFromBO(result.busObj, null);

		traceWrite("Exiting getStringFromBO",4);
		return str;

	}

	/**
	 * This function first gets the got or reply from the TLO.
	 * Then it invokes the appropriate datahandler to serialize it.
	 */
	public InputStream getStreamFromBO(BusinessObjectInterface busObj, Object MDObj) throws Exception
	{
		traceWrite("Entering getStreamFromBO",4);

		// Setup the Datahandler's options
		if (MDObj instanceof BusinessObjectInterface)
		{
			setupOptions((BusinessObjectInterface)MDObj);
		}

		String str = getStringFromBO(busObj, MDObj);

		ByteArrayInputStream bais = new ByteArrayInputStream(str.getBytes());

		traceWrite("Exiting getStreamFromBO",4);
		return bais;
	}

	// javadoc copied from super class is enough.
	public void getBO(java.io.Reader inputReader, BusinessObjectInterface parentBO,
		Object MDObj) throws Exception {

		traceWrite("Entering getBO(Reader, BusinessObjectInterface, Object)",
			4);

		// Setup the Datahandler's options
		if (MDObj instanceof BusinessObjectInterface)
		{
			setupOptions((BusinessObjectInterface)MDObj);
		}

		// Request or response is decided only by the parent's ignore flags. A parent with no
		// attributes, or with every attribute ignored, counts as a request.
		boolean isRequest = isRequestForGetBO(parentBO);

		DataHandler dataHandler = null;

		if (isRequest == true)
		{
			dataHandler = createDataHandlerForRequest();
		}
		else
		{
			dataHandler = createDataHandlerForResponse();
		}

		traceWrite("Calling the getBO() of the " +
			dataHandler.getClass().getName() + " datahandler",
			5);


		BusinessObjectInterface childBO = dataHandler.getBO(inputReader, null);
		addChildBO(parentBO, childBO);

		traceWrite("Exiting getBO(Reader, BusinessObjectInterface, Object)",
			4);
	}

	// javadoc copied from super class is enough.
	public BusinessObjectInterface getBO(Reader reader, Object MDObj)
		throws Exception {

		traceWrite("Entering getBO(Reader, Object)",
			4);

		// Setup the Datahandler's options
		if (MDObj instanceof BusinessObjectInterface)
		{
			setupOptions((BusinessObjectInterface)MDObj);
		}

		// Create the request datahandler & invoke it to get the got/reply BO
		DataHandler dataHandler = createDataHandlerForRequest();
		traceWrite("Calling the geBO() of the " +
			dataHandler.getClass().getName() + " datahandler",
			5);

		// Get the BusObj name of the got/reply using the nameHandler, before the request handler reads the data
		String busObjName = super.getBOName(reader);

		// The delegate gets a null MDObj, so it uses its own configuration rather than this
		// wrapper's meta-object.
		BusinessObjectInterface childBO = dataHandler.getBO(reader, null);

		// Create a wrapper BO that will bear as its parent
		BusinessObjectInterface parentBO = null;

		try
		{
			// Create the wrapper object parent
			if (busObjName == null)
			{
				parentBO = createWrapperObjFor(childBO);
			}
			else
			{
				traceWrite("Creating the TLO with the name: '" + busObjName +
					"' returned by the namehandler", 5);
				parentBO = JavaConnectorUtil.createBusinessObject(busObjName);
			}
		}
		catch (BusObjSpecNameNotFoundException e)
		{
			// Only the namehandler-supplied name can fail here, because createWrapperObjFor
			// already converts its own lookup failure.
			throw new CW_BOFormatException("Invalid BusObjSpec name '" + busObjName + "'." + 
				"  " + e.getMessage());
		}

		addChildBO(parentBO, childBO);

		traceWrite("Exiting getBO(Reader, Object)",
			4);

		return parentBO;
	}

	/**
	 * Creates the datahandler to used based on the value of the
	 * "ResponseDataHandlerMimeType" configuration property.
	 */
	private DataHandler createDataHandlerForResponse() throws Exception
	{
		traceWrite("Entering createDataHandlerForResponse",4);

		DataHandler dataHandler = createHandler(null, 
			getRequiredConfigOption("ResponseDataHandlerMimeType"), null);

		traceWrite("Exiting createDataHandlerForResponse",4);

		return dataHandler;
	}

	/**
	 * Creates the datahandler to used based on the value of the
	 * "RequestDataHandlerMimeType" configuration property.
	 */
	private DataHandler createDataHandlerForRequest() throws Exception
	{
		traceWrite("Entering createDataHandlerForRequest",4);

		DataHandler dataHandler = createHandler(null, 
			getRequiredConfigOption("RequestDataHandlerMimeType"), null);

		traceWrite("Exiting createDataHandlerForRequest",4);

		return dataHandler;
	}

	/**
	 * Returns the value of the specified property; throws if it is
	 * missing or empty.
	 * @param name the property name
	 * @return the property value
	 */
	private String getRequiredConfigOption(String name) throws Exception
	{
		traceWrite("Entering getRequiredConfigOption",4);

		String value = getOption(name);
		traceWrite(name + " value set to: " + value, 5);

		// An empty value is rejected just like a missing one.
		if (value == null || value.length() == 0)
		{
	                throw new Exception(
	                    "Required datahandler configuration property \"" + name + "\" not" +
				" found. Please verify that a value for this property has been" +
				" specified in the datahandler configuration meta-object."
			);
		}

		traceWrite("Exiting getRequiredConfigOption",4);
		return value;
	}

	/**
	 * Creates the wrapper BO for the chilld. This wrapper BO will act as the parent
	 * of the got and reply BOs. This wrapper object is created using the following
	 * naming convention: "<BOPrefix>_<got or reply name>".
	 *
	 * For example, if the value of the "BOPrefix" configuration property is "xyz" and the
	 * got of the RNIF transaction is 3A4Request_PurchaseOrderRequest, then
	 * the wrapper BO is named xyz_3A4Request_PurchaseOrderRequest.
	 */
	private BusinessObjectInterface createWrapperObjFor(
		BusinessObjectInterface childBO) throws Exception
	{
		traceWrite("Entering createWrapperObjectFor",4);

		String bosPrefix = getRequiredConfigOption("BOPrefix");

		// Concetanate the value of the "BOPrefix" property with ChildBO name
		String boName = bosPrefix + "_" + childBO.getName();

		traceWrite("Determing wrapper object name by concetanating property TLOPrefix (\"" +
			bosPrefix + "\") with the request object name (\"" + childBO.getName() + 
			"\"): " + boName, 5);

		BusinessObjectInterface busObj = null;

		try
		{
			busObj = JavaConnectorUtil.createBusinessObject(boName);
		}
		catch (BusObjSpecNameNotFoundException e)
		{
			throw new CW_BOFormatException("Invalid BusObjSpec name: '" + boName + "'. " + 
				" " + e.getMessage());
		}

		traceWrite("Exiting createWrapperObjectFor",4);
		return busObj;
	}

	/**
	 * Helper function for getStringFromBO() which should do the following
	 * - Determine (using appText) which attributes of the TLO passed to
	 *   getStringFromBO() are meta-objects, and skip them
	 * - Treat the first populated child object as the got and the second
	 *   one as the reply of the transaction
	 * - Based on the got/reply info, return the appropriate child object in
	 *   the GetStringFromBOResult object
	 */
	private GetStringFromBOResult getObjectToBeSerialized (BusinessObjectInterface busObj) 
		throws Exception
	{
		traceWrite("Entering getObjectToBeSerialized",4);

		boolean foundGot = false;
		BusinessObjectInterface childObj = null;
		List moAttrNameList = listMOAttrNames(busObj);

		GetStringFromBOResult result = new GetStringFromBOResult();

		// The first qualifying child is taken as the request. A second one overrides it as the
		// response, and later children are never examined. With only one populated child, the
		// result is always a request.
		for (int i = 0; i < busObj.getAttrCount(); i++)
		{
			// Exclude attributes that defined as meta-objects
			if ((busObj.getAttributeType(i) == 0) && 
				(moAttrNameList.contains(busObj.getAttrDesc(i).getName()) == false) &&
				(busObj.isIgnore(i) == false) && 
				(busObj.isBlank(i) == false))
			{
				childObj = (BusinessObjectInterface) busObj.getAttrValue(i);

				if (foundGot == true)
				{
					result.isRequest = false;
					result.busObj = childObj;
					break;
				}

				foundGot = true;
				result.isRequest = true;
				result.busObj = childObj;
			}
		}

		// No qualifying populated child is an error rather than an empty string.
		if (result.busObj == null)
		{
			throw new CW_BOFormatException("Could not determine the object to" +
				"be serialized. None of the non-metaObject attributes " +
				"in the wrapperBO '" + busObj.getName() + "' are populated.");
		}

		traceWrite("Exiting getObjectToBeSerialized",4);

		return result;
	}

	/**
	 * Treats the incoming data as the got of the transaction when every
	 * attribute of the given BO is ignored; otherwise as the reply.
	 */
	public boolean isRequestForGetBO(BusinessObjectInterface busObj) throws Exception
	{
		traceWrite("Entering isRequestForGetBO",4);

		boolean retVal = true;

		for (int i = 0; i < busObj.getAttrCount(); i++)
		{
			if (busObj.isIgnore(i) == false)
			{
				retVal = false;
				break;
			}
		}

		traceWrite("Exiting isRequestForGetBO",4);

		return retVal;
	}

	/**
	 * This function is a helper function for getBO. It finds the attribute
	 * in the parent object to which this child should be assigned. The
	 * type name of the attribute should match childBO.getName(), and the
	 * attribute must still be ignored or blank.
	 */
	public void addChildBO(BusinessObjectInterface parent, BusinessObjectInterface child)
		throws CW_BOFormatException
	{
		traceWrite("Entering addChildBO",4);

		CxObjectAttr attrObj = null;
		boolean foundTarget = false;

		try
		{
			// Locate the attribute in the parent whose type is the child object
			for (int i = 0; i < parent.getAttrCount(); i++)
			{
				attrObj = parent.getAttrDesc(i);
				// Type names match case-insensitively, and the first matching attribute that is
				// still ignored or blank wins. An already-filled slot is skipped, so a second
				// child of the same type lands in the next matching slot.
				if (child.getName().equalsIgnoreCase(attrObj.getTypeName()))
				{
					if (parent.isIgnore(i) || parent.isBlank(i))
					{
						parent.setAttrValue(i, child);
						foundTarget = true;
						break;
					}
				}
			}
			// Having no matching slot is an error; the child is never dropped silently.
			if (foundTarget == false)
			{
				throw new CW_BOFormatException("Unable to set the child object '" +
					child.getName() + "' to any of the wrapperBO '" + 
					parent.getName() + "' attributes.");
			}

		}
		catch (CxObjectNoSuchAttributeException e1)
		{
			throw new CW_BOFormatException(e1.toString());
		}
		catch (CxObjectInvalidAttrException e2)
		{
			throw new CW_BOFormatException(e2.toString());
		}

		traceWrite("Exiting addChildBO",4);
	}

	/**
	 * Collects the meta-object attribute names from the BO's AppText.
	 * Each ";"-separated entry of the form "cw_mo_<key>=<attrName>" adds
	 * <attrName> to the returned list.
	 */
	public static List listMOAttrNames(BusinessObjectInterface busObj)
	{
		List retVal = new LinkedList();
		String appText = busObj.getAppText();
		StringTokenizer st = new StringTokenizer(appText, ";");

		while (st.hasMoreTokens())
		{
			String token = st.nextToken();

			try
			{
				// A token without '=' makes substring throw and is skipped by the empty catch. The
				// key is trimmed and compared case-insensitively, and the value is trimmed but
				// keeps its case. For example, "CW_MO_x = Cfg;other" yields ["Cfg"].
				int i = token.indexOf('=');
				String name = token.substring(0, i).trim().toLowerCase();
				String value = token.substring(i + 1).trim();

				if (name.startsWith("cw_mo_"))
				{
					retVal.add(value);
				}

			}
			catch (Exception e) { }
		}

		return retVal;
	}
}
