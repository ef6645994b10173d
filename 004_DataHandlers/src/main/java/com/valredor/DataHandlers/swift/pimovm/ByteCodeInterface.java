package com.valredor.DataHandlers.swift.pimovm;

import java.util.ArrayList;

/**
 * ByteCodeInterface is an Interface for executable ByteCode
 * 
 */
public interface ByteCodeInterface 
{
    /**
     * setArgument sets the arguments that this ByteCode
     * will use at run time. Class that implements this interface
     * can assume the ArrayList holds the exact number of arguments
     * as what getArgumentSize returns. Should throw exception if it detect
     * any inconsistancy with the expected number of arguments and
     * actual number of arguments in the list.
     * @throws PIMOCompilationException 
     */
	public void setArgument(ArrayList lChildList) throws PIMOCompilationException;

	/**
	 * Execute the instruction with or without arguments. VirtualMachine tells the instruction
	 * in which program to run and what Program to be manipulated.
	 */
	public void execute(VirtualMachine vmReference, Program programContext) 
	throws ProcessorInternalException ;
	
	/** @return number of arguments expected. 
	 * @throws PIMOCompilationException */
	public int getArgumentSize() throws PIMOCompilationException;
}
