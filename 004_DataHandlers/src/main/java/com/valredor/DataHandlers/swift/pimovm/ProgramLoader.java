/*
 * Compiles a PIMO business object definition into a Program and stores it in a ProgramLibrary,
 * keyed by the PIMO name. The constructor initializes CodeTable and compiles at once. genProgram
 * checks the top-level layout (Port, optional Declaration, Action), builds ports and declared
 * variables, registers the Program, and then compiles each action. Each action's app text is
 * parsed by ASIProcessor, and its "type" property picks compute, delegate, native static or
 * scenario byte code. Delegate actions compile the PIMO they call into the same library, and
 * scenario actions compile their branches by calling genActionByteCode again. Failures become
 * PIMOCompilationException, with the action path added to the message.
 */
package com.valredor.DataHandlers.swift.pimovm;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import com.valredor.DataHandlers.swift.pimovm.parser.RelationExpressionInterpreter;
import com.valredor.DataHandlers.swift.pimovm.parser.RelationExpressionValidator;

import java.lang.reflect.Method;
import java.util.ArrayList;

/** loads PIMO into program.  It first reads PIMO structure, then
 * does oncomplied grammar checking.  Finally it converts to 
 * byte code and register code and data in Program object.
 */
                                            
public class ProgramLoader {
    /**
     * Joins the PIMO name and attribute names into paths used only in error messages; for example
     * "Order" + "." + "Action" gives "Order.Action".
     */
    protected static final String PathSeparator = ".";
    /**
     * Holds each compiled Program by PIMO name, including PIMOs compiled for delegate actions, so
     * the whole recursive compilation shares this one library.
     */
    protected ProgramLibrary library;
    /**
     * Compiles inside the constructor, so a definition error propagates as
     * PIMOCompilationException and no loader is returned.
     */
    public ProgramLoader(BusinessObjectInterface bo) throws  PIMOCompilationException{
        library = new ProgramLibrary();
        // Runs before genProgram because compilation reads CodeTable's construct names, port
        // names, action types and opcode lookups.
        CodeTable.init();
        genProgram(bo);
    }
    /**
     * genActionByteCode treats a null from this lookup as "not compiled yet".
     */
    public Program getProgram(String pimoName){
        return library.getProgram(pimoName);
    }
    ProgramLibrary getLibrary(){
        return library;	
    }
    /**
     * The order is: validate the layout, create the Program, set ports, read declarations,
     * register, then generate code. Declarations must exist before code generation, because the
     * compute and delegate steps resolve variable names against the Program.
     */
    void  genProgram(BusinessObjectInterface bo) throws PIMOCompilationException{
        String pimoName = bo.getName();
        // Throws unless the app text names the PIMO type, and reports whether the ports are
        // simple.
        boolean bSimplePorts =  validatePortNActionSyntax(bo, pimoName);
        try {
            Program program = new Program(pimoName,bSimplePorts);
            setPorts(bo, program,bSimplePorts,pimoName);
            // More than three attributes means a Declaration is present: with four attributes the
            // layout is Port, Declaration, Action plus the trailing attribute that the loops in
            // this class skip.
            if(bo.getAttrCount() >3){
                if(!bo.getAttrName(1).equals(CodeTable.PIMOConstructs[1])){
                    throw  new PIMOCompilationException(
                            CodeTable.PIMOConstructs[1]
                            +" is missing in "
                            +pimoName);
                }
                setDeclaration(bo,program,pimoName);
            }                                                 
            // registered before its code, for delegate actions that lead back to it
            library.setProgram(bo.getName(),program);
            // genCode finds the Action attribute by name rather than by position, so it works with
            // or without a Declaration.
            genCode(bo,program,pimoName);                                      
            
        } catch (CxObjectNoSuchAttributeException e) {
            // Missing attributes are wrapped with flag false, and PIMOCompilationException passes
            // through unchanged. Any other exception, including runtime failures from reflection
            // or casts, is wrapped with flag true.
            throw (new PIMOCompilationException(e,false)); 
        } catch (PIMOCompilationException e){
        	throw e;
		}
		catch (Exception e){
			throw new PIMOCompilationException(e, true);
        }
    }
    /**
     * Makes a fresh instance of the Action attribute's type and compiles each of its attributes
     * except the last, in order. Each result is appended to the Program with setByteCode, so the
     * order of the attributes is the order of the code.
     */
    protected void genCode(BusinessObjectInterface bo, Program program, String pimoName) throws CxObjectNoSuchAttributeException,PIMOCompilationException{
        BusinessObjectInterface boAction;
        int actionCount;
        ByteCodeInterface byteCode;
        CxObjectAttr portAttrDesc  = bo.getAttrDesc(CodeTable.PIMOConstructs[2]);
        String typeDefinitionName = portAttrDesc.getTypeName();
        
        // extract Action and create a pseudo simple PIMO for it.
        // follow the path of port extraction
        try {
        	boAction = JavaConnectorUtil.createBusinessObject(typeDefinitionName);
	    } catch (BusObjSpecNameNotFoundException e) {
	    	throw  new PIMOCompilationException("pimo not found. Check pimo subsription "+"\""+typeDefinitionName+ "\"");
	    }
        String actionName = portAttrDesc.getName();
        String actionPath = pimoName+PathSeparator+actionName;
        // The last attribute is never an action; for example, an Action object with 4 attributes
        // yields 3 actions at indexes 0 to 2.
        actionCount  = boAction.getAttrCount()-1;
        if(actionCount<1){
            throw new PIMOCompilationException("pimo "+"\""+typeDefinitionName+"\""+" has no action in Action object");
        }
        for(int i=0;i<actionCount;i++){
            byteCode = genActionByteCode(boAction.getAttrDesc(i),program,actionPath);
            program.setByteCode(byteCode);
        }
    }
    
