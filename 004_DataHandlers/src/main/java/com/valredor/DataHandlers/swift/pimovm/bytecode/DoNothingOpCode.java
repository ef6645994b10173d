/*
 * Implements a no-op instruction: it takes no arguments, ignores the virtual machine and program
 * passed to execute, and changes no state, so it can fill a slot where an instruction is required.
 */
package com.valredor.DataHandlers.swift.pimovm.bytecode;

import com.valredor.DataHandlers.swift.pimovm.ByteCodeInterface;
import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.ProcessorInternalException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.VirtualMachine;

import java.util.ArrayList;

public class DoNothingOpCode implements ByteCodeInterface {

	public void execute(VirtualMachine vm, Program currentProgram) throws ProcessorInternalException {
	}

	public void setArgument(ArrayList argList) throws PIMOCompilationException {
	}

	public int getArgumentSize() throws PIMOCompilationException { return 0; }
	
	
}
