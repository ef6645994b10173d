/*
 * Divides one numeric variable value by another and stores the quotient as text in a target
 * variable. setArgument must run first: it resolves the three variable references, keeps the
 * Variable objects, rejects a final target and takes the arithmetic type from the target's
 * description. execute then reads both operands as strings, parses them according to that type,
 * refuses a zero divisor and writes the result back through the target variable.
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

public class DividOpCode extends 
ComputeOpCode {
    protected String[] sourceVariableName_1;
    protected Variable varSource_1;
    protected String[] sourceVariableName_2;
    protected Variable varSource_2;


    public void execute(VirtualMachine vm, Program currentProgram) throws ProcessorInternalException {  
        JavaConnectorUtil.traceWrite(4, "Entering DividOpCode: Execute");
        // Both the variables and their resolved names must have been set by setArgument; otherwise
        // execute throws a ProcessorInternalException before reading anything.
        if ((varSource_1 != null) && (varSource_2 != null) && (varTarget != null))
        {
            if ((sourceVariableName_1 != null) && (sourceVariableName_2 != null) && (targetVariableName != null))
            {
                try
                {
                    String sourceVar1 = (String) varSource_1.getValue(sourceVariableName_1[1]);
                    String sourceVar2 = (String) varSource_2.getValue(sourceVariableName_2[1]);
                    String targetVar = (String) varTarget.getValue(targetVariableName[1]);
                    // 2 = integer type
                    if(dataType == 2)
                    {
                        // Integer division truncates toward zero, so "7" / "2" stores "3" and "-7"
                        // / "2" stores "-3".
                        int si1 = Integer.parseInt(sourceVar1);
                        int si2 = Integer.parseInt(sourceVar2);
                        // A zero divisor is rejected explicitly here, before Java's own integer
                        // division could raise ArithmeticException.
                        if(si2==0)
                            throw new ProcessorInternalException("division by zero in " + sourceVariableName_2[0] + sourceVariableName_2[0]);
                        targetVar = Integer.toString(si1 / si2);
                    }
                    // 3 = float type
                    if(dataType == 3)
                    {
                        // Float division of "7" by "2" stores "3.5". The result text follows
                        // Float.toString, so a whole quotient keeps a trailing ".0".
                        float sf1 = Float.parseFloat(sourceVar1);
                        float sf2 = Float.parseFloat(sourceVar2);
                        // Both 0.0 and -0.0 compare equal to zero, so either divisor is refused
                        // rather than yielding an infinite result.
                        if(sf2==0)
                            throw new ProcessorInternalException("division by zero in " + sourceVariableName_2[0] + sourceVariableName_2[0]);
                        targetVar = Float.toString(sf1 / sf2);
                    }                   
                    // 4 = double type
                    if(dataType == 4)
                    {
                        double sd2 = Double.parseDouble(sourceVar2);
                        if(sd2==0)
                            throw new ProcessorInternalException("division by zero in " + sourceVariableName_2[0] + sourceVariableName_2[0]);
                        targetVar = Double.toString(Double.parseDouble(sourceVar1) / sd2);
                    }
                    // If the type is none of 2, 3 or 4, targetVar still holds the value just read,
                    // so the target is written back unchanged.
                    varTarget.setValue(targetVariableName[1], targetVar);
                }
                catch (PIMOException e)
                {
                    throw new ProcessorInternalException(e, true);
                }
                catch (NumberFormatException nfe)
                {
                    // An operand that does not parse as the chosen numeric type ends up here with
                    // a generic conversion message.
                    throw new ProcessorInternalException("Numeric conversion to int or float error in \"DividOpCode\" operation");
                }
                catch (Exception e)
                {
                    throw new ProcessorInternalException(e, true);
                }
            } else {
                throw new ProcessorInternalException("divid opCode missing variable names");
            }
        } else {
            throw new ProcessorInternalException("divid opCode missing variables");
        }
        JavaConnectorUtil.traceWrite(4, "Leaving DividOpCode: Execute");
    }
    /**
     * Consumes six arguments in fixed order: the target, dividend and divisor reference strings,
     * then the matching three Variable objects. The references are resolved into name arrays
     * before the Variable objects are read.
     */
    public void setArgument(ArrayList argList) throws PIMOCompilationException {
        int element = 0;
        try {
            // NOTE: Strings are returned back as arraylist in order that they appear
            String targetVarRef = (String) argList.get(element++);
            String sourceVarRef_1 = (String) argList.get(element++);
            String sourceVarRef_2 = (String) argList.get(element++);
            targetVariableName = Variable.getVariableReference(targetVarRef);
            sourceVariableName_1 = Variable.getVariableReference(sourceVarRef_1);
            sourceVariableName_2 = Variable.getVariableReference(sourceVarRef_2);
            varTarget = (Variable) argList.get(element++);
            varSource_1 = (Variable) argList.get(element++);
            varSource_2 = (Variable) argList.get(element++);

            if (varTarget.isFinal())
                throw new PIMOCompilationException("divid opCode failure: try to write to final variable: " + targetVariableName);

            // Only the target's type is looked up. Operand types are not checked here, so
            // mismatched source values surface at execute time as conversion errors.
            dataType = varTarget.

            getDescByPathName(targetVariableName[1]).getTypeNum();
        } catch (PIMOException e) {
            PIMOCompilationException finalError = new PIMOCompilationException(e, false);
            finalError.append("divid opCode failure: fail to retrieve variable description by name" + targetVariableName[1], true);
            throw finalError;
        } catch (IndexOutOfBoundsException e) {
            PIMOCompilationException finalError = new PIMOCompilationException(e, false);
            finalError.append("divid opCode failure: fail to retrieve " + getArgumentSize(), true);
            throw finalError;
        }
    }
    public int getArgumentSize() throws PIMOCompilationException { return 6; }
}
