package com.valredor.DataHandlers.swift.pimovm.parser;

/**
 * A symbol found in a relation expression, with its first and last column.
 */
public class Token {
	private int left;
	private int right;
	private Symbol symbol;

	public Token(int left, int right, Symbol symbol) {
		this.left = left;
		this.right = right;
		this.symbol = symbol;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public int getKind() {
		return symbol.getKind();
	}

	public int getRightPosition() {
		return right;
	}

	public String toString() {
		return symbol + " <" + left + ", " + right + ">";
	}
}
