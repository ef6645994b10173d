// Stand-in for the integration server's access interface (host API, not project code).
package IdlAccessInterfaces;

public abstract class IAccessEngineHelper {
	public static IAccessEngine narrow(org.omg.CORBA.Object obj) {
		if (obj == null || obj instanceof IAccessEngine)
			return (IAccessEngine) obj;
		throw new org.omg.CORBA.BAD_PARAM("Not an IAccessEngine: " + obj);
	}
}
