package com.valredor.DataHandlers;

import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The messages of this part's example, and a value by its attribute path. */
public class Example {
	public static byte[] bytes(String file) throws Exception {
		return Files.readAllBytes(Paths.get("../example/004_DataHandlers", file));
	}

	public static String message(String file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so a string keeps every byte of the file.
		return new String(bytes(file), "ISO-8859-1");
	}

	public static Object get(BusinessObjectInterface bo, String path) {
		// getAttribute follows a dotted path; the cast assumes a BusinessObject.
		return ((BusinessObject) bo).getAttribute(path);
	}
}
