package com.valredor.DataHandlers.text;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainer;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;

public class tpi_rnif_mcd2 extends xml {

    private LinkedList rnifElementsList = null;
    private Hashtable  rnifElementsProcessedTable = null;
    public static final String MCD_OBJECT_ID = "MCD_OBJECT_ID";
    public static final String SERVICE_CONTENT_OBJECT_ID = "SERVICE_CONTENT_OBJECT_ID";
    public static final String SERVICE_HEADER_OBJECT_ID  = "SERVICE_HEADER_OBJECT_ID";
    public static final String DELIVERY_HEADER_OBJECT_ID = "DELIVERY_HEADER_OBJECT_ID";
    public static final String PREAMBLE_OBJECT_ID = "PREAMBLE_OBJECT_ID";
    public static final String PIP_OBJECT_ID = "PIP_OBJECT_ID";
    public static final String RNIF_VERSION_OBJECT_ID = "RNIF_VERSION_OBJECT_ID";
    
    private static final String STR_DELIM = ".";
    private final String MCD_ATTRIBUTE_NAME = "MessageControlDocument";
    private final String SERVICE_CONTENT_ATTRIBUTE_NAME = "ServiceContent";
    private final String PREAMBLE_ATTRIBUTE_NAME = "Preamble";
    private final String SERVICE_HEADER_ATTRIBUTE_NAME = "ServiceHeader";
    private final String DELIVERY_HEADER_ATTRIBUTE_NAME = "DeliveryHeader";
    
    private final String MCD_MCI_PATH = 
    	"mcd:MessageControlDocument"+STR_DELIM+
    	"mcd:ManifestInfo"+STR_DELIM+
    	"mcd:MessageContentInfo";
    
    /**
     * Rebuilt on every conversion. Entries sharing a self id, such as the two
     * SERVICE_CONTENT_OBJECT_ID entries, differ only in the Description value their filter
     * accepts. Only the first one that succeeds is kept, because later entries with the same id
     * are skipped on both directions.
     */
    private void init() {

    	rnifElementsList = new LinkedList();
    	
    	RnifElement re = null;
    	
    	re = new RnifElement(
    			MCD_MCI_PATH+STR_DELIM+
    			"mcd:Body"+STR_DELIM+
    	        "mcd:Body",
    	        MCD_OBJECT_ID,
    	        SERVICE_CONTENT_OBJECT_ID,
    	        SERVICE_CONTENT_ATTRIBUTE_NAME);
    	
    	re.addFilter(MCD_MCI_PATH+STR_DELIM+"mcd:Description","service-content");
    	rnifElementsList.add(re);

    	re = new RnifElement(
    			MCD_MCI_PATH+STR_DELIM+
    			"mcd:Body"+STR_DELIM+
    	        "mcd:Body",
    	        MCD_OBJECT_ID,
    	        SERVICE_CONTENT_OBJECT_ID,
    	        SERVICE_CONTENT_ATTRIBUTE_NAME);
    	
    	re.addFilter(MCD_MCI_PATH+STR_DELIM+"mcd:Description","RN-Service-Content");
    	rnifElementsList.add(re);
    	
    	re = new RnifElement(
    			MCD_MCI_PATH+STR_DELIM+
    			"mcd:Body"+STR_DELIM+
    	        "mcd:Body",
    	        MCD_OBJECT_ID,
    	        SERVICE_HEADER_OBJECT_ID,
    	        SERVICE_HEADER_ATTRIBUTE_NAME);
    	
    	re.addFilter(MCD_MCI_PATH+STR_DELIM+"mcd:Description","service-header");	
    	rnifElementsList.add(re);

    	re = new RnifElement(
    			MCD_MCI_PATH+STR_DELIM+
    			"mcd:Body"+STR_DELIM+
    	        "mcd:Body",
    	        MCD_OBJECT_ID,
    	        SERVICE_HEADER_OBJECT_ID,
    	        SERVICE_HEADER_ATTRIBUTE_NAME);
    	
    	re.addFilter(MCD_MCI_PATH+STR_DELIM+"mcd:Description","RN-Service-Header");	
    	rnifElementsList.add(re);
    	
    	re = new RnifElement(
    			MCD_MCI_PATH+STR_DELIM+
    			"mcd:Body"+STR_DELIM+
    	        "mcd:Body",
    	        MCD_OBJECT_ID,
    	        PREAMBLE_OBJECT_ID,
    	        PREAMBLE_ATTRIBUTE_NAME);
    	
    	re.addFilter(MCD_MCI_PATH+STR_DELIM+"mcd:Description","preamble-header");
    	rnifElementsList.add(re);

    	re = new RnifElement(
    			MCD_MCI_PATH+STR_DELIM+
    			"mcd:Body"+STR_DELIM+
    	        "mcd:Body",
    	        MCD_OBJECT_ID,
    	        PREAMBLE_OBJECT_ID,
    	        PREAMBLE_ATTRIBUTE_NAME);
    	
    	re.addFilter(MCD_MCI_PATH+STR_DELIM+"mcd:Description","RN-Preamble");
    	rnifElementsList.add(re);
    	
    	re = new RnifElement(
    			MCD_MCI_PATH+STR_DELIM+
    			"mcd:Body"+STR_DELIM+
    	        "mcd:Body",
    	        MCD_OBJECT_ID,
    	        DELIVERY_HEADER_OBJECT_ID,
    	        DELIVERY_HEADER_ATTRIBUTE_NAME);
    	
    	re.addFilter(MCD_MCI_PATH+STR_DELIM+"mcd:Description","delivery-header");
        rnifElementsList.add(re);

    	re = new RnifElement(
    			MCD_MCI_PATH+STR_DELIM+
    			"mcd:Body"+STR_DELIM+
    	        "mcd:Body",
    	        MCD_OBJECT_ID,
    	        DELIVERY_HEADER_OBJECT_ID,
    	        DELIVERY_HEADER_ATTRIBUTE_NAME);
    	
    	re.addFilter(MCD_MCI_PATH+STR_DELIM+"mcd:Description","RN-Delivery-Header");
    	rnifElementsList.add(re);
    	
    	// Both PIP paths share one id, so whichever resolves first is used. Their parent is the
    	// service header object, which is available only after it has been processed.
    	re = new RnifElement(
    			SERVICE_HEADER_ATTRIBUTE_NAME+STR_DELIM+
    	        "ProcessControl"+STR_DELIM+
    	        "ProcessIdentity"+STR_DELIM+
    	        "GlobalProcessIndicatorCode",
    	        SERVICE_HEADER_OBJECT_ID,
    	        PIP_OBJECT_ID);
        
        rnifElementsList.add(re);

    	re = new RnifElement(
    			SERVICE_HEADER_ATTRIBUTE_NAME+STR_DELIM+
    	        "ProcessControl"+STR_DELIM+
    	        "pipCode"+STR_DELIM+
    	        "GlobalProcessIndicatorCode",
    	        SERVICE_HEADER_OBJECT_ID,
    	        PIP_OBJECT_ID);
        
        rnifElementsList.add(re);
        
        // The parent is the MCD root, so this entry can be processed in the first pass.
        re = new RnifElement(
        		"mcd:MessageControlDocument"+STR_DELIM+
        		"mcd:PackagingProtocol"+STR_DELIM+
                "mcd:Version",
                MCD_OBJECT_ID,
                RNIF_VERSION_OBJECT_ID);

    	rnifElementsList.add(re);   	
    }
    
