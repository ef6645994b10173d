// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon;

public abstract class CxCommonObjectBase {
	public abstract String dump();

	public StringMessage toStringMessage() {
		return new StringMessage(dump());
	}
}
