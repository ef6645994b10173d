// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon.Exceptions;

public class BusObjInvalidVerbException extends InterchangeExceptions {
	public BusObjInvalidVerbException(String msg) {
		super(msg);
	}
}
