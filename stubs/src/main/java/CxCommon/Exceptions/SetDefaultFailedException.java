// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon.Exceptions;

public class SetDefaultFailedException extends InterchangeExceptions {
	public SetDefaultFailedException(String msg) {
		super(msg);
	}
}
