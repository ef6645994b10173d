/*
 * Adds two program variables into a target variable. The operation is chosen by the target's type
 * code, read once during setup: integer, float or double addition on parsed strings, or string
 * concatenation. setArgument must run first; it resolves three variable references and their
 * Variable holders from a six-element argument list. execute then reads both sources as strings,
 * computes, and stores the result as text.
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

public class AddOpCode extends ComputeOpCode {

    /**
     * Reference parts from Variable.getVariableReference; only element 1 is used, as the path
     * passed to getValue and setValue.
     */
    protected String[] sourceVariableName_1;
    protected Variable varSource_1;
    protected String[] sourceVariableName_2;
    protected Variable varSource_2;
    
	public void execute(VirtualMachine env, Program currentProgram) throws ProcessorInternalException {
		JavaConnectorUtil.traceWrite(4, "Entering AddOpCode: " + "Execute");
		
		// Rejects execution if setArgument has not filled every holder and reference.
		if(varSource_1 == null || varSource_2 == null || varTarget == null)
        	throw new ProcessorInternalException("AddOpCode missing variables");
    	
    	if( sourceVariableName_1 == null || sourceVariableName_2 == null || 
                targetVariableName == null)
        	throw new ProcessorInternalException("AddOpCode missing variable names");
		try {
			
			String source_1, source_2, target;
			int sourceInt_1,sourceInt_2; 
			float sourceFloat_1, sourceFloat_2; 
			
			 // Values are cast to String, so a non-String value throws ClassCastException, which
			 // the generic catch wraps.
			 source_1 = (String)varSource_1.getValue(sourceVariableName_1[1]);
			 source_2 = (String)varSource_2.getValue(sourceVariableName_2[1]);
			 // If dataType matches none of the four cases, this read value is written back to the
			 // target unchanged.
			 target = (String)varTarget.getValue(targetVariableName[1]);
			 
			 // integer
			 if (dataType == 2) {
				 // Example: "12" and "30" give "42"; a sum past int range wraps around, as int
				 // arithmetic does in Java.
				 sourceInt_1 = Integer.parseInt(source_1);
				 sourceInt_2 = Integer.parseInt(source_2);
				 target = Integer.toString(sourceInt_1+sourceInt_2);
			 }
			 
			 // float
			 if (dataType == 3) {
				 sourceFloat_1 = Float.parseFloat(source_1);
				 sourceFloat_2 = Float.parseFloat(source_2);
				 target = Float.toString(sourceFloat_1+sourceFloat_2);
			 }
			 
			 // double
			 if (dataType == 4)
				 target = Double.toString(Double.parseDouble(source_1)+Double.parseDouble(source_2));
			 
			 // string: concatenation
			 if (dataType == 5) {
				 // A null source counts as empty text, so null plus "ab" gives "ab".
				 if (source_1 == null)
					 source_1 = "";
				 if (source_2 == null)
					 source_2 = "";
				 
				 target = source_1 + source_2;
			 }

			varTarget.setValue(targetVariableName[1], target);
			
		} catch (PIMOException e) {
            throw new ProcessorInternalException(e, false);
        } catch(NumberFormatException e1){
        	throw new ProcessorInternalException("Numeric conversion to int or float error in AddOpCode");
        } catch (Exception e) {
        	throw new ProcessorInternalException(e, true);
		} 
		JavaConnectorUtil.traceWrite(4, "Leaving AddOpCode: " + "Execute");
	}

	// validate and fetch variable descriptions at compile time
	public void setArgument(ArrayList arg) throws PIMOCompilationException {
		try {
			// Arguments come as three reference strings followed by three Variables, each group
			// ordered target, first source, second source.
			String target = (String) arg.get(0);
			String source_1 = (String) arg.get(1);
			String source_2 = (String) arg.get(2);
			
			targetVariableName = Variable.getVariableReference(target);
			sourceVariableName_1 = Variable.getVariableReference(source_1);
			sourceVariableName_2 = Variable.getVariableReference(source_2);
			
			varTarget = (Variable) arg.get(3);
			varSource_1 = (Variable) arg.get(4);
			varSource_2 = (Variable) arg.get(5);
			
			// A final target is refused during setup rather than at run time.
			if(varTarget.isFinal())
	            throw new PIMOCompilationException( "add opCode failure: try to write to final variable: " + 
	                    target );

			// retrieve the description of target variable
			dataType = varTarget.getDescByPathName(targetVariableName[1]).getTypeNum();
			
		} catch (PIMOException e) {
            PIMOCompilationException e1 =  new PIMOCompilationException(e, false);
            e1.append("Fail to retrieve variable description by name" + 
            		targetVariableName[1]+
                    " in AddOpCode", true);
            throw e1;
        }
		catch (IndexOutOfBoundsException e) {
            PIMOCompilationException e1 =  new PIMOCompilationException(e, false);
            e1.append("Fail to retrieve " + this.getArgumentSize() + " arguments for AddOpCode", true);
            throw e1;
        }
        
	}

	public int getArgumentSize() throws PIMOCompilationException {

		return 6; // three variable references and their three variables
	}

}