    /*
     * This method receives a wrapper business object, transforms the objects
     * of its rnif (cdata) elements into string xml and puts them into the
     * respective cdata elements of the mcd. The mcd is then transformed into xml.
     */
    public String getStringFromBO(BusinessObjectInterface obj, Object context) throws Exception {

    	String rtn;
    	RnifElement re;
    	Set processedIds = new HashSet();
    	
    	// new elements: each message finds and parses its own parts
    	this.init();
    	// Options come from the context only when it is a business object.
    	if(context instanceof BusinessObjectInterface)
    		setupOptions((BusinessObjectInterface)context);
    	
    	// Extract the object corresponding to MCD_ATTRIBUTE_NAME in the wrapper object
    	BusinessObjectInterface mcdObj = getObjFromBO(obj, MCD_ATTRIBUTE_NAME);
    	
        ListIterator iterator = rnifElementsList.listIterator();
        
        // Iterate through the elements in the rnifElementsList
        while(iterator.hasNext()) {

        	re = (RnifElement)iterator.next();
        	
        	if(!re.isCData())
        		continue;
        	
        	// Skip elements that have already been processed
        	if(processedIds.contains(re.getSelfId())) {
        		traceWrite("Unable to transform/set object: '"+re+"' into XML in the mcd. Skipping this object.",4);
        		continue;
        	}
        	
        	// Set the Etf element (cdata) to the xml value from the relevant object attribute
        	if(!setCdataValueInMcd(
        			obj, 
        			mcdObj,
        			re.getAttributeNameInWrapperBo(), 
        			re.getPath(),
        			re.getAllFilters(),
        			context)) {
        		traceWrite("Unable to transform/set object: '"+re+"' into XML in the mcd. Skipping this object.",4);
        	} else {
        		processedIds.add(re.getSelfId());
        		traceWrite("Successfully transformed object: '"+re+"' into XML and set it in the mcd.",4);
        	}
        }

        // Transform the mcd object into rnif, using the super method
        rtn = super.getStringFromBO(mcdObj,context);
        traceWrite("Converted wrapper object into XML: "+rtn,4);

    	// Applied once, to the complete message.
    	if(getBooleanOption("InsertCRLF"))
    		rtn = insertCRLF(rtn);
        
    	return rtn;
    }
    
    /*
     * Converts the bo into a stream, using the configured encoding if any.
     */
    public InputStream getStreamFromBO(BusinessObjectInterface obj, Object context) throws Exception {

    	if(context instanceof BusinessObjectInterface)
    		this.setupOptions((BusinessObjectInterface)context);
    	String s = getStringFromBO(obj, context);
    	// Without an encoding option, the platform default charset is used.
    	return getEncoding()==null?new ByteArrayInputStream(s.getBytes()):new ByteArrayInputStream(s.getBytes(getEncoding()));
    }
    
    /*
     * This method is the opposite of getStringFromBO
     */
    public BusinessObjectInterface getBO(Reader reader, Object context) throws Exception {

    	BusinessObjectInterface obj;
    	BusinessObjectInterface genericObj;
    	
    	// This method may be invoked more than once (per connector run); so we clear the processed table.
    	if(rnifElementsProcessedTable!=null) {
    		rnifElementsProcessedTable.clear();
    		rnifElementsProcessedTable = null;
    	}
    	
    	if(context instanceof BusinessObjectInterface)
    		this.setupOptions((BusinessObjectInterface)context);
    	// new elements: each message finds and parses its own parts
    	this.init();
    	
    	//  Transform the incoming rnif message to an mcd business object, using the super method	
        genericObj = super.getBO(reader, context);
        
        traceWrite("Converted XML to MCD object: "+genericObj.getName(),4);
        
        // Extract the rnif elements, then get a wrapper object
        processRnifElements(genericObj, MCD_OBJECT_ID, context);
        
        // Needs the processed table filled by processRnifElements.
        obj = getWrapperObject();
        
        traceWrite("Created wrapper object: "+obj.getName(),4);

        // NOTE: up to this point, obj is a blank object and genericObj is a fully processed object
        ListIterator iterator = rnifElementsList.listIterator();
        
        // Go through rnifElementsList and extract the corresponding ETF attribute (cdata) 
        while(iterator.hasNext()) {
        	
        	// Get the current Element in the rnifElementsList
            RnifElement element = (RnifElement)iterator.next();
            
            if(!element.isCData())
            	continue;
            
            // Only elements that processRnifElements stored are moved.
            if(rnifElementsProcessedTable.containsKey(element.getSelfId())) {           
               if(setCdataObjectInWrapper(obj,genericObj,element)) {
            	   JavaConnectorUtil.traceWrite(4,"Succesfully set cdata element in the wrapper bo.\n"+
            			   	  "Cdata element details: "+element);
               } else {
            	   new Exception("Unable to set cdata element in the wrapper bo.\n"+
            			   	  "Cdata element details: "+element);
               }
            } else {
            	JavaConnectorUtil.traceWrite(4,"Skipping setting cdata element in the wrapper bo"+
            			   "as it was properly extracted from its parent."+
            			   "\nPlease check the previous trace messages for details."+
            			   "\nCdata element details: "+element); 
            }
        }
      
        // Add mcd (generic) object is the wrapper object
        this.setObjInBO(obj,MCD_ATTRIBUTE_NAME,genericObj);
          
        // Need to clear the table else the old entries remain.
        if(rnifElementsProcessedTable!=null && rnifElementsProcessedTable.size()>0) {
    		rnifElementsProcessedTable.clear();
    		rnifElementsProcessedTable = null;
        }
        
        setWrapperVerb(obj);	
        setKeyLinkValuesInWrapper(obj);
        return obj;
    }
    
    
    private void setWrapperVerb(BusinessObjectInterface bo) throws Exception {
    	// The wrapper verb is always "Create".
    	bo.setVerb("Create");
    }
    
