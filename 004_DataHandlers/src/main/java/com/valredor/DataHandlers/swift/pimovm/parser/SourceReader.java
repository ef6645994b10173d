package com.valredor.DataHandlers.swift.pimovm.parser;

import java.io.EOFException;

/**
 * Reads the characters of an expression text one by one.
 */
public class SourceReader {
	private String text;
	private int position = -1;

	/**
	 * @param text the expression
	 * @param trace not used: the text is read as it is
	 */
	public SourceReader(String text, boolean trace) {
		this.text = text;
	}

	/** @throws EOFException past the last character */
	public char read() throws EOFException {
		if (text == null || position + 1 >= text.length())
			throw new EOFException("End of expression");
		return text.charAt(++position);
	}

	/** @return the column of the last character read */
	public int getPosition() {
		return position;
	}

	/** @return the number, from 1, of the line of the last character read */
	public int getLineno() {
		int lineno = 1;
		for (int i = 0; text != null && i < position && i < text.length(); i++)
			if (text.charAt(i) == '\n')
				lineno++;
		return lineno;
	}

	public String getLine(int lineno) {
		String[] lines = text == null ? new String[0] : text.split("\n", -1);
		return lineno >= 1 && lineno <= lines.length ? lines[lineno - 1] : "";
	}

	public void close() {
		text = null;
	}
}
