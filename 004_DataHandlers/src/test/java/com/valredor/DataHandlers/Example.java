package com.valredor.DataHandlers;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The messages of this part's example. */
public class Example {
	public static byte[] bytes(String file) throws Exception {
		return Files.readAllBytes(Paths.get("../example/004_DataHandlers", file));
	}

	public static String message(String file) throws Exception {
		return new String(bytes(file), "ISO-8859-1");
	}
}
