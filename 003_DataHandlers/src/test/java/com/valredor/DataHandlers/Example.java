package com.valredor.DataHandlers;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The messages of this part's example. */
public class Example {
	public static String message(String file) throws Exception {
		// The path is relative to the working directory, and the files are read as UTF-8.
		return new String(Files.readAllBytes(Paths.get("../example/003_DataHandlers", file)), "UTF-8");
	}
}
