// Stand-in for the connector agent's BO runtime (host API, not project code).
package CxCommon;

import java.util.Collections;
import java.util.Enumeration;

public class SpecDirectory {
	public Enumeration getSpecList() {
		return Collections.enumeration(BusObjSpec.specs().values());
	}
}
