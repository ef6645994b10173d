// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon.Exceptions;

public class CxObjectNoSuchAttributeException extends InterchangeExceptions {
	public CxObjectNoSuchAttributeException(String msg) {
		super(msg);
	}
}