    private boolean setCdataValueInMcd(BusinessObjectInterface wrapperObj,
    		                   BusinessObjectInterface mcdObj,
    			               String wrapperAttrName,
    			               String path,
    			               String [] filters, 
    			               Object context)	throws Exception {
    	
    	int attrIndex = -1;
    	
    	try{
    		attrIndex = wrapperObj.getAttributeIndex(wrapperAttrName);
    		
    	} catch (CxObjectNoSuchAttributeException e) {
    		traceWrite("Unable to find attribute '"+wrapperAttrName+"' in wrapper bo '"+
    				wrapperObj.getName()+"'. Skipping setting the cdata value for this attribute in mcd."
    		,2);
    		
    	}
    	
    	// A missing wrapper attribute returns false, and the caller skips the part.
    	if(attrIndex<0)
    		return false;
    	
    	// The child is serialized through the parent handler, so it gets no wrapper processing and
    	// no CRLF insertion of its own.
    	return setElementValue(
    				mcdObj,
    				path,
    				filters,
                    super.getStringFromBO(getObjFromBO(wrapperObj,wrapperAttrName),context)
    				);
    }	
    
    private boolean setCdataObjectInWrapper(BusinessObjectInterface wrapperObj,
            				BusinessObjectInterface mcdObj,
            				RnifElement element) throws Exception {
    	
    	BusinessObjectInterface inObj;
    	int attrIndex = -1;
    	
    	try{
    		attrIndex = wrapperObj.getAttributeIndex(element.getAttributeNameInWrapperBo());
    		
    	} catch (CxObjectNoSuchAttributeException e) {
    		traceWrite("Unable to find attribute '"+element.getAttributeNameInWrapperBo()+
    				"' in wrapper bo '"+wrapperObj.getName()+
    				"'. Skipping setting of this attribute in the wrapper bo.",2);
    	}
    	
    	// Whether the lookup throws or returns a negative index, the attribute counts as absent.
    	if(attrIndex < 0)
    		return false;
    	
    	inObj = element.getBoValue();
    	if(inObj==null) {
    		JavaConnectorUtil.traceWrite(4,"Found empty bo in the given RNIF cdata element. Skipping setting of this attribute"+
    				   " in the wrapper bo."+
    				   "RNIF cdata element details: "+element);
    		return false;
    	}
    	
    	traceWrite("Retrieved cdata object: "+inObj.getName(),4);
    	this.setObjInBO(wrapperObj, element.getAttributeNameInWrapperBo(), inObj);
    	// The serialized text in the MCD Body is cleared once the object is in the wrapper.
    	setElementValue(mcdObj,element.getPath(), element.getAllFilters(), null);
    	return true;
    }
    
    /**
     * True when app text has "type=key", ignoring case.
     */
    private boolean isKeyLink(CxObjectAttr attrDesc) throws Exception {
    	return "key".equalsIgnoreCase(getPropertyValue(attrDesc.getAppText(),"type"));
    }
    
    private String getKeyLinkValue(CxObjectAttr attrDesc,
				BusinessObjectInterface genericObj) throws Exception {

    	String keyAttrName = getPropertyValue(attrDesc.getAppText(),"ref");
    	if(keyAttrName==null)
    		throw new Exception("Unable to determine value for key: property 'ref' not found in app-text");
    		
    	// The referenced attribute must hold a String, or the cast fails.
    	return (String)genericObj.getAttribute(keyAttrName);
    }
    
    /*
     * This method sets the key attributes of the wrapper object to the values
     * of the attributes named by their app-text 'ref' property.
     */
    private void setKeyLinkValuesInWrapper(BusinessObjectInterface obj) throws Exception {
    	
        int attrCount = obj.getAttrCount();
        
        for (int i = 0; i < attrCount; i++) {
           	
        	try {
            	CxObjectAttr attrDesc = obj.getAttrDesc(i);
                if (isKeyLink(attrDesc)) {
                    String keyValue = getKeyLinkValue(attrDesc, obj);
                    obj.setAttrValue(i, keyValue);
                    traceWrite("Set wrapper key \"" +attrDesc.getName()+"\": " + keyValue,4);
                }
            } catch (Exception e) {
                throw new Exception("An error occurred while processing attribute \"" +obj.getAttrName(i)+ "\" in object \"" +obj.getName()+"\": "+e.getMessage());
            }
        }	
    }	
    
    /**
     * Reads "name=value" pairs separated by ';', and the first pair whose name matches, ignoring
     * case, wins. For "type=key;ref=Id", name "ref" gives "Id". Only the first '=' splits, so
     * values may contain '='. A token without '=' met before the match throws "Malformed
     * name-value pair".
     */
    private String getPropertyValue(String prStr, String name) throws Exception {
    	
        StringTokenizer st = new StringTokenizer(prStr, ";");
        
        while (st.hasMoreTokens()) {
        	
            String s = st.nextToken();
            
            try {
                int pos = s.indexOf('=');
                String n = s.substring(0, pos);
                String v = s.substring(pos + 1);
                if (name.equalsIgnoreCase(n))
                    return v;
                
            } catch (Exception ex) {
            	throw new Exception("Malformed name-value pair: "+s);
            }
        }
        return null;
    }
   
