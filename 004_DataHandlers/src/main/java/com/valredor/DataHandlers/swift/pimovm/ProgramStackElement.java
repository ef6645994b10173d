package com.valredor.DataHandlers.swift.pimovm;

import java.util.ArrayList;

/**
 * Holds the running state information for PIMO object during VM execution
 */
class ProgramStackElement{
		Program program; // program is currently being run.
		int pc; // program counter
		/**
		 * This starts at the first transaction. The other fields keep Java defaults until set.
		 */
		int iportInstanceIndex = 0; //data iniPort transaction number
		int iportInstanceCount; //iniPort transaction size
		/** whether the VM program execution has started. */
		boolean isVMStarted;
		ArrayList addressToPortList;  // Variable(s) object list
}
