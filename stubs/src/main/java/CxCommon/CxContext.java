// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon;

public class CxContext {
	public static SpecDirectory getSpecDir() {
		return new SpecDirectory();
	}
}
