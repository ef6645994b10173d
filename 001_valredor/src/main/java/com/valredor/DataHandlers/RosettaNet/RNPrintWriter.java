package com.valredor.DataHandlers.RosettaNet;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 *  This is a slightly modified version of the PrintWriter
 *  that overrides the println() method to use Windows-style new line (CRLF)
 */
public class RNPrintWriter extends PrintWriter {
	public RNPrintWriter(Writer writer) {
		super(writer);
	}
	public RNPrintWriter(OutputStream stream) {
		super(stream);
	}
	public RNPrintWriter(OutputStream stream, boolean b) {
		super(stream, b);
	}

	public RNPrintWriter(Writer writer, boolean b) {
		super(writer,b);
	}

	/**
	 * PrintWriter's println overloads end with println(), so they too end lines with CRLF whatever
	 * the platform.
	 */
	public void println() {
		print("\r\n");
	}

}
