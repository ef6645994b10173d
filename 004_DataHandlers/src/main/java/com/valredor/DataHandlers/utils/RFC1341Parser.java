package com.valredor.DataHandlers.utils;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Static helpers that find multipart boundaries and the Content-Type of a MIME part in a char
 * array, using RFC822Parser.LINE_END as the line end.
 */
public class RFC1341Parser {
  private static final String CONTENT_TYPE = "Content-Type";
  private static final String BOUNDARY = "boundary=";

  /**
   *
   * @param startingPoint Indicates the position within data at which the first attempt
   *        to find a new boundary will be conducted.
   *
   * @param boundary a String representing the boundary to look for inside data. Please
   *        note that this is not the 'full' RFC1341 boundary - a line end and 2 '-' will
   *        be added to it, to be compliant with the standard.
   * @param data a char Array containing data.
   *
   * @return The next starting point that can be used as a startingPoint for the same
   *         boundary, so as to search for the complete MIMEMessage in data.
   *         Returns -1 if no new boundary was found.
   */
  public static int findNextBoundary(int startingPoint, String boundary, char[] data) {
    // A boundary only counts when it starts a line, so the search text is CR LF followed by two
    // dashes.
    String searchString = RFC822Parser.LINE_END[0] + "" +
                          RFC822Parser.LINE_END[1] + "--";

    String dataString = new String(data);

    int index = dataString.indexOf(searchString + boundary, startingPoint);

    if (index == -1)
      return index;

    // Skips the CR LF so the result points at the dashes; for "x\r\n--B" and boundary B, index 1
    // gives 3. A new search from there cannot match the same line again, because the CR LF is now
    // behind it.
    return (index + RFC822Parser.LINE_END.length);
  }

  /**
   *
   * @param data a character array of data that needs to be parsed
   * @param startingPoint where exactly in data the MIME part information starts at
   *
   * @return a String containing the Content-Type of this MIME part
   *
   * @throws MalformedDataException if the header fields are malformed
   */

  public static String getContentType(int startingPoint, char[] data) throws MalformedDataException {

    //First find the end of the Header list

    int end = RFC822Parser.locateHeaderEnd(startingPoint, data);

    //Create a new char array containing the header information
    char[] headerFields = new char[end-startingPoint];
    System.arraycopy(data, startingPoint, headerFields, 0, end - startingPoint);


    // Parsing works on the copy because unfold rewrites its argument in place, so data is left
    // unchanged.
    HashMap headerList = RFC822Parser.parseHeaderFields(headerFields);
    // header field names are not case sensitive
    for (Object name : headerList.keySet())
      if (CONTENT_TYPE.equalsIgnoreCase((String) name))
        return (String) headerList.get(name);
    // No Content-Type gives null, not an exception.
    return null;
  }

  /*
   * NOTE : This method skips everything up to and including the first
   *        line end of data, and reads the header fields from there.
   *        Data is therefore expected to begin with a line end or a
   *        boundary line. This means that the method will not find a
   *        Boundary if, for example, a MIMEMessage were to contain such
   *        data as :::
   *        *********
   *        header1~~header2
   *        ~~
   *        Body 1
   *        --boundary
   *        header1a~~header2a
   *        ~~
   *        Body 2
   *        --boundary--
   *        *********
   *        However, using the following would work :
   *        *********
   *        ~~
   *        header1~~header2
   *        ~~
   *        Body 1
   *        --boundary
   *        header1a~~header2a
   *        ~~
   *        Body 2
   *        --boundary--
   *        *********
   *
   */
  public static String getBoundaryString(char[] data) throws MalformedDataException {

    //First find the Content-Type of this MIME Message
    int startContentType = 2;
    //Data may start with a boundary so pass by it
    while (data[startContentType - 2] != RFC822Parser.LINE_END[0]
           || data[startContentType - 1] != RFC822Parser.LINE_END[1])
      startContentType++;

    String contentType = getContentType(startContentType, data);
    if (contentType == null)
      throw new MalformedDataException("No " + CONTENT_TYPE + " header field");

    StringTokenizer st = new StringTokenizer(contentType, ";");
    String ent = null;

    while (st.hasMoreTokens()) {
      // The match is case sensitive and allows no space before '='. For boundary="abc", one
      // character is dropped from each end, giving abc.
      ent = st.nextToken().trim();

      //The boundary value is expected to be quoted, so the quotes are stripped
      if (ent.startsWith(BOUNDARY))
        return (ent.substring(BOUNDARY.length() + 1, ent.length() - 1));
    }

    // A missing boundary parameter gives null, while a missing Content-Type throws.
    return null;
  }
}
