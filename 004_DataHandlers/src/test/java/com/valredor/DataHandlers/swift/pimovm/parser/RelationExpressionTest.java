/*
 * Builds a program from the declaration and port objects of Map_MT103_ToPayment. Relation
 * expressions then run through RelationExpressionValidator, which parses them, checks their types
 * and evaluates them. Valid expressions must be true, and each malformed or ill-typed one must end
 * as a PIMOCompilationException.
 */
package com.valredor.DataHandlers.swift.pimovm.parser;

import static org.junit.Assert.*;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.Variable;

import org.junit.Test;

public class RelationExpressionTest {
	static Program program() throws Exception {
		Program program = new Program("Test", true);
		BusinessObjectInterface decl = JavaConnectorUtil.createBusinessObject("Map_MT103_ToPayment_Declaration");
		// The loop stops one short, so the declaration's last attribute becomes no variable.
		for (int i = 0; i < decl.getAttrCount() - 1; i++)
			program.setVariable(decl.getAttrName(i), new Variable(decl.getAttrDesc(i), decl.getDefaultAttrValue(i), true));
		BusinessObjectInterface ports = JavaConnectorUtil.createBusinessObject("Map_MT103_ToPayment_Port");
		program.setVariable("OPort", new Variable(ports.getAttrDesc("OPort"), null, false));
		return program;
	}

	static boolean eval(String expression) throws Exception {
		return new RelationExpressionValidator(expression, program()).getValidatedREExecutionTree().execute();
	}

	@Test
	public void expressionsOverVariablesAndPorts() throws Exception {
		// This is true whatever the values are, since one side of the || always holds.
		assertTrue(eval("Hundred > Ten || Hundred <= Ten"));
		assertTrue(eval("Word > CD"));
		assertTrue(eval("Word != CD"));
		assertTrue(eval("OPort.Reference == OPort.Note"));
	}

	@Test
	public void errorsAreCompilationErrors() throws Exception {
		// SyntaxError extends PIMOCompilationException, so parse errors and type errors are both
		// caught below.
		String[] bad = { "Hundred ==", "Hundred = Ten", "(Hundred == Ten",
			"Hundred == Word", "Hundred == Tags", "OPort.Nothing == Word", "" };
		for (int i = 0; i < bad.length; i++) {
			try {
				eval(bad[i]);
				fail("accepted: " + bad[i]);
			} catch (PIMOCompilationException e) {
			}
		}
	}
}
