// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon.Exceptions;

public class CxObjectInvalidAttrException extends InterchangeExceptions {
	public CxObjectInvalidAttrException(String msg) {
		super(msg);
	}
}