    /**
     * Compiles one action attribute from its app-text instruction. The attribute's type name also
     * matters: delegate actions use it as the called PIMO, and scenario actions use it as the
     * scenario object. Errors from any branch get the action path added before they leave this
     * method.
     */
    protected ByteCodeInterface genActionByteCode (CxObjectAttr attrDesc, Program program, String actionPath) throws CxObjectNoSuchAttributeException, PIMOCompilationException{
        ByteCodeInterface byteCode = null;
        String actionName =attrDesc.getName();	
        // For example, "Order.Action" and action "step1" give "Order.Action.step1: ", which is the
        // prefix in messages from this action.
        actionPath = actionPath + PathSeparator + actionName+": ";
        String instruction = attrDesc.getAppText();
        if(instruction==null){
            throw new PIMOCompilationException(actionPath+": Action requires execution instruction");	
        }
        // The instruction is trimmed first, so an instruction of only whitespace is rejected like
        // a missing one.
        instruction = instruction.trim();
        if(instruction.length() ==0){
            throw new PIMOCompilationException(actionPath+": Action requires execution instruction");	
            
        }
        ASIProcessor asiProcess = new ASIProcessor(instruction);
        try {
            // Must run before getProperty or getRestOfItems, which read what process parsed.
            asiProcess.process();
            String type = asiProcess.getProperty("type");
            if(type==null){
                throw new PIMOCompilationException(actionPath+": "+"expected atcion type specification in: "+instruction);
            }else if (type.equals(CodeTable.ActionType[0])){
                byteCode = genComputeByteCode(asiProcess, program);
            }else if(type.equals(CodeTable.ActionType[1])){
                String pimoName = attrDesc.getTypeName();
                // A delegate target must be an object type, since its type name is compiled as a
                // PIMO.
                if(!attrDesc.isObjectType()){
                    throw new PIMOCompilationException(
                            " delegate action type require PIMO defintion. "
                            +"\""+pimoName+"\""
                            +" is not a PIMO definition" );
                }
                // Compiles the called PIMO only if it is not yet in the library. A PIMO whose
                // compilation is already under way is registered, so a cycle of delegates stops
                // here instead of recursing without end.
                if(library.getProgram(pimoName)==null){
                	BusinessObjectInterface boPIMO = null;
                	try {
                		boPIMO = JavaConnectorUtil.createBusinessObject(pimoName);
	                } catch (BusObjSpecNameNotFoundException e) {
	                	throw  new PIMOCompilationException(actionPath + ": mo not found. Check mo subsription "+pimoName);
	                }
                    genProgram(boPIMO);
                }                                                     
                // The called Program is now in the library, and genDelegateByteCode reads its
                // ports from there.
                byteCode = genDelegateByteCode(asiProcess,program,pimoName); 
            }else if(type.equals(CodeTable.ActionType[2])){
                byteCode = genNativeStaticByteCode(asiProcess,program); 
            }else if(type.equals(CodeTable.ActionType[3])){
                // A scenario can contain further actions of any type, because its branches come
                // back through genActionByteCode.
                byteCode = genScenarioByteCode(attrDesc.getTypeName(), program, actionPath); 
            }else{
                throw new PIMOCompilationException("\""+instruction+ "\" is not a valide action type");
            }
            
        }catch(PIMOCompilationException e){
        	// The path is added to the existing exception, so nested actions build up a message
        	// with the outer paths in front.
        	e.append(actionPath+": ", true);
        	throw e;
        }catch (ProcessorInternalException e){
        	e.append(actionPath+": ",true);
            throw new PIMOCompilationException(e,true);
        }  
        return byteCode;
    }
    
