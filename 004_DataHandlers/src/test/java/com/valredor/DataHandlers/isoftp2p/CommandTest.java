/*
 * Checks the text/isoftp2p handler, which only reads. A notice becomes a Cmd_Notice business
 * object with the Create verb, named first by the BOName option and then by an EDI name handler
 * that looks the name up in a cross-reference file. Messages without the expected header or notice
 * literal must fail, and writing must throw NotImplementedException.
 */
package com.valredor.DataHandlers.isoftp2p;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class CommandTest {
	@Test
	public void notificationToBO() throws Exception {
		String notice = Example.message("notice.txt");
		DataHandler dh = DataHandler.createHandler(null, "text/isoftp2p", null);
		BusinessObjectInterface bo = dh.getBO(notice, null);
		assertEquals("Cmd_Notice", bo.getName());
		assertEquals("Create", bo.getVerb());
		assertEquals("FILE1.DAT", bo.getAttrValue("File"));
		assertEquals("OK", bo.getAttrValue("Status"));

		// the BO name from a name handler instead of BOName
		File xref = new File("target/command-xref.txt");
		FileWriter w = new FileWriter(xref);
		// The row is tab-separated: its first two columns match the tid and DUNS options set
		// below, and its third is the BO name.
		w.write("notice\tSOFTP\tCmd_Notice\n");
		w.close();
		dh.setOption("BOName", "");
		dh.setOption("NameHandlerClass", "com.valredor.DataHandlers.edi.EdiNameHandler");
		dh.setOption("NameHandlerFile", xref.getPath());
		dh.setOption("tid", "notice");
		dh.setOption("DUNS", "SOFTP");
		assertEquals("120", dh.getBO(notice, null).getAttrValue("Size"));

		try {
			dh.getBO("no header here", null);
			fail("no header");
		} catch (Exception e) {
		}
		try {
			dh.getBO(notice.replace("notice ", "report "), null);
			fail("no notice literal");
		} catch (Exception e) {
			assertTrue(e.getMessage().indexOf("notice") > 0);
		}
		try {
			dh.getStringFromBO(bo, null);
			fail("no writing");
		} catch (com.valredor.DataHandlers.Exceptions.NotImplementedException e) {
		}
	}
}
