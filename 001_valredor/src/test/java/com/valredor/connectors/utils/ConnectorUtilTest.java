package com.valredor.connectors.utils;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class ConnectorUtilTest {
	@Test
	public void tokensAndScanf() throws Exception {
		Object[] r = ConnectorUtil.scanf("%s\t%s\t%i", "850\tX12\t3");
		assertEquals("850", r[0]);
		assertEquals(Integer.valueOf(3), r[2]);
		StringReader in = new StringReader("one~~two");
		assertEquals("one", ConnectorUtil.peekNextToken(in, "~~", false));
		assertEquals("one", ConnectorUtil.readNextToken(in, "~~", false));
		assertEquals("two", ConnectorUtil.readNextToken(in));
		assertEquals(12, ConnectorUtil.parseInt(" 12 ", 0));
		assertEquals(7, ConnectorUtil.parseInt("x", 7));
		assertEquals(5, ConnectorUtil.readIntProperty("Test.Missing", 5));
	}

	@Test
	public void businessObjectHelpers() throws Exception {
		BusinessObjectInterface line = JavaConnectorUtil.createBusinessObject("OrderLine");
		assertFalse(ConnectorUtil.areAnyRequiredAttributesLeft(line, 0));
		assertTrue(ConnectorUtil.areAllFollowingAttributesEmpty(line, 0));
		line.setAttrValue("Qty", "2");
		assertFalse(ConnectorUtil.areAllFollowingAttributesEmpty(line, 0));

		BusinessObject filled = ConnectorUtil.createAndFillBusinessObject("Root_Order", true);
		assertEquals("Create", filled.getVerb());
		assertTrue(ConnectorUtil.calculateBOSize(filled) > 0);
		BusinessObjectInterface copy = (BusinessObjectInterface) filled.clone();
		assertEquals("", ConnectorUtil.diff(filled, copy, true, true, true));
		((BusinessObjectInterface) copy.getAttrValue("Order")).setAttrValue("Customer", "other");
		assertTrue(ConnectorUtil.diff(filled, copy, true, false, true).indexOf("Customer") >= 0);
		assertTrue(Arrays.asList(ConnectorUtil.getAllKnownBusinessObjectNames()).contains("Swift_MT103"));
	}
}
