/*
 * Round-trips the EDIFACT and X12 example messages through handlers whose BO names come from a
 * cross-reference file. Each test checks fields deep in the parsed tree, then expects writing the
 * BO to give back the input except for its last segment terminator.
 */
package com.valredor.DataHandlers.edi;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.InputStream;

import org.junit.Test;

public class EdiTest {
	/**
	 * NameHandlerFile points at the example's cross-reference; a message with no entry there gets
	 * no BO name.
	 */
	static DataHandler handler(String mime) throws Exception {
		DataHandler dh = DataHandler.createHandler(null, mime, null);
		dh.setOption("NameHandlerFile", "../example/003_DataHandlers/edi-xref.txt");
		return dh;
	}

	static BusinessObjectInterface child(BusinessObjectInterface bo, String attr) throws Exception {
		return (BusinessObjectInterface) bo.getAttrValue(attr);
	}

	@Test
	public void edifactToBOAndBack() throws Exception {
		String msg = Example.message("orders.edifact");
		DataHandler dh = handler("text/edifact");
		BusinessObjectInterface bo = dh.getBO(msg, null);
		assertEquals("EDIFACT_ORDERS", bo.getName());
		assertEquals("Create", bo.getVerb());
		assertEquals("SENDER", child(child(child(bo, "Header"), "UNB"), "Sender").getAttrValue("First"));
		assertEquals("PO+123", child(bo, "BGM").getAttrValue("Number"));
		// Repeated segments such as NAD become containers indexed from zero, so index 1 is the
		// second NAD.
		assertEquals("SUPPLIER1", ((CxObjectContainerInterface) bo.getAttrValue("NAD")).getBusinessObject(1).getAttrValue("Party"));

		// the segment count is written anew, on each message of the same handler
		child(child(bo, "Trailer"), "UNT").setAttrValue("Count", "99");
		// getStringFromBO leaves off the final ' terminator, so it is added back before comparing,
		// while the stream form includes it.
		assertEquals(msg, dh.getStringFromBO(bo, null) + "'");
		// A message parsed afresh must also write back the same text.
		assertEquals(msg, dh.getStringFromBO(dh.getBO(msg, null), null) + "'");
		InputStream in = dh.getStreamFromBO(bo, null);
		assertEquals(msg, new String(in.readAllBytes()));
	}

	@Test
	public void x12ToBOAndBack() throws Exception {
		String msg = Example.message("po850.x12");
		DataHandler dh = handler("text/x12");
		BusinessObjectInterface bo = dh.getBO(msg, null);
		assertEquals("X12_850", bo.getName());
		// ISA fields keep their padding, so Sender holds the trailing spaces of its fixed-width
		// field.
		assertEquals("SENDER         ", child(child(bo, "Header"), "ISA").getAttrValue("Sender"));
		BusinessObjectInterface line = ((CxObjectContainerInterface) bo.getAttrValue("PO1")).getBusinessObject(1);
		assertEquals("XYZ", child(line, "Product").getAttrValue("Id"));
		// The SE count is kept as text, 5 here.
		assertEquals("5", child(child(bo, "Trailer"), "SE").getAttrValue("Count"));
		assertEquals(msg, dh.getStringFromBO(bo, null) + "~");
		assertEquals(msg, dh.getStringFromBO(dh.getBO(msg, null), null) + "~");

		// a sender that the cross-reference does not know
		try {
			// Changing the GS sender makes the lookup key 850.OTHER, which the error message must
			// name.
			dh.getBO(msg.replace("GS*PO*SENDER", "GS*PO*OTHER"), null);
			fail("no BO name");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("850.OTHER") > 0);
		}
	}
}
