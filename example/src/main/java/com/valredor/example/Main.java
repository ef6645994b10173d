package com.valredor.example;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.DataHandler;
import com.valredor.DataHandlers.Exceptions.NotImplementedException;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 *  Does the agent's part: creates the handler for a MIME type from the meta-objects, turns a
 *  message file into a BO, prints its dump, then prints what the handler writes back from it.
 *  Arguments: MIME type, message file, and optionally the name of a config BO.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		String mimeType = args[0];
		byte[] message = Files.readAllBytes(Paths.get(args[1]));
		BusinessObjectInterface config = null;
		if (args.length > 2 && args[2].length() > 0)
			config = JavaConnectorUtil.createBusinessObject(args[2]);

		DataHandler handler = DataHandler.createHandler(null, mimeType, null);
		BusinessObjectInterface bo = handler.getBO(message, config);
		System.out.println(bo.dump());
		try {
			System.out.write(handler.getByteArrayFromBO(bo, config));
			System.out.println();
		} catch (NotImplementedException e) {
			System.out.println("(" + handler.getClass().getName() + " writes no messages)");
		}
	}
}
