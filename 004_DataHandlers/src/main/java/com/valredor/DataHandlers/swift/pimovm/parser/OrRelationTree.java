package com.valredor.DataHandlers.swift.pimovm.parser;

import com.valredor.DataHandlers.swift.pimovm.PIMOException;

public class OrRelationTree extends AST {
	private Symbol symbol;
	public OrRelationTree(Token token) {
		symbol = token.getSymbol();
	}
    public Object accept( ASTVisitor visitor ) throws PIMOException {
    	return  visitor.visitOrRelationTree( this );
    } //end accept
	public Symbol getSymbol() {
		return symbol;
	}
}
