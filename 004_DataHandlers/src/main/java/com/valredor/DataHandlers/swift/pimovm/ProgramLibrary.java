package com.valredor.DataHandlers.swift.pimovm;

import java.util.HashMap;

/**
 * A collection of Program objects.
 */
public class ProgramLibrary {
	/** default size: 300 Programs in the collection */
	protected final static int DefaultLibrarySize = 300;

	protected HashMap library;

	ProgramLibrary(){
		// 300 is only the initial capacity, not a limit; the map grows when more programs are
		// added.
		library = new HashMap(DefaultLibrarySize);
	}
	
	ProgramLibrary(int library_size) throws PIMOCompilationException{
		// A negative size makes HashMap throw IllegalArgumentException.
		library = new HashMap(library_size);
	}

	/**
	 * Returns the Program with the given address.
	 */
	Program getProgram(String programID) {
		return (Program) library.get(programID);
	}

	/**
	 * Add a new Program to the Program collection.
	 * @param programName the unique name of the program that wants to be added
	 * @param newProgram the Program object that wants to be added
	 */
	void setProgram(String programName, Program newProgram) {
		// Adding a program under an existing name replaces the earlier one.
		library.put(programName, newProgram);
	}
}
