package com.valredor.DataHandlers.RosettaNet;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Hashtable;

/**
 *
 * This class is used to parse data, written according to the MIME multipart format
 * see Multipart MIME specification and RosettaNet Implementation guides
 * documents for more information.
 *
 * To parse data, first call parseHeader(Reader) method to parse the Data Header and find
 * the boundary attribute that separates message parts. Then call parsePart method
 * to read a part of the message. This method populates the properties returned by the
 * getProperty method with Header properties of that particular part.
 *
 * Note: If the data body should be in a known character format the Reader passed into
 * the parseHeader method should conform to that format.
 */

public class MultipartUnpack {
	int length = 0;
	/**
	 * Set to 1 once the closing delimiter (boundary followed by "--") has been read.
	 */
	int finished = 0; //is this the last part
	BufferedReader reader = null;
	String boundary;
	ByteArrayOutputStream body = null;
	Hashtable props = null;
  
	public String getProperty(String name) {
		// props is null before the first parsePart and after parsePart returns false, so a call
		// then throws NullPointerException.
		return (String) props.get(name);
	}

	/**
	 * Parses message Header and prepares to read a message Body
	 *
	 * @param r the reader to read from. Used to read the header.
	 */
	public void parseHeader(Reader r) throws IOException, MalformedDataException {
		// Every later read goes through this reader, so this overload must run before parsePart.
		reader = new BufferedReader(r);
		String header = readHeader();
		if (header == null)
			throw new MalformedDataException("Invalid HTTP Header: empty line is missing before the boundary");
		extractBoundary(header);
		if (boundary == null)
			throw new MalformedDataException("Invalid HTTP Header: attribute 'boundary' not found in:  " + header);
		// The line right after the header's empty line must be exactly the opening delimiter.
		String boundaryStr = reader.readLine();
		if ((boundaryStr == null) || //we have reached end of document
			(boundaryStr.compareTo(boundary) != 0)) //we are on some other boundary
			throw new MalformedDataException("boundary (" + boundary + ") does not follow the HTTP Header!");
	}

	/**
	 * Uses the last occurrence of propName=, case-sensitive. A quoted value runs to the next
	 * quote, an unquoted one to the next ';', so boundary=abc; gives "abc".
	 */
	private String extractProperty(String head, String propName) {
		String str = propName + "=";
		int b = head.lastIndexOf(str);
		if (b == -1)
			return null;
		int l = str.length();
		if (head.charAt(b + l) == '"') {
			str = propName + "=\"";
			l = str.length();
			b = head.lastIndexOf(str);
			if (b == -1)
				return null;
			return head.substring(b + l, head.indexOf('"', b + l));
		}
		b = head.lastIndexOf(str);
		if (b == -1)
			return null;
		return head.substring(b + l, head.indexOf(';', b + l));
	}

	private String extractBoundary(String ct) {
		// Sets the field as well; parseHeader(Reader) checks the field, not the result.
		boundary = extractProperty(ct, "boundary");
		if (boundary != null)
			boundary = "--" + boundary;
		return boundary;
	}

	/**
	 * Parses a message Body and prepares a new body part for processing.
	 * This method uses the Boundary to determine where the part ends.
	 *
	 * @return true if a part was read, false if the last part has already been read.
	 * The properties of the current part (Content-Type and RNSubtype) are available
	 * through getProperty, the body through getBodyString
	 */
	public boolean parsePart() throws Exception {
		props = null;
		if (finished == 1)
			return false;
		props = new Hashtable();
		// The no-argument overload, which reads the part's own headers.
		parseHeader();
		parseBody();
		return true;
	}

	/**
	 * Reads the body part content into a byte array.
	 * If this is the last part (followed by the boundary followed by "--")
	 * then finished is set to 1, otherwise to 0
	 */
	public void parseBody() throws Exception {
		String line = null;
		body = null;
		body = new ByteArrayOutputStream();
		// PrintWriter writes each line with the platform line separator and default charset, so
		// the stored body need not keep the original CRLF line ends.
		PrintWriter pw = new PrintWriter(body);
		line = reader.readLine();
		while ((line != null) && (!line.startsWith(boundary))) {
			pw.println(line);
			line = reader.readLine();
		}
		pw.flush();
		pw.close();
		if (line == null)
			throw new Exception("Error reading body part. End of Stream reached before the boundary!");
		// Only an exact match is the closing delimiter; any other line starting with the boundary
		// counts as a separator.
		if ((line != null) && (line.compareTo(boundary + "--") == 0))
			finished = 1;
		else
			finished = 0;
	}

	/**
	 * Reads the MIME headers of the current body part
	 */
	public void parseHeader() throws Exception {
		String str = null;
		String charsetstr = null;
		String contentType = null;
		String tmp = null;
		// read in the whole header
		str = readHeader();
		if (str == null)
			throw new Exception("Invalid body part");
		// Keys are searched in the lower-case copy but values are cut from str, so their case is
		// kept.
		String lowerstr = str.toLowerCase();

		//extract the content type
		int b = lowerstr.indexOf("content-type: ");
		if (b == -1)
			throw new Exception("Invalid body part MIME header. Content-Type not specified");
		// 14 is the length of "content-type: ". A ';' must follow the value: "Content-Type:
		// Application/XML; RNSubtype=x" gives "Application/XML".
		int l = b + 14;
		int e = str.indexOf(';', b + 13);
		if (e == -1)
			throw new Exception("Invalid body part MIME header. Invalid Content-Type");
		contentType = str.substring(l, e);
		props.put("Content-Type", new String(contentType));

		//extract the subtype
		b = lowerstr.indexOf("rnsubtype=", e);
		if (b == -1)
			throw new Exception("Invalid body part MIME header. RNSubtype not specified");
		l = b + 10;
		if (str.charAt(l) == '"') {
			e = str.indexOf('"', l + 1);
			if (e == -1)
				throw new Exception("Invalid body part MIME header. Invalid RNSubtype");
			l = l + 1;
			tmp = str.substring(l, e);
		} else {
			e = str.indexOf(';', l);
			if (e == -1) {
				// readHeader ends every header line, the last one included, with CRLF, so an
				// unquoted value at the end of a line stops at '\r'.
				e = str.indexOf('\r', l);
				if (e == -1)
					throw new Exception("Invalid body part MIME header. Invalid RNSubtype");
			}
			tmp = str.substring(l, e);
		}
		props.put("RNSubtype", new String(tmp));
		tmp = null;
		charsetstr = null;
	}

	/**
	 * Joins lines with CRLF up to the first empty line, keeping a trailing CRLF: "A", "B", ""
	 * gives "A\r\nB\r\n". Returns null if the stream ends first.
	 */
	public String readHeader() throws IOException {
		String line = null;
		String header = null;
		line = reader.readLine();
		header = line;
		while ((line != null) && (line.length() != 0)) {
			line = reader.readLine();
			header += "\r\n" + line;
		}
		if (line == null)
			return null;
		return header;
	}

	public String getBodyString() {
		if (body == null)
			return null;
		// Decodes with the default charset, the one parseBody encoded with.
		return new String(body.toByteArray());
	}
}