    private void setObjInBO(BusinessObjectInterface bo, 
    			            String attrName,
    			            BusinessObjectInterface obj
    			   )throws Exception {

    	try {
    		bo.setAttrValue(attrName,obj);
    		traceWrite("Object '"+obj.getName()+"' was succesfully set in the attribute '"
    				+attrName+"' of bo '"+bo.getName()+"'.",4);
    	} catch(Exception e) {
    		throw new Exception("Failed to set object '"+obj.getName()+"' in the attribute '"
    				+attrName+"' of bo '"+bo.getName()+"'. Details: "+e.getMessage());

    	}
    }

    /*
     * This method extracts a Business Object from an attribute of the specified attribute  
     * name in the given bo.
     */
    private BusinessObjectInterface getObjFromBO(BusinessObjectInterface bo, String attrName) throws Exception {

    	BusinessObjectInterface obj;
    	
        // Throw an exception when the specified attribute is not an object or this attribute
        // does not point to a single object.
        try {
        	// Type 0 is what this class treats as an object attribute. A multiple-cardinality
        	// value fails the cast and is reported with the same message.
        	if(bo.getAttributeType(attrName)!= 0) {
        		throw new Exception(attrName+" attribute does not point to an object.");
        	}
        	obj = (BusinessObjectInterface)bo.getAttrValue(attrName);
        	traceWrite("Extracted object '"+attrName+"' from bo '"+bo.getName()+"'.",4);
    	} catch(Exception e) {
    		throw new Exception("Failed to extract object '"+attrName+"' from bo '"+bo.getName()+"'. Ensure that attribute '"
    				+attrName+"' is defined and specifies a single-cardinal child object."+
    				"Error details: "+e.getMessage());
    	}
        
        return obj;
    }
    
    /*
     * Returns the index of the specified 'xmlElement' in the given bo
     */
    public static int getElementIndex(BusinessObjectInterface obj, String xmlElement, String attrValue) {
    
    	int attrCount; 
    	int attrIndex = -1;
    	String attrValueInBo;
    	
     	try {
     		
     		attrCount = obj.getAttrCount();
     		
     		for(int i=0; i<attrCount; i++) {
     			if(getElementName(obj.getAttrDesc(i)).equals(xmlElement) && 
     					(attrValue==null || attrValue.length()==0 || obj.getAttributeType(i)==0 ||
     							((String)obj.getAttrValue(i)).trim().equalsIgnoreCase(attrValue))) {
     				attrIndex = i;
     				JavaConnectorUtil.traceWrite(4,"Found attribute equivalent to xml element \""+xmlElement+
	     				   "\" with value \""+(attrValue==null?"n/a":attrValue)+"\" in object \""+
  				           obj.getName()+"\": "+obj.getAttrName(i));
     				break;
     			}
     			else {
     				attrValueInBo=obj.getAttributeType(i)!=0?(String)obj.getAttrValue(i):
     					          "Value=n/a; Because type is OBJECT";
     				JavaConnectorUtil.traceWrite(4,"Current attribute \""+getElementName(obj.getAttrDesc(i))+
     						   "\" with value \""+attrValueInBo+
     						   "\" is not equal to needed element \""+xmlElement+
    						   "\" with value \""+(attrValue==null?"null":attrValue)+"\" in object \""+
    						   obj.getName()+"\": "+obj.getAttrName(i));

     			}
     		}
     	} catch(Exception e) {
     		JavaConnectorUtil.traceWrite(3,"Exception while searching for element '"+
     			xmlElement+"' with value '"+(attrValue==null?"null":attrValue)+"' in object '"+
     			obj.getName()+"'. Exception Details: "+e.getMessage());
     		attrIndex=-1;
     	}	
    
     	return attrIndex;
    }
    
    /*
     * Counts the number of times the given element (xmlElement) occurs in attr_desc.apptext
     * of the specified obj.
     */
    public static int countElementInstancesInBo(BusinessObjectInterface obj, String xmlElement) throws Exception {
    	
    	int instances; 
    	
    	// Counts exact, case-sensitive name matches.
    	for(int index=instances=0; index<obj.getAttrCount(); index++) {
    		if(getElementName(obj.getAttrDesc(index)).equals(xmlElement))
    			instances++;
    	}
    	
    	return instances;
    }
    
    /*
     * Extracts the xml element name from the app text of the specified attribute
     */
    public static String getElementName(CxObjectAttr attr) throws Exception {
    	
    	// "mcd:Body;type=x" gives "mcd:Body". Text without ';' is returned whole.
    	String ad = attr.getAppText();
        int pos = ad.indexOf(';');
        if(pos<0)
        	return ad;
        else 
        	return ad.substring(0, pos);
    }
    
