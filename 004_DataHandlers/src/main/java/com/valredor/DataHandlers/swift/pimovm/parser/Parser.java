/*
 * Recursive-descent parser with one token of lookahead in currentToken and the previous token in
 * lastToken, advanced only by scan. OR binds looser than AND, parentheses group, and each leaf is
 * a name compared with a name. OR and AND chains nest to the left: the tree built so far becomes
 * the first kid of each new operator node. execute then demands that no input remains.
 */
package com.valredor.DataHandlers.swift.pimovm.parser;

import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;

/**
 * Parses an expression to validate it and build the execution syntax tree.
 */

public class Parser {
  private Lexer lex = null;
  private Token lastToken; //previous
  private Token currentToken;
  private boolean isLexerExhausted = true;
  /**
   * The first scan fills currentToken before any parsing rule runs, and lexer failures are wrapped
   * as compilation errors.
   */
  public Parser(String data) throws PIMOCompilationException {
    try {
      lex = new Lexer(data);
      isLexerExhausted = false;
      scan();
    }
    catch (Exception e) {
      throw new PIMOCompilationException(e, true);
    }
  }
  public Lexer getLex(){
    return lex;
  }

  public AST execute () throws PIMOCompilationException {
    AST returnValue = null;
    try {
      returnValue = rSimpleExpr();
      // Input left after a complete expression is an error, not silently ignored.
      if (!lex.isExhausted() || currentToken != null) {
        throw new PIMOCompilationException("There are excessive expression after column "
                          + lastToken.getRightPosition() + " or token \"" + lastToken.getSymbol().toString() + "\"");
        };
      } catch (SyntaxError se) {
        throw se;
      };
      return returnValue;
	};
  /**
  * rSimpleExpr ::= rTerm ('OR' rTerm)*
  */
  public AST rSimpleExpr() throws SyntaxError, PIMOCompilationException {
    AST kid1 = rTerm();
    AST parent = null;
  
    // Example: "a>b OR c>d OR e>f" builds OR(OR(a>b, c>d), e>f), so evaluation order stays left to
    // right.
    while ((parent = getOrTree()) != null) {
      	//attach kids
      	parent.addKid(kid1);
      	kid1 = parent;
      	kid1.addKid(rTerm());
   }
    //Return the root of the current AST.
  	return kid1;
  }
/**
 * rTerm ::= rFactor  ('AND' rFactor)*
 */
public AST rTerm() throws SyntaxError, PIMOCompilationException {
    AST kid1 = rFactor();
    AST parent = null;
    // With no tokens left there can be no AND, so the factor is returned as it is.
    if (currentToken == null)
    	return kid1;
    while ((parent = getAndTree()) != null) {
	    	//attach kids
  	    	parent.addKid(kid1);
    	   	kid1 = parent;
  			kid1.addKid(rFactor());
   }
   //Return the root of the current AST.
   return kid1;
}
public AST rFactor() throws PIMOCompilationException {
	AST parent = null;
    //rFactor ::= '(' expression ')' | rBoolExpr
    // kind 1 is '(' and kind 2 is ')'
    if (isNextTok(1)) {
    scan();
    parent = rSimpleExpr();
    // A missing closing parenthesis raises a SyntaxError naming kind 2.
    expect(2);
    return parent;
    } else{
	    return rBoolExpr();
    }
}
/**
*	rBoolExpr ::= rName  BoolOperation  rName
*/
public AST rBoolExpr()   throws PIMOCompilationException {
	AST kid1 = rName();
    AST parent = null;
    if ((parent = getBoolTypeTree()) == null){
    	return kid1;
    }
    //attach kids
	parent.addKid(kid1);
	// The operator node receives the left name first and the right name second, the order the
	// interpreter reads as kids 1 and 2.
	parent.addKid(rName());
    return parent;
}

/**
 * rName ::= name
 */

public AST rName() throws  SyntaxError, PIMOCompilationException  {
	if (currentToken==null){
    throw new PIMOCompilationException("Expected to complete Identifier" + "  with more tokens after "+ lastToken.toString() + " at line " + lex.getLine());
    }
	if (isNextTok(0)){ //kind 0 == ID
		AST temp = new IdTree(currentToken);
		scan();
		return temp;
	}else{
		throw new SyntaxError (currentToken, 0);
	}
}

/**
 * This throws rather than returning null for any token outside kinds 3 to 8, so every name must be
 * followed by a comparison operator.
 */
public AST getBoolTypeTree() throws  SyntaxError, PIMOCompilationException{
	if (currentToken==null)
    throw new PIMOCompilationException("Expected to complete Boolean Expression" + " with more tokens after "+ lastToken.toString() + " at line " + lex.getLine  ());
	// kinds 3 to 8 are the comparison operators
	switch (currentToken.getKind()) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
				AST returnValue = new BoolOpTree(currentToken);
				scan();
			 	return returnValue;
		default :
					throw new PIMOCompilationException("unknown Boolean operation");
	} //end switch
}
//SimpleExpression ::= Term ('or' Term)*
/**
 * Returns the OR operator tree if the next token is "OR", else null.
 * @return AST
 */
private AST getOrTree() throws  SyntaxError, PIMOCompilationException  {
	AST rootTree = null;
	if (currentToken == null) {
    	return null;
	}
	// kind 9 is OR
	switch (currentToken.getKind()) {
		case 9:
				rootTree = new OrRelationTree(currentToken);
				scan();
				return rootTree;
		default :
					return null;
	}
}
private AST getAndTree() throws  SyntaxError, PIMOCompilationException  {
	AST rootTree = null;
	if (currentToken == null) {
    	return null;
	}
	// kind 10 is AND
	switch (currentToken.getKind()) {
		case 10:
				rootTree = new AndRelationTree(currentToken);
				scan();
				return rootTree;
		default :
			return null;
	}
}

/**
 * A null current token never matches, so the end of input fails every kind test.
 */
private boolean isNextTok(int tokenConst) {
    if (currentToken == null)
      return false;
   if (currentToken.getKind() != tokenConst)
      return  false;
    else
      return true;
  }

  private void expect(int kind) throws SyntaxError, PIMOCompilationException {
    if (isNextTok(kind)) {
      scan();
      return;
    }
    else
      throw new SyntaxError(currentToken, kind);
  }
  /**
   * lastToken is saved before advancing so error messages can point at the token just consumed.
   * After the lexer reports exhaustion, currentToken becomes null once, and any further scan
   * throws.
   */
  private void scan () throws PIMOCompilationException {
    lastToken = currentToken;
    if (!isLexerExhausted) {
    if (lex.isExhausted()) {
      isLexerExhausted = true;
      currentToken = null;
    }else
      currentToken = lex.nextToken();
    }else
    	throw new PIMOCompilationException("Expecting more tokens after <" + lastToken.toString() + " at line " + lex.getLine() );
  }
}
