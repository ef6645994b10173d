/*
 * Checks how the text/xml handler names the BO of a COMMAND message from the element inside
 * COMMAND. The name goes through a name config file, and the plain element name is used when the
 * NameHandlerConfigFile option is empty or points to a file that does not exist. Data without a
 * COMMAND root is rejected.
 */
package com.valredor.DataHandlers;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class CustomNameHandlerTest {
	/**
	 * The space before `>` and the closing tag on its own line check that the name is found
	 * regardless of layout.
	 */
	static final String COMMAND = "<?xml version=\"1.0\"?>\n<COMMAND>\n<Lookup_Company Id=\"7\" >\n</Lookup_Company>\n</COMMAND>\n";

	static String name(DataHandler dh, String data) throws Exception {
		// getBOName takes a BufferedReader, so the string is wrapped twice.
		return dh.getBOName(new BufferedReader(new StringReader(data)));
	}

	@Test
	public void nameFromTheCommandAndTheConfigFile() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		BusinessObjectInterface bo = dh.getBO(COMMAND, null);
		assertEquals("Cmd_Company", bo.getName());
		BusinessObjectInterface company = (BusinessObjectInterface) ((BusinessObjectInterface) bo.getAttrValue("COMMAND")).getAttrValue("Lookup");
		assertEquals("7", company.getAttrValue("Id"));

		assertEquals("Cmd_Company", name(dh, "<COMMAND><Lookup_Company Id=\"7\"/></COMMAND>"));
		// Lookup_Order has no mapping and keeps its own name after "Cmd_", while Lookup_Company
		// maps to "Cmd_Company".
		assertEquals("Cmd_Lookup_Order", name(dh, "<COMMAND><Lookup_Order Id=\"7\"/></COMMAND>"));
		dh.setOption("NameHandlerConfigFile", "");
		assertEquals("Cmd_Lookup_Company", name(dh, COMMAND));
		dh.setOption("NameHandlerConfigFile", "target/missing.txt");
		assertEquals("Cmd_Lookup_Company", name(dh, COMMAND));
		// A root other than COMMAND must raise MalformedDataException; returning any name fails
		// the test.
		try {
			name(dh, "<OTHER/>");
			fail("no COMMAND");
		} catch (MalformedDataException e) {
		}
	}
}
