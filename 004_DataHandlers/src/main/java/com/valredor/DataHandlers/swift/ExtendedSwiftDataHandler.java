/*
 * Wraps SwiftDataHandler with an optional map step. Incoming SWIFT text is first turned into a
 * business object and then mapped, while outgoing objects are mapped first and then serialized.
 * The map is looked up in two subscription business objects, one per direction. Each is created on
 * first use and held in a static field, so all instances share it. Options pass straight through
 * to the wrapped handler.
 */
package com.valredor.DataHandlers.swift;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.swift.mapping.MappingEngine;

import java.io.InputStream;
import java.io.Reader;

public class ExtendedSwiftDataHandler extends DataHandler {

    protected SwiftDataHandler sdh = new SwiftDataHandler();
    
    protected static BusinessObjectInterface inMapSubscription = null;
    protected static BusinessObjectInterface outMapSubscription = null;
    
    public BusinessObjectInterface getBO(Reader reader, Object args)
        throws Exception
    {
        JavaConnectorUtil.traceWrite(1, "Invoking datahandler to get BusObj from String/Stream");
        BusinessObjectInterface tempBO = sdh.getBO(reader, args);
        // Built only once; every later call and instance reuses the same subscription object.
        if(inMapSubscription == null) {
            JavaConnectorUtil.traceWrite(1, "Creating BusObj:MO_Swift_MapSubscriptions_In");
            inMapSubscription = JavaConnectorUtil.createBusinessObject("MO_Swift_MapSubscriptions_In");
        }
        JavaConnectorUtil.traceWrite(4, "map look up for getBO");
        return map(tempBO, inMapSubscription);
    }

    public String getStringFromBO(BusinessObjectInterface parmBo, Object args)
        throws Exception
    {
        if(outMapSubscription == null) {
            JavaConnectorUtil.traceWrite(1, "Creating BusObj:MO_Swift_MapSubscriptions_Out");
            outMapSubscription = JavaConnectorUtil.createBusinessObject("MO_Swift_MapSubscriptions_Out");
        }
        JavaConnectorUtil.traceWrite(4, "map look up for getStringFromBO");
        // Mapping comes before serialization, the reverse of getBO, so the mapped object is the
        // one the SWIFT writer sees.
        BusinessObjectInterface tempBO = map(parmBo, outMapSubscription);
        JavaConnectorUtil.traceWrite(4, "Invoking datahandler to get String/Stream from BusObj");
        return sdh.getStringFromBO(tempBO, args);
    }

    /**
     * An attribute named after the object's type selects the map. Its type name must start with
     * MappingEngine.MapSigniture, and the attribute must be marked required, which serves as the
     * enabled flag. In every other case, including when no such attribute exists, the object is
     * returned unchanged, so unsubscribed types pass through.
     */
    protected BusinessObjectInterface map(BusinessObjectInterface parmBo, BusinessObjectInterface subscriptionsBO)
        throws Exception
    {
        String boName = parmBo.getName();
        String subscriptionsName = subscriptionsBO.getName();
        JavaConnectorUtil.traceWrite(1, "enter map: " + subscriptionsName + " for BusObj:" + boName);
        String mapName = null;
        try
        {
            CxObjectAttr attr = subscriptionsBO.getAttrDesc(boName);
            mapName = attr.getTypeName();
            if(mapName == null || !mapName.startsWith(MappingEngine.MapSigniture))
            {
                JavaConnectorUtil.logMsg("Wrong specification to map subscription to " + boName + ".  Please choose a map in the BO type drop down list");
                return parmBo;
            }
            if(!attr.isRequiredAttr())
            {
                JavaConnectorUtil.traceWrite(1, boName + " subscribes to map: " + mapName + ".  But the map is not enabled");
                return parmBo;
            }
        }
        catch(CxObjectNoSuchAttributeException e)
        {
            return parmBo;
        }
        JavaConnectorUtil.traceWrite(1, "Invoking map:" + mapName + " for BusObj:" + boName);
        // A new MappingEngine is used for each call, and its result replaces the input object for
        // the caller.
        return new MappingEngine().getBOUsingMap(mapName, parmBo);
    }

    public InputStream getStreamFromBO(BusinessObjectInterface parmBo, Object args)
        throws Exception
    {
        if(outMapSubscription == null) {
            JavaConnectorUtil.traceWrite(1, "Creating BusObj:MO_Swift_MapSubscriptions_Out");
            outMapSubscription = JavaConnectorUtil.createBusinessObject("MO_Swift_MapSubscriptions_Out");
        }
        JavaConnectorUtil.traceWrite(4, "map look up for getStreamFromBO");
        BusinessObjectInterface tempBO = map(parmBo, outMapSubscription);
        JavaConnectorUtil.traceWrite(4, "Invoking datahandler to get String/Stream from BusObj");
        // Same outbound path as getStringFromBO, ending in a stream instead of a string.
        return sdh.getStreamFromBO(tempBO, args);
    }

    public void getBO(Reader serializedData, BusinessObjectInterface bo, Object config)
        throws Exception
    {
        // Fills the caller's bo from the reader before the inbound map lookup runs on it.
        sdh.getBO(serializedData, bo, config);
        if(inMapSubscription == null) {
            JavaConnectorUtil.traceWrite(1, "Creating BusObj:MO_Swift_MapSubscriptions_In");
            inMapSubscription = JavaConnectorUtil.createBusinessObject("MO_Swift_MapSubscriptions_In");
        }
        JavaConnectorUtil.traceWrite(4, "map look up for getBO(Reader parm1...)");
        map(bo, inMapSubscription);
    }

    public void setOption(String key, String val)
    {
        sdh.setOption(key, val);
    }

    public String getOption(String key)
    {
        return sdh.getOption(key);
    }

}
