package com.valredor.DataHandlers.swift.pimovm.parser;

import com.valredor.DataHandlers.swift.pimovm.PIMOException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A node of the syntax tree of a relation expression.
 */
public abstract class AST {
	private Vector kids = new Vector();

	public void addKid(AST kid) {
		kids.addElement(kid);
	}

	/** @return the kid at position i, counting from 1 */
	public AST getKid(int i) {
		return (AST) kids.elementAt(i - 1);
	}

	public Enumeration getKids() {
		return kids.elements();
	}

	public abstract Object accept(ASTVisitor visitor) throws PIMOException;
}
