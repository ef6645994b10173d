/*
 * Finds where one string occurs inside another and stores the position as an integer string in a
 * target variable. setArgument resolves four references (target, source string, substring, start
 * index) and keeps the matching Variable objects. It refuses a final target and checks at compile
 * time that the target and start index are integer typed and both strings are string typed.
 * execute reads the three inputs and applies String.indexOf from the start index, with fixed
 * results for empty inputs.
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

public class IndexOpCode extends ComputeOpCode {
	
	protected String[] sourceStringVariableName;
	protected Variable varSourceString;
	protected String[] sourceSubStringVariableName;
	protected Variable varSubString;
	protected String[] sourceStartIndexVariableName;
	protected Variable varStartIndex;
	
	public void execute(VirtualMachine vm, Program currentProgram) throws ProcessorInternalException
	{
		JavaConnectorUtil.traceWrite(4, "Entering IndexOpCode: Execute");
		if (varSourceString == null || varTarget == null || varSubString == null) {
			throw new ProcessorInternalException("IndexOpCode missing variables") ;
		}
		if (sourceStringVariableName == null || targetVariableName == null) {
			throw new ProcessorInternalException("IndexOpCode missing variable names") ;
		}

		try
		{
			String sourceString = (String) varSourceString.getValue(sourceStringVariableName[1]);
			String sourceSubString = (String) varSubString.getValue(sourceSubStringVariableName[1]);
			// The start index is stored as text and must parse as an int; a non-numeric value
			// becomes a ProcessorInternalException through the generic catch below.
			int sourceStartIndex = Integer.parseInt((String)varStartIndex.getValue(sourceStartIndexVariableName[1]));

			// -1 is kept when the source string is null or empty, whatever the substring is.
			int indexResult = -1;
			if (sourceString != null && sourceString.length() > 0) {
				if (sourceSubString != null && sourceSubString.length() != 0) {
					// Searches from sourceStartIndex: source "ABCABC", substring "BC" and start 2
					// give 4. As String.indexOf defines, a negative start searches from 0 and a
					// start past the end gives -1.
					indexResult = sourceString.indexOf(sourceSubString, sourceStartIndex);		
				} else {
					// An empty or null substring yields 0 regardless of the start index.
					indexResult = 0;
				}
			}
			// The position is stored as its decimal text, so -1 becomes "-1".
			varTarget.setValue(targetVariableName[1], String.valueOf(indexResult));
		}
		catch(PIMOException pe)
		{
			throw new ProcessorInternalException(pe, true);
		}
		catch(Exception e)
		{
			throw new ProcessorInternalException(e, true);
		}
		
		JavaConnectorUtil.traceWrite(4, "Leaving IndexOpCode: Execute");
	}

	/**
	 * Takes eight arguments: four reference strings in the order target, source string, substring,
	 * start index, followed by the four Variable objects in the same order.
	 */
	public void setArgument(ArrayList argList) throws PIMOCompilationException
	{
		int element = 0;
		try {
			// NOTE: Strings are returned back as arraylist in order that they appear
			String targetVarRef = (String) argList.get(element++);
			String sourceStringVarRef = (String) argList.get(element++);
			String sourceSubStringVarRef = (String) argList.get(element++);
			String sourceStartIndexVarRef = (String) argList.get(element++);
			targetVariableName = Variable.getVariableReference(targetVarRef);
			sourceStringVariableName = Variable.getVariableReference(sourceStringVarRef);
			sourceSubStringVariableName = Variable.getVariableReference(sourceSubStringVarRef);
			sourceStartIndexVariableName = Variable.getVariableReference(sourceStartIndexVarRef);
			
			varTarget = (Variable)argList.get(element++);
			varSourceString = (Variable)argList.get(element++);
			varSubString = (Variable)argList.get(element++);
			varStartIndex = (Variable)argList.get(element++);

			if (varTarget.isFinal())
				throw new PIMOCompilationException("index opCode failure: try to write to final variable: "+targetVariableName);

			// type numbers: 2 = integer, 5 = string
			if ((varTarget.getDescByPathName(targetVariableName[1])).getTypeNum() != 2)
				throw new PIMOCompilationException("index opCode failure: index opCode expects " + targetVarRef + " to be Integer type");

			if ((varSourceString.getDescByPathName(sourceStringVariableName[1])).getTypeNum() != 5)
				throw new PIMOCompilationException("index opCode failure: index opCode expects " + sourceStringVarRef + " to be String type");

			if ((varSubString.getDescByPathName(sourceSubStringVariableName[1])).getTypeNum() != 5)
				throw new PIMOCompilationException("index opCode failure: index opCode expects " + sourceSubStringVarRef + " to be String type");

			if ((varStartIndex.getDescByPathName(sourceStartIndexVariableName[1])).getTypeNum() != 2)
				throw new PIMOCompilationException("index opCode failure: index opCode expects " + sourceStartIndexVarRef + " to be Integer type");
		}
		catch(PIMOException pe)
		{
			// A failed description lookup gets the opCode name prefixed before it is wrapped as a
			// compilation error.
			pe.append("index opCode failure: ", false);
			throw new PIMOCompilationException(pe, true);
		}
		catch (IndexOutOfBoundsException e)
		{
			PIMOCompilationException finalError =
				new PIMOCompilationException(e, false);
			finalError.append(
					"index opCode failure: fail to retrieve " + getArgumentSize()
					+ " arguments for IndexOpCode", true);
			throw finalError;
		}
	}
	public int getArgumentSize() throws PIMOCompilationException { return 8; }

}
