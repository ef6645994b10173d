/*
 * Copies a slice of a string variable into another string variable, with the start and end
 * positions read from two integer variables at run time. setArgument expects four reference
 * strings (target, source, start, end) followed by the four matching Variable objects. It checks
 * that the target and the source are strings and that both positions are integers. execute reads
 * the three sources by the path part of each reference, parses the positions and applies
 * String.substring, with the start inclusive and the end exclusive. For example, source "SWIFTMSG"
 * with start 2 and end 5 stores "IFT".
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

/**
 * SubstringOpCode extends ComputeOpCode compute substring of a variable value.
 * 
 * substring(&target, &source, startindex, endindex);
 */

public class SubstringOpCode extends ComputeOpCode
{
	/**
	 * Source 1 is the string, source 2 the start index and source 3 the end index; each pairs a
	 * variable with its parsed reference, whose element 1 is the path inside the variable.
	 */
	protected Variable varSource1;
	protected String[] source1VariableName;
	protected Variable varSource2;
	protected String[] source2VariableName;
	protected Variable varSource3;
	protected String[] source3VariableName;
	
	
	public void execute(VirtualMachine vm, Program prog) throws ProcessorInternalException
	{
		JavaConnectorUtil.traceWrite(4, "Entering SubstringOpCode: Execute");
		// Initialised to empty strings so that the message in the last catch can show whichever
		// values were read before a failure.
		String data = "";
		String stdata = "";
		String spdata = "";
		if (varSource1 == null || varTarget == null || varSource2 == null || varSource3 == null){
			throw new ProcessorInternalException("\"substring\" opCode missing variables");
		}
		if (source1VariableName == null || source2VariableName == null || source3VariableName == null || targetVariableName == null){
			throw new ProcessorInternalException("SubstringOpCode missing variable names");
		}
		try {
			data = (String)varSource1.getValue(source1VariableName[1]);
			stdata = (String)varSource2.getValue(source2VariableName[1]);
			spdata = (String)varSource3.getValue(source3VariableName[1]);
			
			// Integer values are stored as strings, so they are parsed here; a null, empty or
			// non-numeric value throws NumberFormatException, which the first catch wraps.
			int si = Integer.parseInt(stdata);
			int ei = Integer.parseInt(spdata);
			
			// Positions are zero-based and the end is exclusive; a negative start, an end past the
			// length, or a start greater than the end throws StringIndexOutOfBoundsException, and
			// a null source string throws NullPointerException.
			varTarget.setValue(targetVariableName[1], data.substring(si, ei));
		}catch (NumberFormatException e){
			ProcessorInternalException err = new ProcessorInternalException(e, true);
			err.append("substring opCode failure: ", false);
			throw (err);
		}catch (PIMOException e) {
			e.append("substring opCode failure: ", false);
			throw new ProcessorInternalException(e, true);
		}catch (Exception e){
			ProcessorInternalException err = new ProcessorInternalException(e, false);
			err.append("Fail to substring '" + data + "'(source1) from index'" + stdata + "'(source2) to index '" + spdata + "'(source3).", true);
			throw err;
		}
		JavaConnectorUtil.traceWrite(4, "Leaving SubstringOpCode: Execute");
	}

	public void setArgument(ArrayList argumentlist) throws PIMOCompilationException
	{
		try {
			String targetvar = (String)argumentlist.get(0);
			String source1var = (String)argumentlist.get(1);
			String source2var = (String)argumentlist.get(2);
			String source3var = (String)argumentlist.get(3);
			targetVariableName = Variable.getVariableReference(targetvar);
			source1VariableName = Variable.getVariableReference(source1var);
			source2VariableName = Variable.getVariableReference(source2var);
			source3VariableName = Variable.getVariableReference(source3var);
			
			// The variables follow the four references in the same order, so the variable at index
			// 4 + k belongs to the reference at index k.
			varTarget = (Variable)argumentlist.get(4);
			varSource1 = (Variable)argumentlist.get(5);
			varSource2 = (Variable)argumentlist.get(6);
			varSource3 = (Variable)argumentlist.get(7);

			// Checked before the type checks, so a final target is reported first.
			if (varTarget.isFinal()){
				throw new PIMOCompilationException("substring opCode failure: try to write to final variable: "+ targetvar);
			}

			// type numbers: 5 string, 2 integer
			if (varTarget.getDescByPathName(targetVariableName[1]).getTypeNum() != 5){
				throw new PIMOCompilationException("substring opCode failure: substring opCode expects " + varTarget + " to be String type");
			}

			if (varSource1.getDescByPathName(source1VariableName[1]).getTypeNum() != 5){
				throw new PIMOCompilationException("substring opCode failure: substring opCode expects " + source1var + " to be String type");
			}
			// Both positions must be integer variables (type 2) so that execute can parse their
			// stored text with Integer.parseInt.
			if (varSource2.getDescByPathName(source2VariableName[1]).getTypeNum() != 2){
				throw new PIMOCompilationException("substring opCode failure: substring opCode expects " + source2var + " to be Integer type");
			}
			if (varSource3.getDescByPathName(source3VariableName[1]).getTypeNum() != 2){
				throw new PIMOCompilationException("substring opCode failure: substring opCode expects " + source3var + " to be Integer type");
			}
		}
		catch (IndexOutOfBoundsException e){
			PIMOCompilationException exc = new PIMOCompilationException(e, false);
			exc.append("Fsubstring opCode failure: Fail to retrieve " + getArgumentSize(), true);
			throw exc;
		} catch (PIMOException e) {
			e.append("size opCode failure: ", false);
			throw new PIMOCompilationException(e, true);
		}
	}
	
	public int getArgumentSize() throws PIMOCompilationException
	{
		// Four reference strings plus four variables make eight arguments.
		return 8;
	}
}