    /*
     * This method returns the @caller's parent of bo. It traverses the bo (even multiple levels) in a recursive fashion, 
     * in search of the caller's element. For example the last parent in the path 
     * "mcd:MessageControlDocument.mcd:ManifestInfo.xyz..." will return mcd:MessageControlDocument if 
     * passed a valid filter. 
     * 
     * Argument 'filters' is an array of strings consisting of: 1st component, specifies the xmlElement, the 2nd - its value. E.g.{xmlElement, value, xmlElement, value}
     */
    public static BusinessObjectInterface getElementParent(BusinessObjectInterface bo,
    														 String path,
    														 String [] filters,
    														 boolean createIfAbsent,
    														 int level) throws Exception {
    	
		CxObjectContainerInterface container=null;
		BusinessObjectInterface parent=null;
		BusinessObjectInterface child=null;
		int attrAsObjIndex=0;
		
    	// Extracting the xml element that resides 'level' deepest.
    	String xmlElement = getElementFromPath(path,STR_DELIM,level);    	
    	String filterPath = getPathToElement(path,STR_DELIM,level);
    	
        // The filters are specified as a both component Strings array, where the j component points to the filter, and the j+1
        // to the filter element value. The filters that point to the current search path are evaluated.
        for(int j=0; filters!=null && j<=filters.length-2; j+=2) { 
        	
        	int fLevel = countElementsInPath(filters[j],STR_DELIM);
        	// A filter applies only at the object holding its last element. For the path
        	// "MessageControlDocument.ManifestInfo.MessageContentInfo.Body.Body" at level 4,
        	// filterPath is the first three elements. A filter on
        	// "...MessageContentInfo.Description" has that same prefix, so the MessageContentInfo
        	// object checked here must hold a Description with the filter value.
        	String filterPathFromArray = getPathToElement(filters[j],STR_DELIM,fLevel);
        	
        	// if the current filter path is the same as the specified filter
        	if((filterPathFromArray == filterPath) || ((filterPathFromArray != null) && (filterPath != null) && (filterPathFromArray.trim().equals(filterPath.trim()))))
        	{
        		JavaConnectorUtil.traceWrite(5,"filter path: " + filterPathFromArray + "curent path: " + filterPath);
        		String str = getElementFromPath(filters[j],STR_DELIM,fLevel);
        		
        		//If no element is found in the business object that corresponds to the filters value
        		//the filter is not valid and the search path needs to be discarded.
        		if(getElementIndex(bo, str, filters[j+1])<0) {
    				return null;
        		}
             }

        }
        
        // If the number of occurences of the needed xml element in object 'bo' in the attr descriptions
        // is different than 1, then null is returned (Note: 1 only occurrence is supported).
        if(countElementInstancesInBo(bo,xmlElement)!=1) 
        	return null;
        
        // Extract the index of the xmlElement that is specified in the path, so as to verify if it is an object
        // type.
        attrAsObjIndex = getElementIndex(bo, xmlElement,null);
        
        // If the needed xml element is absent, null is returned.
        if(attrAsObjIndex<0)	
        	return null;
        
        // If the path ends at this level, bo is the parent that is returned.
        if(getElementFromPath(path,STR_DELIM,level+1)==null)
        	return bo;
        
        // if the needed xmlElement found is of string type and the search path is deeper, we would get
        // an exception if we continue, so null is returned.
        if(bo.getAttributeType(attrAsObjIndex)!=0)
        	return null;
      
        // Find out if the relevant element is one of ('m', 1, or omiting 'e' from 1:m,...) then
        // we convert them all into 1:m (have them all in a container).
        if(bo.getAttrDesc(attrAsObjIndex).isMultipleCard())
        	container = (CxObjectContainer)bo.getAttrValue(attrAsObjIndex);       	
        else{
        	child = (BusinessObjectInterface)bo.getAttrValue(attrAsObjIndex);
        	container = new CxObjectContainer(bo.getAttrDesc(attrAsObjIndex).getTypeName());
        	container.insertBusinessObject(child);
        }
        
    	// Traverse the container and for each object recursively call this method.
        for(int l=0; l<container.getObjectCount(); l++) {
        	child=container.getBusinessObject(l);
        	
        	// Only with createIfAbsent is a missing child created and written back, as the
        	// container or the single object to match the cardinality.
        	if(child==null&&createIfAbsent) {
        		child = (BusinessObjectInterface)bo.makeNewAttrObject(attrAsObjIndex);
        		container.setBusinessObject(l, child);
        		bo.setAttrValue(attrAsObjIndex,bo.getAttrDesc(attrAsObjIndex).isMultipleCard() ? (Object)container : child);
        	}

        	// Invoke this method as many times as the depth of the path we seek. 
        	// When level=path depth we return the requested element
        	if(child!=null) {
        		// Depth-first search: the first child branch that resolves the whole path wins.
        		parent = getElementParent(child,path,filters,createIfAbsent,level+1);
        		if(parent!=null)
        			return parent;
        	}

        }

        return null;
    }
    
    /*
     * Sets the value of xml 'path'ed xmlElement to the specified valueToBeSet. Returns
     * true if the value was set.
     */
    private boolean setElementValue(BusinessObjectInterface bo,
    						 		String path, 
    						 		String [] filters,
    						 		String valueToBeSet) throws Exception {

    	BusinessObjectInterface parentObj=null;
    	String xmlElement;
    	int attrIndex = -1;
    	
    	// Extracting the xml element that resides the deepest.
    	xmlElement = getElementFromPath(path,STR_DELIM,countElementsInPath(path,STR_DELIM));

 		// The parent is retrieved, who will carry the 'xmlElementeven' attribute.
    	parentObj = getElementParent(bo,path,filters,true,1);
    	if(parentObj!=null)
    		attrIndex = getElementIndex(parentObj, xmlElement,null);	

    	if(attrIndex<0)
    		return false;
    	
    	parentObj.setAttrValue(attrIndex,valueToBeSet);
        return true;
    }
    
    /*
     * This method retrieves the string value of the xml element specified by 'path'
     * (in the format "xyz.abc...") from the given bo, or null if it cannot be found.
     */
    public static String getElementValue(BusinessObjectInterface bo,
    						 		  String path, 
    						 		  String [] filters) {

    	BusinessObjectInterface parentObj=null;
    	String xmlElement;
    	int attrIndex = -1;
    	Object attrVal=null;
    	
    	// Extracting the xml element that resides the deepest.
    	xmlElement=getElementFromPath(path,STR_DELIM,countElementsInPath(path,STR_DELIM));
    	
 		// The parent is retrieved, who will carry the 'xmlElementeven' attribute.
    	try {
    		// Read-only lookup with no objects created. Every failure is traced and yields null.
    		parentObj = getElementParent(bo,path,filters,false,1);
    	
    	
	    	if(parentObj!=null)
	    		attrIndex = getElementIndex(parentObj, xmlElement,null);
    	} catch(Exception e) {
    		JavaConnectorUtil.traceWrite(3,"Exception while extracting the parent in object "
    			+bo.getName()+" that corresponds to xml element '"+path+"'. Exception Details: "
    			+e.getMessage());
    		return null;
    	}


    	if(attrIndex<0) {
    		JavaConnectorUtil.traceWrite(3,"Failed to find attribute in object "
        		+bo.getName()+" that corresponds to xml element '"+path+"'.");
    		return null;
    	}
 	
    	try {
    		attrVal = parentObj.getAttrValue(attrIndex);
    	} catch(CxObjectNoSuchAttributeException ex) {
    		JavaConnectorUtil.traceWrite(3,"Exception in extracting attribute in object "
            		+parentObj.getName()+" that corresponds to attribute index'"+attrIndex+"'"+
            		". Exception Details: "+ex.getMessage());
    		return null;
    	}
    	
    	if(attrVal==null) {
    		JavaConnectorUtil.traceWrite(3,"Got 'null' as attribute value in object "
            		+parentObj.getName()+" that corresponds to attribute index'"+attrIndex+"'.");
    		
    		return null;
    	}
    	
    	// Only string leaves are returned.
    	if(!(attrVal instanceof String)) {
    		JavaConnectorUtil.traceWrite(3,"Failure in retrieving element: Attribute corresponding to "+
    				"XML element "+path+" must be of type 'STRING'."
    		);
    		return null;
    	}

        return (String)attrVal;
    }
    
