// Stand-in for the integration server's access interface (host API, not project code).
package IdlAccessInterfaces;

public interface IAccessEngine extends IAccessEngineOperations, org.omg.CORBA.Object {
}