    /**
     * Reads a scenario object whose attributes, the last excepted, must be Scenario, TrueAction
     * and FalseAction, each at most once and in any order. It returns byte code whose arguments
     * are always [expression tree, true branch, false branch].
     */
    protected ByteCodeInterface genScenarioByteCode(String boMScenarioTypeName, Program program, String actionPath) throws PIMOCompilationException, CxObjectNoSuchAttributeException{
        int N = 0;
        BusinessObjectInterface boScenario = null;
        try {
            boScenario = JavaConnectorUtil.createBusinessObject(boMScenarioTypeName);
        }catch (BusObjSpecNameNotFoundException e) {
            throw  new PIMOCompilationException("mo not found. Check mo subsription "+boMScenarioTypeName);
        }
        String scenarioText = null;
        CxObjectAttr trueScenarioAction = null;
        CxObjectAttr falseScenarioAction = null;
        boolean bScenarioFound = false;
        boolean bTrueActionFound = false;
        boolean bFalseActionFound = false;
        N = boScenario.getAttrCount()-1;
        for(int i=0;i<N;i++){
            CxObjectAttr attrDesc = null;
            try{
                // The loop continues past attributes that cannot be read, so a scenario can lose
                // an attribute without error and then fail the checks that follow.
                attrDesc =boScenario.getAttrDesc(i);
            }catch (CxObjectNoSuchAttributeException e){
                // skip attributes that cannot be read
                continue;
            }
            String attrName  = attrDesc.getName();
            // A second "Scenario", "TrueAction" or "FalseAction" fails its found flag and reaches
            // the else branch, so duplicates throw.
            if(!bScenarioFound && attrName.equals("Scenario")){
                scenarioText = attrDesc.getAppText();
                bScenarioFound = true;
            }else if(!bTrueActionFound && attrName.equals("TrueAction")){
                trueScenarioAction = attrDesc;
                bTrueActionFound = true; 
            }else if(!bFalseActionFound && attrName.equals("FalseAction")){
                falseScenarioAction = attrDesc;
                bFalseActionFound = true; 
            }else{
                throw  new PIMOCompilationException(attrName +"is not Scenario, TrueAction or FalseAction, which are expected");
            }
        }
        // This is also null when the Scenario attribute exists but has no app text.
        if(scenarioText==null){
            throw  new PIMOCompilationException("Scenario is missing in scenario action");
        }else if(trueScenarioAction==null && falseScenarioAction == null){
            throw  new PIMOCompilationException("Both TrueAction and FalseAction is missing in scenario action");
        }
        // Checks the relation expression against this Program's variables and turns it into an
        // executable tree, which is stored as the first argument.
        RelationExpressionValidator reValidator = new RelationExpressionValidator(scenarioText, program);
        RelationExpressionInterpreter expressionRoot = reValidator.getValidatedREExecutionTree();
        ArrayList args = new ArrayList();
        args.add(expressionRoot);
        if(trueScenarioAction!=null){
            ByteCodeInterface byteCode = genActionByteCode(trueScenarioAction,program,actionPath+trueScenarioAction.getName());
            args.add(byteCode);
        }
        if(falseScenarioAction!=null){
            ByteCodeInterface byteCode = genActionByteCode(falseScenarioAction,program,actionPath+falseScenarioAction.getName());
            args.add(byteCode);
        }

        ByteCodeInterface byteCode = createByteCode(CodeTable.lookupOpCode("ScenarioOpCode"));
        if(bTrueActionFound && bFalseActionFound){
            byteCode.setArgument(args);
        }else{
            // a scenario with only one action defined gets a do nothing action for the other branch.
            ByteCodeInterface byteCode2 = createByteCode(CodeTable.lookupOpCode("DoNothingOpCode"));
            // The missing branch is inserted so positions stay fixed. With only TrueAction, args
            // [expr, true] has size 2, so DoNothing goes to index 2. With only FalseAction, args
            // [expr, false] gets DoNothing at index 1, giving [expr, DoNothing, false].
            args.add(bTrueActionFound ? args.size() : 1, byteCode2);
            byteCode.setArgument(args);
        }
        return byteCode; 
    }
    
    
    /**
     * Binds an action to a static method found by reflection. The class, method and target
     * properties are required, and the remaining items are the parameters. A method matches on
     * name and on a parameter count equal to the remaining items, with the target not counted. The
     * first match whose byte code accepts it is used.
     */
    protected ByteCodeInterface genNativeStaticByteCode(ASIProcessor asiProcess,Program program)throws PIMOCompilationException, ProcessorInternalException{
        String className = asiProcess.getProperty("class");
        String methodName = asiProcess.getProperty("method");
        String target = asiProcess.getProperty("target");
        if (className==null || methodName==null){
            throw new PIMOCompilationException("Missing either class name and method name in NativeStatic Action");
        }
        if(target==null){
            throw new PIMOCompilationException("Missing \"target\" in NativeStatic Action");	
            
        }
        ArrayList argsList = asiProcess.getRestOfItems();
        // Counted before the target is inserted, so the target is not matched against a method
        // parameter.
        int parameterCount = argsList.size();
        argsList .add(0,target); // target is the first argument, which pass to method.
        // The list doubles: with target "out" and items "a", "b" it becomes ["out","a","b"]
        // followed by the three resolved Variables.
        getVariableFromName(argsList,program);
        
        ByteCodeInterface byteCode = createByteCode(CodeTable.lookupOpCode("NativeStaticOpCode"));
        try{
            Class clazz = Class.forName(className);
            // Only methods declared directly in the class are searched; inherited ones are not.
            Method[] methods = clazz.getDeclaredMethods(); 
            StringBuffer buf = new StringBuffer();
            Method acceptedMethod = null;
            for(int i=0;i<methods.length;i++){
                Method method = methods[i];
                if(!(method.getName().equals(methodName))){
                    continue;
                }
                if(method.getParameterTypes().length != parameterCount){
                    continue;
                }
                if(!method.isAccessible()){
                    // Allows the method to be called through reflection even when it is not
                    // public.
                    method.setAccessible(true);
                }
                try{
                    // getArgumentSize only sets the starting capacity here; the list always holds
                    // [method, argument list].
                    ArrayList args = new ArrayList(byteCode.getArgumentSize());
                    args.add(0,method); // native method 
                    args.add(1,argsList); // argument list
                    byteCode.setArgument(args);
                }catch (PIMOCompilationException e1){
                    String info = "\nNativeStatice Method Selection Trial:\n"+"class=\""+className+"\"; method=\""+methodName+"\"\n"+e1.toString();
                    buf.append(info);
                    JavaConnectorUtil.traceWrite(5,info);
                    continue; // try next one 
                }
                acceptedMethod = method;
                break;
            }
            // Reached when no method has the right name and count, or when every candidate was
            // rejected. The message then lists each rejection.
            if(acceptedMethod ==null){
                throw new PIMOCompilationException("native static Action doesn't find matching class name, method name, or parameter(s): "+ buf.toString());
            }
        }catch (ClassNotFoundException e){
            throw new PIMOCompilationException("native static Action: class Not found: "+ className);                                               
        }
        return byteCode;
    }
    /**
     * The rest items are variable names in the calling program, passed by position to the called
     * program's ports. Each must resolve, and its type must equal the type of its port. The
     * arguments are [called PIMO name, name list].
     */
    protected  ByteCodeInterface genDelegateByteCode(ASIProcessor asiProcess, Program program, String boName)throws PIMOCompilationException{
        ArrayList args = asiProcess.getRestOfItems();
        Program calledProgram = library.getProgram(boName);
        Object[] pNames = calledProgram.getPortNames();
        if(pNames.length != args.size()){
            throw new PIMOCompilationException("delegate Action passes mis-matched number of parameter to other PIMO");
        }
        crossReferenceVariables(args,program);
        crossReferencePorts(args,program,boName);
        ByteCodeInterface byteCode = createByteCode(CodeTable.lookupOpCode("DelegateOpCode"));
        ArrayList argsList = new ArrayList(2);
        argsList.add(boName);
        argsList.add(args);
        byteCode.setArgument(argsList);
        return byteCode;
    }
    
