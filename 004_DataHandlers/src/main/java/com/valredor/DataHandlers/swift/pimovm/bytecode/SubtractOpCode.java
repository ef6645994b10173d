/*
 * Subtracts one variable's value from another's and stores the result in a target variable, as one
 * bytecode operation of the virtual machine. setArgument must run before execute. It takes three
 * reference strings and then three Variable objects, splits each reference into a name array, and
 * reads the target attribute's type number into dataType. execute reads the two source values as
 * strings and parses them by that type code. It subtracts, writes the result back as a string, and
 * wraps every failure in ProcessorInternalException.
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

public class SubtractOpCode extends ComputeOpCode {
protected Variable varSource_1;
protected String[] sourceVariableName_1;
protected Variable varSource_2;
protected String[] sourceVariableName_2;
 
    /**
     * Both null checks catch an opcode whose setArgument never ran or failed part way. Example:
     * with dataType 2, sources "10" and "7" leave "3" in the target.
     */
    public void execute(VirtualMachine vm, Program program) throws ProcessorInternalException {
        JavaConnectorUtil.traceWrite(4, "Entering SubtractOpCode: Execute");
        if (varTarget == null || varSource_1 == null || varSource_2 ==null) 
            throw new ProcessorInternalException ("SubtractOpCode missing variables");
        if (targetVariableName == null || sourceVariableName_1 == null || sourceVariableName_2 ==null) 
            throw new ProcessorInternalException ("SubtractOpCode missing variable names");
 
        try {
            String workString_1 = (String) varSource_1.getValue(sourceVariableName_1[1]);
            String workString_2 = (String) varSource_2.getValue(sourceVariableName_2[1]);
            // The target's current value is read first, so for a type code other than 2, 3 or 4
            // the write below stores it back unchanged.
            String workString = (String) varTarget.getValue(targetVariableName[1]);
            // integer attribute type
            if (dataType == 2){
            	int iSource_1 = Integer.parseInt(workString_1);
            	int iSource_2 = Integer.parseInt(workString_2);
            	int iTarget;
            	// Java int subtraction wraps silently on overflow, so no exception is raised for
            	// out-of-range results.
            	iTarget = iSource_1 - iSource_2;
            	workString = Integer.toString(iTarget);
            }
            // float attribute type
            if (dataType == 3){
            	float fSource_1 = Float.parseFloat(workString_1);
            	float fSource_2 = Float.parseFloat(workString_2);
            	float fTarget;
            	fTarget = fSource_1 - fSource_2;
            	workString = Float.toString(fTarget);
            }
            // double attribute type
            if (dataType == 4)
            	workString = Double.toString(Double.parseDouble(workString_1) - Double.parseDouble(workString_2));
            varTarget.setValue(targetVariableName[1], workString);
        } catch (PIMOException e) {
            throw new ProcessorInternalException(e, true);
        }catch (java.lang.NumberFormatException e){
            throw new ProcessorInternalException("Numeric conversion to int or float error in \"SubtractOpCode\" operation");
        }
        catch (Exception e) {
            throw new ProcessorInternalException(e, true);
        };
        JavaConnectorUtil.traceWrite(4, "Leaving SubtractOpCode: Execute");
        return;
}
 
    /**
     * Six matches indexes 0 to 5 read by setArgument: three reference strings followed by three
     * Variable objects.
     */
    public int getArgumentSize() throws PIMOCompilationException{
        return 6;
    }
    public void setArgument(ArrayList arguments) throws PIMOCompilationException {
        try {
            String sTarget = (String)arguments.get(0);
            String sourceName_1 = (String) arguments.get(1);
            String sourceName_2 = (String) arguments.get(2);
            // Element [1] of each returned array is the path later passed to getValue and
            // setValue.
            targetVariableName = Variable.getVariableReference(sTarget);
            sourceVariableName_1 = Variable.getVariableReference(sourceName_1);
            sourceVariableName_2 = Variable.getVariableReference(sourceName_2);
            varTarget = (Variable) arguments.get(3);
            varSource_1 = (Variable) arguments.get(4);
            varSource_2 = (Variable) arguments.get(5);
            // A final target is refused when the opcode is built, so execute never writes to it.
            if (varTarget.isFinal())
                throw new PIMOCompilationException ("SubtractOpCode failure: try to write to final variable: " + sTarget);
            // Only the target's attribute type is read, and both sources are parsed with that same
            // type.
            dataType = varTarget.getDescByPathName(targetVariableName[1]).getTypeNum();
 
        }
            catch (PIMOException e) {
            PIMOCompilationException pce = new PIMOCompilationException(e, false);
            pce.append("Fail to retrieve variable description by name" + targetVariableName[1] + " in SubtractOpCode", true);
            throw pce;
        }
        catch (IndexOutOfBoundsException e) {
            // ArrayList.get throws this when fewer than six arguments were supplied.
            PIMOCompilationException pce = new PIMOCompilationException(e, false);
            pce.append("Fail to retrieve " + getArgumentSize() + " arguments for SubtractOpCode", true);
            throw pce;
        }
}
}
