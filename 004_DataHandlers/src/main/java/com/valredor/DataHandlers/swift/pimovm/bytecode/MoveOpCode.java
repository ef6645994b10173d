/*
 * Copies a value unchanged from a source variable to a target variable. setArgument resolves the
 * target and source references, keeps both Variable objects and refuses a final target. It also
 * requires the source and target descriptions to carry the same type number, which it records in
 * dataType. execute reads the source value and passes the object itself to the target's setValue
 * with no conversion, so business objects as well as plain values can be moved.
 */
package com.valredor.DataHandlers.swift.pimovm.bytecode;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;

import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.PIMOException;
import com.valredor.DataHandlers.swift.pimovm.ProcessorInternalException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.Variable;
import com.valredor.DataHandlers.swift.pimovm.VirtualMachine;

import java.util.ArrayList;

public class MoveOpCode extends ComputeOpCode
{
    protected String[] sourceVariableName;
    protected Variable varSource;

    public void execute(VirtualMachine vm, Program currentProgram)
    throws ProcessorInternalException
    {
        JavaConnectorUtil.traceWrite(4, "Entering MoveOpCode: Execute");
        if ((varSource != null) && (varTarget != null)) {
            if ((sourceVariableName != null) && (targetVariableName != null)) {
                try {
                    // A null source value ends execute early: the target keeps its previous value
                    // and the leaving trace line is not written.
                    Object input = varSource.getValue(sourceVariableName[1]);
                    if(input == null)
			return;
		    // The value is dumped only when level 5 tracing is on; business objects use their dump
		    // output, anything else its toString text.
		    if(JavaConnectorUtil.isTraceEnabled(5))
		    {
			if(input instanceof BusinessObjectInterface)
			    JavaConnectorUtil.traceWrite(5, "MoveOpCode:  value for move: \n" + ((BusinessObjectInterface)input).dump());
			else
			    JavaConnectorUtil.traceWrite(5, "MoveOpCode:  value for move: \n" + input.toString());
		    }
		    varTarget.setValue(targetVariableName[1], input);
                }
                catch(PIMOException e) {
                    throw new ProcessorInternalException(e, true);
                }
                catch(Exception e) {
		    // The stack trace is printed before wrapping, so unexpected failures appear on
		    // standard error as well as in the thrown exception.
		    e.printStackTrace();
                    throw new ProcessorInternalException(e, true);
                } 
	    } else {
                throw new ProcessorInternalException("MoveOpCode missing variable names");
	    }
        } else {
            throw new ProcessorInternalException("MoveOpCode missing variables");
	}
        JavaConnectorUtil.traceWrite(4, "Leaving move opCode: Execute");
    }

    /**
     * Takes four arguments: the target reference string, the source reference string, then the
     * target and source Variable objects, with the target first in both pairs.
     */
    public void setArgument(ArrayList argList)
    throws PIMOCompilationException
    {
        int element = 0;
        try {
            String targetVarRef = (String) argList.get(element++);
            String sourceVarRef = (String) argList.get(element++);
            sourceVariableName = Variable.getVariableReference(sourceVarRef);
            targetVariableName = Variable.getVariableReference(targetVarRef);
            varTarget = (Variable) argList.get(element++);
            varSource = (Variable) argList.get(element++);

            if (varTarget.isFinal())
                throw new PIMOCompilationException(
                "move opCode failure: try to write to final variable: " +
                targetVariableName);

            // get expected variable type
            CxObjectAttr targetObjDesc = varTarget.getDescByPathName(targetVariableName[1]);
            dataType = targetObjDesc.getTypeNum();
            CxObjectAttr sourceObjDesc = varSource.getDescByPathName(sourceVariableName[1]);
            int srcDataType = sourceObjDesc.getTypeNum();
            // Types must match exactly, so moving an integer-typed source into a string-typed
            // target is refused at compile time rather than converted.
            if(srcDataType != dataType)
                throw new PIMOCompilationException("move opCode failure: moving to incompatible data type from type \""
						   + sourceObjDesc.getTypeName()+"\" to type \"" + targetObjDesc.getTypeName() +"\"");
        } catch (PIMOException e) {
            PIMOCompilationException finalError =
                new PIMOCompilationException(e, false);
            finalError.append("Fail to retrieve variable description by name" +
				targetVariableName[1] + " in MoveOpCode", true);
            throw finalError;
        } catch (IndexOutOfBoundsException e) {
            PIMOCompilationException finalError =
                new PIMOCompilationException(e, false);
            finalError.append("Fail to retrieve " +
				getArgumentSize() +
				" arguments for MoveOpCode", true);
            throw finalError;
        }
    }
    public int getArgumentSize() throws PIMOCompilationException
    {
        return 4;
    }
}
