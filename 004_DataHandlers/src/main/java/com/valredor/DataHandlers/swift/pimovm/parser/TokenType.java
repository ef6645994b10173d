package com.valredor.DataHandlers.swift.pimovm.parser;

/**
 * The kinds of relation expression tokens: 0 identifier, 1 '(', 2 ')', 3 '==', 4 '!=',
 * 5 '<', 6 '<=', 7 '>', 8 '>=', 9 '||', 10 '&&'. Creating a TokenType registers the
 * operator symbols.
 */
public class TokenType {
	private static final String[] spellings = { null, "(", ")", "==", "!=", "<", "<=", ">", ">=", "||", "&&" };

	/** the operator symbols, indexed by kind */
	public static Symbol[] tokens = new Symbol[spellings.length];

	public TokenType() {
		for (int kind = 1; kind < spellings.length; kind++)
			tokens[kind] = Symbol.symbol(spellings[kind], kind);
	}
}
