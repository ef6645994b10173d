// Stand-in for the integration server's access interface (host API, not project code).
package IdlAccessInterfaces;

public interface IAccessEngineOperations {
	IInterchangeAccessSession IgetInterchangeAccessSession(String user, String password);
}
