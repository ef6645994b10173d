/*
 * A buffered reader whose close() does nothing, so code that closes this wrapper cannot close the
 * stream beneath it.
 */
package com.valredor.DataHandlers.xml.namefinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class MyReader extends BufferedReader {
	public MyReader (Reader in, int sz) {
		super (in, sz);
	}
	
	public MyReader(Reader in) {
		super(in);
	}

	// Intentionally leaves the underlying reader open.
	public void close () throws IOException {
	}
}
