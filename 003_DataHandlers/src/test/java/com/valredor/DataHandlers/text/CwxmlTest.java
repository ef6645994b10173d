/*
 * Round-trips the text/cwxml format. Parsing the customer example sets the BO name and verb and
 * writes a status into the ReturnStatusDescriptor. Writing a BO puts the descriptor's status and
 * error text into a CWRSD processing instruction, which a later parse reads back into a new
 * descriptor.
 */
package com.valredor.DataHandlers.text;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;
import CxCommon.ReturnStatusDescriptor;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.StringReader;

import org.junit.Test;

public class CwxmlTest {
	@Test
	public void cwxmlToBOAndBack() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/cwxml", null);
		ReturnStatusDescriptor rsd = new ReturnStatusDescriptor();
		// A nonzero starting status shows that getBO overwrites it, with 0 and the text ok after a
		// good parse.
		rsd.setStatus(5);
		BusinessObjectInterface bo = dh.getBO(new StringReader(Example.message("customer.xml")), rsd);
		assertEquals("Customer", bo.getName());
		assertEquals("Create", bo.getVerb());
		assertEquals(0, rsd.getStatus());
		assertEquals("ok", rsd.getErrorString());
		assertEquals("Springfield", ((BusinessObjectInterface) bo.getAttrValue("Address")).getAttrValue("City"));
		// Phones is a container, and index 1 is its second entry.
		assertEquals("555-2", ((CxObjectContainerInterface) bo.getAttrValue("Phones")).getBusinessObject(1).getAttrValue("Number"));

		rsd.setStatus(2);
		rsd.setErrorString("retry");
		String out = dh.getStringFromBO(bo, rsd);
		// Status 2 and text retry must appear in the output as attributes of the CWRSD
		// instruction.
		assertTrue(out, out.indexOf("<?CWRSD status=\"2\" description=\"retry\"?>") > 0);
		ReturnStatusDescriptor back = new ReturnStatusDescriptor();
		BusinessObjectInterface again = JavaConnectorUtil.createBusinessObject("Customer");
		// When parsing into a BO made beforehand, the status comes back from the instruction and
		// Name keeps its ampersand.
		dh.getBO(new StringReader(out), again, back);
		assertEquals(2, back.getStatus());
		assertEquals("ACME & Sons", again.getAttrValue("Name"));
	}

	@Test
	public void emptyListSurvivesARoundTrip() throws Exception {
		DataHandler dh = DataHandler.createHandler(null, "text/cwxml", null);
		BusinessObjectInterface bo = JavaConnectorUtil.createBusinessObject("Customer");
		bo.setVerb("Update");
		bo.setAttrValue("Name", "N");
		// The Phone container is present but holds no entries.
		bo.setAttrValue("Phones", JavaConnectorUtil.createContainer("Phone"));
		String out = dh.getStringFromBO(bo, null);
		// The empty list is written as an element with size 0 rather than left out, which lets the
		// parse rebuild an empty container.
		assertTrue(out, out.indexOf("<Customer:Phones size=\"0\"></Customer:Phones>") > 0);
		BusinessObjectInterface back = dh.getBO(new StringReader(out), null);
		assertEquals("Update", back.getVerb());
		assertEquals(0, ((CxObjectContainerInterface) back.getAttrValue("Phones")).getObjectCount());
		// Writing the parsed BO again must give identical text, verb Update included.
		assertEquals(out, dh.getStringFromBO(back, null));
	}
}
