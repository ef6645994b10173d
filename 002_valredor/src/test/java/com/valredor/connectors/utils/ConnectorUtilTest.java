/*
 * Exercises the static helpers of ConnectorUtil in three groups. The first covers format scanning,
 * reading tokens from readers and parsing properties. The second covers BO helpers run on business
 * objects created by type name. The last calls initAccessSession against an in-process CORBA
 * server. That test publishes a servant's IOR in a file under a temporary home directory and swaps
 * the user.home property for the length of the test. A finally block restores the property and
 * shuts the ORB down.
 */
package com.valredor.connectors.utils;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;
import CxCommon.CxListBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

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
	public void scanfAndTokens() throws Exception {
		// Each conversion matches up to the next literal in the format, and results come back in
		// order, as a String for %s and an Integer for %i.
		Object[] r = ConnectorUtil.scanf("Client=%s Testing=%i", "Client=abc123 Testing=3");
		assertEquals("abc123", r[0]);
		assertEquals(Integer.valueOf(3), r[1]);
		// %f yields a Float, here 1.5.
		assertEquals(Float.valueOf(1.5f), ConnectorUtil.scanf("%s:%f", "x:1.5")[1]);
		// A format with no conversion gives null rather than an array.
		assertNull(ConnectorUtil.scanf("no format", "x"));
		// The input has no dot to match the literal after the first %s, so the second slot stays
		// null.
		assertNull(ConnectorUtil.scanf("%s.%s()", "nodot")[1]);

		// The peek and read calls below share one reader, so their order fixes which token each
		// call sees.
		StringReader in = new StringReader("one~~two~~three");
		// peekNextToken does not consume the token, which is why the next read returns one again.
		assertEquals("one", ConnectorUtil.peekNextToken(in, "~~", false));
		assertEquals("one", ConnectorUtil.readNextToken(in, "~~", false));
		// The true flag keeps the delimiter on the token, giving two~~.
		assertEquals("two~~", ConnectorUtil.readNextToken(in, "~~", true));
		assertNull(ConnectorUtil.readNextToken(in, "~~", false));
		in = new StringReader("a~b~~c");
		// A single ~ is not the two-character delimiter, so a~b is one token.
		assertEquals("a~b", ConnectorUtil.readNextToken(in, "~~", false));
		// The one-argument forms return the rest of the input, c, here, and null once the reader
		// is used up.
		assertEquals("c", ConnectorUtil.peekNextToken(in));
		assertEquals("c", ConnectorUtil.readNextToken(in));
		assertNull(ConnectorUtil.readNextToken(in));
		CxListBuffer buf = new CxListBuffer();
		// The text before the first | goes into the buffer, and the call reports true.
		assertTrue(ConnectorUtil.parseNextTokens(buf, new BufferedReader(new StringReader("ab|cd")), "|", false));
		assertEquals("ab", buf.toString());
		BufferedReader pipes = new BufferedReader(new StringReader("a|b||c||d"));
		// Each call fills a new buffer, and the single | inside a|b stays part of the token.
		assertTrue(ConnectorUtil.readNextTokenInto(buf = new CxListBuffer(), pipes, "||"));
		assertEquals("a|b", buf.toString());
		assertTrue(ConnectorUtil.readNextTokenInto(buf = new CxListBuffer(), pipes, "||"));
		assertEquals("c", buf.toString());
		pipes = new BufferedReader(new StringReader("x||y|"));
		assertTrue(ConnectorUtil.readNextTokenInto(buf = new CxListBuffer(), pipes, "||", false));
		assertEquals("x", buf.toString());
		// The input ends before another ||, so the call returns false but still leaves the rest,
		// y|, in the buffer.
		assertFalse(ConnectorUtil.readNextTokenInto(buf = new CxListBuffer(), pipes, "||", false));
		assertEquals("y|", buf.toString());

		// Surrounding spaces are trimmed, while unparsable text and non-String objects fall back
		// to the default.
		assertEquals(12, ConnectorUtil.parseInt(" 12 ", 0));
		assertEquals(7, ConnectorUtil.parseInt("x", 7));
		assertEquals(7, ConnectorUtil.parseInt(new Object(), 7));
		System.setProperty("Test.Int", "42");
		assertEquals(42, ConnectorUtil.readIntProperty("Test.Int", 1));
		assertEquals(1, ConnectorUtil.readIntProperty("Test.Missing", 1));
		assertTrue(ConnectorUtil.readBoolProperty("Test.Missing", true));
		// Setting the value to true makes the boolean reader accept it while the int reader falls
		// back to its default of 1.
		System.setProperty("Test.Int", "true");
		assertTrue(ConnectorUtil.readBoolProperty("Test.Int", false));
		assertEquals(1, ConnectorUtil.readIntProperty("Test.Int", 1));
	}

	@Test
	public void businessObjectHelpers() throws Exception {
		// An OrderLine created by name starts with no attributes set, so both index-based checks
		// pass from index 0.
		BusinessObjectInterface line = JavaConnectorUtil.createBusinessObject("OrderLine");
		assertFalse(ConnectorUtil.areAnyRequiredAttributesLeft(line, 0));
		assertTrue(ConnectorUtil.areAllFollowingAttributesEmpty(line, 0));
		line.setAttrValue("Qty", "2");
		// After Qty is set, the attributes from index 1 are no longer all empty, but those from
		// index 2 still are.
		assertFalse(ConnectorUtil.areAllFollowingAttributesEmpty(line, 1));
		assertTrue(ConnectorUtil.areAllFollowingAttributesEmpty(line, 2));

		// With the flag true, the new Order comes back with its Line attribute filled.
		BusinessObject filled = ConnectorUtil.createAndFillBusinessObject("Order", true);
		assertEquals("Order", filled.getName());
		assertNotNull(filled.getAttrValue("Line"));
		assertTrue(ConnectorUtil.calculateBOSize(filled) > 0);

		// A clone diffs to the empty string. After one attribute changes, the report names it. BOs
		// of different types report that the names don't match.
		BusinessObjectInterface copy = (BusinessObjectInterface) filled.clone();
		assertEquals("", ConnectorUtil.diff(filled, copy, true, true, true));
		copy.setAttrValue("Customer", "other");
		assertTrue(ConnectorUtil.diff(filled, copy, true, false, true).indexOf("Customer") >= 0);
		assertTrue(ConnectorUtil.diff(filled, line, true, false, true).indexOf("bonames don't match") >= 0);
		assertEquals("", ConnectorUtil.diff("a b", "a b"));

		// The array is wrapped as a list so contains() can check for types used across these
		// tests.
		java.util.List names = java.util.Arrays.asList(ConnectorUtil.getAllKnownBusinessObjectNames());
		assertTrue(names.contains("Root_Order") && names.contains("MO_DataHandler_Default"));
	}

	// the server's access engine: a session for admin/secret, nil for any other login
	static class AccessEngine extends Servant implements InvokeHandler {
		/**
		 * The repository ID given for type checks made on this servant's reference.
		 */
		public String[] _all_interfaces(POA poa, byte[] id) {
			return new String[] { "IDL:IdlAccessInterfaces/IAccessEngine:1.0" };
		}

		/**
		 * Every operation is handled as the login, which carries the user name and then the
		 * password as two strings.
		 */
		public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
			// The non-short-circuit & makes both strings always be read off the stream, whatever
			// the first comparison gives.
			boolean ok = in.read_string().equals("admin") & in.read_string().equals("secret");
			OutputStream out = rh.createReply();
			// On success the reply is this servant's own reference, otherwise a nil reference.
			out.write_Object(ok ? _this_object() : null);
			return out;
		}
	}

	@Test
	public void initAccessSession() throws Exception {
		ORB orb = ORB.init(new String[0], null);
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		// The POA manager must be active before the reference can serve the client's call.
		poa.the_POAManager().activate();
		String ior = orb.object_to_string(poa.servant_to_reference(new AccessEngine()));
		// initAccessSession, called with server name Test, looks for TestInterchangeServer.ior
		// under user.home.
		File home = new File("target/home").getAbsoluteFile();
		home.mkdirs();
		FileWriter w = new FileWriter(new File(home, "TestInterchangeServer.ior"));
		w.write(ior + "\n");
		w.close();
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			assertNotNull(ConnectorUtil.initAccessSession("Test", "admin", "secret"));
			try {
				ConnectorUtil.initAccessSession("Test", "admin", "wrong");
				fail("refused login");
			} catch (Exception e) {
				assertEquals("Invalid user name and password", e.getMessage());
			}
			try {
				// There is no OtherInterchangeServer.ior, which shows up as FileNotFoundException.
				ConnectorUtil.initAccessSession("Other", "admin", "secret");
				fail("no IOR file");
			} catch (java.io.FileNotFoundException e) {
			}
		} finally {
			// Restoring user.home and shutting down the ORB keep the swap from reaching later
			// tests.
			System.setProperty("user.home", oldHome);
			orb.shutdown(false);
		}
	}
}
