package com.valredor.DataHandlers.swift.pimovm.parser;

import java.util.HashMap;

/**
 * A symbol of relation expressions: an operator or an identifier, with its kind
 * (see TokenType). Each text stands once in the symbol table.
 */
public class Symbol {
	private static HashMap table = new HashMap();
	private String text;
	private int kind;

	private Symbol(String text, int kind) {
		this.text = text;
		this.kind = kind;
	}

	/**
	 * Returns the symbol of the text. An unknown text becomes a new symbol of the
	 * kind, unless the kind is -1: then it is null and nothing is stored.
	 */
	public static synchronized Symbol symbol(String text, int kind) {
		Symbol sym = (Symbol) table.get(text);
		if (sym == null && kind != -1) {
			sym = new Symbol(text, kind);
			table.put(text, sym);
		}
		return sym;
	}

	public int getKind() {
		return kind;
	}

	public String toString() {
		return text;
	}
}
