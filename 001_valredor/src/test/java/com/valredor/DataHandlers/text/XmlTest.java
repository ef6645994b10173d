/*
 * Tests the text/xml handler and its text/xmlnewline variant. It covers a round trip of a stored
 * order and the output for an empty container. It checks that the XML declaration and DOCTYPE are
 * kept as attributes and that a whole document inside CDATA is parsed as its own object. It also
 * covers elements gathered under a wrapper container, a long internal DTD subset, and entity
 * resolution through the EntityResolver and DTDPath options. An option set with setOption stays on
 * that handler for every later call.
 */
package com.valredor.DataHandlers.text;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class XmlTest {
	/**
	 * The top-level Root_Order object holds the document element under its Order attribute.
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
		String out = dh.getStringFromBO(bo, null);
		// Line ends become "\n" and outer whitespace is trimmed, so only the markup and text must
		// match.
		assertEquals(doc.trim(), out.replace("\r\n", "\n").trim());
	}

	@Test
	public void emptyListNewLinesAndNestedDocuments() throws Exception {
		DataHandler withNewLines = DataHandler.createHandler(null, "text/xmlnewline", null);
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);

		BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject("Root_Order");
		BusinessObjectInterface order = JavaConnectorUtil.createBusinessObject("Order");
		bo.setAttrValue("Order", order);
		order.setAttrValue("Id", "1");
		// An empty OrderLine container writes no Line element, so the order becomes one
		// self-closing tag carrying only its Id.
		order.setAttrValue("Line", JavaConnectorUtil.createContainer("OrderLine"));
		assertEquals("<Order Id=\"1\"/>", dh.getStringFromBO(bo, null));
		// The xmlnewline handler adds CRLF after the element, while text/xml adds nothing.
		assertEquals("<Order Id=\"1\"/>\r\n", withNewLines.getStringFromBO(bo, null));

		// The Attachment CDATA holds a second full document with its own declaration and DOCTYPE.
		String doc = "<?xml version=\"1.0\"?>\n<!DOCTYPE Order>\n<Order Id=\"2\"><Attachment><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE Inner><Inner><Text>hi</Text></Inner>]]></Attachment></Order>";
		bo = dh.getBO(doc, null);
		// DocType and XMLDeclaration are stored without their "<!" or "<?" and closing delimiters.
		assertEquals("DOCTYPE Order", bo.getAttrValue("DocType"));
		assertEquals("xml version=\"1.0\"", bo.getAttrValue("XMLDeclaration"));
		BusinessObjectInterface attachment = (BusinessObjectInterface) order(bo).getAttrValue("Attachment");
		// The CDATA text is parsed into a child object with its own DocType and Inner element.
		assertEquals("DOCTYPE Inner", attachment.getAttrValue("DocType"));
		assertEquals("hi", ((BusinessObjectInterface) attachment.getAttrValue("Inner")).getAttrValue("Text"));
		String out = dh.getStringFromBO(bo, null);
		// The nested document is written back inside CDATA with its declaration, and a second
		// parse and serialize must reproduce the same text.
		assertTrue(out, out.indexOf("<Attachment><![CDATA[<?xml") > 0);
		assertEquals(out, dh.getStringFromBO(dh.getBO(out, null), null));
	}

	@Test
	public void sequenceWrapperElements() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		// First and Second are not direct attributes of Order here; they end up together in the
		// first element of the Names container.
		BusinessObjectInterface names = ((CxObjectContainerInterface) order(dh.getBO(
			"<!DOCTYPE Order><Order Id=\"3\"><First>Ann</First><Second>Bob</Second></Order>", null)).getAttrValue("Names")).getBusinessObject(0);
		assertEquals("Ann", names.getAttrValue("First"));
		assertEquals("Bob", names.getAttrValue("Second"));
		// a container after the wrapper is not taken for one of its elements
		BusinessObjectInterface order = order(dh.getBO("<!DOCTYPE Order><Order Id=\"3\"><First>Ann</First><Second>Bob</Second>"
			+ "<Attachment><![CDATA[<!DOCTYPE Inner><Inner><Text>hi</Text></Inner>]]></Attachment></Order>", null));
		assertEquals("hi", ((BusinessObjectInterface) ((BusinessObjectInterface) order.getAttrValue("Attachment")).getAttrValue("Inner")).getAttrValue("Text"));
	}

	@Test
	public void internalSubsetPastTheFirstThousandCharacters() throws Exception {
		// The 50 declarations take 25 characters each for e0 to e9 and 26 each for e10 to e49: 250
		// + 1040 = 1290 characters, so the root element starts well past the first thousand
		// characters.
		StringBuffer subset = new StringBuffer();
		for (int i = 0; i < 50; i++)
			subset.append("<!ENTITY e" + i + " \"0123456789\">");
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		BusinessObjectInterface bo = dh.getBO("<?xml version=\"1.0\"?>\n<!DOCTYPE Order [" + subset + "]>\n<Order Id=\"4\"/>", null);
		assertEquals("4", order(bo).getAttrValue("Id"));
	}

	@Test
	public void entityResolvers() throws Exception {
		File dir = new File("target/dtd");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "order.dtd"));
		w.write("<!ENTITY co \"ACME\">");
		w.close();
		String doc = "<?xml version=\"1.0\"?>\n<!DOCTYPE Order SYSTEM \"http://nowhere.invalid/order.dtd\">\n<Order><Customer>&co;</Customer></Order>";
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		// The system identifier names an unreachable host, so the entity co can only come from the
		// order.dtd written under DTDPath.
		dh.setOption("EntityResolver", "com.valredor.DataHandlers.xml.LocalEntityResolver");
		dh.setOption("DTDPath", dir.getPath());
		BusinessObjectInterface bo = dh.getBO(doc, null);
		assertEquals("ACME", order(bo).getAttrValue("Customer"));
		// The DocType attribute keeps the SYSTEM identifier verbatim.
		assertEquals("DOCTYPE Order SYSTEM \"http://nowhere.invalid/order.dtd\"", bo.getAttrValue("DocType"));
		// no resolver named: 002's DefaultEntityResolver, an empty DTD
		dh.setOption("EntityResolver", "");
		try {
			dh.getBO(doc, null);
			fail("undeclared entity");
		} catch (Exception e) {
			// Any exception is accepted, but its message must name the entity in quotes.
			assertTrue(e.getMessage(), e.getMessage().indexOf("\"co\"") > 0);
		}
	}
}
