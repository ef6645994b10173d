/*
 * Checks the text/delimited and text/delimitedmulti handlers. Business objects are written as BO
 * name, verb and values separated by a delimiter, with child counts ahead of child records. The
 * tests round-trip the example order, escape the delimiter and the backslash, and fill a given
 * object. They also switch a handler from ~ to ||, and reject messages that end before the counted
 * children or values.
 */
package com.valredor.DataHandlers.text;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import org.junit.Test;

public class DelimitedTest {
	@Test
	public void delimitedToBOAndBack() throws Exception {
		String text = Example.message("order.dl");
		DataHandler dh = DataHandler.createHandler(null, "text/delimited", null);
		BusinessObjectInterface bo = dh.getBO(text, null);
		assertEquals("Dl_Order", bo.getName());
		assertEquals("Create", bo.getVerb());
		// The Note value ends with a backslash, which must survive the read without being taken as
		// an escape.
		assertEquals("ends\\", bo.getAttrValue("Note"));
		assertEquals("5", ((CxObjectContainerInterface) bo.getAttrValue("Line")).getBusinessObject(1).getAttrValue("Qty"));
		assertEquals("Paris", ((BusinessObjectInterface) bo.getAttrValue("Ship")).getAttrValue("City"));
		assertEquals(text, dh.getStringFromBO(bo, null));

		// escapes of the delimiter and of the escape character itself, blank and ignored values
		BusinessObjectInterface order = JavaConnectorUtil.createBusinessObject("Dl_Order");
		order.setVerb("Create");
		order.setAttrValue("Id", "a~b");
		order.setAttrValue("Note", "x\\\\y");
		String out = dh.getStringFromBO(order, null);
		// Each backslash is doubled and each ~ gets one in front: Note's two backslashes are
		// written as four, and Id a~b is written as a\~b. The two zeros stand where the multi test
		// writes 1 and a Dl_Address record for a set Ship.
		assertEquals("Dl_Order~Create~a\\~b~x\\\\\\\\y~0~0~", out);
		BusinessObjectInterface back = dh.getBO(out, null);
		assertEquals("a~b", back.getAttrValue("Id"));
		assertEquals("x\\\\y", back.getAttrValue("Note"));
		BusinessObjectInterface into = JavaConnectorUtil.createBusinessObject("Dl_Order");
		dh.getBO(out, into, null);
		assertEquals("a~b", into.getAttrValue("Id"));
		try {
			// The count 2 promises two Dl_Line records, but only one follows.
			dh.getBO("Dl_Order~Create~PO~x~2~Dl_Line~Create~A1~", null);
			fail("fewer children than counted");
		} catch (Exception e) {
		}
	}

	@Test
	public void severalCharacterDelimiter() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/delimitedmulti", null);
		BusinessObjectInterface order = JavaConnectorUtil.createBusinessObject("Dl_Order");
		order.setVerb("Create");
		order.setAttrValue("Id", "a||b");
		order.setAttrValue("Note", "c\\d");
		order.setAttrValue("Ship", JavaConnectorUtil.createBusinessObject("Dl_Address"));
		String out = dh.getStringFromBO(order, null);
		assertEquals("Dl_Order||Create||a\\||b||c\\\\d||0||1||Dl_Address||$||#||", out);
		BusinessObjectInterface back = dh.getBO(out, null);
		assertEquals("a||b", back.getAttrValue("Id"));
		assertEquals("c\\d", back.getAttrValue("Note"));
		assertNull(((BusinessObjectInterface) back.getAttrValue("Ship")).getAttrValue("City"));

		// a handler reconfigured from one delimiter character to several
		dh = DataHandler.createHandler(null, "text/delimited", null);
		String text = Example.message("order.dl");
		dh.getBO(text, null);
		// The same handler, already used with ~, must now read and write || in its place.
		dh.setOption("Delimiter", "||");
		String multi = text.replace("~", "||");
		assertEquals(multi, dh.getStringFromBO(dh.getBO(multi, null), null));
		// a last token without a delimiter after it is the end: the message is not read again from its start
		try {
			dh.getBO(multi.substring(0, multi.lastIndexOf("||Paris")), null);
			fail("no City");
		} catch (Exception e) {
		}
	}
}
