// Stand-in for the connector agent's API (host API, not project code).
package com.valredor.cwconnectorapi;

public class CWConnectorUtil {
	/**
	 * Reads a JVM system property here, unlike the agent, which reads connector configuration
	 * properties.
	 */
	public static String getConfigProp(String name) {
		return System.getProperty(name);
	}
}
