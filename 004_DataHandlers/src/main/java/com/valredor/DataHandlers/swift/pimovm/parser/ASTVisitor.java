/*
 * Base for visitors over the expression tree. Each node's accept calls back the matching visit
 * method, and visitKids walks a node's children in order, discarding their results.
 */
package com.valredor.DataHandlers.swift.pimovm.parser;

import com.valredor.DataHandlers.swift.pimovm.PIMOException;

import java.util.Enumeration;

public abstract class ASTVisitor {
    	public void visitKids(AST tree) throws PIMOException{
    		Enumeration e = tree.getKids();
    		while (e.hasMoreElements())
    			((AST) e.nextElement()).accept(this);
    	}

	public abstract Object visitIdTree( AST tree ) throws PIMOException;
    public abstract Object visitBoolOpTree ( AST tree ) throws PIMOException;
    public abstract Object visitAndRelationTree ( AST tree ) throws PIMOException;
    public abstract Object visitOrRelationTree ( AST tree ) throws PIMOException;
}
