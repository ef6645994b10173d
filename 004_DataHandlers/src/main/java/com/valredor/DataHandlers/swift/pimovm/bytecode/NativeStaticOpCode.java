package com.valredor.DataHandlers.swift.pimovm.bytecode;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;

import com.valredor.DataHandlers.swift.pimovm.ByteCodeInterface;
import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.PIMOException;
import com.valredor.DataHandlers.swift.pimovm.ProcessorInternalException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.Variable;
import com.valredor.DataHandlers.swift.pimovm.VirtualMachine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * NativeStaticOpCode is the operation code to access target program (Java) function.
 * 
 * Variable type numbers: 0 object, 1 boolean, 2 integer, 3 float, 4 double, 5 string.
 */

public class NativeStaticOpCode implements ByteCodeInterface
{
	/**
	 * Both primitive and wrapper class names are kept because validateType accepts either, e.g.
	 * "int" or "java.lang.Integer" for an integer variable. Matching is by exact name, so a
	 * parameter declared as a supertype such as Object is rejected.
	 */
	protected static final String BooleanType = boolean.class.getName();
	protected static final String BOOLEANType = Boolean.class.getName();
	protected static final String StringType = String.class.getName();
	protected static final String IntType = int.class.getName();
	protected static final String IntegerType = Integer.class.getName();
	protected static final String FloatType = float.class.getName();
	protected static final String FLOATType = Float.class.getName();
	protected static final String DoubleType = double.class.getName();
	protected static final String DOUBLEType = Double.class.getName();
	protected static final String BOInterfaceType = BusinessObjectInterface.class.getName();
	protected static final String ContainmentType = CxObjectContainerInterface.class.getName();

	/**
	 * These are parallel arrays filled by setArgument. Index 0 is the return target and index i (i
	 * >= 1) feeds the method's parameter i - 1.
	 */
	protected Method callMethod;
	protected Variable[] paramVariableList;
	protected int[] paramTypeList;
	protected String[] paramAddressList;
	
	/**
	 * execution native static function call.
	 * nativestatic (FuncName, p1, p2, ...)
	 * 		p1, p2, ... are variable and path pairs, first element (pi) of the pair is the path and second element is the variable to the path.
	 * 		p1 holds the return value and the remaining pairs hold the parameter values
	 * 
	 * The parameters are passed to the native static method by reflection
	 * 
	 * @param vm		virtual machine
	 * @param prog		program
	 * @throws ProcessorInternalException		
	 */
	
	public void execute(VirtualMachine vm, Program prog) throws ProcessorInternalException
	{
		JavaConnectorUtil.traceWrite(4, "Entering NativeStaticOpCode: Execute");
		// One slot fewer than the variable list because index 0 is the return target, not an
		// argument. After a successful setArgument the list always has at least that slot.
		Object[] parameters = new Object[paramVariableList.length - 1];
		Object returnvalue;
		
		// Values become boxed Boolean, Integer, Float or Double, or are passed through; invoke
		// unboxes them for primitive parameters.
		for (int i = 1; i < paramVariableList.length; i++){
			parameters[i - 1] = getDataInstance(paramTypeList[i], paramVariableList[i], paramAddressList[i]);
		}
		try {
			// The receiver is null because the method is static. A primitive return value comes
			// back boxed, which is the form setDataInstance casts to.
			returnvalue = callMethod.invoke(null, parameters);
			
			if (!(paramVariableList[0].getDescByPathName(paramAddressList[0]).isObjectType())){//object-typed return targets are not written back
				setDataInstance(paramTypeList[0], paramVariableList[0], paramAddressList[0], returnvalue);
			}
		}catch (IllegalArgumentException e) {
			throw (new ProcessorInternalException("NativeStatic call error: " + e.getMessage()));
		}catch (IllegalAccessException e) {
			throw (new ProcessorInternalException("NativeStatic call error: " + e.getMessage()));
		}catch (InvocationTargetException e) {
			// The method's own exception is unwrapped so the error reports its cause together with
			// the argument values passed.
			Throwable exc = e.getTargetException();
			exc.printStackTrace();
			ProcessorInternalException err = new ProcessorInternalException(exc, true);
			err.append("NativeStatic call error: ", false);
			err.append(" passed parameter value: " + Arrays.toString(parameters));
			throw err;
		}catch (Exception e) {
			new ProcessorInternalException(e, true).append("Exception caught during native method calls.  Passed parameter value: " + Arrays.toString(parameters) + "\n", false);
			throw (new ProcessorInternalException(e, true));
		}		
		JavaConnectorUtil.traceWrite(4, "Leaving NativeStaticOpCode: Execute");
	}


