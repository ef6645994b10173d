// Stand-in for the connector agent's utilities (host API, not project code).
package CxCommon;

public class CxVersion {
	private final int major, minor, point;

	public CxVersion(int major, int minor, int point) {
		this.major = major;
		this.minor = minor;
		this.point = point;
	}

	public String toString() {
		return major + "." + minor + "." + point;
	}
}