    /*
     * This method parses a path in the format "xyz;abc..." and returns "level"-nth element.
     */
    public static String getElementFromPath(String path, String delim, int level) {
    	
    	String pathPart = new String();
    	StringTokenizer st = new StringTokenizer(path,delim);

    	// Level is 1-based. For "a.b.c", level 2 gives "b" and level 4 gives null.
    	if(st.countTokens()<level)
    		return null;
    	
    	int i=0;
    	while(st.hasMoreTokens() && i<level){
    		pathPart = st.nextToken();
    		i++;
    	}
    	
    	if(i!=level)
    		return null;
    	
    	return pathPart;
    }
    
    /*
     * This method parses a path in the format "xyz.abc.klm...." and returns the number of its elements.
     */
    public static int countElementsInPath(String path, String delim) {
    	// "a.b.c" gives 3. The tokenizer skips empty tokens, so "a..b" gives 2, and each delim
    	// character separates.
    	return new StringTokenizer(path,delim).countTokens();
    }
    
    /*
     * This method returns the path upto level-th token. Example:
     * given a path abc.xyz.rst.uvw, for level=1, the returned path will be null
     * for level=2, the returned path will be abc. for level=3 --> abc.xyz. 
     */
    public static String getPathToElement(String path, String delim, int level) {
    	
    	String pathToLevel = new String(); 
    	StringTokenizer st = new StringTokenizer(path,delim);

    	if(st.countTokens()<level)
    		return null;
    	
    	int i=1;
    	while(st.hasMoreTokens() && i<level){
    		pathToLevel+=st.nextToken()+delim;
    		i++;
    	}
    	
    	if(i!=level)
    		return null;
     
    	// Remove the last delim of the path, since we retrieve one token ahead
    	return pathToLevel.length()>delim.length()?pathToLevel.substring(0,pathToLevel.length()-delim.length()):null;
    }
    
    /*
     * This methos retrieves the pip specific signals and puts them in a list.
     */
    private List listPIPSpecificSignals() {
    	
    	List signalList = new LinkedList();
    	// The option lists doctype names separated by ';'.
    	String signalListAsString = getOption("PIPSpecificSignals");
    	
        if( (signalListAsString!=null) && (signalListAsString.compareTo("")!=0) ) {
           	StringTokenizer st = new StringTokenizer(signalListAsString, ";");
           	while(st.hasMoreTokens())
                signalList.add(st.nextToken());
        }
        traceWrite("PIP-Specific Signals: "+signalListAsString,4);
        return signalList;
    }
    
    /**
     * Builds the wrapper name from the options and processed elements. With TopBOPrefix "Top",
     * version "02.00", content object "Pfx_Order" with custom prefix "Pfx", and a listed doctype
     * with PIP code "P1", the result is "Top_02_00_P1_Order". TopBOPrefix, the version, and the
     * service content XML and object are required; otherwise this throws.
     */
    private BusinessObjectInterface getWrapperObject()
            throws Exception {
    	
    	String wrapperObjectName;
    	
    	String prefix = getOption("TopBOPrefix");
    	if(prefix==null||prefix.length()==0) {
    		throw new Exception("TopBOPrefix property must be specified in configuration meta-object.");
    	}

    	if(rnifElementsProcessedTable ==null || rnifElementsProcessedTable.size()==0)
    		throw new Exception("There are no RNIF elements that were extracted. Unable to get wrapper bo.");
    	
    	String rnifVersion = getXmlValueFromProcessedRnifElements(RNIF_VERSION_OBJECT_ID);
    	if(rnifVersion==null||rnifVersion.length()==0) {
    		throw new Exception("Failure in creating wrapper bo: Unable to get RNIF version value from the list of processed rnif elements."+
    				"\nCurrent list of processed elements: "+rnifElementsProcessedTable.toString());
    	}
    	
    	String serviceContentXmlValue = getXmlValueFromProcessedRnifElements(SERVICE_CONTENT_OBJECT_ID);
    	if(serviceContentXmlValue==null||serviceContentXmlValue.length()==0) {
    		throw new Exception("Failure in creating wrapper bo: Unable to get service content xml value from the list of processed rnif elements."+
    				"\nCurrent list of processed elements: "+rnifElementsProcessedTable.toString());
    	}
    	BusinessObjectInterface serviceContentBoValue = getBoValueFromProcessedRnifElements(SERVICE_CONTENT_OBJECT_ID);
    	if(serviceContentBoValue==null) {
    		throw new Exception("Failure in creating wrapper bo: Unable to get service content bo value from the list of processed rnif elements."+
    				"\nCurrent list of processed elements: "+rnifElementsProcessedTable.toString());
    	}
    	
    	RnifElement serviceContentEl = (RnifElement)rnifElementsProcessedTable.get(SERVICE_CONTENT_OBJECT_ID);
    	String customBoPrefix = serviceContentEl.getCustomBoPrefix();
    	
    	// Assumes the object name starts with the custom prefix plus one separator character. With
    	// a null prefix, the whole name is kept.
    	String serviceContentObjName = serviceContentBoValue.getName().substring(customBoPrefix==null?0:customBoPrefix.length()+1);
    	
    	String doctypeValue = extractDoctype(serviceContentXmlValue);
    	
    	traceWrite("Service content doctype: "+doctypeValue,4);
    	
    	// The PIP code is required and prepended only when the doctype appears in
    	// PIPSpecificSignals.
    	if(listPIPSpecificSignals().contains(doctypeValue)){
    		String pipTypeValue = getXmlValueFromProcessedRnifElements(PIP_OBJECT_ID);
    		if(pipTypeValue==null||pipTypeValue.length()==0) {
        		throw new Exception("Failure in creating wrapper bo: Unable to get PIP xml value from the list of processed rnif elements."+
        				"\nCurrent list of processed elements: "+rnifElementsProcessedTable.keys().toString());
        	}
    		
    		serviceContentObjName = pipTypeValue+"_"+serviceContentObjName;
    		traceWrite("Prepending PIP type to wrapper object name: "+serviceContentObjName,4);
    	}
    	
        traceWrite("Prepending RNIF Version to wrapper object name: "+serviceContentObjName,4);
        wrapperObjectName = rnifVersion.replace('.', '_')+"_"+serviceContentObjName;
        
        if(((DataHandler)this).getOption("TopBOPrefix")!=null &&
        		((DataHandler)this).getOption("TopBOPrefix").length() > 0){
        	traceWrite("Prepending TopBOPrefix to wrapper object name: "+wrapperObjectName,4);
        	wrapperObjectName = ((DataHandler)this).getOption("TopBOPrefix")+"_"+wrapperObjectName;
        }
        
        traceWrite("Wrapper object name constructed for doctype '"+
        		doctypeValue+"': "+wrapperObjectName,4);

    	return JavaConnectorUtil.createBusinessObject(wrapperObjectName);
    }
    
