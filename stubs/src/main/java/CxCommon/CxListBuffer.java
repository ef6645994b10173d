// Stand-in for the connector agent's utilities (host API, not project code): a character buffer.
package CxCommon;

public class CxListBuffer {
	private final StringBuffer buf = new StringBuffer();

	public CxListBuffer append(char c) { buf.append(c); return this; }
	public CxListBuffer append(char[] s, int off, int len) { buf.append(s, off, len); return this; }
	public int length() { return buf.length(); }
	public void setLength(int n) { buf.setLength(n); }
	public String toString() { return buf.toString(); }
}