	/**
	 * @param argumentlist		argument list: element0 is the java method to call,
	 * element1 is a list holding the address strings followed by the variables of those addresses.
	 * 
	 * Index 0 of the address and variable halves is the return value, the rest are the parameters.
	 * An address string may include a variable index.
	 * 
	 */
	
	public void setArgument(ArrayList argumentlist) throws PIMOCompilationException
	{
		// Only too many arguments are rejected here; too few surface as IndexOutOfBoundsException
		// and are reported below.
		if (argumentlist.size() > getArgumentSize()){
			throw new PIMOCompilationException("NativeStaticOpCode has wrong number of arguments: " + argumentlist.size());
		}
		
		try {
			callMethod = (Method) argumentlist.get(0);
			
			ArrayList paramlist = (ArrayList)argumentlist.get(1);
			// The list holds all addresses first, then the variables in the same order. E.g. 6
			// elements give 3 slots, with the variable for address i at index 3 + i; an odd
			// trailing element is ignored.
			int paramsize = paramlist.size() / 2;
			
			paramAddressList = new String[paramsize];
			paramVariableList = new Variable[paramsize];
			paramTypeList = new int[paramsize];
			

			Class[] type = callMethod.getParameterTypes();

			// Example: a method with two parameters needs three address/variable pairs.
			if (type.length != paramsize - 1){//return value is another parameter
				throw new PIMOCompilationException("Miss match parameter in Native Static call");
			}
			int offset = paramsize;
			for (int i = 1; i < paramsize; i++){//start from 1 to skip return value
				String address = (String)paramlist.get(i);
				// Only element 1 of the parsed reference is kept as the address within the
				// variable.
				paramAddressList[i] = Variable.getVariableReference(address)[1];
				paramVariableList[i] = (Variable)paramlist.get(offset + i);
				//validate variable type with target program
				paramTypeList[i] = validateType(paramVariableList[i], paramAddressList[i], type[i - 1]);
			}
			// The return slot uses the same type rules as parameters, so a void method never
			// matches and fails compilation.
			Class returntype = callMethod.getReturnType();
			int i = 0;{
				String address = (String)paramlist.get(i);
				paramAddressList[i] = Variable.getVariableReference(address)[1];
				paramVariableList[i] = (Variable)paramlist.get(paramsize + i);//return value is kept at index 0
				paramTypeList[i] = validateType(paramVariableList[i], paramAddressList[i], returntype);
				
				// Only the return target is written, so only it is checked for final; parameters
				// are only read.
				if (paramVariableList[i].isFinal()){
					throw new PIMOCompilationException("Native Static call failure: try to write to final variable: "+ (String)paramlist.get(i));		
				}
			}
		}
		catch (IndexOutOfBoundsException e){
			PIMOCompilationException exc = new PIMOCompilationException(e, false);
			exc.append("Fail to retrieve " + getArgumentSize() + " arguments for NativeStaticOpCode",true);
			throw exc;
		}
	}

	/**
	 * @param type				variable type
	 * @param vardata			variable instance
	 * @param address			the address within the variable
	 * @param value				value to set	
	 * 
	 */
	protected void setDataInstance(int type, Variable vardata, String address, Object value) throws ProcessorInternalException
	{
		// Boolean and numeric results are stored as text, e.g. Integer 42 becomes "42". Object and
		// string results are stored as returned, and an unknown type number writes nothing.
		Object data = null;
		switch(type){
			case 1:
				data = ((Boolean)value).toString();
				vardata.setValue(address, data);
				break;
			case 2:
				data = ((Integer)value).toString();
				vardata.setValue(address, data);
				break;
			case 3:
				data = ((Float)value).toString();
				vardata.setValue(address, data);
				break;
			case 4:
				data = ((Double)value).toString();
				vardata.setValue(address, data);
				break;
			case 0:
			case 5:
				vardata.setValue(address, value);
				break;
			default:
		}
	}

