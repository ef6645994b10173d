/*
 * Checks the three name handlers that the XML data handler can load. Each test builds a text/xml
 * handler through handler() and points its NameHandlerClass option at one handler class. It then
 * either asks getBOName for a name from a reader or parses a whole document with getBO. Expected
 * names join a prefix and a name with an underscore. The prefix is Root when no BOPrefix option is
 * set. A document that cannot be named is expected to throw MalformedDataException.
 */
package com.valredor.DataHandlers.xml;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class NameHandlerTest {
	/**
	 * Builds a fresh handler for each test, so options set in one test never reach another. The
	 * class name is appended to this package, so nameHandler must be a simple class name.
	 */
	static DataHandler handler(String nameHandler) throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/xml", null);
		dh.setOption("NameHandlerClass", "com.valredor.DataHandlers.xml." + nameHandler);
		return dh;
	}

	/**
	 * Both casts assume the parse produced a root BO whose Order attribute is a BO holding
	 * Customer as a String.
	 */
	static String customer(BusinessObjectInterface bo) throws Exception {
		return (String) ((BusinessObjectInterface) bo.getAttrValue("Order")).getAttrValue("Customer");
	}

	@Test
	public void topElementNameHandler() throws Exception {
		DataHandler dh = handler("TopElementNameHandler");
		// The declaration, the comment and the ns prefix must all be passed over, so the name
		// comes from the local name Order.
		String doc = "<?xml version=\"1.0\"?><!-- an order --><ns:Order xmlns:ns=\"urn:o\"><Customer>C</Customer></ns:Order>";
		assertEquals("Root_Order", dh.getBOName(new BufferedReader(new StringReader(doc))));
		// An empty-element root alone is enough to give a name.
		assertEquals("Root_Order", dh.getBOName(new BufferedReader(new StringReader("<Order/>"))));
		assertEquals("C", customer(dh.getBO("<Order><Customer>C</Customer></Order>", null)));
		try {
			// Text with no element at all cannot be named.
			dh.getBOName(new BufferedReader(new StringReader("no markup")));
			fail("no root element");
		} catch (MalformedDataException e) {
		}
	}

	@Test
	public void bizTalkNameHandler() throws Exception {
		DataHandler dh = handler("BizTalkNameHandler");
		dh.setOption("BOPrefix", "Biz");
		// The element inside Body gives the name even across line breaks and with attributes, and
		// BOPrefix replaces Root.
		assertEquals("Biz_Order", dh.getBOName(new BufferedReader(new StringReader("<Envelope>\n<Body>\n<Order Id=\"1\">\n</Order></Body></Envelope>"))));
		// no Body: the name comes from the DOCTYPE, and the parse still sees the whole stream
		dh.setOption("BOPrefix", "Root");
		String doc = "<!DOCTYPE Order>\n<Order>\n<Customer>C</Customer>\n</Order>";
		assertEquals("C", customer(dh.getBO(doc, null)));
	}

	@Test
	public void patternMatchNameHandler() throws Exception {
		DataHandler dh = handler("PatternMatchNameHandler");
		String doc = "<Order kind=\"Order\" other=\"x\"><Customer>C</Customer></Order>";
		// value() of the kind attribute yields Order, so the parse lands in the BO shape that
		// customer() reads.
		dh.setOption("NamePattern", "Order::Attr[kind].value()");
		assertEquals("C", customer(dh.getBO(doc, null)));
		// Attributes are counted from zero, so index 1 is other, and name() yields its name.
		dh.setOption("NamePattern", "Order::Attr[1].name()");
		assertEquals("Root_other", dh.getBOName(new BufferedReader(new StringReader(doc))));
		// value() of an element yields its text, C.
		dh.setOption("NamePattern", "Customer.value()");
		assertEquals("Root_C", dh.getBOName(new BufferedReader(new StringReader(doc))));
		// The entity is decoded before the name is built, so A&amp;B becomes A&B.
		assertEquals("Root_A&B", dh.getBOName(new BufferedReader(new StringReader("<Order><Customer>A&amp;B</Customer></Order>"))));
		// The pattern / resolves to the root element, whose name is Order.
		dh.setOption("NamePattern", "/.name()");
		assertEquals("Root_Order", dh.getBOName(new BufferedReader(new StringReader(doc))));
		// size() is neither name() nor value(), so name lookup rejects it.
		dh.setOption("NamePattern", "Order.size()");
		try {
			dh.getBOName(new BufferedReader(new StringReader(doc)));
			fail("not a name or value pattern");
		} catch (MalformedDataException e) {
		}
		dh.setOption("NamePattern", "Missing.name()");
		try {
			dh.getBOName(new BufferedReader(new StringReader(doc)));
			fail("no match");
		} catch (MalformedDataException e) {
			// The check indexOf > 0 also requires that the phrase not start the message.
			assertTrue(e.getMessage().indexOf("not found") > 0);
		}
	}
}
