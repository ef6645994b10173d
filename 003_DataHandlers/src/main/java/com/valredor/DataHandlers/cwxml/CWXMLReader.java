/*
 * Builds a business object tree from the SAX events of an XML document, using a small state
 * machine. Each event looks up its next state in StateTable from prevState, and the start, text
 * and end handlers act on the state they get back. Parent objects and attribute positions share
 * one stack, so pushes made on element starts must pair with pops on the matching ends by nesting.
 * childStack keeps the names of elements carrying a size attribute, so that list values are filed
 * under the right parent attribute. A CWRSD processing instruction can fill a return status
 * descriptor, and getBO returns the result after parsing.
 */
package com.valredor.DataHandlers.cwxml;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjInvalidVerbException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;
import CxCommon.ReturnStatusDescriptor;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CWXMLReader extends DefaultHandler {

	/**
	 * When true, recoverable parser errors abort the parse; otherwise they are only traced.
	 */
	private boolean   failOnError = false;
	/**
	 * Root object being filled; if it is null at construction, it is created from the root
	 * element's name.
	 */
	private BusinessObjectInterface   topBO;
	/**
	 * Object whose attributes are being set now; it moves down to a child on the child's start and
	 * back to the parent on the child's end.
	 */
	private BusinessObjectInterface   curBO;
	/**
	 * Pending value for the next attribute assignment: accumulated text for a scalar, or a child
	 * object that has just finished.
	 */
	private Object    attrValue;
	/**
	 * Holds parent objects and attribute position strings (possibly null), interleaved in
	 * element-nesting order.
	 */
	private Stack     stack;
	/**
	 * State reached by the last event; it selects the StateTable row for the next lookup.
	 */
	private int       prevState;
	private String    tracePrefix; 
	/**
	 * Qualified names of the open elements that had a size attribute, that is, list-valued
	 * attributes.
	 */
	private Stack     childStack;
	
	// States
	private static final int STATE_START = 0;
	private static final int STATE_TOP_BO_START = 1;
	private static final int STATE_ATTR_START = 2;
	private static final int STATE_CHILD_BO_START = 3;
	private static final int STATE_CHILD_BO_END = 4;
	private static final int STATE_SCALAR_VALUE = 5;
	private static final int STATE_ATTR_END = 6;	
	private static final int STATE_FAIL = 7;
	
	private static final int NUM_STATES = 8;
		
	private static final int EVENT_START_ELEMENT = 0;
	private static final int EVENT_END_ELEMENT = 1;
	private static final int EVENT_CHARS = 2;
	private static final int NUM_EVENTS = 3;

	/**
	 * processingInstruction acts on it only when it is a ReturnStatusDescriptor.
	 */
	public Object rsd;
	
	// State-transition table: one row per current state, one column per event
	private static final int StateTable[][] = {
		// EVENT_START_ELEMENT           EVENT_END_ELEMENT            EVENT_CHARS   
		{STATE_TOP_BO_START,             STATE_FAIL,                  STATE_FAIL},             /* STATE_START */
		{STATE_ATTR_START,               STATE_CHILD_BO_END,          STATE_FAIL},             /* STATE_TOP_BO_START */
		{STATE_CHILD_BO_START,           STATE_ATTR_END,              STATE_SCALAR_VALUE},     /* STATE_ATTR_START */
		{STATE_ATTR_START,               STATE_CHILD_BO_END,          STATE_FAIL},             /* STATE_CHILD_BO_START */
		{STATE_CHILD_BO_START,           STATE_ATTR_END,              STATE_FAIL},             /* STATE_CHILD_BO_END */
		{STATE_FAIL,                     STATE_ATTR_END,              STATE_SCALAR_VALUE},     /* STATE_SCALAR_VALUE */
		{STATE_ATTR_START,               STATE_CHILD_BO_END,          STATE_FAIL},             /* STATE_ATTR_END */
		{STATE_FAIL,                     STATE_FAIL,                  STATE_FAIL}              /* STATE_FAIL */
	};

	/**
	 * Constructor
	 */
	public CWXMLReader(BusinessObjectInterface bo, boolean error, String traceprefix,Object rsdobj) {
		this.topBO = bo;
		stack = new Stack();
		childStack = new Stack();
		this.failOnError = error;
		this.tracePrefix=traceprefix;
		rsd=rsdobj;
	}
	
	/**
	 * Reads status and description from data shaped like status="0" description="ok". The offsets
	 * 8 and 13 skip the key, its equals sign and the opening quote, so for this example status
	 * spans from index 8 to the quote at 9 and yields "0". A missing key or closing quote aborts
	 * the parse, and the format is checked even when no descriptor will be filled.
	 */
	public void processingInstruction(String target, String data)
    throws SAXException{
		if (target.equals("CWRSD")){
			String status;
			String error;
			int start = data.indexOf("status=");
			if(start==-1)
				throw new SAXException("Incorrect format of Processing instruction CWRSD in XML instance");
			start+=8;
			int end=data.indexOf("\"",start);
			if(end==-1)
				throw new SAXException("Incorrect format of Processing instruction CWRSD in XML instance");
			status = data.substring(start,end);
			start = data.indexOf("description=");
			if(start==-1)
				throw new SAXException("Incorrect format of Processing instruction CWRSD in XML instance");
			start+=13;
			end=data.indexOf("\"",start);
			if(end==-1)
				throw new SAXException("Incorrect format of Processing instruction CWRSD in XML instance");
			error = data.substring(start,end);
			
			// With nothing to fill, the values parsed above are dropped.
			if (rsd==null ||!(rsd instanceof ReturnStatusDescriptor))
				return;
			
			((ReturnStatusDescriptor)rsd).setStatus(new Integer(status));
			JavaConnectorUtil.traceWrite(1,tracePrefix + "ReturnStausDescriptor status set: " + new Integer(status).intValue());
			
			((ReturnStatusDescriptor)rsd).setErrorString(error); 
			JavaConnectorUtil.traceWrite(1,tracePrefix + "ReturnStausDescriptor Error String set: " + error);
		}
		return;
		
	}
	
	/**
	 * Each document starts in STATE_START with no pending value; the two stacks are not reset
	 * here.
	 */
	public void startDocument () throws SAXException
    {
		attrValue = null;
		prevState = STATE_START;
    }
	
	/**
	 * Depending on the state the table yields for a start event, this creates or checks the root
	 * object, opens a child object, or begins an attribute.
	 */
	public void startElement (String uri, String localName, String qname, Attributes attributes)
    throws SAXException
    {
		String  verb = null;
		BusinessObjectInterface   bo = null;

		// An element having child-elements?
		String size = attributes.getValue("size");
		// A size attribute marks a list-valued attribute; its qualified name is kept so that later
		// child objects can be stored under it.
		if (size != null) {
			childStack.push(qname);
		}
		
		// Terminate value for previous scalar attribute
		if(prevState == STATE_SCALAR_VALUE) {
			prevState = STATE_ATTR_START;
			attrValue = null;
		}
		
		try {
			JavaConnectorUtil.traceWrite(3,tracePrefix+"Element start: " + localName + ", position=" +
					attributes.getValue("position") + ", verb=" + attributes.getValue("verb"));
			// Validate and massage data
			int state = nextState(EVENT_START_ELEMENT);
			switch (state) {

			// ---------------------------------------------------

			/**
			 * Document start. Expect document type to be the name of top-level business object.
			 */
			case STATE_TOP_BO_START:
				// Without a supplied object, the root element's name picks the type; with one, the
				// names must match.
				if (topBO == null) {
					bo = JavaConnectorUtil.createBusinessObject(localName);
					topBO = bo;
				} else {
					if (topBO.getName().equals(localName)) {
						bo = topBO;
					} else {
						throw new SAXException("Cannot populate business object " +
								topBO.getName() + " with document type " + localName);
					}
				}
				curBO = bo;
				// Handle verb for top-level
				verb = attributes.getValue("verb");
				if (verb != null) {
					bo.setVerb(verb);
				}
				break;

				// ---------------------------------------------------

			case STATE_CHILD_BO_START:
				// A sibling follows a child that just ended inside a list. The finished child held
				// in attrValue is stored under the list attribute named on childStack, with any
				// namespace prefix removed, before the next child starts.
				if (prevState == STATE_CHILD_BO_END) {
					// Save the value so far for attribute that's defined by parent element
					String attrName = getChildName(childStack.peek().toString());
					curBO.setAttrValue(attrName, attrValue);
					attrValue = null;				
				}
				// The parent is saved so that endElement can return to it.
				stack.push(curBO);
				
				// Create a new BO within which the child-attributes will be set
				bo = JavaConnectorUtil.createBusinessObject(localName);
					
				verb = attributes.getValue("verb");
				if (verb != null) {
					bo.setVerb(verb);
				}
				curBO = bo;
				break;
				
				// ---------------------------------------------------

			case STATE_ATTR_START:
				// an empty list: its container, with no child to fill it
				if ("0".equals(size))
					curBO.setAttrValue(localName, JavaConnectorUtil.createContainer(curBO.getAttrDesc(localName).getTypeName()));
				// Position is null for attributes outside a list; it is pushed anyway so the
				// matching end pops exactly one entry.
				String pos = attributes.getValue("position");
				// Save aside anything that's needed as we parse the attribute value
				// which will end up being the text between the start-element to be end-element. 
				stack.push(pos);				
				break;

				// ---------------------------------------------------

			default:
				// Any other state aborts the parse; the SAXException thrown here is wrapped by the
				// catch below.
				stateError(prevState, EVENT_START_ELEMENT, state);
			}
			
			// Move to next state
			prevState = state;
			
		} catch (BusObjInvalidVerbException ve) {
			// Both branches assign bo before calling setVerb, so its name is available here.
			throw new SAXException("Invalid verb \"" + verb +
					"\" specified for business object " + bo.getName());
			
		} catch (Exception e) {
			// Wraps every other failure, including SAXExceptions raised above, so callers see a
			// single SAXException type.
			throw new SAXException(e);
			
		}
    }

	/**
	 * Strips a namespace prefix: "ns:Items" becomes "Items", and a name without a colon is
	 * returned unchanged.
	 */
	private String getChildName(String s) {
		int n = s.indexOf(':');
		if (n == -1) return s;
		return s.substring(n+1);
	}

	/**
	 *  Receive the character data for the current element.
	 */
	public void characters (char[] sbuf, int start, int length)
    throws SAXException
    {
		int         state;
		String      tempValue;
		String      sValue;
		
		// Ignore white-space except between start-tag and end-tag for scalar element
		sValue = new String(sbuf, start, length);
		if(sValue.length() == 0) {
	     	return;
		}
		// The table fails text in these states, so any text there, whitespace or not, is dropped
		// instead of aborting the parse.
		if((prevState == STATE_TOP_BO_START) ||
		   (prevState == STATE_CHILD_BO_START) ||
		   (prevState == STATE_ATTR_END) ||
		   (prevState == STATE_CHILD_BO_END)) {
			
			return;
		}
		
		JavaConnectorUtil.traceWrite(4, tracePrefix + "Element content: " + sValue); 
		
		// Validate and massage data
		state = nextState(EVENT_CHARS);

		switch (state) {

		case STATE_SCALAR_VALUE:
			// Must keep accumulating value as the parser may call this method
			// multiple times. Start with null attrValue at the first call.
			tempValue = sValue;
			// The parser may split one text node across calls; "12" followed by "34" gives "1234".
			attrValue = (attrValue == null) ? tempValue : attrValue + tempValue;
			break;

		default:
			// Text arriving in STATE_START ends here.
			stateError(prevState, EVENT_CHARS, state);
		}

		// Move to next state
		prevState = state;
    }

	/**
	 *  Receive notification of the end of an element.
	 */
	public void endElement (String uri, String localName, String qname)
	throws SAXException
	{
		String 	position;
		int	    state;
		
		JavaConnectorUtil.traceWrite(3, tracePrefix + "Element end: " + localName);
		
		// Massage and validate data
		state = nextState(EVENT_END_ELEMENT);
		
		// Main switch to handle the data as per the
		// current state.
		//
		switch (state) {

		// ---------------------------------------------------

		case STATE_ATTR_END:
			// Pops the position pushed by the matching attribute start; null means the attribute
			// is not a list element.
			position = (String)stack.pop();
			
			// Only the end of the list element itself removes its name from childStack; ends of
			// elements with other names leave it.
			if(!childStack.empty()) {
				if(qname.equalsIgnoreCase(childStack.peek().toString())) {
					childStack.pop();
				}
			}
			
			// An empty element such as <a/> has no text and no child, so no attribute is set.
			if(this.attrValue != null) {
				
				try {
					if(position != null) {
						// It's element-syntax for attribute belonging to one of the
						// array-formatted list.
						int n = Integer.parseInt(position);
						// position="2" stores the value at index 2 of localName, but only if that
						// slot is still empty.
						if (((BusinessObject)curBO).getAttrValue(localName, n) == null) {
							((BusinessObject)curBO).setAttrValue(localName, n, this.attrValue);
						} else {
							throw new SAXException("duplicate value for specified for attribute " + localName +
									", index " + position +
									" in business object " + curBO.getName());
						}
					} else {
						Object ov = curBO.getAttrValue(localName);
						// A container-typed attribute may take further values, while a scalar that
						// already holds a value is rejected as a duplicate.
						if (ov == null ||
							ov instanceof CxObjectContainerInterface) {
							curBO.setAttrValue(localName, this.attrValue);
						} else {
							throw new SAXException("duplicate value for specified for attribute " + localName +
									" in business object " + curBO.getName());
						}
					}
									
				} catch (CxObjectNoSuchAttributeException e) {
					throw new SAXException("No attribute " + localName +
							" in business object " + curBO.getName());
				} catch (CxObjectInvalidAttrException e) {
					throw new SAXException("Invalid attribute  " + localName +
							((position != null) ? ", index " + position : "") +
							", value \"" + this.attrValue + "\"" +
							" in business object " + curBO.getName() + ": " + e);
				}
				// Cleared so that the value cannot carry over into the next attribute.
				this.attrValue = null;
			}
			
			break;			

		case STATE_CHILD_BO_END:
			// An empty stack means the root element has closed, and curBO stays on the root.
			if (!stack.empty()) {
				// Save the BO in the attr-value
				this.attrValue = curBO;
				// Got back the parent BO
				curBO = (BusinessObjectInterface)stack.pop();
				
				if(!childStack.empty()) {
					if(qname.equalsIgnoreCase(childStack.peek().toString())) {
						childStack.pop();
					}
				}
			}
			break;

		// ---------------------------------------------------

		default:
			stateError(prevState, EVENT_END_ELEMENT, state);			
		}

		// Move to next state
		prevState = state;
	}

	
	/**
	 * Return the BusinessObject constructed 
	 */
	public BusinessObjectInterface getBO() {
		return topBO;
	}

	/**
	 * A plain lookup; callers commit the returned state to prevState only after handling it.
	 */
	private int nextState(int event) {
		return StateTable[prevState][event];
		
	}

	public void warning(SAXParseException spex) throws SAXException {
		JavaConnectorUtil.traceWrite(1, tracePrefix + "Parser warning: " + getLocationString(spex) + ": " +
				spex.getMessage());
	}

	/**
	 * The message shows the prior state, the event and the resulting state as numbers, for example
	 * "0->(2) 7" for text arriving before the root element.
	 */
	private void stateError(int prevState, int event, int nextState) throws SAXException {
		throw new SAXException("Unknown state: " + prevState + "->(" + event + ") " + nextState);
	}
	
	/**
	 * Recoverable errors abort only when failOnError is set; otherwise they are traced and parsing
	 * continues.
	 */
	public void error(SAXParseException spex) throws SAXException {
		String errorMsg = "Parser Error: " + getLocationString(spex) + ": " +
						spex.getMessage();
		if (failOnError) 
			throw new SAXException(errorMsg);

		JavaConnectorUtil.traceWrite(1, tracePrefix + errorMsg);
	}
	
	/**
	 * Fatal errors always abort, whatever failOnError says.
	 */
	public void fatalError(SAXParseException spex) throws SAXException {
		throw new SAXException("Parser Error: " + getLocationString(spex) + ": " +
				spex.getMessage());
	}
	
	private String getLocationString(SAXParseException spex) {
		StringBuffer sbuf = new StringBuffer();
		String systemId = spex.getSystemId();
		if (systemId != null) {
			int i = systemId.lastIndexOf('/');
			if (i != -1) systemId = systemId.substring(i + 1);
			sbuf.append(systemId);
		}
		sbuf.append("line:");
		sbuf.append(spex.getLineNumber());
		sbuf.append(" column:");
		sbuf.append(spex.getColumnNumber());
		return sbuf.toString();
	}

}
