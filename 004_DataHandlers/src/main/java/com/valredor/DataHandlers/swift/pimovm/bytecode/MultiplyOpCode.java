/*
 * Multiplies two numeric variable values and stores the product as text in a target variable.
 * setArgument resolves the target and two source references, keeps the three Variable objects,
 * refuses a final target and copies the target's type number into dataType. execute parses both
 * source strings according to that type, multiplies them and writes the result through the
 * target's setValue.
 */
package com.valredor.DataHandlers.swift.pimovm.bytecode;

import AppSide_Connector.JavaConnectorUtil;

import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.PIMOException;
import com.valredor.DataHandlers.swift.pimovm.ProcessorInternalException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.Variable;
import com.valredor.DataHandlers.swift.pimovm.VirtualMachine;

import java.util.ArrayList;

public class MultiplyOpCode extends ComputeOpCode {
	
	protected String[] sourceVariableName_1;
	protected Variable varSource_1;
	protected String[] sourceVariableName_2;
	protected Variable varSource_2;
	
	
	public void execute(VirtualMachine vm, Program currentProgram)
		throws ProcessorInternalException {
			JavaConnectorUtil.traceWrite(4, "Entering MultiplyOpCode: Execute");        
			// Variables and resolved names come from setArgument; calling execute without it fails
			// with a missing-variables exception.
			if ((varSource_1 != null) && (varSource_2 != null) && (varTarget != null)) {
				if ((sourceVariableName_1 != null) && (sourceVariableName_2 != null) && (targetVariableName != null)) {
					try {
						String sourceVar1 = (String) varSource_1.getValue(sourceVariableName_1[1]);
						String sourceVar2 = (String) varSource_2.getValue(sourceVariableName_2[1]);
						String targetVar = (String) varTarget.getValue(targetVariableName[1]);
						// 2 = integer type
						if(dataType == 2)
						{
							int si1 = Integer.parseInt(sourceVar1);
							int si2 = Integer.parseInt(sourceVar2);
							// int products wrap on overflow as Java defines, so "65536" times
							// "65536" stores "0".
							targetVar = Integer.toString(si1 * si2);
						}
						// 3 = float type
						if(dataType == 3)
						{
							float sf1 = Float.parseFloat(sourceVar1);
							float sf2 = Float.parseFloat(sourceVar2);
							// Float.toString formats the product, so "2.5" times "2" stores "5.0".
							targetVar = Float.toString(sf1 * sf2);
						}
						// 4 = double type
						if(dataType == 4)
							targetVar = Double.toString(Double.parseDouble(sourceVar1) * Double.parseDouble(sourceVar2));
						// For a type other than 2, 3 or 4, the value read from the target is
						// written back unchanged.
						varTarget.setValue(targetVariableName[1], targetVar);
					}
					catch(PIMOException e) {
						throw new ProcessorInternalException(e, true);
					}
					catch (NumberFormatException nfe) {
						// A source string that does not parse as the target's numeric type
						// produces this generic conversion message instead of the parser's own.
						throw new ProcessorInternalException("Numeric conversion to int or float error in \"MultiplyOpCode\" operation");
					}
					catch(Exception e) {
						throw new ProcessorInternalException(e, true);
					} 
				}
				else {
					throw new ProcessorInternalException("MultiplyOpCode missing variable names");
				}  
			}
			else {
				throw new ProcessorInternalException("MultiplyOpCode missing variables");
			}
			JavaConnectorUtil.traceWrite(4, "Leaving Multiply OpCode: Execute");
		}
	/**
	 * Consumes six arguments: the target, first and second source reference strings, then their
	 * three Variable objects in the same order, matching getArgumentSize.
	 */
	public void setArgument(ArrayList argList) throws PIMOCompilationException {
		int element = 0;
		try {
			String targetVarRef = (String)argList.get(element++);
			String sourceVarRef_1 = (String)argList.get(element++);
			String sourceVarRef_2 = (String)argList.get(element++);
			targetVariableName = Variable.getVariableReference(targetVarRef);
			sourceVariableName_1 = Variable.getVariableReference(sourceVarRef_1);
			sourceVariableName_2 = Variable.getVariableReference(sourceVarRef_2);
			varTarget = (Variable)argList.get(element++);
			varSource_1 = (Variable)argList.get(element++);
			varSource_2 = (Variable)argList.get(element++);
			if (varTarget.isFinal())
				throw new PIMOCompilationException("Multiply opCode failure: try to write to final variable: "+targetVariableName);
			// Only the target's type is read and source types are not compared, so a source that
			// fails to parse is caught only when execute runs.
			int srcType = varTarget.getDescByPathName(targetVariableName[1]).getTypeNum();
			dataType = srcType;
		}
		catch (PIMOException e)
		{
		    PIMOCompilationException finalError =
				new PIMOCompilationException(e, false);
			finalError.append("Fail to retrieve variable description by name" + targetVariableName[1] + " in MultiplyOpCode" , true);
			throw finalError;
		 }
		catch (IndexOutOfBoundsException e)
		{
		    PIMOCompilationException finalError =
				new PIMOCompilationException(e, false);
			finalError.append("Fail to retrieve " + getArgumentSize() + " arguments for MultiplyOpCode", true);
			throw finalError;
		 }
	}
	
	public int getArgumentSize() throws PIMOCompilationException { return 6; }
	
	
}
