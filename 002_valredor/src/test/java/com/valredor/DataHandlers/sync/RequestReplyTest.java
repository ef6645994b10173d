/*
 * Tests the text/rr handler. The text is parsed, with the handler configured for the RequestMime
 * option, into the Request attribute of RR_Order, and serializing writes only the Reply attribute.
 * The Reader overload of getBO fills an RR_Order made by the caller. Options changed with
 * setOption stay on the handler. An empty Verb, or a RequestMime with no configured handler, must
 * raise ConfigurationException.
 */
package com.valredor.DataHandlers.sync;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.ConfigurationException;

import org.junit.Test;

public class RequestReplyTest {
	@Test
	public void requestToBOAndReplyToXml() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/rr", null);
		BusinessObjectInterface bo = dh.getBO("<Order Id=\"7\"><Customer>C</Customer></Order>", null);
		assertEquals("RR_Order", bo.getName());
		assertEquals("Create", bo.getVerb());
		BusinessObjectInterface request = (BusinessObjectInterface) bo.getAttrValue("Request");
		assertEquals("7", ((BusinessObjectInterface) request.getAttrValue("Order")).getAttrValue("Id"));
		// With Reply unset there is nothing to write, so the result is "".
		assertEquals("", dh.getStringFromBO(bo, null));

		bo.setAttrValue("Reply", request);
		// Only the end of the output is checked, so a declaration or anything else written before
		// the element is allowed.
		assertTrue(dh.getStringFromBO(bo, null).endsWith("<Order Id=\"7\"><Customer>C</Customer></Order>"));

		BusinessObjectInterface into = JavaConnectorUtil.createBusinessObject("RR_Order");
		dh.getBO(new java.io.StringReader("<Order Id=\"8\"/>"), into, null);
		assertEquals("8", ((BusinessObjectInterface) ((BusinessObjectInterface) into.getAttrValue("Request")).getAttrValue("Order")).getAttrValue("Id"));

		// An empty Verb option counts as missing, so getBO stops with a configuration error.
		dh.setOption("Verb", "");
		try {
			dh.getBO("<Order/>", null);
			fail("no verb");
		} catch (ConfigurationException e) {
		}
		// text/none has no attribute in the top-level meta-object, so building the request handler
		// fails.
		dh.setOption("RequestMime", "text/none");
		try {
			dh.getBO("<Order/>", null);
			fail("no handler for the request");
		} catch (ConfigurationException e) {
		}
	}
}
