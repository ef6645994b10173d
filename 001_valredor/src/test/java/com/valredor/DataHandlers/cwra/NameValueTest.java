/*
 * Round-trips a stored name-value file through the text/namevalue handler. It checks the verb, a
 * simple attribute and the second child of the Line container. The serialized text must equal the
 * input once the platform line separator is turned into "\n". A header naming format version 2.0
 * must make getBO throw.
 */
package com.valredor.DataHandlers.cwra;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import org.junit.Test;

public class NameValueTest {
	@Test
	public void nameValueToBOAndBack() throws Exception {
		String text = Example.message("order.nv");
		DataHandler dh = DataHandler.createHandler(null, "text/namevalue", null);
		BusinessObjectInterface bo = dh.getBO(text, null);
		assertEquals("Create", bo.getVerb());
		assertEquals("ACME", bo.getAttrValue("Customer"));
		assertEquals("5", ((CxObjectContainerInterface) bo.getAttrValue("Line")).getBusinessObject(1).getAttrValue("Qty"));
		assertEquals(text, dh.getStringFromBO(bo, null).replace(System.getProperty("line.separator"), "\n"));
		try {
			dh.getBO("2.0\nOrder\n", null);
			fail("unknown format version");
		} catch (Exception e) {
		}
	}
}
