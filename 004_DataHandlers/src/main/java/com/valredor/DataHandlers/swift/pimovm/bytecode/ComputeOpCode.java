/*
 * Base for opcodes that compute into one target variable. It holds the target's reference parts,
 * its Variable holder and its type code, all filled by a subclass's setArgument. The default
 * execute and setArgument do nothing, so a subclass must override them to have any effect.
 */
package com.valredor.DataHandlers.swift.pimovm.bytecode;

import com.valredor.DataHandlers.swift.pimovm.ByteCodeInterface;
import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.ProcessorInternalException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.Variable;
import com.valredor.DataHandlers.swift.pimovm.VirtualMachine;

import java.util.ArrayList;

public abstract class ComputeOpCode implements ByteCodeInterface {
	    
	    protected String[] targetVariableName;
	    /**
	     * Package-private, so subclasses in this package set and read these directly.
	     */
	    Variable varTarget;
	    int dataType;

		public void execute(VirtualMachine machine, Program program)
				throws ProcessorInternalException {
		}

		public abstract int getArgumentSize() throws PIMOCompilationException;

		public void setArgument(ArrayList list) throws PIMOCompilationException {
		}
}
