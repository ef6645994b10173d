/*
 * Tree node for one comparison operator between two names. It keeps the operator's symbol and
 * dispatches to visitBoolOpTree.
 */
package com.valredor.DataHandlers.swift.pimovm.parser;

import com.valredor.DataHandlers.swift.pimovm.PIMOException;

public class BoolOpTree extends AST {
	private Symbol symbol;
	public BoolOpTree( Token token) {
		symbol = token.getSymbol();
	}
    public Object accept( ASTVisitor visitor ) throws PIMOException {
      return  visitor.visitBoolOpTree ( this );
    } //end accept
	public Symbol getSymbol() {
		return symbol;
	}
}
