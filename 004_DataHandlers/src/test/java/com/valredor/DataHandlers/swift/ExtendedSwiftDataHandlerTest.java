/*
 * Checks text/swiftmapped, which reads a SWIFT message, runs a map to produce a Payment object,
 * and on writing maps the Payment back to SWIFT text. In that text the :70: value comes out on one
 * line as LINE ONELINE TWO. A BO that no map is subscribed to passes through unchanged.
 */
package com.valredor.DataHandlers.swift;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.StringReader;

import org.junit.Test;

public class ExtendedSwiftDataHandlerTest {
	@Test
	public void parseThenMapAndMapThenWrite() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/swiftmapped", null);
		BusinessObjectInterface payment = dh.getBO(Example.message("mt103.txt"), null);
		assertEquals("Payment", payment.getName());
		assertEquals("Create", payment.getVerb());
		assertEquals("REF123", payment.getAttrValue("Reference"));

		String out = dh.getStringFromBO(payment, null);
		assertEquals("{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{4:\r\n:20:REF123\r\n:23B:HIGH\r\n:70:LINE ONELINE TWO\r\n-}", out);

		// a BO with no map subscribed to it is written as it is
		BusinessObjectInterface mt103 = JavaConnectorUtil.createBusinessObject("Swift_MT103");
		// The Reader form fills the object that is passed in.
		dh.getBO(new StringReader(Example.message("mt103.txt")), mt103, null);
		assertEquals(Example.message("mt103.txt"), dh.getStringFromBO(mt103, null));
	}
}
