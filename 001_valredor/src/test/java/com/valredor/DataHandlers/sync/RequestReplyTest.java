/*
 * Drives two request-reply handlers. text/requestreply parses an XML order into RR_Order, with the
 * order object under Request. text/swiftrequestreply fills an RR_Swift made by the caller through
 * the Reader overload of getBO. Once the parsed MT103 is put under Reply, serializing RR_Swift
 * gives back the original message.
 */
package com.valredor.DataHandlers.sync;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.StringReader;

import org.junit.Test;

public class RequestReplyTest {
	@Test
	public void xmlAndSwiftWorkers() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/requestreply", null);
		BusinessObjectInterface bo = dh.getBO(Example.message("order.xml"), null);
		assertEquals("RR_Order", bo.getName());
		assertEquals("Create", bo.getVerb());
		BusinessObjectInterface request = (BusinessObjectInterface) bo.getAttrValue("Request");
		assertEquals("PO-1", ((BusinessObjectInterface) request.getAttrValue("Order")).getAttrValue("Id"));
		// Only Reply is serialized, and it is unset here, so the result is the empty string.
		assertEquals("", dh.getStringFromBO(bo, null));

		String msg = Example.message("mt103.txt");
		DataHandler swift = DataHandler.createHandler(null, "text/swiftrequestreply", null);
		BusinessObjectInterface rr = JavaConnectorUtil.createBusinessObject("RR_Swift");
		swift.getBO(new StringReader(msg), rr, null);
		BusinessObjectInterface mt103 = (BusinessObjectInterface) rr.getAttrValue("Request");
		assertEquals("Create", mt103.getVerb());
		assertEquals("REF123", ((BusinessObjectInterface) ((BusinessObjectInterface) mt103.getAttrValue("Block4")).getAttrValue("SenderRef")).getAttrValue("Data"));
		// Reusing the parsed request as the reply makes the expected output the input message
		// itself.
		rr.setAttrValue("Reply", mt103);
		assertEquals(msg, swift.getStringFromBO(rr, null));
	}
}
