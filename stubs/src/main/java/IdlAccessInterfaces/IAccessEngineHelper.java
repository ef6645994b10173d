// Stand-in for the integration server's access interface (host API, not project code):
// narrows an object reference of the server's access engine to a stub that calls it
// through the ORB. A session comes back as an object reference; a nil one for a refused login.
package IdlAccessInterfaces;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

public abstract class IAccessEngineHelper {
	static final String ID = "IDL:IdlAccessInterfaces/IAccessEngine:1.0";

	public static IAccessEngine narrow(org.omg.CORBA.Object obj) {
		if (obj == null || obj instanceof IAccessEngine)
			return (IAccessEngine) obj;
		if (!obj._is_a(ID))
			throw new org.omg.CORBA.BAD_PARAM("Not an IAccessEngine: " + obj);
		Stub stub = new Stub();
		stub._set_delegate(((ObjectImpl) obj)._get_delegate());
		return stub;
	}

	private static class Stub extends ObjectImpl implements IAccessEngine {
		public String[] _ids() {
			return new String[] { ID };
		}

		public IInterchangeAccessSession IgetInterchangeAccessSession(String user, String password) {
			while (true) {
				InputStream in = null;
				try {
					OutputStream out = _request("IgetInterchangeAccessSession", true);
					out.write_string(user);
					out.write_string(password);
					in = _invoke(out);
					final org.omg.CORBA.Object session = in.read_Object();
					if (session == null)
						return null;
					return new IInterchangeAccessSession() {
						public String toString() {
							return session.toString();
						}
					};
				} catch (RemarshalException e) {
					// sent again
				} catch (ApplicationException e) {
					throw new org.omg.CORBA.UNKNOWN(e.getId());
				} finally {
					_releaseReply(in);
				}
			}
		}
	}
}
