// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon.Exceptions;

public class BusObjSpecNameNotFoundException extends InterchangeExceptions {
	public BusObjSpecNameNotFoundException(String msg) {
		super(msg);
	}
}