    /**
     * Pairs argument i with port i and compares their type names exactly as strings. A type lookup
     * that fails with PIMOException is wrapped.
     */
    protected void crossReferencePorts(ArrayList argList, Program program, String boName)throws PIMOCompilationException{
        Program calledProgram = library.getProgram(boName);
        String callingProgramName = program.getName();
        Object[] pNames = calledProgram.getPortNames();
        if(pNames.length != argList.size()){
            throw new PIMOCompilationException("sub pimo expects "+pNames.length+" arguments to be passed");
        }
        try{
            for(int i = 0, N = pNames.length; i<N;i++){
                String argName = (String)argList.get(i);
                String pName = (String)pNames[i];
                String argType = program.getVariableTypeName(argName);
                String pType = calledProgram.getVariableTypeName(pName);
                if(pType.equals(argType)==false){
                    throw new PIMOCompilationException("sub pimo expects data type: "+"\""+pType+"\""+";"+" but delegate action passes data type "+"\""+argType);	
                }
            }
        }catch(PIMOException e){
        	throw new PIMOCompilationException(e, true);
        }
    }
    
    /**
     * Maps the opCode property through CodeTable to a byte-code class, prepends the target to the
     * operands and checks the count. It then checks and resolves every name before handing over
     * the list.
     */
    protected ByteCodeInterface genComputeByteCode(ASIProcessor asiProcess, Program program)throws PIMOCompilationException,ProcessorInternalException{
        String  opCode = asiProcess.getProperty("opCode");
        if(opCode == null){
            throw new PIMOCompilationException("opCode is missing");
        }
        String opCodeName = CodeTable.lookupOpCode(opCode);
        if(opCodeName == null){
            throw new PIMOCompilationException("opCode "+opCode+" is not supported");
        }
        ByteCodeInterface byteCode =  createByteCode(opCodeName);
        //	target is handled as the first argument
        String target = asiProcess.getProperty("target");
        if(target == null){
            throw new PIMOCompilationException("\"target\""+" in opCode="+"\""+opCode+"\""+" is missing"+" in compute type Action");
        }
        ArrayList rest = asiProcess.getRestOfItems();
        
        // getArgumentSize is twice the number of names, because getVariableFromName appends one
        // Variable per name. For example, a size of 6 means one target and 2 operands, so rest
        // must hold 2 items.
        if(rest.size() + 1 != byteCode.getArgumentSize()/2){
            throw new PIMOCompilationException("opCode "+opCode + " expects one target and "+(byteCode.getArgumentSize()/2-1)+" arguments"); 
        }
        
        rest.add(0,target);
        // Must come before getVariableFromName: it casts every element to String, so it would fail
        // on the Variable objects that getVariableFromName appends.
        crossReferenceVariables(rest,program);
        getVariableFromName(rest,program);
        byteCode.setArgument(rest);
        return byteCode;
    }
    /**
     * Loads the named class and makes an instance with its no-argument constructor. A class that
     * does not implement ByteCodeInterface fails the cast here, and genProgram's general handler
     * wraps that error.
     */
    protected ByteCodeInterface createByteCode(String className) throws PIMOCompilationException{
        ByteCodeInterface byteCode;
        try{
            Class clazz = Class.forName(className);
            byteCode = (ByteCodeInterface)clazz.newInstance();
        }catch(ClassNotFoundException e){
            PIMOCompilationException newException = new PIMOCompilationException(e,false);
            newException.append( " Expect opCode class:  "+className+" which is not found");
            throw newException;
        }catch(InstantiationException e){
            throw new PIMOCompilationException("missing OpCode "+className);		
        }catch(IllegalAccessException e){
            throw new PIMOCompilationException("missing OpCode "+className);	    	
        }	
        return byteCode;
    }
    
