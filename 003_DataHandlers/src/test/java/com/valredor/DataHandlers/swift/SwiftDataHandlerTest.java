/*
 * Parses the MT103 example with the text/swift handler into a BO tree of blocks, checks header and
 * body fields, then writes the tree back. The output must equal the original text once surrounding
 * whitespace is trimmed. Two more tests vary the example. One swaps a field value for one with an
 * empty part between slashes. The other replaces block 4 with hand-built fields under message type
 * 999 to reach the subfield rules of a field format.
 */
package com.valredor.DataHandlers.swift;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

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
		BusinessObjectInterface block2 = (BusinessObjectInterface) bo.getAttrValue("Block2");
		assertEquals("103", block2.getAttrValue("MsgType"));
		assertEquals("BANKDEFFXXXX", block2.getAttrValue("Receiver"));
		// Block 2 of this example carries no input time, so InputTime stays null rather than
		// empty.
		assertNull(block2.getAttrValue("InputTime"));
		BusinessObjectInterface block4 = (BusinessObjectInterface) bo.getAttrValue("Block4");
		// Indicator is a container, and index 0 is its first entry.
		BusinessObjectInterface indicator = ((CxObjectContainerInterface) block4.getAttrValue("Indicator")).getBusinessObject(0);
		assertEquals("ABCD", indicator.getAttrValue("IC"));
		// trim() drops whitespace that the writer adds around the message.
		assertEquals(msg, dh.getStringFromBO(bo, null).trim());

		BusinessObjectInterface filled = JavaConnectorUtil.createBusinessObject("Swift_MT103");
		// This overload fills a BO created beforehand, and the verb and the Block5 checksum are
		// set on it as well.
		dh.getBO(new StringReader(msg), filled, null);
		assertEquals("Create", filled.getVerb());
		assertEquals("123456789ABC", ((BusinessObjectInterface) filled.getAttrValue("Block5")).getAttrValue("Checksum"));
	}

	@Test
	public void genericFieldWithBlankIssuerCode() throws Exception {
		// The empty part between the two slashes must survive the round trip with both slashes
		// kept.
		String msg = Example.message("mt103.txt").replace("PROC/ABCD/XYZ", "STCO//QRS");
		DataHandler dh = DataHandler.createHandler(null, "text/swift", null);
		assertEquals(msg, dh.getStringFromBO(dh.getBO(msg, null), null).trim());
	}

	@Test
	public void subfieldsOfAFieldFormat() throws Exception {
		// Blocks before 4 are kept, with I103 changed to I999, and block 4 is replaced by fields
		// 20 and 21 with CRLF line ends.
		String msg = Example.message("mt103.txt").substring(0, Example.message("mt103.txt").indexOf("{4:")).replace("I103", "I999")
			+ "{4:\r\n:20:ABCDEFGHIJKLMNOPQRST\r\n:21:ONE\r\nTWO\r\n-}";
		BusinessObjectInterface bo = DataHandler.createHandler(null, "text/swift", null).getBO(msg, null);
		BusinessObjectInterface ref = (BusinessObjectInterface) ((BusinessObjectInterface) bo.getAttrValue("Block4")).getAttrValue("Ref");
		BusinessObjectInterface subfields = (BusinessObjectInterface) ((BusinessObjectInterface) ref.getAttrValue("DataField")).getAttrValue("Swift_20");
		// a fixed length of two digits
		assertEquals("ABCDEFGHIJKLMNOP", subfields.getAttrValue("Code"));
		// Rest takes what follows the 16 characters of Code.
		assertEquals("QRST", subfields.getAttrValue("Rest"));
		// a delimited subfield with no delimiter left, after one that ended at a line end
		ref = (BusinessObjectInterface) ((BusinessObjectInterface) bo.getAttrValue("Block4")).getAttrValue("Lines");
		subfields = (BusinessObjectInterface) ((BusinessObjectInterface) ref.getAttrValue("DataField")).getAttrValue("Swift_21");
		// First ends at the CRLF, and Second takes TWO up to the -} that closes the block.
		assertEquals("ONE", subfields.getAttrValue("First"));
		assertEquals("TWO", subfields.getAttrValue("Second"));
	}
}
