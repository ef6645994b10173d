/*
 * Splits an expression string into tokens, reading one character at a time and keeping one
 * character of lookahead in ch. A token starting with a Java identifier-start character becomes an
 * identifier, and anything else is looked up as a symbol, trying two characters before one. A read
 * past the end of input throws; the lexer catches that and sets atEOF, after which nextToken
 * returns null.
 */
package com.valredor.DataHandlers.swift.pimovm.parser;

import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;

public class Lexer {
	private SourceReader source;
	private int startPosition;
	private int endPosition;
	private int readerPosition;
	private char ch;
	private boolean atEOF = false;
	public Lexer(String data) throws Exception {
		// makes sure the token table is set up
		new TokenType();
		source = new SourceReader( data, false );
		// This primes the lookahead so the first nextToken call starts with a character already in
		// hand.
		ch = source.read();
	}

	public Token newIdToken(String id, int begin, int end) {
       // kind 0 is an identifier
       return new Token( begin, end, Symbol.symbol(id, 0) );
	}
	public Token makeToken( String symbol, int begin, int end) throws PIMOCompilationException {
		// Lookup kind -1 returns null for unknown text, and the reader is closed before the error
		// is raised.
		Symbol sym = Symbol.symbol(symbol, -1) ;
		if( sym == null ) {
			finalize();
			throw new PIMOCompilationException("Illegal token encountered at <" + begin + ", "+ end+  "><token: " + symbol + ">");
		}
		return new  Token( begin, end, sym);
	}
	protected void finalize() {
		if (source != null) {
		  	try {
			    source.close();
		  } catch (Exception e) {
			  	atEOF = true;
			  	source = null;
		  }
	  }
	}

	public boolean isExhausted() {
		return atEOF;
	}
	public String getLine() {
		return source.getLine(source.getLineno());
	}
	public Token nextToken() throws PIMOCompilationException {
	if (atEOF) {
	    finalize();
	    return null;
	}
	// skip white space
	try {
	  while (Character.isWhitespace(ch))
	    ch = source.read();
	} catch (Exception e) {
	  atEOF = true;
	  return nextToken();
	}
	startPosition = source.getPosition();
	// endPosition starts one below startPosition and rises by one per consumed character, so a
	// one-character token has end equal to start.
	endPosition = startPosition-1;
	if (Character.isJavaIdentifierStart(ch)) {
	    String id = "";
	    char lastChar = 0;
	    try {
	      do {
	       	endPosition++;
	        id += ch;
	        lastChar = ch;
	        ch = source.read();
	        readerPosition++;
	      } while (Character.isJavaIdentifierPart(ch) || (lastChar!=0)&&Character.isJavaIdentifierPart(lastChar)&&ch=='.');
	    } catch (Exception e) {
	       atEOF = true;
	    }
	    return newIdToken(id, startPosition, endPosition);
	  }
	  // try a two-character symbol first, fall back to the single character
	  String symbol = ""+ch;
	  String symbolToCheck = symbol;
	  try {
	    endPosition++;
	    ch = source.read();
	    symbolToCheck += ch;
	    // Example: for "<x" the pair is unknown, so "<" alone is returned and ch already holds 'x'
	    // for the next call.
	    if (Symbol.symbol(symbolToCheck, -1) == null)
	       return makeToken(symbol, startPosition, endPosition);
	    endPosition++;
	    ch = source.read();
	    return makeToken(symbolToCheck, startPosition, endPosition);
	  } catch (Exception e) {
	      atEOF = true;
	      // If the read after the first character failed, endPosition was not advanced again, so
	      // only the single character is looked up.
	      if (startPosition == endPosition)
	      	symbolToCheck = symbol;
	      return makeToken(symbolToCheck, startPosition, endPosition);
	  }
	}
}
