/*
 * Checks the application/octet-stream handler against a fixed host record and a Bin_Config object.
 * Fields decode into padded text, signed packed numbers and double-byte characters, and encoding
 * the object gives the same bytes back. Further checks cover over-long values, sign handling and
 * short records, and how PicClauseHandler sizes PIC clauses.
 */
package com.valredor.DataHandlers.binary;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;
import com.valredor.DataHandlers.binary.util.PicClauseHandler;

import java.util.Arrays;

import org.junit.Test;

public class BinaryHostDataHandlerTest {
	@Test
	public void hostRecordToBOAndBack() throws Exception {
		byte[] record = Example.bytes("customer.bin");
		BusinessObjectInterface config = JavaConnectorUtil.createBusinessObject("Bin_Config");
		DataHandler dh = DataHandler.createHandler(null, "application/octet-stream", null);
		BusinessObjectInterface bo = dh.getBO(record, config);
		assertEquals("Bin_Customer", bo.getName());
		assertEquals("ACME    ", bo.getAttrValue("Name"));
		assertEquals("12345", bo.getAttrValue("Balance"));
		assertEquals("-7", bo.getAttrValue("Debt"));
		assertEquals("0", bo.getAttrValue("Zero"));
		assertEquals("\u65e5\u672c", bo.getAttrValue("Kanji"));
		assertEquals(0, new DBCSConverter().encodeDBCS("", "Cp939").length);
		assertArrayEquals(record, dh.getByteArrayFromBO(bo, config));
		// values longer than their PIC clause
		bo.setAttrValue("Name", "ACME    LONGER");
		bo.setAttrValue("Kanji", "\u65e5\u672c\u65e5");
		assertArrayEquals(record, dh.getByteArrayFromBO(bo, config));
		// A number, unlike text, is not cut: seven digits do not fit Balance, so encoding must
		// throw.
		bo.setAttrValue("Balance", "1234567");
		try {
			dh.getByteArrayFromBO(bo, config);
			fail("number too long for its PIC clause");
		} catch (Exception e) {
		}
		bo = dh.getBO(record, config);

		// an unsigned packed number (F) is positive; a bad sign leaves 0
		byte[] unsigned = record.clone();
		unsigned[10] = 0x5f;
		assertEquals("12345", dh.getBO(unsigned, config).getAttrValue("Balance"));
		unsigned[10] = 0x55;
		assertEquals("0", dh.getBO(unsigned, config).getAttrValue("Balance"));
		try {
			dh.getBO(Arrays.copyOf(record, 10), config);
			fail("record too short");
		} catch (Exception e) {
		}
	}

	@Test
	public void picClauseSizes() throws Exception {
		PicClauseHandler pic = new PicClauseHandler();
		// digits before and after the implied decimal point
		assertEquals(5, pic.getSizeInBytes("99V9(3)"));
		// Packed decimal holds two digits per byte plus a sign half-byte, so 5 digits and a sign
		// fit in 3 bytes; V adds no byte in either form.
		assertEquals(3, pic.getSizeInBytes("9(3)V9(2)", "COMP-3"));
	}
}
