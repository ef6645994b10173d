/*
 * Parses the mcd.xml example with the text/tpi-rnif handler into a wrapper BO named after its
 * content element. The test reads nested attributes by dotted path, then writes the wrapper back,
 * expecting the same text once line ends are normalized. It also checks the name given to a signal
 * message and filling a wrapper created beforehand.
 */
package com.valredor.DataHandlers.text;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;

import org.junit.Test;

public class TpiRnifTest {
	/**
	 * The cast assumes the handler returns a BusinessObject, whose getAttribute follows a dotted
	 * path through child BOs.
	 */
	static Object get(BusinessObjectInterface bo, String path) {
		return ((CxCommon.BusinessObject) bo).getAttribute(path);
	}

	@Test
	public void mcdToWrapperAndBack() throws Exception {
		String mcd = Example.message("mcd.xml");
		DataHandler dh = DataHandler.createHandler(null, "text/tpi-rnif", null);
		BusinessObjectInterface wrapper = dh.getBO(mcd, null);
		assertEquals("RNTop_PurchaseOrderRequest", wrapper.getName());
		assertEquals("Create", wrapper.getVerb());
		assertEquals("7", get(wrapper, "ServiceContent.PurchaseOrderRequest.LineId"));
		// OrderId sits on the wrapper itself, not under ServiceContent.
		assertEquals("42", wrapper.getAttrValue("OrderId"));
		assertEquals("DOCTYPE MessageControlDocument", get(wrapper, "MessageControlDocument.DocType"));
		// An element with no content reads as the empty string, not null.
		assertEquals("", get(wrapper, "MessageControlDocument.MessageControlDocument.ManifestInfo.ServiceContentInfo.Body"));
		// CRLF in the output becomes LF before comparing, and trim drops whitespace at either end.
		assertEquals(mcd.trim(), dh.getStringFromBO(wrapper, null).replace("\r\n", "\n").trim());

		// a PIP-specific signal gets the PIP code in its wrapper's name
		String signal = mcd.replace("PurchaseOrderRequest SYSTEM \"PurchaseOrderRequest.dtd\"", "ReceiptAcknowledgment")
			.replaceAll("<PurchaseOrderRequest>.*</PurchaseOrderRequest>", "<ReceiptAcknowledgment><Ref>42</Ref></ReceiptAcknowledgment>");
		// Both the DOCTYPE and the content element become ReceiptAcknowledgment, which gives the
		// 3A4 name below.
		BusinessObjectInterface ack = dh.getBO(signal, null);
		assertEquals("RNTop_3A4_ReceiptAcknowledgment", ack.getName());
		assertEquals("42", get(ack, "ServiceContent.ReceiptAcknowledgment.Ref"));

		// the wrapper form of getBO fills a given wrapper
		BusinessObjectInterface into = AppSide_Connector.JavaConnectorUtil.createBusinessObject("RNTop_PurchaseOrderRequest");
		// The line item element is renamed LineId before the given wrapper is filled, and OrderId
		// must still be read.
		dh.getBO(new java.io.StringReader(mcd.replace("PurchaseOrderRequestLineItemIdentifier", "LineId")), into, null);
		assertEquals("42", into.getAttrValue("OrderId"));
	}
}
