package com.valredor.DataHandlers.swift.pimovm.parser;

import CxCommon.CxObjectAttr;

import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.PIMOException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.Variable;

/**
 * Parses the relation expression of a scenario and checks it against the program: each
 * name is a declared variable or a port path, and the two sides of a comparison are
 * primitives of the same type that can be compared (Integer, Float, Double or String).
 */
public class RelationExpressionValidator extends ASTVisitor {
	protected String expression;
	protected Program program;

	public RelationExpressionValidator(String expression, Program program) {
		this.expression = expression;
		this.program = program;
	}

	/** @return the interpreter of the checked syntax tree */
	public RelationExpressionInterpreter getValidatedREExecutionTree() throws PIMOCompilationException {
		// Parsing happens outside the try, so a parse error passes up without the scenario text
		// appended.
		AST tree = new Parser(expression).execute();
		try {
			tree.accept(this);
		} catch (PIMOCompilationException e) {
			e.append("Scenario: " + expression);
			throw e;
		} catch (PIMOException e) {
			throw new PIMOCompilationException(e, true);
		}
		// The interpreter runs the same tree that was checked, against the same program.
		return new RelationExpressionInterpreter(tree, program);
	}

	/** @return the description of the name's attribute */
	public Object visitIdTree(AST tree) throws PIMOException {
		String name = ((IdTree) tree).getSymbol().toString();
		// The first element is the variable name; the second is the path inside it.
		String[] names = Variable.getVariableReference(name);
		Variable var = program.getVariable(names[0]);
		if (var == null)
			throw new PIMOCompilationException("Undeclared variable: \"" + name + "\"");
		// The attribute description returned here is what visitBoolOpTree compares.
		return var.getDescByPathName(names[1]);
	}

	public Object visitBoolOpTree(AST tree) throws PIMOException {
		// Kids 1 and 2 are the operands; both are visited first, so an undeclared name is reported
		// before a type mismatch.
		CxObjectAttr left = (CxObjectAttr) tree.getKid(1).accept(this);
		CxObjectAttr right = (CxObjectAttr) tree.getKid(2).accept(this);
		int type = left.getTypeNum();
		if (left.isObjectType() || right.isObjectType())
			throw new PIMOCompilationException("\"" + ((BoolOpTree) tree).getSymbol() + "\" compares primitives, not objects");
		// Both sides need the same type number, and only 2 through 5 pass, the four types named in
		// the class comment.
		if (type != right.getTypeNum() || type < 2 || type > 5)
			throw new PIMOCompilationException("\"" + ((BoolOpTree) tree).getSymbol() + "\" cannot compare "
				+ left.getTypeName() + " with " + right.getTypeName());
		// A comparison hands up no description; only names do.
		return null;
	}

	public Object visitAndRelationTree(AST tree) throws PIMOException {
		// And and Or only pass the check down to their kids.
		visitKids(tree);
		return null;
	}

	public Object visitOrRelationTree(AST tree) throws PIMOException {
		visitKids(tree);
		return null;
	}
}