    /**
     * Checks each element, in order, as a String reference and stops at the first one that does
     * not resolve.
     */
    protected void crossReferenceVariables(ArrayList vlist, Program program) throws PIMOCompilationException{
        for(int i=0, N = vlist.size();i<N;i++){
            String reference = (String)vlist.get(i);
            if(isVariableReferencable(reference, program) !=true){
                throw new PIMOCompilationException(
                        "variable "+"\""+reference+"\""
                        +" cannot be resolved.  Please check port definition or variable declaration"
                );
            }
        }
    }
    protected boolean isVariableReferencable(String reference, Program program)throws PIMOCompilationException{
        boolean bOK = true;
        try{
            // Index 0 of the parsed reference names the variable, and index 1 is the part the
            // Variable itself must be able to resolve.
            String[] refItems = Variable.getVariableReference(reference);
            Variable v = program.getVariable(refItems[0]);
            if(v==null){
                // An undeclared variable throws here instead of returning false, so the caller's
                // own message is used only when the Variable rejects index 1.
                throw new PIMOCompilationException("Undeclared variable: "+"\""+reference+"\""); 	
            }
            bOK = v.isVariableReferencable(refItems[1]);
        }catch(PIMOCompilationException e){
        	throw e;
		}        
        catch(PIMOException e){
        	throw new PIMOCompilationException(e, true);
        }
        return bOK;
    }
    
