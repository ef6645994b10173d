/*
 * Parses the fixed-width order example, where dots pad each cell, and writes it back unchanged. It
 * then checks cells that hold only padding and filling a BO given in advance. Last, it checks the
 * Truncation and Alignment options on a value longer than its cell.
 */
package com.valredor.DataHandlers.text;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import org.junit.Test;

public class FixedWidthTest {
	@Test
	public void fixedWidthToBOAndBack() throws Exception {
		String text = Example.message("order.fw");
		DataHandler dh = DataHandler.createHandler(null, "text/fixedwidth", null);
		BusinessObjectInterface bo = dh.getBO(text, null);
		assertEquals("Fw_Order", bo.getName());
		assertEquals("Create", bo.getVerb());
		assertEquals("ACME", bo.getAttrValue("Customer"));
		// The Note cell of this example is expected blank.
		assertTrue(bo.isBlank(bo.getAttributeIndex("Note")));
		// Line is a container, and index 1 is its second line.
		assertEquals("15", ((CxObjectContainerInterface) bo.getAttrValue("Line")).getBusinessObject(1).getAttrValue("Qty"));
		assertEquals(text, dh.getStringFromBO(bo, null));
		// a field of pad characters only
		assertNull(dh.getBO(text.replace("ACME......", ".........."), null).getAttrValue("Customer"));

		BusinessObjectInterface filled = JavaConnectorUtil.createBusinessObject("Fw_Order");
		dh.getBO(text, filled, null);
		assertEquals("PO-1", filled.getAttrValue("Id"));

		// too long for its cell without truncation
		bo.setAttrValue("Customer", "A much too long name");
		try {
			// Without truncation, a value longer than its ten-character Customer cell makes
			// writing throw.
			dh.getStringFromBO(bo, null);
			fail("no truncation");
		} catch (Exception e) {
		}
		// With Truncation, the value is cut to the ten characters A much too. RIGHT puts the
		// padding dots before each value, as the expected prefix shows.
		dh.setOption("Truncation", "true");
		dh.setOption("Alignment", "RIGHT");
		bo.setAttrValue("Id", null);
		String out = dh.getStringFromBO(bo, null);
		assertTrue(out, out.startsWith("..Fw_Order..Create.....#A much too...!.2"));
	}
}
