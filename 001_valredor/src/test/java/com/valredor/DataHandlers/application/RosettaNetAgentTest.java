/*
 * Runs the handler configured for application/x-rosettanet-agent over a stored multipart message.
 * It checks the business object parsed from the message, serializes that object back to MIME text
 * and parses the output again. A broken service content must produce an error business object,
 * while a broken service header must throw. Each test builds its own handler with
 * DataHandler.createHandler, which takes the handler's options from the meta-object attribute
 * application_x-rosettanet-agent.
 */
package com.valredor.DataHandlers.application;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import org.junit.Test;

public class RosettaNetAgentTest {
	/**
	 * Looks up the child object named name inside part and returns its attribute attr as a String;
	 * for example, body(serviceHeader, "ServiceHeader", "ProcessCode") reads
	 * ServiceHeader.ServiceHeader.ProcessCode, and a missing child fails with a
	 * NullPointerException.
	 */
	static String body(BusinessObjectInterface part, String name, String attr) throws Exception {
		return (String) ((BusinessObjectInterface) part.getAttrValue(name)).getAttrValue(attr);
	}

	@Test
	public void multipartToContainerAndBack() throws Exception {
		// A null className makes createHandler use the ClassName option read from the MIME type's
		// meta-object.
		DataHandler dh = DataHandler.createHandler(null, "application/x-rosettanet-agent", null);
		BusinessObjectInterface bo = dh.getBO(Example.message("rn-message.txt"), null);
		assertEquals("RNTop_PurchaseOrderRequest", bo.getName());
		assertEquals("Create", bo.getVerb());
		assertEquals("3A4", body((BusinessObjectInterface) bo.getAttrValue("ServiceHeader"), "ServiceHeader", "ProcessCode"));
		assertEquals("42", body((BusinessObjectInterface) bo.getAttrValue("Content"), "PurchaseOrderRequest", "Id"));

		String out = dh.getStringFromBO(bo, null);
		// The output is cut at "MIME-Version", so anything written before the MIME headers is not
		// compared; the assertion then fixes the header order, CRLF line ends, the boundary
		// RN-boundary and the blank line before the first part.
		String mime = out.substring(out.indexOf("MIME-Version"));
		assertTrue(mime.startsWith("MIME-Version: 1.0\r\nContent-Type: multipart/Related; boundary=\"RN-boundary\"; "
			+ "type=\"Application/x-RosettaNet-Agent\"\r\nContent-Description: A RosettaNet business message\r\n\r\n--RN-boundary\r\n"));
		assertTrue(mime, mime.endsWith("\r\n--RN-boundary--\r\n"));
		// Parsing the serialized text again must give the same Amount that the stored file
		// carries.
		assertEquals("100", body((BusinessObjectInterface) dh.getBO(out, null).getAttrValue("Content"), "PurchaseOrderRequest", "Amount"));
	}

	@Test
	public void badServiceContentGivesTheErrorBO() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "application/x-rosettanet-agent", null);
		// The changed end tag leaves Amount unclosed, so only the service content stops being
		// well-formed XML.
		String msg = Example.message("rn-message.txt").replace("<Amount>100</Amount>", "<Amount>100</Price>");
		BusinessObjectInterface bo = dh.getBO(msg, null);
		// Instead of throwing, getBO returns RN_Error with verb Create, a fixed message prefix and
		// the Preamble it had already parsed.
		assertEquals("RN_Error", bo.getName());
		assertEquals("Create", bo.getVerb());
		assertTrue((String) bo.getAttrValue("ErrorMessage"), ((String) bo.getAttrValue("ErrorMessage")).startsWith("Exception while parsing service-content"));
		assertEquals("RosettaNet", body((BusinessObjectInterface) bo.getAttrValue("Preamble"), "Preamble", "standardName"));

		try {
			// Breaking a part other than the service content must raise MalformedDataException
			// rather than produce RN_Error.
			dh.getBO(msg.replace("service-header", "other-header"), null);
			fail("a bad service header is no service content error");
		} catch (com.valredor.DataHandlers.Exceptions.MalformedDataException e) {
		}
	}
}
