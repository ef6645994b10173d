/*
 * Tests the name handlers that DataHandler.getBOName creates from the NameHandlerClass option and
 * links to the data handler through setDataHandler. BizTalkNameHandler takes the name from the
 * element inside Body and falls back to the DOCTYPE. PatternMatchNameHandler follows the
 * NamePattern option. EdiNameHandler looks up a cross-reference file using the tid, VERSION and
 * DUNS options. handler() sets only the class, and each test adds the options its name handler
 * reads.
 */
package com.valredor.DataHandlers.xml;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.Test;

public class NameHandlerTest {
	static DataHandler handler(String nameHandler) throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		dh.setOption("NameHandlerClass", nameHandler);
		return dh;
	}

	/**
	 * Wraps the text in a BufferedReader and returns getBOName's answer, which is null when
	 * NameHandlerClass is empty.
	 */
	static String name(DataHandler dh, String doc) throws Exception {
		return dh.getBOName(new BufferedReader(new StringReader(doc)));
	}

	@Test
	public void bizTalkNameHandler() throws Exception {
		DataHandler dh = handler("com.valredor.DataHandlers.xml.BizTalkNameHandler");
		// Both inputs must give Root_PO even though the line breaks and the place of the Id value
		// differ between them.
		assertEquals("Root_PO", name(dh, "<Envelope><Body><PO>\n<Id>1</Id></PO></Body></Envelope>"));
		assertEquals("Root_PO", name(dh, "<Envelope><Body>\n<PO Id=\"1\">\n</PO></Body></Envelope>"));
		// no Body: the name comes from the DOCTYPE, and the parse still sees the whole stream
		BusinessObjectInterface bo = dh.getBO("<!DOCTYPE Order>\n<Order>\n<Customer>C</Customer>\n</Order>", null);
		assertEquals("C", ((BusinessObjectInterface) bo.getAttrValue("Order")).getAttrValue("Customer"));
	}

	@Test
	public void patternMatchNameHandler() throws Exception {
		DataHandler dh = handler("com.valredor.DataHandlers.xml.PatternMatchNameHandler");
		String doc = "<Order kind=\"Order\"><Customer>C</Customer></Order>";
		// The pattern reads Order's kind attribute, whose value "Order" chooses the type, and the
		// parse then fills Order.Customer.
		dh.setOption("NamePattern", "Order::Attr[kind].value()");
		BusinessObjectInterface bo = dh.getBO(doc, null);
		assertEquals("C", ((BusinessObjectInterface) bo.getAttrValue("Order")).getAttrValue("Customer"));
		dh.setOption("NamePattern", "Customer.value()");
		// The text C of Customer gives the name Root_C.
		assertEquals("Root_C", name(dh, doc));
		// A pattern that matches nothing must raise MalformedDataException.
		dh.setOption("NamePattern", "Missing.name()");
		try {
			name(dh, doc);
			fail("no match");
		} catch (MalformedDataException e) {
		}
	}

	@Test
	public void ediNameHandler() throws Exception {
		File xref = new File("target/edi-xref.txt");
		FileWriter w = new FileWriter(xref);
		// The tab-separated file starts with a '#' header line, then holds one three-field entry
		// (transaction, DUNS, BO) and one four-field entry that adds a version.
		w.write("# transaction\tDUNS\tBO\n850\t123456789\tX12_850_PurchaseOrder\n850\t004010\t987654321\tX12_850_V4010\n");
		w.close();
		DataHandler dh = handler("com.valredor.DataHandlers.edi.EdiNameHandler");
		dh.setOption("NameHandlerFile", xref.getPath());
		dh.setOption("tid", "850");
		dh.setOption("DUNS", "123456789");
		// The text is empty, so the name comes only from the options and the file.
		assertEquals("X12_850_PurchaseOrder", name(dh, ""));
		dh.setOption("DUNS", "987654321");
		dh.setOption("VERSION", "004010");
		// With VERSION set, the four-field entry for DUNS 987654321 applies.
		assertEquals("X12_850_V4010", name(dh, ""));
		dh.setOption("tid", "810");
		try {
			name(dh, "");
			fail("no such key");
		} catch (MalformedDataException e) {
			// The message shows the key that was tried, joined with dots as tid, version and DUNS:
			// 810.004010.987654321.
			assertTrue(e.getMessage().indexOf("810.004010.987654321") > 0);
		}
	}
}
