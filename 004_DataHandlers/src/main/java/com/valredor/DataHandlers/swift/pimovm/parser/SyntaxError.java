package com.valredor.DataHandlers.swift.pimovm.parser;

import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;

/**
 * A token other than the kind that the grammar expects; found is null at the end of
 * the expression.
 */
public class SyntaxError extends PIMOCompilationException {
	public SyntaxError(Token found, int expectedKind) {
		super("Syntax error: expected " + (expectedKind == 0 ? "an identifier" : "\"" + TokenType.tokens[expectedKind] + "\"")
			+ " but found " + (found == null ? "the end of the expression" : "\"" + found + "\""));
	}
}
