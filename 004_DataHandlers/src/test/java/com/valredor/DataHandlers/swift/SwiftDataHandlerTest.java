/*
 * Checks the text/swift handler. A SWIFT message is parsed into a Swift_ business object named
 * after its message type, with blocks and generic fields as child objects. Writing that object
 * gives back the exact text, as a string or as a stream. Other checks cover filling a given object
 * from a Reader, a leading block 0, the UseDefaults option, MT574 variants chosen by field 119 in
 * block 3, the BOPrefix option, blank issuer codes and subfield splitting.
 */
package com.valredor.DataHandlers.swift;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import org.junit.Test;

public class SwiftDataHandlerTest {
	@Test
	public void swiftToBOAndBack() throws Exception {
		String msg = Example.message("mt103.txt");
		DataHandler dh = DataHandler.createHandler(null, "text/swift", null);
		BusinessObjectInterface bo = dh.getBO(msg, null);
		assertEquals("Swift_MT103", bo.getName());
		assertEquals("Create", bo.getVerb());
		assertEquals("MUR1", Example.get(bo, "Block3.UserRef"));
		assertEquals("P", Example.get(bo, "BlockS.Copy"));
		BusinessObjectInterface indicator = ((CxObjectContainerInterface) Example.get(bo, "Block4.Indicator")).getBusinessObject(0);
		assertEquals("PROC", indicator.getAttrValue("Qualifier"));
		assertEquals("ABCD", indicator.getAttrValue("IC"));
		assertEquals("XYZ", indicator.getAttrValue("Data"));
		assertEquals(msg, dh.getStringFromBO(bo, null));
		// The stream form must yield the same characters; decoding as ISO-8859-1 matches how
		// Example.message reads the file.
		InputStream in = dh.getStreamFromBO(bo, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; )
			out.write(c);
		assertEquals(msg, out.toString("ISO-8859-1"));

		// the form that fills a given BO, and a text before block 1 (block 0)
		String uuid = "000000000000000000000000000000000000000000UUID";
		BusinessObjectInterface filled = JavaConnectorUtil.createBusinessObject("Swift_MT103");
		dh.getBO(new StringReader(uuid + msg), filled, null);
		assertEquals("Create", filled.getVerb());
		// Block0 holds only the last 45 characters of the text before block 1.
		assertEquals(uuid.substring(uuid.length() - 45), filled.getAttrValue("Block0"));
		assertEquals("REF123", Example.get(filled, "Block4.SenderRef.Data"));

		// UseDefaults fills unset attributes from their defaults
		((BusinessObjectInterface) bo.getAttrValue("Block2")).setAttrValue("Priority", null);
		assertTrue(dh.getStringFromBO(bo, null).startsWith("{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXX}"));
		dh.setOption("UseDefaults", "true");
		assertEquals(msg, dh.getStringFromBO(bo, null));
	}

	@Test
	public void mt574SubTypesAndPrefix() throws Exception {
		String msg = "{1:F01BANKBEBBAXXX0000000000}{2:I574BANKDEFFXXXXN}{3:{119:IRSLST}}{4:\r\n:20:R574\r\n-}";
		DataHandler dh = DataHandler.createHandler(null, "text/swift", null);
		BusinessObjectInterface bo = dh.getBO(msg, null);
		// The 119 value IRSLST in block 3 picks the subtype and becomes part of the BO name.
		assertEquals("Swift_MT574_IRSLST", bo.getName());
		assertEquals("R574", Example.get(bo, "Block4.SenderRef.Data"));
		try {
			// An unknown 119 value fails, and the error message names the message type 574.
			dh.getBO(msg.replace("IRSLST", "OTHERS"), null);
			fail("no such MT574 variant");
		} catch (Exception e) {
			assertTrue(e.getMessage().indexOf("574") > 0);
		}
		dh.setOption("BOPrefix", "Other");
		try {
			// With BOPrefix set to Other, the handler looks for Other_MT103, which has no spec.
			dh.getBO(Example.message("mt103.txt"), null);
			fail("no Other_MT103");
		} catch (CxCommon.Exceptions.BusObjSpecNameNotFoundException e) {
		}
	}

	@Test
	public void genericFieldWithBlankIssuerCode() throws Exception {
		// STCO//QRS leaves the issuer code empty; the round trip must still give the text back
		// unchanged.
		String msg = Example.message("mt103.txt").replace("PROC/ABCD/XYZ", "STCO//QRS");
		DataHandler dh = DataHandler.createHandler(null, "text/swift", null);
		assertEquals(msg, dh.getStringFromBO(dh.getBO(msg, null), null));
	}

	@Test
	public void subfieldsOfAFieldFormat() throws Exception {
		String msg = "{1:F01BANKBEBBAXXX0000000000}{2:I999BANKDEFFXXXXN}{4:\r\n:20:12345ABC\r\n:21:ONE\r\nTWO\r\n-}";
		BusinessObjectInterface bo = DataHandler.createHandler(null, "text/swift", null).getBO(msg, null);
		// an optional numeric subfield
		assertEquals("12345", Example.get(bo, "Block4.Ref.DataField.Swift_20.Number"));
		assertEquals("ABC", Example.get(bo, "Block4.Ref.DataField.Swift_20.Rest"));
		// a delimited subfield with no delimiter left, after one that ended at a line end
		assertEquals("ONE", Example.get(bo, "Block4.Lines.DataField.Swift_21.First"));
		assertEquals("TWO", Example.get(bo, "Block4.Lines.DataField.Swift_21.Second"));
	}
}
