/*
 * Tests ConnectorUtil helpers: scanf-style parsing, token reading from a Reader with a
 * two-character delimiter, and integer and property parsing with defaults. It also covers checks
 * over business-object attributes, filling, size, diff, repository names and opening an access
 * session. The session test runs an in-process CORBA server whose servant answers as the access
 * engine. It writes that servant's IOR under a home directory and points user.home there until the
 * test ends.
 */
package com.valredor.connectors.utils;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

public class ConnectorUtilTest {
	@Test
	public void tokensAndScanf() throws Exception {
		// %s yields a String and %i an Integer, so r[2] is Integer 3, not "3".
		Object[] r = ConnectorUtil.scanf("%s\t%s\t%i", "850\tX12\t3");
		assertEquals("850", r[0]);
		assertEquals(Integer.valueOf(3), r[2]);
		StringReader in = new StringReader("one~~two");
		// A peek leaves the token in the reader, so the next read returns the same "one" and
		// consumes the "~~" after it.
		assertEquals("one", ConnectorUtil.peekNextToken(in, "~~", false));
		assertEquals("one", ConnectorUtil.readNextToken(in, "~~", false));
		assertEquals("two", ConnectorUtil.readNextToken(in));
		assertEquals("last", ConnectorUtil.readNextToken(new StringReader("last"), "~~", false));
		// A lone trailing "~" is not a full delimiter, so it stays in the token.
		assertEquals("last~", ConnectorUtil.readNextToken(new StringReader("last~"), "~~", false));
		// Surrounding spaces are trimmed; unparsable text such as "x" returns the default 7.
		assertEquals(12, ConnectorUtil.parseInt(" 12 ", 0));
		assertEquals(7, ConnectorUtil.parseInt("x", 7));
		// Missing properties return the given defaults, 5 and true.
		assertEquals(5, ConnectorUtil.readIntProperty("Test.Missing", 5));
		assertTrue(ConnectorUtil.readBoolProperty("Test.Missing", true));
	}

	@Test
	public void businessObjectHelpers() throws Exception {
		BusinessObjectInterface line = JavaConnectorUtil.createBusinessObject("OrderLine");
		// A fresh OrderLine has nothing set from index 0 on; setting Qty makes the emptiness check
		// false.
		assertFalse(ConnectorUtil.areAnyRequiredAttributesLeft(line, 0));
		assertTrue(ConnectorUtil.areAllFollowingAttributesEmpty(line, 0));
		line.setAttrValue("Qty", "2");
		assertFalse(ConnectorUtil.areAllFollowingAttributesEmpty(line, 0));

		BusinessObject filled = ConnectorUtil.createAndFillBusinessObject("Root_Order", true);
		assertEquals("Create", filled.getVerb());
		assertTrue(ConnectorUtil.calculateBOSize(filled) > 0);
		BusinessObjectInterface copy = (BusinessObjectInterface) filled.clone();
		// Diffing an object against its clone gives "", and after changing Customer in the copy
		// the diff names that attribute.
		assertEquals("", ConnectorUtil.diff(filled, copy, true, true, true));
		((BusinessObjectInterface) copy.getAttrValue("Order")).setAttrValue("Customer", "other");
		assertTrue(ConnectorUtil.diff(filled, copy, true, false, true).indexOf("Customer") >= 0);
		assertTrue(Arrays.asList(ConnectorUtil.getAllKnownBusinessObjectNames()).contains("Swift_MT103"));
	}

	// the server's access engine: a session for admin/secret, nil for any other login
	static class AccessEngine extends Servant implements InvokeHandler {
		/**
		 * Reports the IAccessEngine repository id for the servant's reference, so the client sees
		 * it as an access engine.
		 */
		public String[] _all_interfaces(POA poa, byte[] id) {
			return new String[] { "IDL:IdlAccessInterfaces/IAccessEngine:1.0" };
		}

		public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
			// The non-short-circuit & reads both strings before deciding, so the password is taken
			// off the request even when the user name is wrong.
			boolean ok = in.read_string().equals("admin") & in.read_string().equals("secret");
			OutputStream out = rh.createReply();
			// A successful login returns the reference the request was made on as the session.
			out.write_Object(ok ? _this_object() : null);
			return out;
		}
	}

	@Test
	public void initAccessSession() throws Exception {
		ORB orb = ORB.init(new String[0], null);
		// The RootPOA manager must be active before the servant can answer calls.
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		poa.the_POAManager().activate();
		File home = new File("target/home").getAbsoluteFile();
		home.mkdirs();
		FileWriter w = new FileWriter(new File(home, "TestInterchangeServer.ior"));
		// The reference goes to TestInterchangeServer.ior in the new home directory; the server
		// name "Test" passed below matches the start of that file name.
		w.write(orb.object_to_string(poa.servant_to_reference(new AccessEngine())) + "\n");
		w.close();
		String oldHome = System.getProperty("user.home");
		// user.home is restored and the ORB shut down in finally, so later tests see the normal
		// home.
		System.setProperty("user.home", home.getPath());
		try {
			assertNotNull(ConnectorUtil.initAccessSession("Test", "admin", "secret"));
			try {
				ConnectorUtil.initAccessSession("Test", "admin", "wrong");
				fail("refused login");
			} catch (Exception e) {
				// The refused login must surface as an exception with exactly this message.
				assertEquals("Invalid user name and password", e.getMessage());
			}
		} finally {
			System.setProperty("user.home", oldHome);
			orb.shutdown(false);
		}
	}
}