    /**
     * Returns the token after "<!DOCTYPE" up to the next space or '>'. For <!DOCTYPE Pip1 SYSTEM
     * "x.dtd">, this gives "Pip1". It throws if there is no DOCTYPE.
     */
    private String extractDoctype(String xmlValue) throws Exception {
    	
    	int dtIndex = xmlValue.indexOf("<!DOCTYPE");
    	if( dtIndex<0 ) {
    		throw new Exception("Failed to locate DOCTYPE identifier in XML message");
    	}
    	
    	dtIndex = xmlValue.indexOf(' ', dtIndex)+1;
    	
    	int spaceIndex = xmlValue.indexOf(' ',dtIndex);
    	return xmlValue.substring(dtIndex, spaceIndex<0 ? xmlValue.indexOf('>',dtIndex) : Math.min(spaceIndex, xmlValue.indexOf('>',dtIndex)));
    }
    
    /*
     * This method receives an ASI and transforms it into a hashtable.
     */
    private Hashtable getBusObjASIHashtable(String ASI,String delim) 
    	throws WrongASIFormatException {

         Hashtable h = new Hashtable();
         String token;
         
         StringTokenizer st = new StringTokenizer(ASI, delim);
            
         while (st.hasMoreTokens()) {
                
        	 token = st.nextToken();
        	 token.trim();
             // Each token needs exactly one '='. A token with an empty name or value fails in the
             // tokenizer instead. A repeated name keeps the last value.
             if(token.indexOf('=')==-1) {
                 traceWrite("Unable to find name=value pattern in the ASI token: '"+ token+"'.",4);
                 throw new WrongASIFormatException();
             }
             StringTokenizer signal = new StringTokenizer(token, "=");
             String sigName = signal.nextToken();
             String sigValue = signal.nextToken();
             if (signal.hasMoreTokens()) {
             	traceWrite("Found more than one '=' in the ASI token: '"+token+"'.",4);
                 throw new WrongASIFormatException();
             }
            
             h.put(sigName, sigValue);
        }
        return h;
    }
    
    private static class WrongASIFormatException extends Exception{}
    
