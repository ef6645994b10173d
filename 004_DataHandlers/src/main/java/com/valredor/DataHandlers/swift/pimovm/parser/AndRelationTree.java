/*
 * Tree node for an AND between two sub-expressions. It keeps the operator token's symbol and
 * dispatches to visitAndRelationTree.
 */
package com.valredor.DataHandlers.swift.pimovm.parser;

import com.valredor.DataHandlers.swift.pimovm.PIMOException;

public class AndRelationTree extends AST {
	private Symbol symbol;
	public AndRelationTree(Token token) {
		symbol = token.getSymbol();
	}
      public Object accept( ASTVisitor visitor ) throws PIMOException {
    	return  visitor.visitAndRelationTree ( this );
    } //end accept
	public Symbol getSymbol() {
		return symbol;
	}
}
