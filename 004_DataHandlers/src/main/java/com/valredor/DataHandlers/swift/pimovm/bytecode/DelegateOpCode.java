/*
 * Defers execution to another program. setArgument stores a program reference and a list of port
 * addresses taken from the compiled argument list. execute hands both to the virtual machine's
 * call method as they are, logging entry and exit at level 4.
 */
package com.valredor.DataHandlers.swift.pimovm.bytecode;

import AppSide_Connector.JavaConnectorUtil;

import com.valredor.DataHandlers.swift.pimovm.ByteCodeInterface;
import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.ProcessorInternalException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.VirtualMachine;

import java.util.ArrayList;

public class DelegateOpCode implements ByteCodeInterface {
	
    protected ArrayList portAddressList;
    protected String callProgramReference;
	

	public void execute(VirtualMachine vm, Program currentProgram) throws ProcessorInternalException {
		JavaConnectorUtil.logMsg("Entering DelegateOpCode: Execute", 4);
		vm.call( callProgramReference, portAddressList );
		JavaConnectorUtil.logMsg("Leaving DelegateOpCode: Execute", 4);
	}

	/**
	 * Expects two arguments in order: the called program's reference as a String, then the port
	 * address ArrayList. A shorter list becomes a compilation error that names the expected count
	 * of 2.
	 */
	public void setArgument(ArrayList argList) throws PIMOCompilationException {
		int element = 0;
		try {  
			// NOTE: Strings are returned back as arraylist in order that they appear
			callProgramReference =(String)argList.get(element++);
			portAddressList =(ArrayList) argList.get(element++);
		}
		catch (IndexOutOfBoundsException e)
		{
			String errDsc =
				"Fail to retrieve " +
					getArgumentSize() +
					" arguments for DelegateOpCode";
			PIMOCompilationException finalError = new PIMOCompilationException(e, false);
			finalError.append(errDsc, true);
			throw finalError;
		}
	}

	public int getArgumentSize() throws PIMOCompilationException { return 2; }
   
}
