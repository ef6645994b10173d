/*
 * Checks the text/requestresponse handler. An XML order becomes an RR_Order wrapper holding the
 * parsed request, and writing the wrapper gives the XML back. Once a response is set, the response
 * is what gets written. Clearing the name handler changes how the wrapper is named, and clearing
 * the request MIME type makes reading fail.
 */
package com.valredor.DataHandlers.text;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import org.junit.Test;

public class RequestResponseTest {
	@Test
	public void requestToWrapperAndResponseToXml() throws Exception {
		String doc = Example.message("order.xml");
		DataHandler dh = DataHandler.createHandler(null, "text/requestresponse", null);
		BusinessObjectInterface wrapper = dh.getBO(doc, null);
		assertEquals("RR_Order", wrapper.getName());
		BusinessObjectInterface request = (BusinessObjectInterface) wrapper.getAttrValue("Request");
		assertEquals("PO-7", ((BusinessObjectInterface) request.getAttrValue("Order")).getAttrValue("Id"));
		// Carriage returns and surrounding whitespace are dropped before comparing, so only the
		// line-end style may differ.
		assertEquals(doc.trim(), dh.getStringFromBO(wrapper, null).replace("\r", "").trim());

		// the second populated child is the response
		BusinessObjectInterface response = (BusinessObjectInterface) request.clone();
		((BusinessObjectInterface) response.getAttrValue("Order")).setAttrValue("Customer", "Reply");
		wrapper.setAttrValue("Response", response);
		assertTrue(dh.getStringFromBO(wrapper, null).indexOf("<Customer>Reply</Customer>") > 0);

		// no name handler: the wrapper is named by BOPrefix and the request BO
		dh.setOption("NameHandlerClass", "");
		assertEquals("RR_Root_Order", dh.getBO(doc, null).getName());
		dh.setOption("RequestDataHandlerMimeType", "");
		try {
			dh.getBO(doc, null);
			fail("no request MIME type");
		} catch (Exception e) {
			// The error message names the missing option.
			assertTrue(e.getMessage().indexOf("RequestDataHandlerMimeType") > 0);
		}
	}
}
