/*
 * Round-trips RosettaNet message control documents through handlers chosen by MIME type. Each test
 * parses a sample message into a wrapper BO, checks its name and selected values, then writes it
 * back and compares the result with the input. The second test also reuses one handler for a
 * different message. It then rebuilds the output from a generic XML BO whose bodies were stripped.
 */
package com.valredor.DataHandlers.text;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import java.io.StringReader;

import org.junit.Test;

public class TpiRnifTest {
	@Test
	public void mcdToWrapperAndBack() throws Exception {
		String mcd = Example.message("mcd.xml");
		DataHandler dh = DataHandler.createHandler(null, "text/tpi-rnif", null);
		BusinessObjectInterface wrapper = dh.getBO(mcd, null);
		assertEquals("RNTop_PurchaseOrderRequest", wrapper.getName());
		assertEquals("Create", wrapper.getVerb());
		assertEquals("42", wrapper.getAttrValue("OrderId"));
		String out = dh.getStringFromBO(wrapper, null);
		// The ProcessInfo block must appear with a line break between its tags, and the `> 0` test
		// also rules out it being at the very start of the output.
		assertTrue(out, out.indexOf("<ProcessInfo>\n<PIPIndicatorCode>3A4</PIPIndicatorCode>\n</ProcessInfo>") > 0);
		// Every line break is removed on both sides, so the output may use CRLF or LF and still
		// match.
		assertEquals(mcd.replace("\n", ""), out.replace("\r", "").replace("\n", ""));

		// The reader overload fills a BO the caller created instead of creating one. The order id
		// is then found deep inside the service content rather than on the wrapper.
		BusinessObjectInterface into = JavaConnectorUtil.createBusinessObject("RNTop_PurchaseOrderRequest");
		dh.getBO(new StringReader(mcd), into, null);
		assertEquals("42", Example.get(into, "ServiceContent.PurchaseOrderRequest.Id"));
	}

	@Test
	public void mcdWithFourPartsToWrapperAndBack() throws Exception {
		String mcd = Example.message("mcd2.xml");
		DataHandler dh = DataHandler.createHandler(null, "text/rnif-mcd2", null);
		BusinessObjectInterface wrapper = dh.getBO(mcd, null);
		assertEquals("RN2Top_V02_00_PurchaseOrderRequest", wrapper.getName());
		assertEquals("RosettaNet", Example.get(wrapper, "Preamble.Preamble.Standard"));
		assertEquals("123456789", Example.get(wrapper, "DeliveryHeader.DeliveryHeader.Sender"));
		assertEquals("3A4", Example.get(wrapper, "ServiceHeader.ServiceHeader.ProcessControl.ProcessIdentity.GlobalProcessIndicatorCode"));
		assertEquals("42", wrapper.getAttrValue("OrderId"));
		// The written text has its carriage returns removed and lacks the sample file's final
		// newline, hence the appended "\n".
		assertEquals(mcd, dh.getStringFromBO(wrapper, null).replace("\r", "") + "\n");

		// a second message on the same handler gets its own parts and name
		String signal = mcd.replace("PurchaseOrderRequest SYSTEM \"PurchaseOrderRequest.dtd\"", "ReceiptAcknowledgment")
			.replace("<PurchaseOrderRequest><Id>42</Id></PurchaseOrderRequest>", "<ReceiptAcknowledgment><Ref>42</Ref></ReceiptAcknowledgment>")
			.replace("RosettaNet</Standard>", "RNIF</Standard>");
		// The doctype, body element and Standard value differ from the first message, so this
		// parse would fail to match if the handler kept anything from the earlier message.
		BusinessObjectInterface ack = dh.getBO(signal, null);
		// The name now carries the process code 3A4 and the new root element.
		assertEquals("RN2Top_V02_00_3A4_ReceiptAcknowledgment", ack.getName());
		assertEquals("RNIF", Example.get(ack, "Preamble.Preamble.Standard"));

		// the parts of an MCD whose contents have no bodies yet are written into new bodies
		String template = mcd.replaceAll("<mcd:Body><mcd:Body><!\\[CDATA\\[[^]]*\\]\\]></mcd:Body></mcd:Body>", "");
		BusinessObjectInterface generic = DataHandler.createHandler("com.valredor.DataHandlers.text.xml", null, "RN2").getBO(template, null);
		// Swapping in the generic BO means the writer must produce the bodies itself for the
		// output to equal the original text.
		wrapper.setAttrValue("MessageControlDocument", generic);
		assertEquals(mcd, dh.getStringFromBO(wrapper, null).replace("\r", "") + "\n");
	}
}
