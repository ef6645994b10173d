/*
 * Checks the message/disposition-notification handler on a plain MDN and on one wrapped in HTTP,
 * and checks how RFC822Parser unfolds header fields. Both inputs must give the same MDN_Notice
 * fields.
 */
package com.valredor.DataHandlers.message;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;
import com.valredor.DataHandlers.utils.RFC822Parser;

import java.util.HashMap;

import org.junit.Test;

public class DispositionNotificationTest {
	static void assertMdn(BusinessObjectInterface bo) throws Exception {
		assertEquals("MDN_Notice", bo.getName());
		assertEquals("Create", bo.getVerb());
		assertEquals("rfc822; partner@example.com", bo.getAttrValue("FinalRecipient"));
		assertEquals("automatic-action/MDN-sent-automatically; processed", bo.getAttrValue("Disposition"));
	}

	@Test
	public void plainAndHttpMdnToBO() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "message/disposition-notification", null);
		assertMdn(dh.getBO(Example.message("mdn.txt"), null));
		String http = Example.message("mdn-http.txt");
		assertMdn(dh.getBO(http, null));
		// Header names are matched without regard to case.
		assertMdn(dh.getBO(http.replace("Content-Type:", "content-type:"), null));
		try {
			dh.getBO(http.replace("message/disposition-notification", "text/other"), null);
			fail("no MDN part");
		} catch (com.valredor.DataHandlers.Exceptions.MalformedDataException e) {
		}
	}

	@Test
	public void headerFields() throws Exception {
		// The CR and the LF each become a space and the fold's own leading space stays, so the
		// value has three spaces between a and folded.
		HashMap fields = RFC822Parser.parseHeaderFields("Subject: a\r\n folded\r\nContent-Length: 9".toCharArray());
		assertEquals("a   folded", fields.get("Subject"));
		try {
			// A field name with nothing after the colon is rejected.
			RFC822Parser.parseHeaderFields("Bad:\r\n".toCharArray());
			fail("empty value");
		} catch (com.valredor.DataHandlers.Exceptions.MalformedDataException e) {
		}
	}
}
