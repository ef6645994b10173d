// Stand-in for the connector agent's BO runtime (host API, not project code):
// a BO definition, read from the repository files named in the system property "repository".
package CxCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BusObjSpec {
	private static final Map specs = new LinkedHashMap();
	private static String loadedFrom = null;

	String name = "";
	String appText = "";
	String version = "1.0.0";
	final List attrs = new ArrayList();
	final Map verbs = new LinkedHashMap();

	public String getName() { return name; }

	// All definitions of the repository files; read again when the property changes.
	static synchronized Map specs() {
		String files = System.getProperty("repository", "");
		if (!files.equals(loadedFrom)) {
			specs.clear();
			loadedFrom = files;
			String[] names = files.split(File.pathSeparator);
			for (int i = 0; i < names.length; i++) {
				if (names[i].trim().length() == 0)
					continue;
				try {
					load(names[i].trim());
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read repository file " + names[i] + ": " + e.getMessage());
				}
			}
		}
		return specs;
	}

	static BusObjSpec get(String name) {
		return (BusObjSpec) specs().get(name);
	}

	private static void load(String file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			BusObjSpec spec = null;
			CxObjectAttr attr = null;
			String[] verb = null;
			String section = "";
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line;
					if (section.equals("[BusinessObjectDefinition]")) {
						spec = new BusObjSpec();
					} else if (section.equals("[Attribute]") && spec != null) {
						attr = new CxObjectAttr();
						spec.attrs.add(attr);
					} else if (section.equals("[Verb]") && spec != null) {
						verb = new String[] { "", "" };
					} else if (section.equals("[End]")) {
						if (verb != null) {
							spec.verbs.put(verb[0], verb[1]);
							verb = null;
						} else if (attr != null) {
							attr = null;
						} else if (spec != null) {
							specs.put(spec.name, spec);
							spec = null;
						}
					}
					continue;
				}
				int eq = line.indexOf('=');
				if (eq < 0 || spec == null)
					continue;
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				if (verb != null) {
					if (key.equals("Name")) verb[0] = value;
					else if (key.equals("AppSpecificInfo")) verb[1] = value;
				} else if (attr != null) {
					if (key.equals("Name")) attr.name = value;
					else if (key.equals("Type")) attr.typeName = value;
					else if (key.equals("Cardinality")) attr.cardinality = value;
					else if (key.equals("MaxLength")) attr.maxLength = value.length() == 0 ? 0 : Integer.parseInt(value);
					else if (key.equals("IsKey")) attr.key = value.equalsIgnoreCase("true");
					else if (key.equals("IsRequired")) attr.required = value.equalsIgnoreCase("true");
					else if (key.equals("AppSpecificInfo")) attr.appText = value;
					else if (key.equals("DefaultValue")) attr.defaultValue = value;
				} else {
					if (key.equals("Name")) spec.name = value;
					else if (key.equals("AppSpecificInfo")) spec.appText = value;
					else if (key.equals("Version")) spec.version = value;
				}
			}
		} finally {
			in.close();
		}
	}
}
