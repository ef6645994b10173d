/*
 * Fills a business object tree from SAX version 1 events. Each start tag is looked up among the
 * current object's attributes by application text, and child objects are created or reused and
 * descended into. Character data collected between tags is stored when the matching end tag
 * arrives. Each descent pushes the parent's attribute position on indexStack and each ascent pops
 * it, while _nextIndex tells the lookup where to resume inside the current object. Wrapper
 * entries, mixed-content objects, cdata objects and undefined elements get special handling, set
 * by the options read in the constructor, and startDocument must run first because it creates the
 * text buffer and the doubled-up stack.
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
	protected BusinessObjectInterface topBO;
	protected DataHandler dh; // pointer to the datahandler
	/**
	 * Only the option value 'false', in any case, turns this off; a missing option means errors
	 * reported to error() abort the parse.
	 */
	protected boolean failOnError = false;

    /**
     * Holds earlier doubleUpName values when a second wrapped tag opens before the first closes;
     * endElement restores them one by one.
     */
    protected Stack _stackDoubleUp = null;

	/**
	 * The object being filled; it moves down in startElement and back up through
	 * getParentBusinessObject in endElement.
	 */
	protected BusinessObjectInterface _curBO;
	/**
	 * Name of the last tag started or ended; startElement compares a new tag with it to spot a
	 * repeated wrapped element.
	 */
	protected String _elementName;
	protected CxObjectAttr _attrSpec;
    /**
     * Parent attribute positions, pushed as Integer on each descent and popped on each ascent so
     * the search resumes at the right place.
     */
    protected Stack indexStack;
    /**
     * Position where getElementIndex starts scanning the current object's attributes; reset to 0
     * on each descent.
     */
    protected int _nextIndex;

	/**
	 * Text gathered by characters() across calls until an end tag or a mixed-content element uses
	 * or clears it.
	 */
	protected StringBuffer dataSegment;
	/**
	 * 1 while the open element maps to a simple attribute, so its end tag must not move up to the
	 * parent object.
	 */
	protected int dataAttribute = 0;
	/**
	 * Tag of the element whose object is marked type=MIXED; while set, text between its child tags
	 * is kept and stored as separate objects.
	 */
	protected String mixedElementName = null;
	protected int isWrapper = 0;
    /**
     * Tag matched through a wrapper and descended twice, so its end tag must climb two levels.
     */
    protected String doubleUpName = null;
	protected boolean _isChoiceList = false;
	protected boolean _isFirstElementinWrapper = false;

    /**
     * Undefined elements raise an error unless IgnoreUndefinedElements is 'true'; undefined XML
     * attributes are skipped unless IgnoreUndefinedAttributes is 'false'.
     */
    private boolean _ignoreUndefinedElementsFlag = false;
    private boolean _ignoreUndefinedAttributesFlag = false;

    /**
     * True between the start and end tag of an undefined element; every element event inside is
     * skipped.
     */
    private boolean _ignoreUndefinedElementsState = false;
    private String _ignoredElement = "";
    // elements of the ignored element's name opened inside it
    private int _ignoredDepth = 0;

    public XMLResolver(BusinessObjectInterface bo, DataHandler dh)
    {
        topBO = bo;
        this.dh = dh;

        indexStack = new Stack();
        _nextIndex = 0;
        String option = this.dh.getOption("FailOnNonFatalParseError");
        if (option != null && option.compareToIgnoreCase("false") == 0)
        	failOnError = false;
        else
        	failOnError = true;

        option = this.dh.getOption("IgnoreUndefinedElements");
        if (option != null && option.compareToIgnoreCase("true") == 0)
            _ignoreUndefinedElementsFlag = true;
        else
            _ignoreUndefinedElementsFlag = false;

        option = this.dh.getOption("IgnoreUndefinedAttributes");
        if (option != null && option.compareToIgnoreCase("false") == 0)
            _ignoreUndefinedAttributesFlag = false;
        else
            _ignoreUndefinedAttributesFlag = true;

    }

    /**
     * Resets the per-document state and points the cursor at the top object.
     */
    public void startDocument( )
    {
        _stackDoubleUp = new Stack();

        _curBO = topBO;
        _elementName = "";
        _attrSpec = null;

        dataSegment = new StringBuffer( 0 );
        JavaConnectorUtil.traceWrite( 4, "Entering startDocument() method on " + topBO.getName() + " object");

        mixedElementName = null;
        doubleUpName = null;
    }

	/**
	 * Returns the text before the first ';', e.g. 'Name;x' gives 'Name', or the whole string when
	 * there is no ';'.
	 */
	private String getFirstDelimitedValue(String phrase)
	{
		int pos = phrase.indexOf(';');
		if (pos != -1)
			return phrase.substring(0, pos);
		return phrase;
	}

	/**
	 * Splits a wrapper entry such as '(a|b)*' on ( , | * ? + and space into the tokens a and b and
	 * reports whether name is among them; a match on the first token, a here, also sets
	 * _isFirstElementinWrapper, which only endElement clears.
	 */
	private boolean wrapperListContainsName(String wrapper, String name)
	{
		StringTokenizer innerToks = new StringTokenizer (wrapper, "(,|*?+ )");
		int tok = 0;
		while (innerToks.hasMoreTokens())
		{
			String element = innerToks.nextToken();
			if (name.equals(element))
			{
				if (tok == 0)
					_isFirstElementinWrapper = true;
				return true;
			}
			else
				tok++;
		}
		return false;
	}
		
	/**
	 * Scans from _nextIndex for the attribute whose first application-text segment equals name, or
	 * whose wrapper list contains it; the loop stops at count minus one, so the last attribute is
	 * never examined, and any exception counts as not found.
	 */
	private int getElementIndex(String name, BusinessObjectInterface bo, boolean isEnd)
	{
        JavaConnectorUtil.traceWrite(5, "Entering getElementIndex( " + name + " ). search starts at position " + _nextIndex);
	    // These locals shadow the fields of the same names, so a lookup leaves those fields
	    // untouched.
	    CxObjectAttr _attrSpec;
		try 
		{
		    isWrapper = 0;
		    _isChoiceList = false;

			// For an end tag, a name equal to the parent object's application text matches no
			// attribute here.
			if(bo.getParentBusinessObject() != null)
				if (name.equals(bo.getParentBusinessObject().getAppText())) 
					if (isEnd)
						return -1;

	       	for (int i = _nextIndex; i < bo.getAttrCount() - 1; i++)
	       	{
	            _attrSpec = bo.getAttrDesc(i);
	        	// For end tags the scan stops at the first object-type attribute, so only simple
	        	// attributes before it can receive text.
	        	if ( isEnd && _attrSpec.isObjectType())
	        		return -1;

				String _s = _attrSpec.getAppText();
				String _elementName = getFirstDelimitedValue(_s);								
				boolean wrapper = false;
				if(_elementName.startsWith("("))
					wrapper = true;

				if (wrapper && wrapperListContainsName(_elementName, name))
				{
					JavaConnectorUtil.traceWrite(5, "Found a wrapper in position " + i + " for element <" + name + ">.");
					// A comma anywhere in the full application text marks the wrapper as a choice
					// list.
					if(_s.indexOf(',') != -1)
						_isChoiceList = true;

					isWrapper = 1;
					return i;
				}
				else if (name.equals(_elementName) && !wrapper)
				{
					return i;
				}
			}
			return -1;		
		} catch (Exception ex) {}
		return -1;
	}


	/**
	 * Stores pending mixed text as its own object: the text goes into bo's attribute named by
	 * mixedElementName, then bo is set into, or inserted in, the container at elementIndex of the
	 * current object, and the buffer is cleared.
	 */
	protected void setValueInBO(BusinessObjectInterface bo, int elementIndex) throws Exception
	{
	    JavaConnectorUtil.traceWrite(4, "Entering setValueInBO( " + bo.getName() + ", " + _nextIndex + ")");
		int pos = elementIndex;
		// getElementIndex scans from _nextIndex, so the lookup inside bo must start at 0; the
		// caller's position is restored afterwards.
		_nextIndex = 0;
		int indx = getElementIndex(mixedElementName, bo, false);
		if(indx == -1)
			throw new Exception("No data attribute for "+ mixedElementName + " in  " + bo.getName());
		String _dataSegment = new String(dataSegment);										
	    JavaConnectorUtil.traceWrite(5, "Setting data attribute of " + bo.getName() + " with '" + _dataSegment + "'.");
		bo.setAttrValue(indx, _dataSegment);
		_nextIndex = pos;		
		// A null value means the container attribute holds nothing yet, so bo is set directly
		// instead of inserted.
		CxObjectContainerInterface _cnt = (CxObjectContainerInterface)_curBO.getAttrValue(_nextIndex);		
		if(_cnt == null)
		{
			_curBO.setAttrValue(_nextIndex, bo);
		}
		else
		{
			_cnt.insertBusinessObject(bo);
		}
		dataSegment.setLength(0);		
	}

    /**
     * Maps a start tag onto the current object: finds its attribute, descends into a new or
     * existing child object for object types, copies XML attributes by name and detects mixed
     * content.
     */
    public void startElement( String name, AttributeList attrs )
    	throws SAXException
    {
		try
		{
	        JavaConnectorUtil.traceWrite(4, "Entering startElement <" + name + "> with " + attrs.getLength() + " attributes ");
	        JavaConnectorUtil.traceWrite(5, "Current BO name is '" + _curBO.getName() +
	                                        "'. Current attribute index is " + _nextIndex);
            if (_ignoreUndefinedElementsState)
            {
                JavaConnectorUtil.traceWrite(5, "Ignoring undefined element <" + name + ">");
                // Nested tags with the ignored name are counted so only the matching end tag ends
                // ignoring; e.g. <x><x/></x> raises depth to 1, the inner end lowers it to 0, the
                // outer end stops ignoring.
                if (_ignoredElement.equals(name))
                    _ignoredDepth++;
                return;
            }

            int index = getElementIndex(name, _curBO, false);

            if (index == -1 && _ignoreUndefinedElementsFlag)
            {
                JavaConnectorUtil.traceWrite(5, "Attribute for tag <" + name + "> not found in the BusinessObject " +
                                                _curBO.getName() +
                                                ". This element and all proceeding elements will be ignored until the end tag for this element is traversed.");

                _ignoreUndefinedElementsState = true;
                _ignoredElement = name;
                return;
            }
            else if (index == -1 && ! _ignoreUndefinedElementsFlag)
            {
                throw new SAXException("Attribute for tag <" + name + "> not found in the BusinessObject " +
                                            _curBO.getName());
            }

			_attrSpec = _curBO.getAttrDesc(index);

		    // Outside mixed content, text before this tag is discarded; inside, it is kept for
		    // setValueInBO.
		    if(mixedElementName == null)
		    	dataSegment.setLength(0);

		    // A single-cardinality attribute reached again by a wrapped tag equal to the last tag
		    // seen must not be reused, so the search restarts just past it.
		    if(  !_attrSpec.isMultipleCard() && doubleUpName != null &&
			     doubleUpName.equals(name) && name.equals(_elementName))
		    {

                JavaConnectorUtil.traceWrite( 5, "Advancing the position for tag <" + name + ">" );
			    _nextIndex = index+1;
			    index = getElementIndex(name,_curBO, false );

                if (index == -1 && _ignoreUndefinedElementsFlag)
                {
                            JavaConnectorUtil.traceWrite(5, "Attribute for tag <" + name + "> not found in the BusinessObject " +
                                                               _curBO.getName() +
                                                               ". This element and all proceeding elements will be ignored until the end tag for this element is traversed.");

                            _ignoreUndefinedElementsState = true;
                            _ignoredElement = name;
                            return;
                }
                else if (index == -1 && ! _ignoreUndefinedElementsFlag)
                {
                            throw new SAXException("Attribute " + name + " not found in the BusinessObject " +
                                                         _curBO.getName());
               }


                 _attrSpec = _curBO.getAttrDesc(index);
		    }
            JavaConnectorUtil.traceWrite( 5, "Attribute for tag <" + name + "> is found at position " + index );
            _nextIndex = index;
            if ( _attrSpec.isObjectType())
            {
                JavaConnectorUtil.traceWrite( 5, "Current element is a container of type " + _attrSpec.getTypeName() );
                // In a choice list, elements after the wrapper's first one fill the last object
                // already in the container instead of a new one.
                if(_isChoiceList && !_isFirstElementinWrapper)
                {
                	CxObjectContainerInterface cntnr = (CxObjectContainerInterface)_curBO.getAttrValue( _nextIndex );
            		_curBO = cntnr.getBusinessObject(cntnr.getObjectCount()-1);
        		    Integer itmp = new Integer(_nextIndex);
                    indexStack.push(itmp);
                    _nextIndex = 0;
                }
                else
                {
					BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject( _attrSpec.getTypeName() );
    				if (_attrSpec.isMultipleCard())
		    		{
						if(mixedElementName != null)
						{
							if(dataSegment.length() > 0)
							{
								// Text seen before this child is stored first, in a clone of the
								// new object, so it sits in the container ahead of the child.
								setValueInBO((BusinessObjectInterface)bo.clone(), _nextIndex);
							}
						}

            			_curBO.setAttrValue( _nextIndex, bo);
            			// The new current object is taken as the last object in the container
            			// after the set.
            			CxObjectContainerInterface cntnr = (CxObjectContainerInterface)_curBO.getAttrValue( _nextIndex );
            			_curBO = cntnr.getBusinessObject(cntnr.getObjectCount()-1);
		    		}
		    		else
		    		{
						if(mixedElementName != null)
						{
							if(dataSegment.length() > 0)
							{
                                JavaConnectorUtil.traceWrite(4, "Warning! BusinessObject Spec error. The attribute " +
														                        _attrSpec.getName() + " in the MIXED element must be of " +
                                                        "Cardinality N. Possible data loss!!!");
								// A single-cardinality child cannot hold the preceding text, so it
								// is dropped after the warning.
								dataSegment.setLength(0);
							}
						}

			            _curBO.setAttrValue( _nextIndex, bo );
			            _curBO = (BusinessObjectInterface)_curBO.getAttrValue( _nextIndex );
                    }
                    JavaConnectorUtil.traceWrite(4, "Current BO name is changed to  " + _curBO.getName());
                    // The saved position lets endElement return to this attribute in the parent.
                    Integer itmp = new Integer(_nextIndex);
                    indexStack.push(itmp);
                    _nextIndex = 0;
                }
            }
            else
            {
                dataAttribute = 1;
            }

		    // After a wrapper match the current object is the wrapper itself; if its attribute for
		    // this tag is an object type, startElement runs again to descend into it, and
		    // doubleUpName records that this tag's end must climb two levels.
		    if(isWrapper == 1)
		    {
                int newIndex = getElementIndex(name,_curBO, false);
                _attrSpec = _curBO.getAttrDesc(newIndex);
                if(_attrSpec.isObjectType())
                {
                    startElement(name, attrs);
                    // A different earlier doubleUpName is saved so it returns when this one
                    // closes.
                    if(doubleUpName != null && !doubleUpName.equals(name))
                        _stackDoubleUp.push(doubleUpName);
                    doubleUpName = name;
                    return;
                }
		    }
		    _elementName = name;
        	int attrCnt = 0;
            for ( int i = 0; i < attrs.getLength(); i++ )
            {
                String attrName = attrs.getName( i );
                String attrValue = attrs.getValue( i );
                JavaConnectorUtil.traceWrite( 4, "Processing attribute " + attrName + " = " + attrValue );
                try{
                    _curBO.setAttrValue( attrName, attrValue );
                    attrCnt++;
                }catch( CxObjectNoSuchAttributeException ex ){
                    if ( ! _ignoreUndefinedAttributesFlag )
                        throw new SAXException("No such Attribute: "+ attrName + " found in Business Object: "
                            + _curBO.getName() );
                    JavaConnectorUtil.traceWrite( 3, "WARNING: attribute " + attrName + " is not found in BO " +
                        _curBO.getName() + ". The attribute will be ignored ");
                }
            }
            // With XML attributes stored, the child search starts at position attrCnt, e.g. after
            // 2 attributes it begins at 2.
            if (attrCnt != 0) _nextIndex = attrCnt;
		    if(mixedElementName == null)
		    {
			    // An object whose application text contains type=MIXED keeps collecting text
			    // between child tags until this element closes.
			    if(_curBO.getAppText().indexOf("type=MIXED") != -1)
			    {            
				    mixedElementName = name;
				    return;
			    }
			    else
				    mixedElementName = null;
		    }
	    }
	    catch (Exception ex)
	    {
    		// Any failure, including the SAXExceptions thrown above, is wrapped in a new
    		// SAXException.
    		throw new SAXException(ex);
	    }
    }

	/**
	 * The parser may deliver one text run in several calls, so pieces are appended until an
	 * element event uses or clears them.
	 */
	public void characters(char ch[], int start, int length)
		throws SAXException
	{
		String s = new String(ch, start, length);
		dataSegment.append(s);
	}

	/**
	 * Case-sensitive test for type=cdata in the current object's application text.
	 */
	private boolean isCurrentObjectCDATA( )
	{
		return ( _curBO.getAppText().indexOf("type=cdata") >= 0 );
	}

	/**
	 * Stores pending text in the attribute for this tag, then moves back up to the parent object
	 * unless the tag was a simple attribute.
	 */
	public void endElement(String name)
		throws SAXException
	{
		JavaConnectorUtil.traceWrite(4, "Entering endElement( " + name + " ) ");
		
		try
		{
            if (_ignoreUndefinedElementsState)
            {
                // Inner tags with the ignored name only lower the depth; the matching end tag ends
                // ignoring. Either way nothing else runs, since the start tag never descended.
                if (_ignoredElement.equals(name) && _ignoredDepth > 0)
                    _ignoredDepth--;
                else if (_ignoredElement.equals(name))
                {
                    _ignoreUndefinedElementsState = false;
                    _ignoredElement = "";
                }
                return;
            }

	 	    if(dataSegment.length() > 0)
	 	    {
	  			int indx = getElementIndex(name,_curBO, true);
				if(indx != -1 )
				{
				   	CxObjectAttr _attr = _curBO.getAttrDesc(indx);
	   		        // Text at a container attribute is valid only inside mixed content, where it
	   		        // becomes a new object inserted in that container.
	   		        if(_attr.isMultipleCard())
	  		        {
					    if(mixedElementName != null)
 					    {	
					        setValueInBO(JavaConnectorUtil.createBusinessObject(_attr.getTypeName()), indx);
					    }
   		                else
   		                {
   		                	throw new SAXException("Warning Possible BusinessObject Spec error! Attribute " +
												                	    _curBO.getName()+"." + _attr.getName() + " is a Container.");
   		                }
	 	            }
	 	            else
	 	            {
	 	  	            if (_attr.isObjectType())
	 	  	            {
		 				    throw new SAXException("Warning Possible BusinessObject Spec error! Attribute " +
													                       _curBO.getName()+"." + _attr.getName()+ " is a Container.");
		                }
	 	  	            else
	 	  	            {
						    String _s = dataSegment.toString();
						    JavaConnectorUtil.traceWrite(5, "Setting attribute " + name +" with '" + _s + "'.");
						    _curBO.setAttrValue(indx, _s);
	 	  	            }
		            }
				}
		  		else
		  		{
				    // Text with no matching attribute in a cdata object is parsed again as XML by
				    // the data handler into the current object; otherwise it is only traced and
				    // dropped.
				    if (isCurrentObjectCDATA( ))
				    {
					    String _s = dataSegment.toString();
					    StringReader _sr = new StringReader( _s );
					    dh.getBO(_sr,_curBO, null);
				    }
				    else
				    {
                        JavaConnectorUtil.traceWrite( 5, "Warning possible data. Data: '" +
                            new String(dataSegment) + "'.");
				    }
		  	    }
				dataSegment.setLength(0);
	 	    }

		    if(dataAttribute == 0)
		    {
		        // Closing an object element climbs one level; a tag opened through a wrapper
		        // climbs once more and drops the extra position pushed by the nested startElement.
		        _curBO = _curBO.getParentBusinessObject();
		        if(doubleUpName != null && doubleUpName.equals(name))
		        {
				    JavaConnectorUtil.traceWrite(5, "Retrieveing parent BO " + _curBO.getName() + ".");
   	                _curBO = _curBO.getParentBusinessObject();
	                indexStack.pop();
	                doubleUpName = null;
	                if(!_stackDoubleUp.isEmpty())
	                	doubleUpName = (String)_stackDoubleUp.pop();
		        }
	            // The popped position is the attribute just closed, not the next one, so a
	            // following sibling with the same name matches the same container again.
	            _nextIndex = ((Integer)indexStack.pop()).intValue();
	            _attrSpec = _curBO.getAttrDesc(_nextIndex);

				JavaConnectorUtil.traceWrite(5, "Retrieveing parent BO " + _curBO.getName()+ " Index of " + _nextIndex + ".");
		    }
		    else
		    {
		        dataAttribute = 0;
	        }
		    if(mixedElementName != null && mixedElementName.equals(name))
		    {
     		    JavaConnectorUtil.traceWrite(5, "Leaving MIXED element <" + name + ">.");
			    mixedElementName = null;
		    }

		    // Recording the closed name lets the next startElement detect a repeated wrapped tag.
		    _elementName = name;
            _isFirstElementinWrapper = false;
		}
		catch (Exception ex)
		{
			ex.getMessage();
			throw new SAXException(ex);
		}
	}

    public void warning( SAXParseException exception )
    {
        JavaConnectorUtil.traceWrite( 4, "[Warning] " + getLocationString( exception ) + ": " + exception.getMessage() );
    }

	public void error( SAXParseException exception ) throws SAXException
	{
		String msg = "[Parser Error] " + getLocationString( exception ) + ": " +
			exception.getMessage();
		// Recoverable errors abort only when failOnError is set; otherwise they are traced at
		// level 1 and parsing goes on.
		if (failOnError)
			throw new SAXException( msg );

        JavaConnectorUtil.traceWrite( 1, msg );
	}

	public void fatalError( SAXParseException exception ) throws SAXException
	{
		String msg = "[Fatal Parser Error] " + getLocationString( exception ) + ": " +
			exception.getMessage();
		// Fatal errors always abort the parse, whatever the options say.
		throw new SAXException( msg );
	}

	private String getLocationString(SAXParseException ex)
	{
		StringBuffer str = new StringBuffer();

		String systemId = ex.getSystemId();
		if ( systemId != null )
		{
			int index = systemId.lastIndexOf( '/' );
			if ( index != -1 )
				systemId = systemId.substring( index + 1 );
			str.append( systemId );
		}
		str.append( "line:" );
		str.append( ex.getLineNumber() );
		str.append( "column:" );
		str.append( ex.getColumnNumber() );

		return str.toString();

	}
}
