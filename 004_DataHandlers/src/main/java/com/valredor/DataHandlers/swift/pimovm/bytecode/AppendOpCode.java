/*
 * Inserts one string variable into another at an integer position and writes the result into a
 * target string variable. setArgument reads four references and four Variables, ordered target,
 * base string, position, inserted string. It also checks during setup that their type codes are
 * String, String, Integer and String. execute then splits and joins the strings at run time.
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

public class AppendOpCode extends ComputeOpCode {
    /**
     * Roles: source1 is the base string, source2 the insert position, source3 the text inserted.
     */
    protected String[] source1VariableName;
    protected Variable varSource1;
    protected String[] source2VariableName;
    protected Variable varSource2;
    protected String[] source3VariableName;
    protected Variable varSource3;
    
	/**
	 * append the 3rd argument to the position specified in the second argument in the first argument.
	 */
	public void execute(VirtualMachine env, Program currentProgram) throws ProcessorInternalException {
	    
		JavaConnectorUtil.traceWrite(4, "Entering AppendOpCode: " + "Execute");
		
		if( (source1VariableName == null) || (source2VariableName == null)
        		|| (source3VariableName == null)
        		|| (targetVariableName == null))
        	throw new ProcessorInternalException("AppendOpCode missing variable names");

		// These starting values appear in the error message only if reading the variables fails
		// partway.
		String source1=null, source2=null, source3="-1";
		try {
			
			source1 = (String)varSource1.getValue(source1VariableName[1]);
			source2 = (String)varSource2.getValue(source2VariableName[1]);
			source3 = (String)varSource3.getValue(source3VariableName[1]);
			
			// A non-numeric or null position throws NumberFormatException, reported by the catch
			// below.
			int p = Integer.parseInt(source2);
			
			String combination = null;
			String s1=null,s2=null;
			
			// The position is clamped. Example with base "ABCD" and inserted "xy": p 2 gives
			// "AB"+"xy"+"CD" = "ABxyCD", p -1 or 0 gives "xyABCD", and p 9 gives "ABCDxy".
			if (p<=0)
			{
				s1 = source3;
				s2 = source1;
			}
			else if (p >= source1.length())
			{
				s1 = source1;
				s2 = source3;
			}
			else 
			{
				s1 = source1.substring(0,p) + source3;
				s2 = source1.substring(p);
			}
			
			combination = s1 + s2;

			varTarget.setValue(targetVariableName[1], combination);
		} catch(IndexOutOfBoundsException | NullPointerException e){
        	ProcessorInternalException e1 = new ProcessorInternalException(e, false);
        	e1.append(" append opCode failure: '"+source3+"'(source3) to '"+source1+"'(source1) at index '"+source2+"'(source2)."
        			, true);
        	throw e1;
		} catch (NumberFormatException e) {
        	ProcessorInternalException e1 = new ProcessorInternalException(e, true);
        	e1.append(" append opCode failure: ", false);
        	throw e1;
		} catch (PIMOException e) {
            e.append(" append opCode failure: ", false);
            throw new ProcessorInternalException(e, true);
        }
		JavaConnectorUtil.traceWrite(4, "Leaving AppendOpCode: " + "Execute");
	}

	/**
	 * The four reference strings and four Variables must appear in the same role order.
	 */
	public void setArgument(ArrayList arg) throws PIMOCompilationException {
		try {
			String target = (String) arg.get(0);
			String source1 = (String) arg.get(1);
			String source2 = (String) arg.get(2);
			String source3 = (String) arg.get(3);
			
			targetVariableName = Variable.getVariableReference(target);
			source1VariableName = Variable.getVariableReference(source1);
			source2VariableName = Variable.getVariableReference(source2);
			source3VariableName = Variable.getVariableReference(source3);
			
			varTarget = (Variable) arg.get(4);
			varSource1 = (Variable) arg.get(5);
			varSource2 = (Variable) arg.get(6);
			varSource3 = (Variable) arg.get(7);
			
			if(varTarget.isFinal())
	            throw new PIMOCompilationException( "append opCode failure: try to write to final variable: " + 
	                    target );
			
			// type codes: 5 = String, 2 = Integer
			int t = varTarget.getDescByPathName(targetVariableName[1]).getTypeNum();
			// Each role is checked against its required type code, so type mismatches are caught
			// during setup rather than at run time.
			if (t != 5)
				throw new PIMOCompilationException( "append opCode failure: " +
						"append opCode expects " + target + " to be String type");
			
			t = varSource1.getDescByPathName(source1VariableName[1]).getTypeNum();
			if (t != 5)
				throw new PIMOCompilationException( "append opCode failure: " +
						"append opCode expects " + source1 + " to be String type");
			
			t = varSource2.getDescByPathName(source2VariableName[1]).getTypeNum();
			if (t != 2)
				throw new PIMOCompilationException( "append opCode failure: " +
						"append opCode expects " + source2 + " to be Integer type");
			
			t = varSource3.getDescByPathName(source3VariableName[1]).getTypeNum();
			if (t != 5)
				throw new PIMOCompilationException( "append opCode failure: " +
						"append opCode expects " + source3 + " to be String type");
			
		} catch (IndexOutOfBoundsException e) {
            PIMOCompilationException e1 =  new PIMOCompilationException(e, false);
            e1.append("append opCode failure: " +
                    "fail to retrieve " + this.getArgumentSize(), true);
            throw e1;
        } catch (PIMOException e) {
            e.append("append opCode failure: ", false);
            throw new PIMOCompilationException(e, true);
        }
	}

	// four variable references and their four variables.
	public int getArgumentSize() throws PIMOCompilationException {
		return 8;
	}
}
