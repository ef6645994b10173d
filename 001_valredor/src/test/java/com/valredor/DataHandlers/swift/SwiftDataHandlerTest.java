/*
 * Checks the text/swift handler on a stored MT103 message. Parsing gives Swift_MT103, with the
 * blocks as child objects and the field values as their attributes. Serializing must return the
 * input unchanged, including for a generic field whose issuer code is empty. A last test checks
 * that AppTextCache retrievers can resolve a type that contains itself and that they build entries
 * of the AttributeInfo class they are given.
 */
package com.valredor.DataHandlers.swift;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;
import com.valredor.DataHandlers.swift.AppTextCache.ASIRetriever;

import org.junit.Test;

public class SwiftDataHandlerTest {
	@Test
	public void swiftToBOAndBack() throws Exception {
		String msg = Example.message("mt103.txt");
		DataHandler dh = DataHandler.createHandler(null, "text/swift", null);
		BusinessObjectInterface bo = dh.getBO(msg, null);
		assertEquals("Swift_MT103", bo.getName());
		assertEquals("Create", bo.getVerb());
		assertEquals("103", ((BusinessObjectInterface) bo.getAttrValue("Block2")).getAttrValue("MsgType"));
		BusinessObjectInterface block4 = (BusinessObjectInterface) bo.getAttrValue("Block4");
		assertEquals("CRED", ((BusinessObjectInterface) block4.getAttrValue("BankOp")).getAttrValue("Data"));
		// A field that spans lines keeps the CRLF between its lines in Data.
		assertEquals("LINE ONE\r\nLINE TWO", ((BusinessObjectInterface) block4.getAttrValue("Remittance")).getAttrValue("Data"));
		// The generic field "PROC/ABCD/XYZ" is split on '/' into Qualifier PROC, IC ABCD and Data
		// XYZ, held by the first element of the Indicator container.
		BusinessObjectInterface indicator = ((CxObjectContainerInterface) block4.getAttrValue("Indicator")).getBusinessObject(0);
		assertEquals("PROC", indicator.getAttrValue("Qualifier"));
		assertEquals("ABCD", indicator.getAttrValue("IC"));
		assertEquals("XYZ", indicator.getAttrValue("Data"));
		assertEquals("123456789ABC", ((BusinessObjectInterface) bo.getAttrValue("Block5")).getAttrValue("Checksum"));
		// The comparison is exact, so any change in field order or line ends on output fails here.
		assertEquals(msg, dh.getStringFromBO(bo, null));
	}

	@Test
	public void genericFieldWithBlankIssuerCode() throws Exception {
		// "STCO//QRS" leaves the issuer code part empty; the test requires only that the text
		// survives a parse and a serialize unchanged.
		String msg = Example.message("mt103.txt").replace("PROC/ABCD/XYZ", "STCO//QRS");
		DataHandler dh = DataHandler.createHandler(null, "text/swift", null);
		assertEquals(msg, dh.getStringFromBO(dh.getBO(msg, null), null));
	}

	/**
	 * getRetriever with null arguments must still give a complete description of Swift_Chain; with
	 * ATTRIBUTE_INFO_CLASS, the two-argument retrieve must return an AttrMatchRule.
	 */
	@Test
	public void appTextCache() throws Exception {
		// a type whose child is of its own type
		assertTrue(ASIRetriever.getRetriever(null, null).retrieve("Swift_Chain").isComplete());
		// each retriever builds with its own AttributeInfo class
		assertTrue(ASIRetriever.getRetriever(null, SwiftDataHandler.ATTRIBUTE_INFO_CLASS).retrieve("Swift_Chain", 0) instanceof AttrMatchRule);
	}
}
