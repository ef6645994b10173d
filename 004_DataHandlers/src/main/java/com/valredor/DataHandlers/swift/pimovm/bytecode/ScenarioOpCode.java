/*
 * Runs one of two bytecode actions depending on a relational condition, which gives if-then-else
 * branching. Each action is itself a ByteCodeInterface, so nesting another ScenarioOpCode as an
 * action forms else-if chains. setArgument must run first to bind the condition, the true action
 * and the false action, in that order. execute then evaluates the condition without passing it the
 * virtual machine or program, and hands vm and prog only to the chosen action. Any failure from
 * the condition or the action is rethrown as a ProcessorInternalException.
 */
package com.valredor.DataHandlers.swift.pimovm.bytecode;

import AppSide_Connector.JavaConnectorUtil;

import com.valredor.DataHandlers.swift.pimovm.ByteCodeInterface;
import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.PIMOException;
import com.valredor.DataHandlers.swift.pimovm.ProcessorInternalException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.VirtualMachine;
import com.valredor.DataHandlers.swift.pimovm.parser.RelationExpressionInterpreter;

import java.util.ArrayList;

/**
 * ScenarioOpCode is used to implement IfThenElse scenario.  IfThenElse can be implemented using nested scenario.  In other word, the action statement for
 * TrueStatement and ElseStatement can be another scenario.
 * 
 *	blocks can be a simple opcode or scenario opcode.
 *
 *	ScenarioOpCode conditionexpr trueblock elseblock
 */

public class ScenarioOpCode implements ByteCodeInterface
{
	protected RelationExpressionInterpreter conditionExprInterpreter;
	protected ByteCodeInterface trueAction;
	protected ByteCodeInterface falseAction;

	public void execute(VirtualMachine vm, Program prog) throws ProcessorInternalException
	{
		JavaConnectorUtil.logMsg("Entering ScenarioOpCode: Execute", 4);
		
		try {
			// The interpreter takes no arguments, so everything it compares must already be bound
			// to it when the program is compiled; exactly one branch runs per execution.
			if (conditionExprInterpreter.execute()){
				trueAction.execute(vm, prog);
			}
			else {
				falseAction.execute(vm, prog);
			}
		} catch (PIMOException e) {
			throw new ProcessorInternalException(e, true);
		}catch (Exception ex) {
            // This broad catch also wraps ProcessorInternalException thrown by a nested action,
            // and runtime errors such as a NullPointerException when setArgument has not bound the
            // fields.
            throw new ProcessorInternalException(ex, true);
        }
        
		JavaConnectorUtil.logMsg("Leaving ScenarioOpCode: Execute", 4);
	}

	public void setArgument(ArrayList argumentlist) throws PIMOCompilationException
	{
		// Only an over-long list is rejected here; a short list fails at get with
		// IndexOutOfBoundsException, caught below, so a two-element list fails when index 2 is
		// read.
		if (argumentlist.size() > getArgumentSize()){
			throw new PIMOCompilationException("ScenarioOpCode has wrong number of arguments: " + argumentlist.size());
		}
		
		try {
			conditionExprInterpreter = (RelationExpressionInterpreter)argumentlist.get(0);
			trueAction = (ByteCodeInterface)argumentlist.get(1);
			falseAction = (ByteCodeInterface)argumentlist.get(2);
		}
		catch (IndexOutOfBoundsException e){
			PIMOCompilationException exc = new PIMOCompilationException(e, false);
			exc.append("Fail to retrieve " + getArgumentSize() + " arguments for ScenarioOpCode",true);
			throw exc;
		}
        JavaConnectorUtil.logMsg("Leaving ScenarioOpCode: Execute");
	}
	
	public int getArgumentSize()
	{
		return 3;
	}
}
