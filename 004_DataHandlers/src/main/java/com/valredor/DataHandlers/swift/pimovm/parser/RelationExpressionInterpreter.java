/*
 * Evaluates a parsed relation tree to a boolean against the variables of a Program. Identifier
 * nodes yield their name text. Comparison nodes resolve both names to variables, read their string
 * values and compare them by the left attribute's type number. AND and OR nodes combine the
 * Boolean results of their two kids, and both kids are always evaluated.
 */
package com.valredor.DataHandlers.swift.pimovm.parser;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.CxObjectAttr;

import com.valredor.DataHandlers.swift.pimovm.PIMOException;
import com.valredor.DataHandlers.swift.pimovm.ProcessorInternalException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.Variable;

public class RelationExpressionInterpreter extends ASTVisitor {
	protected Program program = null;
	protected AST relationExpressionExecutionTree;
	public RelationExpressionInterpreter(AST	 tree, Program program) {
		relationExpressionExecutionTree = tree;
		this.program = program;
	}
	public boolean execute() throws ProcessorInternalException {
		JavaConnectorUtil.traceWrite(5, "Entering RelationExpressionInterpreter: execute: ");
		Boolean result = null;
		try {
			// The root must be a comparison, AND or OR node so that accept returns a Boolean.
			result = ((Boolean) this.relationExpressionExecutionTree.accept(this));
		} catch (PIMOException e) {
			throw new ProcessorInternalException(e, true);
		}
		JavaConnectorUtil.traceWrite(5, "Leaving RelationExpressionInterpreter: execute: " + result.booleanValue());
		return result.booleanValue();
	}
    public Object visitIdTree( AST tree ) throws PIMOException {
     	return ((IdTree) tree).getSymbol().toString();
    }
    public Object visitBoolOpTree ( AST tree ) throws PIMOException{
		JavaConnectorUtil.traceWrite(5, "Entering RelationExpressionInterpreter: visitBoolOpTree");
		String operator = ((BoolOpTree) tree).getSymbol().toString();
		// Kid 1 is the left name and kid 2 the right, in the order the parser added them.
		String left = (String)tree.getKid(1).accept(this);
		String right = (String)tree.getKid(2).accept(this);
		if (left==null || right == null)
			throw new ProcessorInternalException ("empty variable name");
		// Element [0] of a reference names the program variable and element [1] the attribute path
		// inside it.
		String [] names = Variable.getVariableReference(left);
		Variable var = program.getVariable(names[0]);
		CxObjectAttr desc = var.getDescByPathName(names[1]); 
		String []secondNames = Variable.getVariableReference(right);	
		Variable var2 = program.getVariable(secondNames[0]);
	
		String leftValue = (String) var.getValue(names[1]);
		String rightValue = (String) var2.getValue(secondNames[1]);
		boolean result = false;
		// attribute type: 2 int, 3 float, 4 double, 5 string
		switch (desc.getTypeNum()) {
			case 2 : result = compareInteger(leftValue, rightValue, operator); break;
			case 3 : result = compareFloat(leftValue, rightValue, operator);break;
			case 4 : result = compareDouble(leftValue, rightValue, operator);break;
			case 5 : result = compareString(leftValue, rightValue, operator);break;
		}
		JavaConnectorUtil.traceWrite(5, "Leaving RelationExpressionInterpreter: visitBoolOpTree: " + result);
		return new Boolean (result);
	}
    // strings are ordered by length; only equality compares the content
    protected boolean compareString (String leftValue, String rightValue, String operator) {

		if (leftValue == null )
			leftValue = "";
		if (rightValue == null )
			rightValue = "";
		if (operator.equals(TokenType.tokens[3].toString()))
			return leftValue.equals  ( rightValue );
		if (operator.equals(TokenType.tokens[4].toString()))
			return !leftValue.equals  ( rightValue );
		if (operator.equals(TokenType.tokens[7].toString()))
			return leftValue.length()>rightValue.length();
		if (operator.equals(TokenType.tokens[8].toString()))
			return leftValue.length()>=rightValue.length();
		if (operator.equals(TokenType.tokens[5].toString()))
			return leftValue.length()<rightValue.length();
		if (operator.equals(TokenType.tokens[6].toString()))
			return leftValue.length()<=rightValue.length();
		return false;
	}
	/**
	 * A null value counts as 0. Text that is not an integer throws NumberFormatException, which is
	 * not a PIMOException, so it passes out of execute unwrapped.
	 */
	protected boolean compareInteger (String sLeft, String sRight, String operator) {
		int leftValue = 0;
		int rightValue = 0;
		if (sLeft != null)
			leftValue = Integer.parseInt(sLeft);
		if (sRight != null)
			rightValue = Integer.parseInt(sRight);
		boolean result = false;
		if (operator.equals(TokenType.tokens[3].toString()))
			return leftValue == rightValue;
		if (operator.equals(TokenType.tokens[4].toString()))
			return leftValue != rightValue;
		if (operator.equals(TokenType.tokens[7].toString()))
			return leftValue > rightValue;
		if (operator.equals(TokenType.tokens[8].toString()))
			return leftValue >= rightValue;
		if (operator.equals(TokenType.tokens[5].toString()))
			return leftValue <rightValue;
		if (operator.equals(TokenType.tokens[6].toString()))
			return leftValue <= rightValue;
		return result;
	}
	/**
	 * A null value counts as 0.0, and equality is exact float equality, so values that differ only
	 * by rounding compare unequal.
	 */
	protected boolean compareFloat (String sLeft, String sRight, String operator) {
		float leftValue = 0.0f;
		float rightValue = 0.0f;
		if (sLeft != null)
			leftValue = Float.parseFloat(sLeft);
		if (sRight != null)
			rightValue = Float.parseFloat(sRight);
		boolean result = false;
		if (operator.equals(TokenType.tokens[3].toString()))
			return leftValue == rightValue;
		if (operator.equals(TokenType.tokens[4].toString()))
			return leftValue != rightValue;
		if (operator.equals(TokenType.tokens[7].toString()))
			return leftValue > rightValue;
		if (operator.equals(TokenType.tokens[8].toString()))
			return leftValue >= rightValue;
		if (operator.equals(TokenType.tokens[5].toString()))
			return leftValue <rightValue;
		if (operator.equals(TokenType.tokens[6].toString()))
			return leftValue <= rightValue;
		return result;
	}
	/**
	 * Same rules as compareFloat, in double precision.
	 */
	protected boolean compareDouble (String sLeft, String sRight, String operator) {
		double leftValue = 0.0d;
		double rightValue = 0.0d;
		if (sLeft != null)
			leftValue = Double.parseDouble(sLeft);
		if (sRight != null)
			rightValue = Double.parseDouble(sRight);
		boolean result = false;
		if (operator.equals(TokenType.tokens[3].toString()))
			return leftValue == rightValue;
		if (operator.equals(TokenType.tokens[4].toString()))
			return leftValue != rightValue;
		if (operator.equals(TokenType.tokens[7].toString()))
			return leftValue > rightValue;
		if (operator.equals(TokenType.tokens[8].toString()))
			return leftValue >= rightValue;
		if (operator.equals(TokenType.tokens[5].toString()))
			return leftValue <rightValue;
		if (operator.equals(TokenType.tokens[6].toString()))
			return leftValue <= rightValue;
		return result;
	}
	/**
	 * The right kid is evaluated even when the left is false, so its variable lookups and parsing
	 * still run and can throw.
	 */
	public Object visitAndRelationTree ( AST tree ) throws PIMOException{
		Boolean left = (Boolean) tree.getKid(1).accept(this);
		Boolean right = (Boolean)tree.getKid(2).accept(this);
		boolean result = (left.booleanValue() && right.booleanValue());
		return new Boolean(result);
	}
	/**
	 * The right kid is evaluated even when the left is true, with the same side effects as in the
	 * AND case.
	 */
	public Object visitOrRelationTree ( AST tree ) throws PIMOException{
		Boolean left = (Boolean) tree.getKid(1).accept(this);
		Boolean right = (Boolean)tree.getKid(2).accept(this);
		boolean result = (left.booleanValue() || right.booleanValue());
		return new Boolean(result);
	}
}
