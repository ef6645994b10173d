/*
 * Tests the XML handler configured as text/xml and as text/top. It covers the round trip of ORDER
 * through both a string and a stream, and naming from the DOCTYPE and BOPrefix. It also covers
 * undefined attributes and elements with their Ignore options, escaping and new lines, namespaces
 * and schemaLocation, and BiDi transformation. The last test checks entity resolvers with DTD
 * validation. Options set after createHandler affect later calls on that handler. BiDi.Metadata is
 * set only while a handler is created.
 */
package com.valredor.DataHandlers.text;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Test;

public class XmlTest {
	/**
	 * A declaration, a DOCTYPE naming Order, an escaped ampersand and three repeated Line
	 * elements, each with an attribute and a child.
	 */
	static final String ORDER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE Order>\n"
		+ "<Order Id=\"PO-1\"><Customer>A &amp; B</Customer><Line sku=\"A1\"><Qty>2</Qty></Line>"
		+ "<Line sku=\"B2\"><Qty>5</Qty></Line><Line sku=\"C3\"><Qty>1</Qty></Line></Order>";

	static BusinessObjectInterface order(BusinessObjectInterface root) throws Exception {
		return (BusinessObjectInterface) root.getAttrValue("Order");
	}

	@Test
	public void xmlToBOAndBack() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		BusinessObjectInterface bo = dh.getBO(ORDER, null);
		assertEquals("Root_Order", bo.getName());
		// The DOCTYPE is stored without its "<!" and ">" delimiters.
		assertEquals("DOCTYPE Order", bo.getAttrValue("DocType"));
		BusinessObjectInterface order = order(bo);
		assertEquals("PO-1", order.getAttrValue("Id"));
		// The character reference &amp; is decoded to "&" on input.
		assertEquals("A & B", order.getAttrValue("Customer"));
		CxObjectContainerInterface lines = (CxObjectContainerInterface) order.getAttrValue("Line");
		assertEquals(3, lines.getObjectCount());
		assertEquals("5", lines.getBusinessObject(1).getAttrValue("Qty"));

