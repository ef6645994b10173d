/*
 * Checks the handler created for the MIME type text/soap in both directions. A SOAP message from
 * the example files becomes a business object whose header entries sit under a Header child.
 * Writing that object back gives XML that still carries the header namespace, the mustUnderstand
 * flag and xsi:type markers. Each test then reads its own output again, so a value lost on writing
 * would fail the second read.
 */
package com.valredor.DataHandlers.xml;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import org.junit.Test;

public class SoapTest {
	@Test
	public void soapWithHeadersToBOAndBack() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/soap", null);
		BusinessObjectInterface quote = dh.getBO(Example.message("quote-soap.xml"), null);
		assertEquals("Quote", quote.getName());
		assertEquals("IBM", quote.getAttrValue("symbol"));
		BusinessObjectInterface auth = (BusinessObjectInterface) ((BusinessObjectInterface) quote.getAttrValue("Header")).getAttrValue("Auth");
		assertEquals("1", auth.getAttrValue("mustUnderstand"));
		assertEquals("secret-token", auth.getAttrValue("token"));

		String out = dh.getStringFromBO(quote, null);
		// The output is passed as the assertion message, so a failure shows the whole envelope
		// that was written.
		assertTrue(out, out.indexOf("<hns0:Auth xmlns:hns0=\"urn:auth\" SOAP-ENV:mustUnderstand=\"1\">") > 0);
		assertTrue(out, out.indexOf("<symbol xsi:type=\"xsd:string\">IBM</symbol>") > 0);
		assertEquals("US", ((BusinessObjectInterface) dh.getBO(out, null).getAttrValue("exchange")).getAttrValue("country"));
	}

	@Test
	public void faults() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/soap", null);
		BusinessObjectInterface fault = dh.getBO(Example.message("fault-soap.xml"), null);
		assertEquals("QuoteFault", fault.getName());
		assertEquals("No such symbol", fault.getAttrValue("faultstring"));
		String out = dh.getStringFromBO(fault, null);
		assertTrue(out, out.indexOf("<ns1:reason xmlns:ns1=\"urn:quotes\">XYZ is not listed</ns1:reason>") > 0);
		assertEquals("XYZ is not listed", ((BusinessObjectInterface) dh.getBO(out, null).getAttrValue("detail")).getAttrValue("reason"));
	}
}
