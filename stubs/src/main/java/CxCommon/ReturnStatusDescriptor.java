// Stand-in for the connector agent's BO runtime (host API, not project code):
// the status that an agent returns with a reply.
package CxCommon;

public class ReturnStatusDescriptor {
	private int status = 0;
	private String errorString = "";

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getErrorString() { return errorString; }
	public void setErrorString(String s) { errorString = s; }
}
