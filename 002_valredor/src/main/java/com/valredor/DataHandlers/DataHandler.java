package com.valredor.DataHandlers;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;

import com.valredor.DataHandlers.Exceptions.ConfigurationException;
import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 *  The base of all data handlers: a handler turns serialized data into a business object
 *  and back. The agent creates it with createHandler, which configures it from the
 *  meta-objects of the repository: the top-level MO (connector property DataHandlerConfigMO)
 *  has an attribute for each MIME type, of a child MO type whose attributes are the
 *  handler's options; its ClassName names the handler class.
 */
public abstract class DataHandler {

	private static final String DEFAULT_CONFIG_MO = "MO_DataHandler_Default";

	// options for the handler that createHandler is constructing on this thread
	private static final ThreadLocal pendingOptions = new ThreadLocal();

	private final Map options;

	protected DataHandler() {
		Map pending = (Map) pendingOptions.get();
		pendingOptions.set(null);
		options = pending != null ? pending : new HashMap();
	}

	public abstract BusinessObjectInterface getBO(Reader serializedData, Object config) throws Exception;

	public abstract void getBO(Reader serializedData, BusinessObjectInterface bo, Object config) throws Exception;

	public abstract String getStringFromBO(BusinessObjectInterface bo, Object config) throws Exception;

	public abstract InputStream getStreamFromBO(BusinessObjectInterface bo, Object config) throws Exception;

	public BusinessObjectInterface getBO(String serializedData, Object config) throws Exception {
		return getBO(new StringReader(serializedData), config);
	}

	public void getBO(String serializedData, BusinessObjectInterface bo, Object config) throws Exception {
		getBO(new StringReader(serializedData), bo, config);
	}

	public BusinessObjectInterface getBO(byte[] serializedData, Object config) throws Exception {
		String encoding = getEncoding();
		return getBO(encoding != null ? new String(serializedData, encoding) : new String(serializedData), config);
	}

	public byte[] getByteArrayFromBO(BusinessObjectInterface bo, Object config) throws Exception {
		String encoding = getEncoding();
		String s = getStringFromBO(bo, config);
		return encoding != null ? s.getBytes(encoding) : s.getBytes();
	}

	/**
	 * Asks the name handler of the NameHandlerClass option for the BO name; null when the
	 * option is not set.
	 */
	public String getBOName(Reader serializedData) throws MalformedDataException, NotImplementedException {
		String className = getOption("NameHandlerClass");
		if (className.length() == 0)
			return null;

		NameHandler nameHandler;
		try {
			nameHandler = (NameHandler) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new MalformedDataException("Unable to create the name handler " + className + ": " + e);
		}
		nameHandler.setDataHandler(this);
		return nameHandler.getBOName(serializedData, getOption("BOPrefix"));
	}

	/**
	 * Creates the handler for a MIME type, configured from the meta-objects.
	 *
	 * @param className the handler class, or null for the ClassName of the MIME type's MO
	 * @param mimeType  the MIME type, whose MO is the attribute of the top-level MO named
	 *                  after it with '/' made '_'
	 * @param boPrefix  the BOPrefix option, or null
	 */
	public static DataHandler createHandler(String className, String mimeType, String boPrefix) throws Exception {
		Map opts = new HashMap();
		if (mimeType != null) {
			String topName = JavaConnectorUtil.getConfigProp("DataHandlerConfigMO");
			if (topName == null || topName.length() == 0)
				topName = DEFAULT_CONFIG_MO;
			BusinessObjectInterface top = JavaConnectorUtil.createBusinessObject(topName);
			String attrName = mimeType.replace('/', '_');
			if (top.getAttributeIndex(attrName) < 0) {
				if (className == null)
					throw new ConfigurationException("No attribute " + attrName + " in the meta-object " + topName);
			} else {
				BusinessObjectInterface mo = JavaConnectorUtil.createBusinessObject(top.getAttrDesc(attrName).getTypeName());
				for (int i = 0; i < mo.getAttrCount(); i++) {
					String value = (String) mo.getAttrValue(i);
					opts.put(mo.getAttrName(i), value != null ? value : mo.getDefaultAttrValue(i));
				}
			}
		}
		if (className == null)
			className = (String) opts.get("ClassName");
		if (className == null || className.length() == 0)
			throw new ConfigurationException("No ClassName for the MIME type " + mimeType);
		if (boPrefix != null)
			opts.put("BOPrefix", boPrefix);

		Class c = Class.forName(className);
		DataHandler dh;
		pendingOptions.set(new HashMap(opts));
		try {
			dh = (DataHandler) c.newInstance();
		} finally {
			pendingOptions.set(null);
		}
		for (Iterator it = opts.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			dh.setOption((String) e.getKey(), (String) e.getValue());
		}
		return dh;
	}

	/** The value of an option, "" when it is not set. */
	public String getOption(String name) {
		String value = (String) options.get(name);
		return value != null ? value : "";
	}

	public void setOption(String name, String value) {
		options.put(name, value);
	}

	public boolean getBooleanOption(String name) {
		return getOption(name).equalsIgnoreCase("true");
	}

	/** Adds the set or default values of a config BO's simple attributes to the options. */
	protected void setupOptions(BusinessObjectInterface config) {
		for (int i = 0; i < config.getAttrCount(); i++) {
			try {
				CxObjectAttr attr = config.getAttrDesc(i);
				if (attr.isObjectType())
					continue;
				Object value = config.getAttrValue(i);
				if (value == null)
					value = attr.getDefault();
				if (value != null && value.toString().length() > 0)
					setOption(attr.getName(), value.toString());
			} catch (Exception e) {
				traceWrite("Warning: option " + i + " of " + config.getName() + " not read: " + e.getMessage(), 3);
			}
		}
	}

	public void traceWrite(String msg, int level) {
		JavaConnectorUtil.traceWrite(level, getClass().getName() + ": " + msg);
	}

	/** The Locale option (as en_US), null when it is not set. */
	public Locale getLocale() {
		String[] parts = getOption("Locale").split("_");
		if (parts[0].length() == 0)
			return null;
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/** The Encoding option, null when it is not set. */
	public String getEncoding() {
		String encoding = getOption("Encoding");
		return encoding.length() > 0 ? encoding : null;
	}
}
