package com.valredor.DataHandlers;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.io.Reader;

/**
 *  Finds the name of the business object in a serialized message. A data handler creates
 *  the class named by its NameHandlerClass option and hands itself on through setDataHandler.
 */
public abstract class NameHandler {
	protected DataHandler dh;

	public void setDataHandler(DataHandler dh) {
		this.dh = dh;
	}

	public abstract String getBOName(Reader serializedData, String boPrefix) throws MalformedDataException;
}
