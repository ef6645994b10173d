/*
 * Writes the length of a string, or the element count of a multiple-cardinality object, into an
 * integer variable. setArgument parses the target and source references, binds the two variables
 * and checks their types at compile time, caching the source type number so that execute only
 * branches on it. execute reads the source through the path part of its reference, treats null as
 * zero and writes the count back as a decimal string. For example, a source of "ABCDE" stores "5",
 * and a container holding 3 objects stores "3".
 */
package com.valredor.DataHandlers.swift.pimovm.bytecode;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.PIMOException;
import com.valredor.DataHandlers.swift.pimovm.ProcessorInternalException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.Variable;
import com.valredor.DataHandlers.swift.pimovm.VirtualMachine;

import java.util.ArrayList;

/**
 * SizeOpCode extends ComputeOpCode compute size of a variable value.
 * 
 * The source must be a String (type 5) or a multiple-cardinality object (type 0);
 * the target must be an Integer (type 2).
 */
 
 
public class SizeOpCode extends ComputeOpCode
{
	protected Variable varSource;
	protected String[] sourceVariableName;
	/**
	 * Source type number cached by setArgument: 5 selects string length, and anything else is read
	 * as a container, where only 0 with multiple cardinality passes validation.
	 */
	protected int sourceType;
	
	public void execute(VirtualMachine vm, Program prog) throws ProcessorInternalException
	{
		JavaConnectorUtil.traceWrite(4, "Entering SizeOpCode: Execute");
		if (varSource == null || varTarget == null){
			throw new ProcessorInternalException("SizeOpCode missing variables");
		}
		if (sourceVariableName == null || targetVariableName == null){
			throw new ProcessorInternalException("SizeOpCode missing variable names");
		}
		try {
			// The -1 is always replaced by one of the three branches below before it is stored.
			int result = -1;
			Object dataval = null;
			
			dataval = varSource.getValue(sourceVariableName[1]);
			// An unset source counts as empty, so a null string or a null container yields 0
			// rather than an error.
			if (dataval == null){
				result = 0;
			}
			else if (sourceType == 5){
				result = ((String)dataval).length();
			}
			else {
				CxObjectContainerInterface collect = (CxObjectContainerInterface)dataval;
				result = collect.getObjectCount();
			}
			
			// Stored as text such as "5", because integer values are held as strings and are
			// parsed back from strings, as NativeStaticOpCode does with Integer.valueOf.
			varTarget.setValue(targetVariableName[1], String.valueOf(result));
		}catch (PIMOException e) {
			throw new ProcessorInternalException(e, true);
		}
		JavaConnectorUtil.traceWrite(4, "Leaving SizeOpCode: Execute");
	}

	public void setArgument(ArrayList argumentlist) throws PIMOCompilationException
	{
		try {
			// Argument layout: indexes 0 and 1 are the target and source reference strings, and
			// indexes 2 and 3 are the matching Variable objects; a shorter list surfaces as
			// IndexOutOfBoundsException below.
			String targetvar = (String)argumentlist.get(0);
			String sourcevar = (String)argumentlist.get(1);
			targetVariableName = Variable.getVariableReference(targetvar);
			sourceVariableName = Variable.getVariableReference(sourcevar);
			
			varTarget = (Variable)argumentlist.get(2);
			varSource = (Variable)argumentlist.get(3);

			// Checked before the type checks, so a final target is reported even when its type
			// would also be wrong.
			if (varTarget.isFinal()){
				throw new PIMOCompilationException("size opCode failure: try to write to final variable: "+ targetvar);
			}

			CxObjectAttr desc = varSource.getDescByPathName(sourceVariableName[1]);
			sourceType = desc.getTypeNum();
			// Accepts type 5, or type 0 only with multiple cardinality; a single business object
			// (type 0, single cardinality) or an integer (type 2) is rejected.
			if (sourceType != 5 && (sourceType != 0 || !desc.isMultipleCard())){
				throw new PIMOCompilationException("size opCode failure: Size OpCode doesn't support " + desc.getTypeName() + " in variable " + sourcevar);
			}
			if (varTarget.getDescByPathName(targetVariableName[1]).getTypeNum() != 2){
				throw new PIMOCompilationException("size opCode failure: Size OpCode expects Integer data type in the target: " + targetvar);
			}
		}
		catch (IndexOutOfBoundsException e){
			PIMOCompilationException exc = new PIMOCompilationException(e, false);
			exc.append("size opCode failure: fail to retrieve " + getArgumentSize(),true);
			throw exc;
		} catch (PIMOException e) {
			e.append("size opCode failure: ", false);
			throw new PIMOCompilationException(e, true);
		}
	}
	
	public int getArgumentSize() throws PIMOCompilationException
	{
		return 4;
	}
}
