/*
 * Tests the text/soap handler. A stored request parses to Quote, with verb Retrieve and a nested
 * exchange object. Serializing writes the method element in its namespace and gives each part an
 * xsi:type. A stored fault parses to QuoteFault and is written back with SOAP-ENV fault elements
 * and a detail that declares its own prefix. A method element or a business object that has no
 * meta-object must fail.
 */
package com.valredor.DataHandlers.xml;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;
import com.valredor.DataHandlers.soap.exceptions.SOAPDataHandlerException;

import org.junit.Test;

public class SoapTest {
	@Test
	public void soapToBOAndBack() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/soap", null);
		BusinessObjectInterface quote = dh.getBO(Example.message("quote-soap.xml"), null);
		assertEquals("Quote", quote.getName());
		assertEquals("Retrieve", quote.getVerb());
		assertEquals("IBM", quote.getAttrValue("symbol"));
		assertEquals("NYSE", ((BusinessObjectInterface) quote.getAttrValue("exchange")).getAttrValue("name"));

		// TypeInfo=true in a meta-object without MsgPartName
		String out = dh.getStringFromBO(quote, null);
		// The xsi:type values show type info being written: xsd:string for a simple part,
		// ns1:Exchange for a child object.
		assertTrue(out, out.indexOf("<ns1:getQuote xmlns:ns1=\"urn:quotes\">") > 0);
		assertTrue(out, out.indexOf("<symbol xsi:type=\"xsd:string\">IBM</symbol>") > 0);
		assertTrue(out, out.indexOf("<exchange xsi:type=\"ns1:Exchange\">") > 0);
		// country was never checked on input, so reading it from the reparsed output shows the
		// nested object's attributes survive the round trip.
		assertEquals("US", ((BusinessObjectInterface) dh.getBO(out, null).getAttrValue("exchange")).getAttrValue("country"));
	}

	@Test
	public void faults() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/soap", null);
		BusinessObjectInterface fault = dh.getBO(Example.message("fault-soap.xml"), null);
		assertEquals("QuoteFault", fault.getName());
		assertEquals("SOAP-ENV:Server", fault.getAttrValue("faultcode"));
		assertEquals("XYZ is not listed", ((BusinessObjectInterface) fault.getAttrValue("detail")).getAttrValue("reason"));

		String out = dh.getStringFromBO(fault, null);
		assertTrue(out, out.indexOf("<SOAP-ENV:faultstring>No such symbol</SOAP-ENV:faultstring>") > 0);
		// The detail element declares ns1 itself, and its children use that prefix.
		assertTrue(out, out.indexOf("<SOAP-ENV:detail xmlns:ns1=\"urn:quotes\">") > 0);
		assertTrue(out, out.indexOf("<ns1:reason>XYZ is not listed</ns1:reason>") > 0);

		// Renaming the method to getPrice leaves no meta-object to map it, so getBO throws
		// SOAPDataHandlerException.
		String unknown = Example.message("quote-soap.xml").replace("getQuote", "getPrice");
		try {
			dh.getBO(unknown, null);
			fail("no meta-object for getPrice");
		} catch (SOAPDataHandlerException e) {
		}
		try {
			// Exchange exists as a type but has no meta-object of its own, and the message must
			// say so.
			dh.getStringFromBO(JavaConnectorUtil.createBusinessObject("Exchange"), null);
			fail("no meta-object for Exchange");
		} catch (Exception e) {
			assertTrue(e.getMessage().indexOf("No meta-object") >= 0);
		}
	}
}