	/**
	 * @param type				variable type
	 * @param vardata			variable instance
	 * @param address			the address within the variable
	 *
	 * @return Object			return variable value
	 * @throws ProcessorInternalException	
	 */
	protected Object getDataInstance(int type, Variable vardata, String address) throws ProcessorInternalException
	{
		// Boolean and numeric values are read as text. Null or empty text becomes false or 0 and a
		// null string becomes "", so types 1 to 5 never pass null; type 0 may. Boolean.valueOf
		// yields false for any text but "true" (ignoring case), while unparsable numbers fail with
		// the address.
		Object data = null;
		Object value = null;
		try {
			value = vardata.getValue(address);
		} catch (PIMOException e) {
			throw new ProcessorInternalException(e, true);
		}
		try {
			switch(type){
				case 1:
					if (value == null || ((String)value).length() == 0){
						value = "false";
					}
					data = Boolean.valueOf((String)value);
					break;
				case 2:
					if (value == null || ((String)value).length() == 0){
						value = "0";
					}
					data = Integer.valueOf((String)value);
					break;
				case 3:
					if (value == null || ((String)value).length() == 0){
						value = "0";
					}
					data = Float.valueOf((String)value);
					break;
				case 4:
					if (value == null || ((String)value).length() == 0){
						value = "0";
					}
					data = Double.valueOf((String)value);
					break;
				case 5:{
					if (value == null){
						value = "";
					}
					data = value;
					}
					break;
				case 0:
					data = value;
					break;
				default:
					throw new ProcessorInternalException("NativeStaticOpcode: encounter unsupported data type: " + type);
			}
		} catch (NumberFormatException e){
			throw new ProcessorInternalException("NativeStaticOpcode: data format error at " + address);
		}
		return data;
	}


	/**
	 * @param vardata		variable instance
	 * @param reference		address of the variable in the form of variable+index
	 * @param paramtype		the data type of the variable from native java method call
	 *
	 * @return int			data type of the variable
	 * @throws PIMOCompilationException	
	 */
	protected int validateType(Variable vardata, String reference, Class paramtype) throws PIMOCompilationException
	{
		// refname is used only in the final error message. For a null reference it falls back to
		// the name of the description at the null path.
		CxObjectAttr desc = null;
		String refname = reference;
		try {
			desc = vardata.getDescByPathName(reference);
			if (desc == null){
				throw new PIMOCompilationException("NativeStaticOpcode Failure at retrieving variable description at path: " + reference);
			}
			if (refname == null){
				refname = vardata.getDescByPathName(null).getName();
			}
		} catch (PIMOException e) {
			throw new PIMOCompilationException("NativeStaticOpcode Failure at retrieving avariable description at path: " + reference);
		}
		String type = paramtype.getName();
		int datatype = desc.getTypeNum();
		// The returned type number drives the switches in getDataInstance and setDataInstance.
		// Type 0 needs CxObjectContainerInterface for multiple cardinality and
		// BusinessObjectInterface otherwise.
		switch(datatype){
			case 1:
				if (type.equals(BooleanType) || type.equals(BOOLEANType)){
					return datatype;
				}
				break;
			case 2:
				if (type.equals(IntType) || type.equals(IntegerType)){
					return datatype;
				}
				break;
			case 3:
				if (type.equals(FloatType) || type.equals(FLOATType)){
					return datatype;
				}
				break;
			case 4:
				if (type.equals(DoubleType) || type.equals(DOUBLEType)){
					return datatype;
				}
				break;
			case 0:
				if (desc.isMultipleCard() && type.equals(ContainmentType)){
					return datatype;
				}
				else if (!desc.isMultipleCard() && type.equals(BOInterfaceType)){
					return datatype;
				}
				break;
			case 5:
				if (type.equals(StringType)){
					return datatype;
				}
				break;
			default:
		}
		throw new PIMOCompilationException("NativeStaticOpCode: encounter unsupported data type: " + desc.getTypeName() + " on reference = " + refname + "; " + type + " is expected instead");
	}

	/**
	 * The two arguments are the method and the combined address/variable list.
	 */
	public int getArgumentSize() throws PIMOCompilationException
	{
		return 2;
	}
}
