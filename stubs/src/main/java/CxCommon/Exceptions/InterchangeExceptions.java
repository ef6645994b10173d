// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon.Exceptions;

public class InterchangeExceptions extends Exception {
	public InterchangeExceptions(String msg) {
		super(msg);
	}
}
