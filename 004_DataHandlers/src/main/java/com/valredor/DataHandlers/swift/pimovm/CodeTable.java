package com.valredor.DataHandlers.swift.pimovm;

import java.util.HashMap;

/**
 * Contains constants that used in ProgramLoader
 */
public class CodeTable {
	static final String SimpleType = "type=simple";
	static final String ComplexType = "type=complex";
	
	static final String Final = "final";

	
	/**
	 * PortInt, DeclarationInt and ActionInt index PIMOConstructs, so they must follow the order of
	 * that array.
	 */
	static final int PortInt = 0;
	static final int DeclarationInt = PortInt + 1;
	static final int ActionInt = DeclarationInt + 1;
	
	static final String[] PIMOConstructs = { "Port", "Declaration",
	"Action"};

	static final String[] SimplePort = { "IPort", "OPort" };
	
	/**
	 * These index SimplePort: 0 is "IPort" and 1 is "OPort".
	 */
	static final int SimpleIPortInt = 0;
	static final int SimpleOPortInt = 1;
	
	
	/**
	 * lookupOpCode puts this package in front of class names, so "+" becomes
	 * "com.valredor.DataHandlers.swift.pimovm.bytecode.AddOpCode".
	 */
	static final String ByteCodePackage = "com.valredor.DataHandlers.swift.pimovm.bytecode";
	
/**********************************************************
	 * Following are static constants for ActionInt construct *
	 **************************************************/
	public static final String Type = "type";
	/* types of the instruction */
	/** available ActionInt types */
	public static final String[] ActionType = {"compute","delegate", "nativeStatic", "scenario"};
	/** ActionInt.type=compute means the ActionInt is a computer operation */
	public static final int ComputeTypeInt = 0; 
	/** ActionInt.type=delegate means the ActionInt is to go and execute the program named trough invoker.type */
	public static final int DelegateTypeInt = ComputeTypeInt + 1; 
	/** ActionInt.type=static means the ActionInt is to call a static method trough className.method */
	public static final int NativeStaticTypeInt = DelegateTypeInt + 1;
	/** ActionInt.type=scenario means the ActionInt will make decision base on decisionXXX Declarations 
	 * and go and execute the program naned trough invoker.type. */
	public static final int ScenarioTypeInt = NativeStaticTypeInt + 1;
	
	/* valid opCodes */
	public static final String OpCode = "opCode";
	public static final String Target = "target";
	/** available opCodes */
	public static final String[] OpCodeType = { "+", "-", "*", "/", "move", 
		"index", "substring", "append"};
	/** opCode '+' for Addition */
	public static final int AddOpCodeInt = 0;
	/** opCode '-' for Subtraction */
	public static final int SubtractOpCodeInt = AddOpCodeInt + 1;
	/** opCode '*' */
	public static final int MultiplyOpCodeInt = SubtractOpCodeInt + 1;
	/** opCode '/' */
	public static final int DividOpCodeInt = MultiplyOpCodeInt + 1;
	/** opCode 'move' for copying a value of one variable to another */
	public static final int MoveOpCodeInt = DividOpCodeInt + 1;
	/** opCode 'index' for using an integer value to index a string */
	public static final int IndexOpCodeInt = MoveOpCodeInt + 1;
	/** opCode 'substring' for using two integer values (beginIndex, endIndex)
	 * to perform substring() on a string  */
	public static final int SubStringOpCodeInt = IndexOpCodeInt + 1;
	/** opCode 'append' for concatinate two string values. The string values
	 * can also be other types of objects. In that case, the object would be
	 * converted into String by using the toString() method. */
	public static final int AppendOpCodeInt = SubStringOpCodeInt + 1;
	/** This DelegateOpCode exist in ActionInt.type=delegate. 
	 * If type is delegate, then the program have to have a invoker chold
	 * that describes the invoker property and their values as string.
	 * the name of the two properties should always be named "name" 
	 * and "value" and their value should be a pointer of a variable
	 * that will then be used by the delegated program. */
	public static final String DelegateOpCode = "DelegateOpCode";
	
	/** This NativeStaticOpCode exist in ActionInt.type=nativeStatic. */
	public static final String NativeStaticOpCode = "NativeStaticOpCode";
	/** This className is an argument for NativeStaticOpCode.
	 * It states the Java file to call. */
	public static final String ClassName = "class";
	/** This methodName is an argument for NativeStaticOpCode.
	 * It states the method of a class defined in className. */
	public static final String MethodName = "method";
	
	public static final String ScenarioOpCode = "ScenarioOpCode";
	/** for nested expression */
	public static final String[] RelNBoolSymbol = { "&&", "||", ">",">=","==","<","<="};
	/** RelSymbol '&&' for And. It means both expressions in an expressions
	 * have their location pointed at 1 (true) then logical result is TRUE. */
	public static final int AndRelSymbol = 0;
	/** The key of the scenario expression. */
	public static final String ScenarioExpression = "Scenario";

	/** a constant key describing the true action in a scenario */  
	public static final String TrueAction = "TrueAction";
	/** a constant key describing the false action in a scenario */
	public static final String FalseAction = "FalseAction";
	
	static final String DoNothingOpCode = "DoNothingOpCode";
	
	/**
	 * Maps an opCode name to the simple name of its bytecode class. It stays null until init()
	 * runs, and exist and lookupOpCode need init() to have run first.
	 */
	private static HashMap dict;
	
	/**
	 * This is true only for names registered in init.
	 */
	public static boolean exist(String key){
		return dict.get(key) == null ? false : true;
	}

	public static String lookupOpCode(String name)
	{
		StringBuffer bc = new StringBuffer(CodeTable.ByteCodePackage);
		bc.append('.');
		name = name.intern();
		String value = (String)dict.get(name);
		// An unknown name gives null, not just the package prefix.
		if (value == null) return null;
		bc.append(value);
		return bc.toString();		
	}
	
	public static void init(){
		// Later calls keep the existing map unchanged.
		if (dict != null) return;
		
		dict = new HashMap();
		// DoNothingOpCode, ScenarioOpCode, DelegateOpCode and NativeStaticOpCode map to
		// themselves, so the key is also the class name.
		dict.put(DoNothingOpCode,DoNothingOpCode);
		
		// These keys depend on the order of OpCodeType. Index 0 must stay "+" for AddOpCode to be
		// found.
		dict.put(CodeTable.OpCodeType[0],"AddOpCode"); // +
		dict.put(CodeTable.OpCodeType[1],"SubtractOpCode"); // -
		dict.put(CodeTable.OpCodeType[2],"MultiplyOpCode"); // *
		dict.put(CodeTable.OpCodeType[3],"DividOpCode"); // /
		dict.put(CodeTable.OpCodeType[4],"MoveOpCode");
		dict.put(CodeTable.OpCodeType[5],"IndexOpCode");
		dict.put(CodeTable.OpCodeType[6],"SubStringOpCode");
		dict.put(CodeTable.OpCodeType[7],"AppendOpCode");
		
		// "size" has no entry in OpCodeType, so it can only be reached through this literal.
		dict.put("size","SizeOpCode"); //length/size of an collection
		// As a result, lookupOpCode("substring") ends in ".SubstringOpCode".
		dict.put(CodeTable.OpCodeType[6],"SubstringOpCode"); // replaces the "SubStringOpCode" mapping above
		
		dict.put(ScenarioOpCode,ScenarioOpCode);
		dict.put(DelegateOpCode,DelegateOpCode);
		dict.put(NativeStaticOpCode,NativeStaticOpCode);
		// add future opCodes here...
	}	
}
