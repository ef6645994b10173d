package com.valredor.DataHandlers.swift.pimovm;

import CxCommon.CxObjectAttr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Program is a collection of instructions in the form of ByteCode.
 * All variables in Program are declared as Variable.
 * All ports in Program are declared as Variable.
 * A collection of Program can be VirtualMachine's ProgramLibrary.
 * You can queries the Program's name and also the name of the Port that
 * the Program is handling.
 */
public class Program {
	/**
	 * Equal to Integer.MAX_VALUE, which is past any position in byteCodeList.
	 */
	public static final int EndOfProgram = 0x7fffffff;
	/**
	 * store Variables.
	 * The mapping is from the name of variable (key) to Variable object (value).
	 */
	protected HashMap varDictionary;
	/** store ports names, sequence as they are declare in. */
	protected ArrayList portNameList;
	/** store the ByteCode of this program. */
	protected ArrayList byteCodeList;
	/** the name of the program. */
	protected String name;
	protected int iPortIndex;
	protected boolean isSimple;
	/**
	 * Stays null until setVM is called. setPortValue uses it to choose how a port is written.
	 */
	protected VirtualMachine vm; 
	
	/**
	 * Creates a new Program with a specific name and type.
	 * @param name the unique name of this Program.
	 * @param isSimple indicate if the given program is a simple program
	 * that run in PIMOVM or a complex program that should be in Java.
	 */
	public Program(String name, boolean isSimple) {
		varDictionary = new HashMap();
		portNameList = new ArrayList();
		byteCodeList = new ArrayList();
		this.name = name;

		this.isSimple = isSimple;
		vm = null;
	}
	
	/**
	 * Lookup the Variable in this Program.
	 * @param variableName the name of the Variable to look for
	 * @return the Variable found with that name
	 */
	public Variable getVariable(String variableName){
		return (Variable) varDictionary.get(variableName);
	}

	/**
	 * @return the String representation of the name of this Program.
	 */
	String getAddress() {
		return name;
	}

	/**
	 * Return the ByteCode at a specific location in this Program.
	 * @param pos location in ByteCodeList.
	 * @return ByteCode at pos. If pos >= size of the list, then a null is returned.
	 */
	ByteCodeInterface getByteCode(int pos){
		// Positions past the end give null, but a negative position throws from ArrayList.
		if (pos >= byteCodeList.size()){
			return null;
		}
		return (ByteCodeInterface) byteCodeList.get(pos);
	}

	/**
	 * Appends a ByteCode to the end of ByteCodeList.
	 * @param newByteCode the new ByteCode wants to add to the list.
	 */
	void setByteCode(ByteCodeInterface newByteCode) {
		byteCodeList.add(newByteCode);
	}

	/**
	 * Re-stores a Variable with a specific key in the Program. 
	 * The key is the name of the Variable. Used by ProgramLoader.
	 * @param varName the name of the Variable that is desired to be set.
	 * @param newVar the new Variable that will represent the Variable name
	 */
	public void setVariable(String varName, Variable newVar) {
		varDictionary.put(varName, newVar);
	}

	/**
	 * Checks to see if a position in the ByteCode exists or not.
	 * @param pos position number to be tested.
	 * @return true if pos does not exist in byteCodeList, 
	 * false otherwise.
	 */
	boolean isEndOfProgram(int pos) {
		return (pos >= byteCodeList.size());
	}
	
	/**
	 * retrieve the value of a variable, which can be deeper than 1 level.
	 * @param varPath can be a complex representation of the variable in the Program, 
	 * the first segment is the variable name of this Program and the remaining
	 * path is resolved by the Variable object.
	 * @return the value of the Variable 
	 * @throws ProcessorInternalException
	 */
	public Object getVariableValue(String varPath) throws ProcessorInternalException {
		// segments[0] names the variable in this program. segments[1] holds the rest of the path
		// and can be null for a bare name.
		String[] segments = Variable.getVariableReference(varPath);
		Variable targetVar = (Variable)varDictionary.get(segments[0]);
		if (targetVar == null) throw new ProcessorInternalException("\"" + segments[0] + "\" is not declared in " + getName());
		// A primitive variable returns its value directly and ignores any remaining path.
		if (targetVar.isPrimitive()) return targetVar.value;
		
		Object object = null;
		try {
			object = targetVar.getValue(segments[1]);
		}catch(PIMOException e){
			// The full path goes in front of the message so the failing variable appears first.
			e.append("variable: " + varPath, false);
			throw new ProcessorInternalException(e, true); 
		}
    
		return object;    
	}
	
