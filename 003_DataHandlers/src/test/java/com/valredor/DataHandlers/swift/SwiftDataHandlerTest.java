package com.valredor.DataHandlers.swift;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.StringReader;

import org.junit.Test;

public class SwiftDataHandlerTest {
	@Test
	public void swiftToBOAndBack() throws Exception {
		String msg = Example.message("mt103.txt");
		DataHandler dh = DataHandler.createHandler(null, "text/swift", null);
		BusinessObjectInterface bo = dh.getBO(msg, null);
		assertEquals("Swift_MT103", bo.getName());
		assertEquals("Create", bo.getVerb());
		BusinessObjectInterface block2 = (BusinessObjectInterface) bo.getAttrValue("Block2");
		assertEquals("103", block2.getAttrValue("MsgType"));
		assertEquals("BANKDEFFXXXX", block2.getAttrValue("Receiver"));
		assertNull(block2.getAttrValue("InputTime"));
		BusinessObjectInterface block4 = (BusinessObjectInterface) bo.getAttrValue("Block4");
		BusinessObjectInterface indicator = ((CxObjectContainerInterface) block4.getAttrValue("Indicator")).getBusinessObject(0);
		assertEquals("ABCD", indicator.getAttrValue("IC"));
		assertEquals(msg, dh.getStringFromBO(bo, null).trim());

		BusinessObjectInterface filled = JavaConnectorUtil.createBusinessObject("Swift_MT103");
		dh.getBO(new StringReader(msg), filled, null);
		assertEquals("Create", filled.getVerb());
		assertEquals("123456789ABC", ((BusinessObjectInterface) filled.getAttrValue("Block5")).getAttrValue("Checksum"));
	}

	@Test
	public void genericFieldWithBlankIssuerCode() throws Exception {
		String msg = Example.message("mt103.txt").replace("PROC/ABCD/XYZ", "STCO//QRS");
		DataHandler dh = DataHandler.createHandler(null, "text/swift", null);
		assertEquals(msg, dh.getStringFromBO(dh.getBO(msg, null), null).trim());
	}
}
