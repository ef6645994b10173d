/*
 * Checked error from createHandler when the meta-objects lack the MIME type's attribute or
 * ClassName.
 */
package com.valredor.DataHandlers.Exceptions;

public class ConfigurationException extends Exception {
	public ConfigurationException(String s) {
		super(s);
	}
}