	public String getVariableTypeName(String varPath) throws ProcessorInternalException {
		return this.getDescByPath(varPath).getTypeName();
	}
	
	public int getVariableTypeNum(String varPath) throws ProcessorInternalException {
		return this.getDescByPath(varPath).getTypeNum();
	}
	
	protected CxObjectAttr getDescByPath(String varPath) throws ProcessorInternalException {
		CxObjectAttr desc = null;
		try{
			Variable attr = null;
			String[] segments = Variable.getVariableReference(varPath);
			attr = getVariable(segments[0]);
			if (segments[1] == null) desc = attr.getDesc();
			else desc = attr.getDescByPathName(segments[1]);
		}catch(PIMOException e){
			throw new ProcessorInternalException(e, true); 
		}
		return desc;
	}

	 /**
   * Puts object into the variable named by varPath.
   */
	void setVariableValue(String varPath, Object object) throws ProcessorInternalException {
		String[] segments = Variable.getVariableReference(varPath);
		Variable targetVar = (Variable)varDictionary.get(segments[0]);
		
		try {
			targetVar.setValue(segments[1],object);
		}catch(ProcessorInternalException e){
			// The full path is added in front, then the same exception object is thrown again.
			e.append("Variable: \"" + varPath +"\"", false);
			//indicate the full variable path and not
			//only the target (last one) one.
			throw e;
		}    
	}

	/** Loop through all variables for this Program and set them to
	 * its default value, but not for IPort
	 * @throws ProcessorInternalException
	 */
	public void clearVariables() throws ProcessorInternalException {
		for (Iterator iter = this.varDictionary.keySet().iterator(); iter.hasNext();){
			String varName = (String)iter.next();
			Variable var = (Variable)varDictionary.get(varName);
			// Port matching is by prefix, so "IPort" and any name starting with it, such as
			// "IPort2", keep their values.
			if (!isIPort(varName)) var.resetDefaultValue();
		}
	}
	
	/**
	 * @return a String that holds name of the Program
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Ports are listed in declaration order and are also stored as ordinary variables.
	 */
	void setPort(String portName, Variable portObject){
		portNameList.add(portName);
		this.setVariable(portName,portObject);
	}
	
	/** set the value of a port
	 * @throws ProcessorInternalException when the port does not exist */
	public void setPortValue(String portName, Object object) 
	throws ProcessorInternalException{
		Variable vari = this.getVariable(portName);
		
		if (vari == null) throw new ProcessorInternalException(
										new StringBuffer("Accessing non-existing port \"")
										.append(portName).toString());
		else if (vm != null && vm.isRunning()) vari.setValue(null, object);
		else vari.setValue(null, object, true);
	}
	
	/** Get the value of a port
	 * @throws ProcessorInternalException */
	public Object getPortValue(String portName) throws ProcessorInternalException {
		return getVariableValue(portName);
	}
	
	public static boolean isOPort(String s){
		// This is a prefix test, so "OPortB" also counts as an output port.
		return s.startsWith(CodeTable.SimplePort[CodeTable.SimpleOPortInt]);
	}
	
	public static boolean isIPort(String s){
		return s.startsWith(CodeTable.SimplePort[CodeTable.SimpleIPortInt]);
	}
	
	Object[] getPortNames(){
		// Returns a new array in declaration order. Changing it does not change portNameList.
		return this.portNameList.toArray();
	}
	
	int getIPortIndex(){
		return iPortIndex;
	}
	
	void setVM(VirtualMachine vm){
		this.vm = vm;
	}
}
