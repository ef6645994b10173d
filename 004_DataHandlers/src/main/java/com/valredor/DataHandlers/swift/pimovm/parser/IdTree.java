/*
 * Leaf tree node holding an identifier token's symbol. It dispatches to visitIdTree, which reads
 * the name text from it.
 */
package com.valredor.DataHandlers.swift.pimovm.parser;

import com.valredor.DataHandlers.swift.pimovm.PIMOException;

public class IdTree extends AST {
	private Symbol symbol;
	public IdTree (Token token) {
		symbol = token.getSymbol();
	}
    public Object accept( ASTVisitor visitor ) throws PIMOException {
      return  visitor.visitIdTree ( this );
    } //end accept

	public Symbol getSymbol() {
		return symbol;
	}
}
