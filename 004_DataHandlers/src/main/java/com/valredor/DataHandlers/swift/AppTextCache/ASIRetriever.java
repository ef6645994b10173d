/*
 * Builds and caches parsed key=value application text for business object definitions.
 * getRetriever hands out one shared retriever per pair of class names. retrieve creates a template
 * business object by name and parses its own text and each attribute's text into an AppSpecInfo
 * and its AttributeInfo entries. It then recurses into object-typed attributes. An entry enters
 * the per-retriever table before its children are parsed and is marked complete only afterwards.
 */
package com.valredor.DataHandlers.swift.AppTextCache;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;

import com.valredor.DataHandlers.swift.AppTextCache.exceptions.ASIRetrieverException;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class ASIRetriever
{
    /**
     * Process-wide cache of retrievers keyed by the two class names concatenated, so each distinct
     * pair gets one instance.
     */
    private static Hashtable   retrievers = new Hashtable();
    /**
     * Per-retriever cache from business object name to its AppSpecInfo; retrieve reads it without
     * the lock on its fast path.
     */
    private Hashtable   ASIList    = new Hashtable();
    String mAttrInfoName = null;
    String mAppSpecInfoName = null;

    // Returns the cached ASIRetriever for the given class names, creating it if needed
    public static com.valredor.DataHandlers.swift.AppTextCache.ASIRetriever
            getRetriever(String appSpecInfoName, String attrInfoName)
    {
        String appSpecKey = appSpecInfoName;
        String attrKey = attrInfoName;
        // A null name is keyed as the text "null", so getRetriever(null, null) uses key "nullnull"
        // and reuses one instance.
        if (appSpecInfoName == null)
            appSpecKey = "null";
        if (attrInfoName == null)
            attrKey = "null";

        String key = appSpecKey+attrKey;

        // create a Retriever
        com.valredor.DataHandlers.swift.AppTextCache.ASIRetriever asir = (com.valredor.DataHandlers.swift.AppTextCache.ASIRetriever) retrievers.get(key);
        if (asir == null)
        {
            asir = new com.valredor.DataHandlers.swift.AppTextCache.ASIRetriever(appSpecInfoName, attrInfoName);
            retrievers.put(key, asir);
        }

        return asir;
    }

    private ASIRetriever(String appSpecInfoName, String attrInfoName)
    {
        mAttrInfoName = attrInfoName;
        mAppSpecInfoName = appSpecInfoName;
    }

    private ASIRetriever()
    {
    }

    public AttributeInfo
            createAttributeInfo() throws ASIRetrieverException
    {
        AttributeInfo ai = null;
        try
        {
            if (mAttrInfoName != null)
            {
                // The class needs a public no-argument constructor; a missing class, a failed
                // construction or a class that is not an AttributeInfo all end in the catch blocks
                // below.
                Object newobj = Class.forName(mAttrInfoName).newInstance();
                ai = (AttributeInfo) newobj;
            }
            else
                ai = new AttributeInfo();
        }
        catch (Exception e)
        {
            // Checked exceptions and errors alike become ASIRetrieverException carrying only the
            // cause's toString text.
            throw new ASIRetrieverException(e.toString());
        }
        catch (Throwable e)
        {
            throw new ASIRetrieverException(e.toString());
        }
        return ai;
    }

    public AppSpecInfo
            createAppSpecInfo(int count) throws ASIRetrieverException
    {
        AppSpecInfo asi = null;
        try
        {
            if (mAppSpecInfoName != null)
            {
                Object newobj = Class.forName(mAppSpecInfoName).newInstance();
                asi = (AppSpecInfo) newobj;
                // Reflective instances get the count after construction, while the default class
                // receives it through its constructor.
                asi.setAttrCount(count);
            }
            else
                asi = new AppSpecInfo(count);
        }
        catch (Exception e)
        {
            throw new ASIRetrieverException(e.toString());
        }
        catch (Throwable e)
        {
            throw new ASIRetrieverException(e.toString());
        }
        return asi;
    }

    public AttributeInfo
            retrieve(String objectName, int attrIndex) throws ASIRetrieverException
    {
        AppSpecInfo asi = retrieve(objectName);
        return asi.getAttributeInfo(attrIndex);
    }

    public AppSpecInfo
            retrieve(String objectName) throws ASIRetrieverException
    {
        boolean find_asi = false;
        AppSpecInfo asi = null;
        asi = (AppSpecInfo)ASIList.get(objectName);
        // On the fast path a complete entry is returned at once, and an incomplete one is rebuilt
        // in place under the lock.
        if (asi != null)
            if (asi.isComplete()) {
                return asi;
            }
            else
                find_asi = true;

        synchronized (this)
        {
            // Rechecked under the lock: if another thread added the name since the first lookup,
            // the stored entry is returned instead of a second one being built.
            if ((find_asi == true) ||
                    (ASIList.containsKey(objectName) == false))
            {
                BusinessObjectInterface asiObj = null;
                try
                {
                    JavaConnectorUtil.traceWrite(1, " trying to create BusObj:" + objectName);
                    asiObj = JavaConnectorUtil.createBusinessObject(objectName);
                }
                catch (BusObjSpecNameNotFoundException e)
                {
                    String returnString = "ASIRetriever:retrive():" + e.toString();
                    throw new ASIRetrieverException(returnString);
                }

                // A new AppSpecInfo is sized to the attribute count; an incomplete existing one is
                // reused, so holders of that instance see the rebuilt data.
                if (!find_asi)
                    asi = createAppSpecInfo(asiObj.getAttrCount());
                else
                    asi = (AppSpecInfo)ASIList.get(objectName);

                buildASI(asiObj, asi);

            }
            else
                asi = (AppSpecInfo)ASIList.get(objectName);
        }

        return asi;
    }

    private void buildASI(BusinessObjectInterface asiObj, AppSpecInfo asi)
        throws ASIRetrieverException {
        AttributeInfo ai = null;
        // AppSpecInfo is passed where an AttributeInfo is expected, so object-level pairs go
        // through the same setProperty path as attribute pairs.
        parseASI(asiObj.getAppText(), asi);
        asi.init(asiObj);
        CxObjectAttr cxa = null;
        String ap = "";
      
        // Visits indexes 0 through getAttrCount()-2; with 5 attributes, indexes 0 to 3 are
        // processed.
        for (int i = 0; i < asiObj.getAttrCount()-1; i++) {
            // On a rebuild, existing AttributeInfo slots are reused; only indexes beyond the
            // current vector get a new instance.
            if (i < asi.getAttrVecSize())
                ai = asi.getAttributeInfo(i);
            else
                ai = createAttributeInfo();
            try
            {
                cxa = asiObj.getAttrDesc(i);
                if (cxa != null)
                {
                    ap = cxa.getAppText();
                    if ((ap == null) || (ap.equals("")))
                    {
                        // Attributes without app text are stored as null and skip parsing and
                        // init.
                        asi.setAttributeInfo(null, i);
                        continue;
                    }
                }
            }
            catch (Exception e)
            {
                throw new ASIRetrieverException("ASIRetriever:buildASI" +
                        e.toString());

            }
            parseASI(cxa.getAppText(), ai);
            ai.init(asiObj, i);
            asi.setAttributeInfo(ai, i);
        }
    
        String verb = asiObj.getVerb();
        // Get the Appspecific text for the verb
        if (verb.length() > 0)
        {
            if (asiObj.getVerbAppText(verb) != null)
            {
            }
        }

        // Registered before child types are parsed, so doRecursiveParse finds this name present
        // and a type that contains itself does not recurse endlessly.
        if (!ASIList.containsKey(asiObj.getName()))
            ASIList.put(asiObj.getName(), asi);

        // Look for containers
        doRecursiveParse(asiObj);

        // Set only after all nested types are built, so the fast path in retrieve returns no entry
        // whose build is still running.
        asi.Completed();

        return;
    }

    private void parseASI(String str, AttributeInfo ai) throws ASIRetrieverException
    {
        // Delimiters come back as tokens and no token is trimmed: "a=1;b=2" yields a,=,1,;,b,=,2
        // and so setProperty("a","1") then setProperty("b","2").
        StringTokenizer st = new StringTokenizer(str, "=;", true);

        boolean lookingForProp = true;
        String propName = null;
        String lastOne = null;

        // For each property
        while (st.hasMoreTokens())
        {
            lastOne = st.nextToken();
            // If we see a "=", then we are done with the prop name

            if (lastOne.equals("="))
            {
                lookingForProp = false;
                continue;
            }

            // If we see a ";", then we're starting the property name
            if (lastOne.equals(";"))
            {
                lookingForProp = true;
                continue;
            }

            if (lookingForProp)
            {
                propName = lastOne;
                continue;
            }
            ai.setProperty(propName, lastOne);
            propName = null;
        }

        if ((lookingForProp == false) && (lastOne != null) && (propName != null))
            ai.setProperty(propName, lastOne);
        }

        private void doRecursiveParse(BusinessObjectInterface busObj)
                throws ASIRetrieverException
        {
            CxObjectAttr cxa = null;
            for (int i = 0; i < busObj.getAttrCount()-1; i++)
            {
                try
                {
                    cxa = busObj.getAttrDesc(i);
                }
                catch (Exception e)
                {
                    String returnString = e.toString();
                    throw new ASIRetrieverException(returnString);
                }
                // Only object-typed attributes whose type is not cached yet are fetched; retrieve
                // re-enters this monitor on the same thread, which Java permits.
                if (cxa.isObjectType() && !ASIList.containsKey(cxa.getTypeName()))
                {
                    retrieve(cxa.getTypeName());
                }
            }
        }

    }
