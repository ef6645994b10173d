/*
 * Runs MappingEngine maps over the business object parsed from the example MT103 message and
 * checks the fields each map writes. One map exercises each kind of action, one does arithmetic on
 * doubles, one fails to compile, and one delegates to itself, which ProgramLoader must still
 * compile.
 */
package com.valredor.DataHandlers.swift.mapping;

import static org.junit.Assert.*;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Example;
import com.valredor.DataHandlers.swift.pimovm.ProgramLoader;

import AppSide_Connector.JavaConnectorUtil;

import org.junit.Test;

public class MappingEngineTest {
	static BusinessObjectInterface mt103() throws Exception {
		return DataHandler.createHandler(null, "text/swift", null).getBO(Example.message("mt103.txt"), null);
	}

	@Test
	public void mapRunsEachKindOfAction() throws Exception {
		// Each call to mt103 parses the example again with a new handler, so no test sees another
		// test's changes.
		BusinessObjectInterface payment = new MappingEngine().getBOUsingMap("Map_MT103_ToPayment", mt103());
		assertEquals("Create", payment.getVerb());
		// move, and arithmetic into unset targets
		assertEquals("REF123", payment.getAttrValue("Reference"));
		assertEquals("1000", payment.getAttrValue("Amount"));
		assertEquals("1100", payment.getAttrValue("Total"));
		assertEquals("900", payment.getAttrValue("Net"));
		assertEquals("100", payment.getAttrValue("Share"));
		// nativeStatic and delegate
		assertEquals("LINE ONELINE TWO", payment.getAttrValue("Note"));
		assertEquals("LINE ONE\r\nLINE TWO", ((BusinessObjectInterface) payment.getAttrValue("Remitter")).getAttrValue("Name"));
		// a list variable filled by moves, handed to a sub-map's IPort one instance at a time
		CxObjectContainerInterface indicators = (CxObjectContainerInterface) payment.getAttrValue("Indicators");
		assertEquals(2, indicators.getObjectCount());
		assertEquals("CRED", indicators.getBusinessObject(1).getAttrValue("Code"));
		// Count equals the container size of 2 checked above.
		assertEquals("2", payment.getAttrValue("Count"));
		// append, index, substring
		assertEquals("ABXCDE", payment.getAttrValue("Code"));
		assertEquals("3", payment.getAttrValue("Found"));
		assertEquals("AB", payment.getAttrValue("Part"));
		// scenarios: both actions, and a FalseAction alone
		assertEquals("HIGH", payment.getAttrValue("Priority"));
		assertEquals("YES", payment.getAttrValue("Flag"));
	}

	@Test
	public void arithmeticOnDoubles() throws Exception {
		BusinessObjectInterface measure = new MappingEngine().getBOUsingMap("Map_Doubles", mt103());
		// The four results agree with operands 2.5 and 4.0: 2.5*4.0 is 10.0, 2.5+4.0 is 6.5,
		// 2.5-4.0 is -1.5 and 2.5/4.0 is 0.625. Each is written as Double text with its .0 kept.
		assertEquals("10.0", measure.getAttrValue("Area"));
		assertEquals("6.5", measure.getAttrValue("Sum"));
		assertEquals("-1.5", measure.getAttrValue("Difference"));
		assertEquals("0.625", measure.getAttrValue("Ratio"));
	}

	@Test
	public void aMapThatDoesNotCompileGivesNull() throws Exception {
		// A compile failure shows up as a null result, not as an exception to the caller.
		assertNull(new MappingEngine().getBOUsingMap("Map_Broken", mt103()));
	}

	@Test
	public void aMapThatDelegatesToItselfCompiles() throws Exception {
		// Compiling a map that delegates to itself must finish and return a program.
		assertNotNull(new ProgramLoader(JavaConnectorUtil.createBusinessObject("Map_Chain")).getProgram("Map_Chain"));
	}
}