    private void processRnifElements(BusinessObjectInterface rootObj,
    		                                 String rootObjCode, Object context) {

    	// A non-null table means processing already ran. getBO therefore nulls the table before
    	// and after each message, or a second message would reuse the first one's elements.
    	if(rnifElementsProcessedTable != null)
    		return;
    	
		rnifElementsProcessedTable = new Hashtable();
		RnifElement element = null;
		BusinessObjectInterface parentObj;	
		
		JavaConnectorUtil.traceWrite(5, "a");
		
		int prevProcessedCount=-1;
		// Passes repeat until one adds nothing to the processed table. Each pass handles only
		// elements whose parent is the root or already processed, so list order does not have to
		// follow the parent chain. An element skipped in one pass is retried in the next. The
		// table only grows and ids are finite, so the loop ends.
		while(prevProcessedCount!=rnifElementsProcessedTable.size()) {
	
			prevProcessedCount = rnifElementsProcessedTable.size();
	    	
	    	JavaConnectorUtil.traceWrite(5, "b");
            // Iterate through the rnifElements to get all unprocessed elements. 
	    	Iterator iterator = rnifElementsList.iterator();
            JavaConnectorUtil.traceWrite(5, "c");	
            while(iterator.hasNext()) {  		
            	
            	JavaConnectorUtil.traceWrite(5, "d");

                element = (RnifElement)iterator.next();
            	JavaConnectorUtil.traceWrite(5,"CURRENT RNIF ELEMENT:"+element.getSelfId());
            	   
            	((DataHandler)this).traceWrite("TRY TRACE WRITE: "+
                    element,5);

            	// This is to support multiple instances of the same object
                if(rnifElementsProcessedTable.containsKey(element.getSelfId())) {
                   JavaConnectorUtil.traceWrite(5,"Skipping proccesing this rnif element as we "+
                		 "already processed a similar one before"+
                		 "\nCurrent rnif element details: "+element.toString()+
                		 "\nAllready processed rnif element details: "+ 
                		 ((RnifElement)rnifElementsProcessedTable.get(element.getSelfId())));
                   continue;         		
                }
        
            	JavaConnectorUtil.traceWrite(5, "e");
            	// If this element isn't a rnif root and its parent is not found
            	// then skip this element.
            	parentObj = null;
            	if(rnifElementsProcessedTable.containsKey(element.getParentId())||
            	   element.getParentId().equals(rootObjCode)	
            	){
            	   // The root code maps to the parsed MCD. Other parents are the objects of
            	   // processed elements.
            	   parentObj = element.getParentId().equals(rootObjCode)?rootObj:
            		           ((RnifElement)rnifElementsProcessedTable.get(element.getParentId())).getBoValue();
            	}
            	else {
            		JavaConnectorUtil.traceWrite(5,"Skipping proccesing rnif element as "+
               		 "we do not have it parent processed yet."+
               		"\nCurrent rnif element details: "+element.toString()+
               		 "\nCurrent list of processed elements: "+ rnifElementsProcessedTable.toString());
            		continue;
            	}
            	
            	JavaConnectorUtil.traceWrite(5, "f");
            	String value = element.getXmlValue(parentObj);
            	JavaConnectorUtil.traceWrite(5, "g");
            	
            	((DataHandler)this).traceWrite("G-TRY TRACE WRITE: "+
                		 element,5);
            	   
            	if(value==null) {
            		JavaConnectorUtil.traceWrite(4,"Extraction of xml value for the current RNIF" +
            				   " Element is resulted in empty string.\nSkipping this element as" +
            				   " not having a valid path/filter/parent, etc."+
            				   "\nCurrent rnif element details: "+element.toString());
            		continue;
            	} 
            	
            	JavaConnectorUtil.traceWrite(4,"Extraction of xml value for the current RNIF Element"+
            					                   " was successfull."+
            					                   "\n\nCurrent rnif element details: "+
            					                   element.toString());
            	
            	JavaConnectorUtil.traceWrite(5, "h");
            	// Non-CDATA elements are stored once their XML value is read, making them
            	// available as parents or as the version.
            	if(!element.isCData()) {
            		JavaConnectorUtil.traceWrite(4, "Adding current rnif element to the processed " +
            				          "list.\nNote: because it is not a cdata subtype element, "+
            					      "only xml value is extracted.\n"+
            				          "Current rnif element details: "+element.toString());
            		
            		rnifElementsProcessedTable.put(element.getSelfId(), element);
            		continue;
            	}
            	
            	// At this point we are sure that we are dealing with a cdata
            	// element, so ensure 1st that the RNIF version is available.
            	if(!rnifElementsProcessedTable.containsKey(RNIF_VERSION_OBJECT_ID)) {
            		JavaConnectorUtil.traceWrite(4,
            				"Skipping current rnif element (cdata subtype) because "+
            				"RNIF Version is not yet available."+
            				"\nCurrent rnif element details: "+element.toString()+
            				"\nCurrent list of processed elements: "+ rnifElementsProcessedTable.toString());

            		continue;
            	}
            	String rnifVersionXmlValue = ((RnifElement)rnifElementsProcessedTable.get(RNIF_VERSION_OBJECT_ID)).getXmlValue();
            	// If getOption() results in null, an empty prefix is used
            	String wrapperObjectPrefix = ((DataHandler)this).getOption("BOPrefix");
            	if(wrapperObjectPrefix==null)
            		wrapperObjectPrefix="";
            	// With BOPrefix "Pfx" and version "02.00", this gives "Pfx_02_00". With no
            	// BOPrefix, it gives "_02_00".
            	String wrapperObjectName = wrapperObjectPrefix+"_"+rnifVersionXmlValue.replace('.', '_');
            	// Try to extract the bo value for the current element
            	BusinessObjectInterface value2;
            	// A failure leaves the element unprocessed rather than aborting the message.
            	try {
                    value2 = element.getBoValue(parentObj, context, wrapperObjectName);
            	} catch(Exception e) {
            		JavaConnectorUtil.traceWrite(4,
            				"Exception while extracting bo value for the "+
            				"current RNIF Element."+
                			"\nSkipping this element as not having a valid path/filter/parent, etc."
            		        +"\nCurrent rnif element details: "+element.toString()+
            		        e.getMessage()
            		        );

            		continue;
            	}
            	if(value2==null) {
            		JavaConnectorUtil.traceWrite(4,
            				"Extraction of bo value for the "+
            				"current RNIF Element is resulted in null object."+
                			"\nSkipping this element as not having a valid path/filter/parent, etc."
            		        +"\nCurrent rnif element details: "+element);
            		
            		continue;
            	}
            	
            	JavaConnectorUtil.traceWrite(4,
            			               "Extraction of bo value for the current RNIF Element"+
            			               " was successfull.\nAdding current element to the"+
            			               " processed list\nCurrent rnif element details: "+element);
            	
            	rnifElementsProcessedTable.put(element.getSelfId(), element);
            	
            }
		}
        JavaConnectorUtil.traceWrite(5, "j");
    }
    
    private BusinessObjectInterface getBoValueFromProcessedRnifElements(String idCode) {
    	
    	if(rnifElementsProcessedTable == null ||
    	   rnifElementsProcessedTable.size() == 0)
    		return null;
    	
    	RnifElement element = (RnifElement)rnifElementsProcessedTable.get(idCode);
    	if(element==null)
    		return null;
    	
    	return element.getBoValue();
    }
    
    private String getXmlValueFromProcessedRnifElements(String idCode) {
    	
    	if(rnifElementsProcessedTable == null ||
    	   rnifElementsProcessedTable.size() == 0)
    		return null;
    	
    	RnifElement element = (RnifElement)rnifElementsProcessedTable.get(idCode);
    	if(element==null)
    		return null;
    	
    	return element.getXmlValue();
    }
    
    /*
     * Inserts a new line between adjacent tags, except around CDATA sections.
     */
    public String insertCRLF(String s) throws Exception {

        StringBuffer sb = new StringBuffer();
        char c = 0;
        char c2;

        for (int i = 0; i < s.length(); i++) {
            c2 = s.charAt(i);
            if ((c == '>') && (c2 == '<')) {
                String s2;
                s2 = sb.substring(Math.max(0, sb.length() - 10), sb.length());
                String s3;
                s3 = s.substring(i, Math.min(s.length(), i + 10));
                if (!(s3.startsWith("<![CDATA") || s2.endsWith("]]>"))) {
                    sb.append('\n');
                }
            }
            sb.append(c2);
            // Spaces do not reset the last character, so "> <" still counts as adjacent tags. The
            // newline then goes after the space.
            if (c2 != ' ')
                c = c2;
        }
        return sb.toString();
    }
}
