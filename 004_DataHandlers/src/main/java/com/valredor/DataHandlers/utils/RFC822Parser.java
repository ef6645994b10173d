package com.valredor.DataHandlers.utils;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;

/**
 * Parses RFC822-style header blocks whose lines end in CR LF.
 */
public class RFC822Parser {
  public static final String copyrights = "Licensed Material - Property of Example Corp " +
      "Example Corp(R) WebSphere(R) Business Integration Adapters, 5724-D17. " +
      "(C) Copyright Example Corp. " + "2002" + " - All Rights Reserved. " +
      "US Government Users Restricted Rights - Use, duplication or disclosure " +
      "restricted by GSA ADP Schedule Contract with Example Corp.";

  /**
   * CR LF; every line-end search in both parsers compares against these two chars.
   */
  public static final char[] LINE_END = {'\r','\n'};

  public RFC822Parser() {
    super();
  }

  /**
   * This method assumes the str contains header fields... Nothing more, nothing less.
   * This method will unfold this multi-line header (see unfold), and will parse it
   * into a map of header field names to header field values. Each line is expected
   * to be of the form : HeaderField: HeaderFieldValue
   *
   * @param str The MIME header characters, e.g.
   *
   * Content-Type: XXX
   * Subject: XXX
   * From: XXX
   * Contents: XXX
   */
  public static HashMap parseHeaderFields(char[] str) throws MalformedDataException {
    // Continuation lines are joined first, so each remaining CR LF ends a field. This modifies the
    // caller's array.
    unfold(str);
    HashMap ret = new HashMap();

    //Need to set some markers
    int beginning = 0;
    int headerEnd = -1;
    int valueEnd = -1;
    int valueBorder = -1;
    boolean firstColon = true;

    for(int i = 0; i < str.length; i ++) {
      // Only the first colon of a field separates the name from the value; later colons stay in
      // the value.
      if ((str[i] == ':') && (firstColon == true)) { //Find the first ':'

        // Blanks around the colon are trimmed from both the name and the value.
        headerEnd = findTokenBorder(str, i - 1, -1);
        valueBorder = findTokenBorder(str, i + 1, +1);

        firstColon = false;
      }

      // a field ends at a line end, or at the end of the data
      boolean lastField = (i == str.length - 1) && !firstColon;
      // A field also ends at the last char of data when no CR LF follows, as long as its colon was
      // seen.
      if (lastField || (i+1 < str.length) && (str[i] == LINE_END[0]) && (str[i+1] == LINE_END[1])) {
        // Searches back from just before the CR, or from the last char at the end of data. A
        // repeated field name overwrites the earlier value.
        valueEnd = findTokenBorder(str, lastField ? i : i - 1, -1);
        /* Now I have all I need to store in the hashMap this header field*/
        ret.put(new String(str, beginning, headerEnd - beginning + 1),
                new String(str, valueBorder, valueEnd - valueBorder + 1));

        firstColon = true;

        // The next name starts after the CR LF, past any leading blanks. This is skipped when that
        // CR LF closes the data.
        if (!lastField && (i+1) != (str.length - 1))
          beginning = findTokenBorder(str, i + 2, + 1);
      }
    }

    return ret;
  }

  /**
   * NOTE!!!! move is assumed to be -1 or +1
   * Starting at index pos of str and stepping by move, returns the index of the
   * first character that is neither a space nor a tab.
   * A MalformedDataException is thrown if a line end or the edge of the array
   * is reached first.
   */

  protected static int findTokenBorder(char[] str, int pos, int move) throws MalformedDataException {
    while (pos > 0 && pos < str.length) {
      // Reaching a CR LF before any non-blank char throws.
      if (pos + 1 < str.length && str[pos] == LINE_END[0] && str[pos + 1] == LINE_END[1]) {
        throw new MalformedDataException("The Header Field " +
                                         "cannot begin or end with the ':' character");
      } else if (str[pos] != ' ' && str[pos] != '\t')
        return pos;

      pos = pos + move;
    }

    if (pos > 0 && pos < str.length - 1)
      return -1;
    else {
      String errorString = "The Header Field cannot begin or end with the ':' character";
      throw new MalformedDataException(errorString);
    }
  }

  /**
   * This method will take the str in paramater and replace, in place, every
   * LINE_END followed directly by a tab or a space with that tab or space,
   * as per the folding rules described in the RFC822.
   *
   * Example : str = "Name: The value\r\n (still in the value)\r\n\t on another line\r\n"
   *         ==> str = "Name: The value   (still in the value)\t\t\t on another line\r\n"
   */

  protected static void unfold(char[] str) {
    // Each CR LF followed by a blank becomes three copies of that blank. The length stays the
    // same, so indexes remain valid.
    for(int i = 0; i < str.length; i++) {
      if ((i + 2 < str.length) && (str[i] == LINE_END[0])
          && (str[i+1] == LINE_END[1])
          && ((str[i+2] == ' ') || (str[i+2] == '\t')))
        str[i] = str[i+1] = str[i+2];
    }
  }

  /**
   * Returns the index of the CR that opens the first empty line, or -1. For "A: b\r\n\r\n"
   * searched from 0, that is 4.
   */
  public static int locateHeaderEnd(int startingPoint, char[] data) {
    for (int i = startingPoint; i < data.length; i++) {
      // The length check keeps all four compared chars in range.
      if ((data.length > i + 3) && (data[i] == LINE_END[0] && data[i+1] == LINE_END[1]
                && data[i+2] == LINE_END[0] && data[i+3] == LINE_END[1]))
        return i;
    }
    return -1; //No header end can be found
  }

  /** Use to test **/
  public static void main(String[] args) throws Exception {
    Reader f = new FileReader(args[0]);
    int size;
    StringBuffer sBuf = new StringBuffer(1024);
    char[] buf = new char[512];

    while((size = f.read(buf)) != -1)
      sBuf.append(buf, 0, size);
    String t = sBuf.toString();

    // Only an exception reports a malformed header; the returned map is discarded.
    parseHeaderFields(t.toCharArray());
  }
}