    /**
     * Attribute 1 has already been checked as the Declaration by genProgram. Each attribute of its
     * type but the last becomes a Variable, with its default value and an optional "final"
     * keyword, and is stored in the Program under the attribute's name.
     */
    protected void setDeclaration(BusinessObjectInterface bo, Program program, String pimoName)throws CxObjectNoSuchAttributeException,PIMOCompilationException{
        BusinessObjectInterface boDeclaration = null;
        CxObjectAttr portAttrDesc = bo.getAttrDesc(1);
        if(!portAttrDesc.isObjectType()){
            throw new PIMOCompilationException("Expecting Delaration to be object type, which must contain at least one variable");
        }
        try {
        	boDeclaration = JavaConnectorUtil.createBusinessObject(portAttrDesc.getTypeName());
        } catch (BusObjSpecNameNotFoundException e) {
        	throw  new PIMOCompilationException("mo not found. Check mo subsription "+portAttrDesc.getTypeName());
        }
        String portName = portAttrDesc.getName();
        String declarationPath = pimoName+PathSeparator+portName;
        for(int i=0,N=boDeclaration.getAttrCount()-1; i<N;i++){
            CxObjectAttr attrDesc = boDeclaration.getAttrDesc(i);
            String keyWord = attrDesc.getAppText();
            if(keyWord != null){
                keyWord = keyWord.trim();
            }
            boolean bFinal = false;
            if("final".equals(keyWord)){
                bFinal = true;
            }
            // The keyword is trimmed first: "  final " marks the variable final, blank or missing
            // text means not final, and any other word such as "const" throws.
            if(keyWord != null && keyWord.length()>0 && bFinal == false){
                throw new PIMOCompilationException(
                        "not understand key word: "+keyWord
                );	
            }
            Variable v = new Variable(boDeclaration.getAttrDesc(i),boDeclaration.getDefaultAttrValue(i),bFinal);
            program.setVariable(boDeclaration.getAttrName(i),v);
        } 
    }
    
    /**
     * N is fixed before the loop, so the Variables appended at the end are not visited again. With
     * n names the list ends as n names followed by their n Variables in the same order. Only the
     * variable-name part of each reference is looked up.
     */
    protected void getVariableFromName(ArrayList list, Program program) throws PIMOCompilationException{
        for(int i=0, N = list.size();i<N;i++){
            String reference = (String)list.get(i);
            String varName = Variable.getVariableReference(reference)[0];
            Variable v= program.getVariable(varName);
            if(v==null){
                throw  new PIMOCompilationException("Variable Reference "+ reference +" points to undeclared varialbe");
            }
            list.add(v);
        }
    }
    
