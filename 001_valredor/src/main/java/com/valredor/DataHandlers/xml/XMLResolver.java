/*
 * Builds a business object tree from SAX 1 parse events. Each XML element is mapped to an
 * attribute of the current business object by matching the element name against the attribute's
 * application text. startElement finds the attribute, enters a new or existing child object for
 * object-typed attributes, and pushes the parent's attribute index on indexStack. characters
 * buffers text into dataSegment, and endElement stores that text, then climbs back to the parent
 * object and index. _curBO, _nextIndex, indexStack and the wrapper, mixed and double-up flags are
 * shared across the callbacks, so events must arrive in document order, with startDocument first
 * to create the text buffer.
 */
package com.valredor.DataHandlers.xml;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.DataHandler;

import java.io.StringReader;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLResolver extends HandlerBase
{
  protected DataHandler dh;

  protected boolean failOnError = false;

  protected BusinessObjectInterface topBO;

  /**
   * Object that element names are currently resolved against; it starts at topBO, moves down on
   * object elements and moves back up in endElement.
   */
  protected BusinessObjectInterface _curBO;
  protected String _elementName;
  protected CxObjectAttr _attrSpec;
  /**
   * One entry per object level entered: the attribute index in the parent where the child sits, so
   * endElement can restore _nextIndex on the way up.
   */
  protected Stack indexStack;
  /**
   * Position where getElementIndex starts searching, so ordered or repeated elements match
   * attributes at or after the last position used.
   */
  protected int _nextIndex;
  /**
   * Accumulates text across characters calls, since a parser may split one text run into several
   * calls.
   */
  protected StringBuffer dataSegment;
  /**
   * Set to 1 when the open element maps to a simple attribute, telling endElement not to climb to
   * the parent.
   */
  protected int dataAttribute = 0;
  /**
   * Element that entered a BO whose application text contains type=MIXED; while it is set, text
   * survives the start of child elements.
   */
  protected String mixedElementName = null;
  protected int isWrapper = 0;
  /**
   * Wrapper element that opened two object levels at once, so its end must climb two levels.
   */
  protected String doubleUpName = null;
  protected boolean _isChoiceList = false;
  /**
   * Set by wrapperListContainsName and cleared only at the end of each element.
   */
  protected boolean _isFirstElementinWrapper = false;
 
  

  public XMLResolver(BusinessObjectInterface top, DataHandler handler)
  {
    super();

    topBO = top;
    dh =handler;
    indexStack  = new Stack();
    _nextIndex = 0;

    // A null value, or any value other than "false" in any letter case, makes recoverable parser
    // errors abort the parse.
    String strFailOnError = dh.getOption("FailOnNonFatalParseError");

    if ( (strFailOnError != null) &&
         (strFailOnError.compareToIgnoreCase("false") == 0 ))
    {
      failOnError = false;
    }
    else
      failOnError = true;
  }

  public void startDocument()
  {
    // characters appends to dataSegment, so this buffer must exist before the first text event.
    _curBO = topBO;
    _elementName =  "";
    _attrSpec = null;
    dataSegment = new StringBuffer(0);

    JavaConnectorUtil.traceWrite(4,
        "Entering startDocument() method on " + topBO.getName() + " object");

    // Reset Some values
    mixedElementName = null;
    doubleUpName = null;
  }

  /*
     If the string is an application specific value, get the
     first tokenized value.
  */
  private String getFirstDelimitedValue(String value)
  {
    // Only the text before the first semicolon names the element; for example, "Qty;unit=kg" gives
    // "Qty".
    int indexStart = value.indexOf(';');
    if (indexStart != -1)
    {
      return value.substring(0,indexStart);
    }
    else
    {
      return value;
    }
  }

  //
  // Returns if the wrapper element contains elementName
  private boolean wrapperListContainsName(String list, String elementName)
  {
    // element names in the wrapper list are separated by any of: (|*?+ )
    StringTokenizer eNames =
        new StringTokenizer(list, "(,|*?+ )");
    int index = 0;
    while (eNames.hasMoreTokens())
    {
      String token = eNames.nextToken();
      // For example, the list "(Street|City)" yields the tokens Street and City. City matches at
      // index 1, so the first-element flag is left unchanged.
      if (elementName.equals(token))
      {
        // first element in the wrapper
        if (index == 0)
          _isFirstElementinWrapper = true;
        return true;
      }
      index++;
    }
    return false;
  }

  /*
     getElementIndex returns the attribute position if an element
     is found in the list.
     Returns -1 if no element found
  */
  private int getElementIndex(String elementName, BusinessObjectInterface bo)
  {
      JavaConnectorUtil.traceWrite(5, "Entering getElementIndex( " + elementName + " ). search starts at position "  + _nextIndex);
      try
      {
        // Searching from _nextIndex rather than 0 makes an element match the first suitable
        // attribute at or after the last match.
        int i = _nextIndex;
        isWrapper = 0; // Set the flag
        _isChoiceList = false;

        // The bound excludes the last attribute, so it is never matched.
        while(i < (bo.getAttrCount() - 1))
        {
          String attName;

          attName = bo.getAttrDesc(i).getAppText();
          // Retrieve the first toknized value if "ApplicationSpecificValues"
          // are present for standard array Broker attribute in the flat format.
          String attrApp = getFirstDelimitedValue(attName);
          // Application text starting with "(" is a wrapper list, matched by membership and never
          // by plain equality.
          boolean isWrapperElementName = attrApp.startsWith("(");

          if (isWrapperElementName &&
              wrapperListContainsName(attrApp, elementName))
          {
            JavaConnectorUtil.traceWrite(5, "Found a wrapper in position " + i +
                " for element <" + elementName + ">.");
            // The comma test uses the full application text, including any part after a semicolon.
            if (attName.indexOf(',') != -1)
               _isChoiceList = true;
            isWrapper= 1;
            return i;
          }

          // A plain attribute matches only on exact equality. Any exception during the lookup
          // yields -1, the same as no match.
          if (elementName.equals(attrApp) &&
              (isWrapperElementName == false) )
          {
            return i;
          }
          i++;
        }
        return -1;
       }
      catch(Exception e) { return -1;}
  }



  protected void setValueInBO(BusinessObjectInterface obj, int parentIndex)
     throws Exception
  {
    JavaConnectorUtil.traceWrite(4,"Entering setValueInBO( " + obj.getName() + ", " + _nextIndex +")");

    int targetIndex = parentIndex;

    // The mixed element's attribute is searched in obj from position 0. Afterwards _nextIndex
    // becomes parentIndex, the slot in _curBO that receives obj.
    _nextIndex = 0;
    int attributeIndex = getElementIndex(mixedElementName, obj);

    if (attributeIndex == -1)
       throw new Exception("No data attribute for " + mixedElementName + " in  " + obj.getName());

    String strVal = new String(dataSegment);
    JavaConnectorUtil.traceWrite(5, "Setting data attribute of " + obj.getName() +
        " with '" + strVal + "'.");

    obj.setAttrValue(attributeIndex,strVal);

    /* Put the sub-bo into the parent and set index where it was */
	_nextIndex = targetIndex;

	CxObjectContainerInterface  cont =
			(CxObjectContainerInterface) _curBO.getAttrValue(_nextIndex);

	// An empty slot takes obj directly; otherwise obj is inserted into the existing container, so
	// successive text runs become successive children.
	if (cont == null )
	{
		_curBO.setAttrValue(_nextIndex, obj);
	}
    else
	{
		cont.insertBusinessObject( obj);
	}

    // Clearing the buffer keeps the same text from being stored again at endElement.
    dataSegment.setLength(0);
  }

  public void startElement(String elemName, AttributeList atts)
                    throws SAXException
  {
    try
      {
        JavaConnectorUtil.traceWrite(4,"Entering startElement <" + elemName + "> with " + atts.getLength() + " attributes ");
        JavaConnectorUtil.traceWrite(5,"Current BO name is '" + _curBO.getName() +
            "'. Current attribute index is " + _nextIndex);

        // Find the Element in the BO.
        int attrIndex = getElementIndex(elemName, _curBO);

        // An element with no matching attribute aborts the parse.
        if(attrIndex == -1)
        {
          throw new SAXException("Attribute for tag <" + elemName +
              "> not found in the BusinessObject " + _curBO.getName());
        }

        _attrSpec = _curBO.getAttrDesc(attrIndex);

        // Reset the dataSegment buffer when no mixed element
        if( mixedElementName == null )
           dataSegment.setLength(0);

        // While a doubled-up wrapper is open, a single-valued element that repeats the last
        // element name is moved to the next attribute with that name, searched from just past the
        // current match.
        if ( (!_attrSpec.isMultipleCard() ) &&
             (doubleUpName != null ) &&
             ( elemName.equals(_elementName)))
        {
          JavaConnectorUtil.traceWrite(5,"Advancing the position for tag <" + elemName + ">");
          _nextIndex = attrIndex + 1;
          attrIndex = getElementIndex(elemName, _curBO);
          if(attrIndex == -1)
          {
            throw new SAXException("Attribute " + elemName +
                                " not found in the BusinessObject " + _curBO.getName());
          }
          _attrSpec = _curBO.getAttrDesc(attrIndex);
        }

        JavaConnectorUtil.traceWrite(5,"Attribute for tag <" + elemName +
            "> is found at position " + attrIndex);


        _nextIndex = attrIndex;

        if ( _attrSpec.isObjectType() )
        {
          JavaConnectorUtil.traceWrite(5,
              "Current element is a container of type " + _attrSpec.getTypeName());

          // A later member of a choice list creates no new object; it continues the last object
          // already in the container.
          if (_isChoiceList && !_isFirstElementinWrapper)
          {
            //Get the last object
            CxObjectContainerInterface  cont =
                (CxObjectContainerInterface)_curBO.getAttrValue(_nextIndex);
            _curBO = cont.getBusinessObject(cont.getObjectCount()-1);

            // push the current index into stack, and reset _nextIndex
            Integer elemIndex = new Integer(_nextIndex);
            indexStack.push(elemIndex);
            _nextIndex = 0;
          } 
          else
          {
            // User defined type

            BusinessObjectInterface obj =
                  JavaConnectorUtil.createBusinessObject(_attrSpec.getTypeName());

            if ( _attrSpec.isMultipleCard() )
            {

		// Inside a mixed element, pending text is first stored in a clone of the new child, so
		// text that came before the child keeps its order.
		if( mixedElementName != null && dataSegment.length() > 0 )
		   {
			// Put the previous data into a copy of the sub-bo in the parent
			setValueInBO( (BusinessObjectInterface) obj.clone(), _nextIndex);
		   }
		// usual collection (or mixed without previous data)
                _curBO.setAttrValue(_nextIndex, obj);
                //Get the last object
                CxObjectContainerInterface  cont =
                    (CxObjectContainerInterface)_curBO.getAttrValue(_nextIndex);
                // The new child is read back as the container's last object and becomes the
                // current BO.
                _curBO = cont.getBusinessObject(cont.getObjectCount()-1);

            }
            else
            {
		// true single element of object type (if defined as MIXED with cardinality 1 and previous data exist, issue warning)
		if( mixedElementName != null && dataSegment.length() > 0 )
		{
                // After this warning the pending text is discarded.
                JavaConnectorUtil.traceWrite(4, "Warning! BusinessObject Spec error. The attribute "+_attrSpec.getName()+
				" in the MIXED element must be of Cardinality N. Possible data loss!!!");
		dataSegment.setLength(0);
		}
                _curBO.setAttrValue(_nextIndex, obj);
                _curBO = (BusinessObjectInterface)_curBO.getAttrValue(_nextIndex);
            }
            JavaConnectorUtil.traceWrite(4,"Current BO name is changed to  " + _curBO.getName());
            // push the current index into stack, and reset _nextIndex
            Integer elemIndex = new Integer(_nextIndex);
            // The parent's slot is saved, and the search restarts at 0 inside the child.
            indexStack.push(elemIndex);
            _nextIndex = 0;
          }
        } else
        {
          // A simple attribute leaves _curBO unchanged.
          dataAttribute = 1;
        }

        // isWrapper comes from the latest getElementIndex call. If the same name also maps to an
        // object attribute in the object just entered, startElement runs again, so one XML element
        // opens both levels. XML attributes are then handled only in the inner call.
        if (isWrapper == 1)
        {
          int tmpattrIndex = getElementIndex(elemName, _curBO);
          _attrSpec = _curBO.getAttrDesc(tmpattrIndex);
          if ( _attrSpec.isObjectType() )
          {
             startElement(elemName,atts);
             doubleUpName = elemName;
             return;
          }
        }

        _elementName =  elemName; // keep a temp name

        // Process the Attributes
        int processAttribute=0;
        // XML attributes are set by name; names the BO lacks are traced and skipped.
        for(int i=0; i<atts.getLength(); i++)
        {
          String attName = atts.getName(i);
          String attValue = atts.getValue(i);
          JavaConnectorUtil.traceWrite(4,"Processing attribute " + attName + " = " + attValue);
          try {
            _curBO.setAttrValue(attName,attValue);
            processAttribute++;
          } catch (CxObjectNoSuchAttributeException e) {
             JavaConnectorUtil.traceWrite(3,"WARNING attribute " + attName + " is not found in BO " + _curBO.getName() + ".");
          }
        }
        // The next child search starts at the count of attributes set. For example, two set
        // attributes move the search to position 2.
        if (processAttribute != 0) {
           _nextIndex = processAttribute;
        }

        // The element that enters a type=MIXED object becomes the mixed element, and nested
        // elements do not replace it until it ends.
        if( mixedElementName == null )
        	{
        	if( _curBO.getAppText().indexOf("type=MIXED") != -1)
        		mixedElementName =  elemName; // keep MIXED element
        	else
        		mixedElementName = null; // and reset mixed element name in case some bo/element is a leftover
        	}

      } catch (Exception e)
      {
        throw new SAXException(e);
      }

  }

  public void characters(char[] ch, int start, int length)
              throws SAXException
  {
    String segment = new String(ch,start,length);
    dataSegment.append(segment);
  }

  private boolean isCurrentObjectCDATA()
  {
    // The check is case-sensitive.
    return (_curBO.getAppText().indexOf("type=cdata") >= 0);
  }

  public void endElement(String name) throws SAXException
  {
    JavaConnectorUtil.traceWrite(4,"Entering endElement( " + name +" ) ");
    try
    {
      // check if buffer is not empty
      if (dataSegment.length() > 0)
      {

        // Text is stored only if the ending element names an attribute of the current BO at or
        // after _nextIndex.
        int tmpIndex = getElementIndex(name, _curBO);

        if (tmpIndex != -1)
        {

          CxObjectAttr attr = _curBO.getAttrDesc(tmpIndex);

          // check if the attribute associated with current element is a simple
          // type or container
          if( attr.isMultipleCard() )
          {
            // A multi-valued attribute accepts text only inside a mixed element, where the text
            // becomes a new child object that holds it.
            if( mixedElementName == null )
              throw new SAXException("Warning Possible BusinessObject Spec error! Attribute " +
                                      _curBO.getName() + "." + attr.getName() + " is a Container.");

            BusinessObjectInterface obj = JavaConnectorUtil.createBusinessObject(attr.getTypeName());

            setValueInBO(obj, tmpIndex);
          }
          else if (attr.isObjectType())
          {
            throw new SAXException("Warning Possible BusinessObject Spec error! Attribute " +
                                    _curBO.getName() + "." + attr.getName() + " is a Container.");
          } else
          {
            String strVal = dataSegment.toString() ;
            JavaConnectorUtil.traceWrite(5, "Setting attribute " + name + " with '" + strVal + "'.");
            _curBO.setAttrValue(tmpIndex, strVal);
          }
        } else
        {
          // Unmatched text in a BO marked type=cdata is parsed as XML into the same BO by the data
          // handler; other unmatched text is traced and dropped.
          if (isCurrentObjectCDATA())
          {
	    // CDATA contains text in complete XML format, so it is parsed
	    // into the current business object through the data handler
            StringReader CDATAReader =
                      new StringReader(dataSegment.toString());
            dh.getBO(CDATAReader, _curBO, null);
          } else
          {
            JavaConnectorUtil.traceWrite(5,
                "Warning possible data. Data: '" + new String(dataSegment) + "'.");
          }
        }
        dataSegment.setLength(0);
      }

      // An element that entered an object climbs to the parent and restores _nextIndex from the
      // stack, so later siblings are searched from the child's slot.
      if (dataAttribute == 0 )
      {

        _curBO = _curBO.getParentBusinessObject();

        // A doubled-up wrapper pushed two indexes. The first pop drops the inner one, and the
        // climb goes one level further.
        if( doubleUpName != null  && doubleUpName.equals(name))
        {
          JavaConnectorUtil.traceWrite(5,"Retrieveing parent BO " + _curBO.getName() + ".");
          // Doubled up ...
          _curBO = _curBO.getParentBusinessObject();
          indexStack.pop();
          doubleUpName = null;
        }

        _nextIndex = ((Integer)indexStack.pop()).intValue();
        _attrSpec = (_curBO.getAttrDesc(_nextIndex));
        JavaConnectorUtil.traceWrite(5,"Retrieveing parent BO " + _curBO.getName() + " Index of " +  _nextIndex + ".");

      } else
         dataAttribute = 0;

      if(mixedElementName != null  && mixedElementName.equals(name))
      {
        JavaConnectorUtil.traceWrite(5,"Leaving MIXED element <" + name + ">.");
        // We are leaving a mixed element...
        mixedElementName = null;
      }

      // Kept for the repeated-name check in startElement.
      _elementName = name;

      _isFirstElementinWrapper = false;

    } catch (Exception e)
    {
      e.getMessage();
      throw new SAXException(e);
    }
  }

  public void warning(SAXParseException exception)
  {
    String message = "[Warning] " +  getLocationString(exception) + ": " + exception.getMessage();
    JavaConnectorUtil.traceWrite(4 ,message);
  }

  public void error(SAXParseException exception)
                    throws SAXException
  {
    String message = "[Parser Error] " +  getLocationString(exception) + ": " +
                                exception.getMessage();
    // When failOnError is false, recoverable errors are only traced at level 1 and parsing
    // continues.
    if (failOnError)
      throw new SAXException(message);
    else
      JavaConnectorUtil.traceWrite(1 ,message);
  }

  public void fatalError(SAXParseException exception)
                          throws SAXException
  {
    String message = "[Fatal Parser Error] " +  getLocationString(exception) + ": " +
                                exception.getMessage();
    // Fatal errors always abort, whatever failOnError says.
    throw new SAXException(message);
  }

  private String getLocationString(SAXParseException ex)
  {
    StringBuffer str = new StringBuffer();
    String systemId = ex.getSystemId();

    if (systemId != null)
    {
      int index = systemId.lastIndexOf('/');

      if (index != -1)
        systemId = systemId.substring(index + 1);

      str.append(systemId);
    }

    str.append("line:");
    str.append(ex.getLineNumber());
    str.append("column:");
    str.append(ex.getColumnNumber());

    return str.toString();
  }
}
