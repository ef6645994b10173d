package com.valredor.DataHandlers.RosettaNet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This class can be used to write data according to the MIME multipart format
 * see Multipart MIME specification and RosettaNet Implementation guides
 * documents for more information.
 */
public class MultipartPack {
	/**
	 * An RNPrintWriter, so every header, boundary and empty line written here ends in CRLF.
	 */
	PrintWriter out; // an underlying output stream 
	boolean endedLastPart = true;
	String boundary;

	/**
	 * Creates a MultipartPack object that writes to the specified
	 * output stream.  Generates a MIME data Header of the format
	 * <i>
	 * MIME-Version: 1.0
	 * Content-Type: &lt;contentType&gt;
	 * Content-Description: &lt;contentDescription&gt;
	 * &lt;boundary line&gt;
	 * </i>
	 *
	 * @param os                  the stream to which the Data stream will be written
	 * @param contentType         the content type for data, passed in the MIME header
	 * @param contentDescription  the content description for data, passed in the MIME header
	 * @exception java.io.IOException  Unable to write data to the stream
	 */
	public MultipartPack(OutputStream os, String contentType, String contentDescription) throws IOException {
		out = new RNPrintWriter(os);
		boundary = extractBoundary(contentType);
		out.println("MIME-Version: 1.0");
		out.println("Content-Type: " + contentType);
		out.println("Content-Description: " + contentDescription);
		out.println();
		out.println(boundary);
	}

	/**
	 * private method used by the constructor
	 */
	private String extractBoundary(String ct) {
		int b = ct.lastIndexOf("boundary=\"");
		if (b == -1)
			return null;
		// Only a quoted boundary is found; 10 is the length of boundary=". For boundary="abc" the
		// delimiter line is "--abc".
		String str = ct.substring(b + 10, ct.indexOf('"', b + 10));
		return "--" + str;
	}

	/**
	 * This method adds a MIME part to the data message. It should be called after
	 * the constructor. If the previous part was not ended, endPart is called automatically.
	 *
	 * @param contentType the content type of the this part
	 * @param contentDescription the content description of the this part
	 * @param body the body of the MIME part
	 */
	public void addPart(String contentType, String contentDescription, String body)
	    throws IOException {
		// Ending the open part writes the boundary line that separates it from the new one.
		if (!endedLastPart)
			endPart();
		out.println("Content-Type: " + contentType);
		out.println("Content-Description: " + contentDescription);
		out.println();
		// The body gets no line end here; endPart or finish writes the CRLF before the next
		// delimiter.
		out.print(body);
		endedLastPart = false;
	}

	/**
	 * This method closes the current MIME part.
	 */
	public void endPart() throws IOException {
		out.println();
		out.println(boundary);
		out.flush();
		endedLastPart = true;
	}

	/**
	 * This method must be called when finished with the message.
	 */
	public void finish() throws IOException {
		// Call this straight after the last addPart, not after endPart, since endPart already
		// writes a separating boundary line before this closing one.
		out.println();
		out.println(boundary + "--");
		out.flush();
	}
}