    protected void setPorts(BusinessObjectInterface bo, Program program, boolean bSimplePorts, String pimoName)throws CxObjectNoSuchAttributeException,PIMOCompilationException{
        // Only simple ports are compiled; a complex PIMO is rejected in the else branch.
        if(bSimplePorts){
            BusinessObjectInterface boPorts = null;
            CxObjectAttr portAttrDesc = bo.getAttrDesc(0);
            try {
            	boPorts = JavaConnectorUtil.createBusinessObject(portAttrDesc.getTypeName());
            } catch (BusObjSpecNameNotFoundException e) {
            	throw  new PIMOCompilationException(pimoName+": mo not subscribed: "+portAttrDesc.getTypeName());
            }
            String portName = portAttrDesc.getName();
            String portPath = pimoName+PathSeparator+portName;
            // Three attributes means the two named ports plus the trailing attribute that is never
            // read.
            if(boPorts.getAttrCount()!=3){
                throw new PIMOCompilationException(portPath+"simple PIMO must have two ports");	
            }
            if(!boPorts.getAttrName(0).equals(CodeTable.SimplePort[0])){
                throw new PIMOCompilationException(portPath+": IPort is missing in PIMO ");	
            }
            if(!boPorts.getAttrName(1).equals(CodeTable.SimplePort[1])){
                throw new PIMOCompilationException(portPath+": OPort is missing in PIMO ");	
            }
            // The input port is created with final true and the output port with final false, and
            // neither has a default value.
            Variable v = new Variable(boPorts.getAttrDesc(0),null,true);
            program.setPort(CodeTable.SimplePort[0],v);
            v = new Variable(boPorts.getAttrDesc(1),null,false);
            program.setPort(CodeTable.SimplePort[1],v);
        }else{
            throw new PIMOCompilationException("\""+pimoName+"\""+" is not a simple PIMO.  Only simple PIMO is supported currently.");
        }   
    }
    /**
     * Checks only names and positions, before any type is loaded. The app text must be exactly
     * "type=simple" or "type=complex", and attribute 0 must be the Port construct. The Action name
     * is checked at index 2 when there are 4 attributes and at index 1 when there are 3; other
     * counts skip that check.
     */
    protected boolean validatePortNActionSyntax(BusinessObjectInterface bo, String pimoName)throws PIMOCompilationException{
        String appText = bo.getAppText();
        boolean bSimplePorts =true;	
        // The string must match exactly, including case and spaces; for example, "type = simple"
        // is rejected.
        if(appText.equals("type=complex")){
            bSimplePorts = false;
        }else if(appText.equals("type=simple")){
            bSimplePorts = true;
        }else{
            throw new PIMOCompilationException(pimoName+": PIMO type in App. Text not specified");
            
        }
        int attributeCount = bo.getAttrCount();
        // Two is the lower bound here, but genProgram still needs the Action attribute by name
        // later.
        if(attributeCount<2){
            throw new PIMOCompilationException(pimoName+": PIMO must have Port, [Declaration], and Action");	
        }
        try{
            String portAttrName = CodeTable.PIMOConstructs[0];
            if (!(bo.getAttrName(0).equals(portAttrName))){
                throw new PIMOCompilationException(pimoName+": Port not found");	
            }
        }catch (CxObjectNoSuchAttributeException e){
            throw new PIMOCompilationException(pimoName+": Port not found");	
        }   
        try{
            String actionAttrName = CodeTable.PIMOConstructs[2];
            if(attributeCount ==4 && !(bo.getAttrName(2).equals(actionAttrName))){
                throw new PIMOCompilationException(pimoName+": Action not found");	
            }else if(attributeCount == 3 && !(bo.getAttrName(1).equals(actionAttrName))){
                throw new PIMOCompilationException(pimoName+": Action not found");		
            }
            
        }catch (CxObjectNoSuchAttributeException e){
            throw new PIMOCompilationException(pimoName+": Action not found");	
        }              
        return bSimplePorts;
    }
}
