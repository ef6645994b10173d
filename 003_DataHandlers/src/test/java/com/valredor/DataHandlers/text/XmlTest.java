/*
 * Tests the XML data handler under the mime types text/xml, text/xmlnewline and text/xmlpattern.
 * It covers parsing into a root BO named Root_ plus the top element, and writing back. It also
 * covers empty containers, the prolog and whole documents nested in CDATA. The rest checks naming
 * by pattern, very long text, and skipping elements when IgnoreUndefinedElements is set.
 */
package com.valredor.DataHandlers.text;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class XmlTest {
	/**
	 * Documents here parse into a root BO whose Order attribute holds the top element's content.
	 */
	static BusinessObjectInterface order(BusinessObjectInterface root) throws Exception {
		return (BusinessObjectInterface) root.getAttrValue("Order");
	}

	@Test
	public void xmlToBOAndBack() throws Exception {
		String doc = Example.message("order.xml");
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		BusinessObjectInterface bo = dh.getBO(doc, null);
		assertEquals("Root_Order", bo.getName());
		assertEquals("ACME & Sons", order(bo).getAttrValue("Customer"));
		assertEquals("B2", ((CxObjectContainerInterface) order(bo).getAttrValue("Line")).getBusinessObject(1).getAttrValue("sku"));
		// CRLF from the writer becomes LF before comparing, and trim drops whitespace at either
		// end.
		assertEquals(doc.trim(), dh.getStringFromBO(bo, null).replace("\r\n", "\n").trim());
	}

	@Test
	public void emptyListNewLinesAndNestedDocuments() throws Exception {
		DataHandler withNewLines = DataHandler.createHandler(null, "text/xmlnewline", null);
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject("Root_Order");
		BusinessObjectInterface order = JavaConnectorUtil.createBusinessObject("Order");
		bo.setAttrValue("Order", order);
		order.setAttrValue("Id", "1");
		order.setAttrValue("Line", JavaConnectorUtil.createContainer("OrderLine"));
		// The empty container leaves Order with no child elements, so it collapses to an empty
		// element with Id written as an attribute.
		assertEquals("<Order Id=\"1\"/>", dh.getStringFromBO(bo, null));
		// The xmlnewline type ends the same output with CRLF.
		assertTrue(withNewLines.getStringFromBO(bo, null).endsWith("/>\r\n"));

		// The CDATA section holds a whole document with its own declaration and DOCTYPE, which is
		// parsed into the Attachment BO.
		String doc = "<?xml version=\"1.0\"?>\n<!DOCTYPE Order>\n<Order Id=\"2\"><Attachment><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE Inner><Inner><Text>hi</Text></Inner>]]></Attachment></Order>";
		bo = dh.getBO(doc, null);
		// The prolog is kept as the text between the markup delimiters, DOCTYPE Order and the
		// declaration without <? and ?>.
		assertEquals("DOCTYPE Order", bo.getAttrValue("DocType"));
		assertEquals("xml version=\"1.0\"", bo.getAttrValue("XMLDeclaration"));
		BusinessObjectInterface attachment = (BusinessObjectInterface) order(bo).getAttrValue("Attachment");
		assertEquals("DOCTYPE Inner", attachment.getAttrValue("DocType"));
		assertEquals("hi", ((BusinessObjectInterface) attachment.getAttrValue("Inner")).getAttrValue("Text"));
		String out = dh.getStringFromBO(bo, null);
		// The nested document is written back inside CDATA, and a second round trip must give the
		// same text.
		assertTrue(out, out.indexOf("<Attachment><![CDATA[<?xml") > 0);
		assertEquals(out, dh.getStringFromBO(dh.getBO(out, null), null));
	}

	@Test
	public void patternMatchNameHandler() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/xmlpattern", null);
		String doc = "<Order kind=\"Order\" Id=\"9\"><Customer>C</Customer></Order>";
		// Under the default settings of text/xmlpattern, this document parses to a root holding
		// Order with Id 9.
		assertEquals("9", order(dh.getBO(doc, null)).getAttrValue("Id"));
		// Attr[0] is the first attribute, kind.
		dh.setOption("NamePattern", "Order::Attr[0].name()");
		assertEquals("Root_kind", dh.getBOName(new java.io.BufferedReader(new java.io.StringReader(doc))));
		try {
			// Removing kind is expected to make getBO fail; only some exception is required.
			dh.getBO(doc.replace("kind=\"Order\" ", ""), null);
			fail("no kind attribute");
		} catch (Exception e) {
		}
	}

	@Test
	public void longDocumentsAndIgnoredElements() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		StringBuffer customer = new StringBuffer();
		// A Customer value of 10,000 characters, 1000 copies of ten digits, reaches far beyond the
		// start of the stream.
		for (int i = 0; i < 1000; i++)
			customer.append("0123456789");
		// no XML declaration: the prolog is looked for in the first characters only
		BusinessObjectInterface bo = dh.getBO(new BufferedReader(new StringReader("<!DOCTYPE Order>\n<Order><Customer>" + customer + "</Customer></Order>")), null);
		assertEquals(customer.toString(), order(bo).getAttrValue("Customer"));
		// an ignored element holding one of its own name
		dh.setOption("IgnoreUndefinedElements", "true");
		// The outer Extra, with the Extra and Qty inside it, is skipped as one unit, and Customer
		// after it is still read.
		bo = dh.getBO("<!DOCTYPE Order>\n<Order><Extra><Extra/><Qty>9</Qty></Extra><Customer>C</Customer></Order>", null);
		assertEquals("C", order(bo).getAttrValue("Customer"));
		// a parse that fails inside an ignored element leaves nothing to the next one
		try {
			// Extra is closed while Qty is still open, so the parse fails inside the skipped
			// element.
			dh.getBO("<!DOCTYPE Order>\n<Order><Extra><Qty>9</Extra>", null);
			fail("not well-formed");
		} catch (Exception e) {
		}
		// A separate handler must then parse normally, so no state from the failed skip is shared
		// between handlers.
		bo = DataHandler.createHandler(null, "text/xml", null).getBO("<!DOCTYPE Order>\n<Order><Customer>C</Customer></Order>", null);
		assertEquals("C", order(bo).getAttrValue("Customer"));
	}
}