		String xml = dh.getStringFromBO(bo, null);
		// The comparison starts at "<Order", so the declaration and DOCTYPE may be written
		// differently; the element part must match exactly, including & escaped again as &amp;.
		assertEquals(ORDER.substring(ORDER.indexOf("<Order")), xml.substring(xml.indexOf("<Order")));
		// The stream's bytes, read one at a time until -1 and decoded as UTF-8, must equal the
		// string output.
		InputStream in = dh.getStreamFromBO(bo, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; )
			out.write(c);
		assertEquals(xml, out.toString("UTF-8"));
	}

	@Test
	public void nameFromNameHandlerAndBOPrefix() throws Exception {
		// The prefix "Other" turns the DOCTYPE name Order into Other_Order, a type the repository
		// lacks, so the exception names it.
		DataHandler dh = DataHandler.createHandler(null, "text/xml", "Other");
		try {
			dh.getBO(ORDER, null);
			fail("no Other_Order in the repository");
		} catch (CxCommon.Exceptions.BusObjSpecNameNotFoundException e) {
			assertTrue(e.getMessage().indexOf("Other_Order") >= 0);
		}
		try {
			// With no DOCTYPE and no NameHandlerClass in the text/xml options, no name can be
			// found.
			DataHandler.createHandler(null, "text/xml", null).getBO("<Order/>", null);
			fail("no DOCTYPE, no name handler");
		} catch (com.valredor.DataHandlers.Exceptions.MalformedDataException e) {
		}
	}

	@Test
	public void xmlAttributeNamedAfterABOAttributeLeavesObjectEventId() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/top", null);
		// Ref is an attribute of Order and is set, while Unknown is dropped without error and
		// ObjectEventId stays null.
		BusinessObjectInterface order = order(dh.getBO("<Order Id=\"1\" Ref=\"PO\" Unknown=\"x\"/>", null));
		assertEquals("PO", order.getAttrValue("Ref"));
		assertNull(order.getAttrValue("ObjectEventId"));
		// Turning IgnoreUndefinedAttributes off makes the same Unknown attribute fatal.
		dh.setOption("IgnoreUndefinedAttributes", "false");
		try {
			dh.getBO("<Order Id=\"1\" Unknown=\"x\"/>", null);
			fail("undefined attribute");
		} catch (Exception e) {
		}
	}

	@Test
	public void undefinedElements() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/top", null);
		// Extra is not part of Order, so parsing fails unless it is ignored, and the message must
		// name Extra.
		String doc = "<Order><Extra><Qty>9</Qty></Extra><Customer>C</Customer></Order>";
		try {
			dh.getBO(doc, null);
			fail("undefined element");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("Extra") >= 0);
		}
		dh.setOption("IgnoreUndefinedElements", "true");
		// Once the option is on, the whole Extra subtree, Qty included, is skipped and Customer is
		// still read.
		assertEquals("C", order(dh.getBO(doc, null)).getAttrValue("Customer"));
		// an ignored element holding one of its own name
		assertEquals("C", order(dh.getBO("<Order><Extra><Extra/><Qty>9</Qty></Extra><Customer>C</Customer></Order>", null)).getAttrValue("Customer"));
	}

	@Test
	public void escapingAndNewLines() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/top", null);
		BusinessObjectInterface bo = dh.getBO("<Order><Customer>x&lt;y</Customer></Order>", null);
		// &lt; is decoded on input and escaped again on output by default.
		assertTrue(dh.getStringFromBO(bo, null).endsWith("<Order><Customer>x&lt;y</Customer></Order>"));
		// A fresh handler keeps the option changes below from reaching the earlier one.
		dh = DataHandler.createHandler(null, "text/top", null);
		// With escaping off, "<" is written raw; UseNewLine puts line.separator after each tag and
		// after the text, giving "<Order>", "<Customer>", "x<y", "</Customer>" and "</Order>" each
		// followed by a line separator.
		dh.setOption("DefaultEscapeBehavior", "false");
		dh.setOption("UseNewLine", "true");
		String nl = System.getProperty("line.separator");
		assertTrue(dh.getStringFromBO(bo, null).endsWith("<Order>" + nl + "<Customer>" + nl + "x<y" + nl + "</Customer>" + nl + "</Order>" + nl));
	}

	@Test
	public void namespacesAndSchemaLocation() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/top", null);
		String doc = "<p:Doc xmlns:p=\"urn:test:doc\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xsi:schemaLocation=\"urn:test:doc doc.xsd\"><p:Title>T</p:Title></p:Doc>";
		BusinessObjectInterface bo = dh.getBO(doc, null);
		BusinessObjectInterface d = (BusinessObjectInterface) bo.getAttrValue("Doc");
		assertEquals("T", d.getAttrValue("Title"));
		// xsi:schemaLocation is stored in the unprefixed schemaLocation attribute.
		assertEquals("urn:test:doc doc.xsd", d.getAttrValue("schemaLocation"));
		String out = dh.getStringFromBO(bo, null);
		assertTrue(out, out.indexOf("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"") > 0);
		// Elements are written with the generated prefix ns0, not the input's p.
		assertTrue(out, out.indexOf("<ns0:Title") > 0);

		assertTrue(out, out.indexOf("xmlns:ns0=\"urn:test:doc\"") > 0);

		// a document with an xsi namespace attribute first does not leave its mark on the next one
		BusinessObjectInterface second = (BusinessObjectInterface) bo.clone();
		// Setting the xsi attribute must still give one xmlns:xsi declaration; split with limit -1
		// keeps empty pieces, so pieces minus one counts the occurrences.
		d.setAttrValue("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		out = dh.getStringFromBO(bo, null);
		assertEquals(out, 1, out.split("xmlns:xsi=", -1).length - 1);
		String next = dh.getStringFromBO(second, null);
		// The clone without xsi must still declare xmlns:xsi, so nothing from the previous call is
		// carried over.
		assertTrue(next, next.indexOf("xmlns:xsi=") > 0);

		// the namespaces declared on one element, its attributes' included, are declared again on its sibling
		BusinessObjectInterface list = JavaConnectorUtil.createBusinessObject("NsList");
		for (int i = 0; i < 2; i++) {
			BusinessObjectInterface item = JavaConnectorUtil.createBusinessObject("NsItem");
			item.setAttrValue("code", "c" + i);
			list.setAttrValue("Item", item);
		}
		out = DataHandler.createHandler(null, "text/xml", null).getStringFromBO(list, null);
		// Counting as above, the two items' output must hold exactly 4 xmlns: declarations.
		assertEquals(out, 4, out.split("xmlns:", -1).length - 1);
	}

	@Test
	public void bidiMetadataTransformsEachRepeatedElementOnce() throws Exception {
		// The property is cleared in finally so that no other handler created later sees it.
		System.setProperty("BiDi.Metadata", "VRYNN");
		DataHandler dh;
		try {
			dh = DataHandler.createHandler(null, "text/top", null);
		} finally {
			System.clearProperty("BiDi.Metadata");
		}
		// ORDER is parsed with plain text/xml and serialized with the BiDi handler.
		BusinessObjectInterface bo = DataHandler.createHandler(null, "text/xml", null).getBO(ORDER, null);
		String out = dh.getStringFromBO(bo, null);
		// Line, sku and Qty come out as eniL, uks and ytQ; the adjacent first and second Line show
		// that no repeated element is transformed twice or left as it was.
		assertTrue(out, out.indexOf("<eniL uks=\"A1\"><ytQ>2</ytQ></eniL><eniL uks=\"B2\">") > 0);
		assertTrue(out, out.indexOf("<eniL uks=\"C3\">") > 0);
		BusinessObjectInterface back = JavaConnectorUtil.createBusinessObject("Root_Order");
		// Parsing the transformed text from "<redrO" on with the same handler turns the names
		// back, so the second Line's Sku is B2.
		dh.getBO(out.substring(out.indexOf("<redrO")), back, null);
		assertEquals("B2", ((CxObjectContainerInterface) order(back).getAttrValue("Line")).getBusinessObject(1).getAttrValue("Sku"));
	}

	@Test
	public void entityResolversAndValidation() throws Exception {
		File dir = new File("target/dtd");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "order.dtd"));
		// The DTD allows exactly one Customer in Order, an optional Id and the entity co.
		w.write("<!ELEMENT Order (Customer)><!ATTLIST Order Id CDATA #IMPLIED><!ELEMENT Customer (#PCDATA)><!ENTITY co \"ACME\">");
		w.close();
		String doc = "<?xml version=\"1.0\"?>\n<!DOCTYPE Order SYSTEM \"http://nowhere.invalid/order.dtd\">\n<Order><Customer>&co;</Customer></Order>";

		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		dh.setOption("EntityResolver", "com.valredor.DataHandlers.xml.LocalEntityResolver");
		dh.setOption("DTDPath", dir.getPath());
		assertEquals("ACME", order(dh.getBO(doc, null)).getAttrValue("Customer"));

		dh.setOption("EntityResolver", "com.valredor.DataHandlers.xml.URIEntityResolver");
		// URIEntityResolver loads the system identifier itself, so the DTD's file: URI replaces
		// the unreachable one.
		String fileDoc = doc.replace("http://nowhere.invalid/order.dtd", new File(dir, "order.dtd").toURI().toString());
		assertEquals("ACME", order(dh.getBO(fileDoc, null)).getAttrValue("Customer"));

		// the default resolver gives an empty DTD: the entity is not declared
		dh.setOption("EntityResolver", "com.valredor.DataHandlers.xml.DefaultEntityResolver");
		// With an empty DTD the entity is undeclared; the parse still returns, and Customer must
		// not be ACME.
		assertNotEquals("ACME", order(dh.getBO(doc, null)).getAttrValue("Customer"));

		// a document that breaks its DTD fails validation unless non-fatal errors are let through
		dh.setOption("EntityResolver", "com.valredor.DataHandlers.xml.LocalEntityResolver");
		dh.setOption("Validation", "true");
		// Two Customer elements break the content model (Customer).
		String invalid = doc.replace("<Customer>&co;</Customer>", "<Customer>x</Customer><Customer>y</Customer>");
		try {
			dh.getBO(invalid, null);
			fail("invalid document");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("Parser Error") >= 0);
		}
		// Letting non-fatal errors through and ignoring undefined elements lets the parse finish;
		// y, the later Customer, is the value kept.
		dh.setOption("FailOnNonFatalParseError", "false");
		dh.setOption("IgnoreUndefinedElements", "true");
		assertEquals("y", order(dh.getBO(invalid, null)).getAttrValue("Customer"));
	}
}
