/*
 * Interprets PIMO programs taken from a ProgramLibrary by stepping a program counter through each
 * program's bytecodes, and each bytecode's execute is handed this machine. A sub program call
 * saves the caller's program, pc, iport instance index and count, and port binding list on
 * programStack. It then binds the callee's ports from caller variables in initPorts, runs the
 * callee, and in returnCall copies oport values back through updatePortValue before restoring the
 * saved state. When an iport is bound to a multi-cardinality container, the callee runs once per
 * contained object, with execute re-binding ports and recursing for each one. All of these steps
 * read and write the same instance fields, so those fields describe the one call that is currently
 * running.
 */
package com.valredor.DataHandlers.swift.pimovm;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 
 * <p>Description: Virtual machine that runs a PIMO program in a single thread.
 * Calls into sub programs are synchronous.
 * 
 */

public class VirtualMachine {
	/**
	 * Saved ProgramStackElement frames of the callers. The top frame belongs to the caller of
	 * currentProgram, which initPorts, getIPortInstances and the rule-mode branch of execute read
	 * with peek.
	 */
	protected Stack programStack;
	protected Program currentProgram;
	/**
	 * Caller variable references matched by index to currentProgram's port names. It is null for a
	 * top-level program started by execute(String), and getIPortInstances treats that as a single
	 * instance.
	 */
	protected ArrayList addressToPortList;
	protected int pc;			 // program counter
	
	/**
	 * Which element of the iport container is bound for the current run; each call resets it to 0.
	 */
	protected int iportInstanceIndex;
	/**
	 * Number of runs the current program needs: the object count of its iport container, or 1.
	 */
	protected int iportInstanceCount;
	protected ProgramLibrary programLibrary;
	/**
	 * Checked before every bytecode in the execute loop, so once it is false no further bytecode
	 * runs.
	 */
	protected boolean isRunning = false;
	protected boolean isDumping = false;
	
	
	/**
	 * The library is fetched from the loader once; no program is current until execute(String) or
	 * call sets one.
	 */
	public VirtualMachine(ProgramLoader loader){
		programStack = new Stack();
		programLibrary = loader.getLibrary();
		currentProgram = null;
		addressToPortList = null;
		isDumping =  false;
	}
    
    /**
     * Entry point for a top-level program. The program is not pushed on programStack and runs one
     * instance only: after the run the index becomes 1, and 1 < 1 fails, so the rule-mode branch
     * in execute is skipped.
     */
    public void execute (String programName) throws ProcessorInternalException{
        currentProgram = programLibrary.getProgram(programName);
        isRunning = true;
        currentProgram.setVM(this);
        
        iportInstanceIndex = 0;
        iportInstanceCount = 1;
        pc = 0;
        execute();
    }
    
    /**
     * Runs currentProgram from pc until its end or until isRunning is false, then starts the next
     * iport instance if one remains. Any exception, PIMOException or otherwise, leaves this method
     * wrapped in a ProcessorInternalException.
     */
    protected void execute() throws ProcessorInternalException{
        if(JavaConnectorUtil.isTraceEnabled(4))
            JavaConnectorUtil.traceWrite(4, "Entering PIMOVM: Execute: " + currentProgram.getName()+
                " pc= "  + pc + " ic= " + iportInstanceIndex +  " sp= " + programStack.size() );

        try{
            // The end is tested before the first bytecode, so a program with no bytecodes runs
            // nothing.
            boolean isEndOfProgram =  currentProgram.isEndOfProgram(pc);
            
            while(isRunning && ! isEndOfProgram ){
                // A call bytecode returns through returnCall, which sets pc back to this
                // bytecode's index, so the increment below moves past it.
                currentProgram.getByteCode(pc).execute(this, currentProgram);
                pc += 1;
                isEndOfProgram =  currentProgram.isEndOfProgram(pc);
            }
            
            //increment the iport instance index in rule mode.
            iportInstanceIndex += 1;
            
            // Example: an iport container holding 3 objects gives a count of 3. After the first
            // run the index is 1, so ports are rebound to element 1 and execute recurses. After
            // element 2 the index becomes 3 and the runs end.
            if(iportInstanceIndex > 0 && iportInstanceIndex < iportInstanceCount){   
                    // The caller frame is only peeked, because returnCall must still pop it after
                    // the last instance.
                    ProgramStackElement el = (ProgramStackElement)programStack.peek();
                    pc = 0; 
                    // pass the variable value down stream.
                    updatePortValue(el.program, currentProgram, addressToPortList);
                    // Clears the finished instance's variables so they are not seen by the next
                    // instance.
                    currentProgram.clearVariables();
                    
                    // If initPorts returns false because an iport is null or empty, the remaining
                    // instances are skipped and control returns to call.
                    if( initPorts()){
            	      	JavaConnectorUtil.traceWrite(4, "PIMOVM: IPort instance count: " + iportInstanceCount);
                        // Each further instance adds one level of recursion.
                        execute();
                    }
            }
        }catch(PIMOException e){
            throw new ProcessorInternalException(e, true);
        }catch(Exception e){
            throw new ProcessorInternalException(e, true);
        }
       
        if(JavaConnectorUtil.isTraceEnabled(4))
            JavaConnectorUtil.traceWrite(4, "Leaving PIMOVM: Execute: " + currentProgram.getName()+
                " pc= " + pc + " ic= " + iportInstanceIndex + " sp= " + programStack.size() );
    }
    
    /**
     * make sure all iport variables are bound to port.
     * If anyone of them is null, no need to excute.
     * @return false if an iport value is null or empty, true otherwise
     */
    protected boolean initPorts() throws ProcessorInternalException{
    	JavaConnectorUtil.traceWrite(4, "Entering PIMOVM: initPorts" );
        Object[] portNameArray = currentProgram.getPortNames(); 
        ProgramStackElement el = (ProgramStackElement)programStack.peek();
        Program program = el.program; //parent program
        // Ports are bound strictly by position, so the reference list and the port name array must
        // be the same length.
        if(portNameArray.length != addressToPortList.size())
            throw new ProcessorInternalException("Fail to pass paramenter to PIMO: " + currentProgram.getName() + " from PIMO: " + program.getName());
        
        // The program is detached from the VM while its port values are written and is reattached
        // after the loop, including when the loop breaks early.
        currentProgram.setVM(null);
        boolean isBreak = false;
        try{
            String varReference;
            Object variable;
            CxObjectAttr cxAttr;
            BusinessObjectInterface boi, bo; 
            String portName;
            int i = 0;
            while(i < portNameArray.length){
                 variable = null;
                 varReference = (String)addressToPortList.get(i);              
                 // Each value comes from the parent (caller) program, looked up by the caller-side
                 // reference.
                 variable = program.getVariableValue( varReference );
                 
                 cxAttr = program.getDescByPath(varReference);
                 portName = (String)portNameArray[i];
                 
    			// Iports must carry data: a null value, an empty container or an empty business
    			// object stops binding and makes the method return false.
    			if(Program.isIPort(portName)) {
    				if (variable == null) {
    					isBreak = true;
    					break;
    				}
    				if (cxAttr.isObjectType()) {
    					if(cxAttr.isMultipleCard()){
    						CxObjectContainerInterface coci = (CxObjectContainerInterface)variable;
    						
    						// The port is set to null here, and updatePortValue later stops
    						// copying at the first null iport.
    						if (coci.getObjectCount() == 0) {
    							isBreak = true;
    							if(JavaConnectorUtil.isTraceEnabled(4))
        			                JavaConnectorUtil.traceWrite(4, "IPort = \"null\" from "
        			                        + varReference);
    							currentProgram.setPortValue(portName, null);
    							break;
    						} else {
    							// bind the instance for the current iport iteration
    							bo = coci.getBusinessObject(iportInstanceIndex);
    							currentProgram.setPortValue(portName, bo);
    						}
    					} else{
    						// An empty business object counts the same as a missing one.
    						if ((boi = (BusinessObjectInterface)variable) == null || Variable.isEmptyBO(boi)) {
    							isBreak = true;
    							break;
    						}
    						
    						currentProgram.setPortValue(portName, variable);
    					}
                     } else {
                    	//populate everything else -- Strings, Integers, etc.
                        currentProgram.setPortValue(portName, variable);
                    }
    			} else {
    				// Non-iport with multiple cardinality: a new business object of the caller
    				// variable's type is inserted into the caller's container, and the port
    				// receives that object. updatePortValue later removes it from the container if
    				// it is left empty.
    				if(cxAttr.isMultipleCard()){
						CxObjectContainerInterface coci = (CxObjectContainerInterface)(variable);
						
						boi = createInstance(program.getVariableTypeName(varReference));
						coci.insertBusinessObject(boi);
						currentProgram.setPortValue(portName, boi);
					} else {
						//OPort.
						currentProgram.setPortValue(portName, variable);
					}	
    			}
    			 if(JavaConnectorUtil.isTraceEnabled(4))
 	                JavaConnectorUtil.traceWrite(4, "populating " + portName + " from " + varReference + 
 	                        " with value: " + "\n" + Variable.traceString(variable));
    			
                // The index advances only when no break occurred, so on a break i names the iport
                // that stopped the binding.
                i++;
            }
            
        }catch(CxObjectInvalidAttrException e){
            throw new ProcessorInternalException(e, true);
        }catch(PIMOException e){
            throw new ProcessorInternalException(e, true);
        }
        
        // Reached on both a full bind and an early break; only an exception skips it.
        currentProgram.setVM(this);

        // break due to null value
        if(isBreak)
            return false;

    	JavaConnectorUtil.traceWrite(4, "Leaving PIMOVM: initPorts" );
        return true;
    }
    
    /**
     * Builds a business object by type name; an unknown type is rethrown as
     * ProcessorInternalException with the name appended.
     */
    protected BusinessObjectInterface createInstance(String boName) throws ProcessorInternalException{
        try{
            JavaConnectorUtil.traceWrite(5, "Creating BusObj:" + boName );
            return JavaConnectorUtil.createBusinessObject(boName);
        }catch(BusObjSpecNameNotFoundException e){
            ProcessorInternalException e1 =  new ProcessorInternalException(e, false);
            e1.append("mo not subscribed: " + boName, false);
            throw e1;
        }
    }
    
    /**
     * Counts how many runs the callee needs: it takes the caller variable bound at the program's
     * iport index and returns its object count if it is a container, otherwise 1. A count of 0
     * makes initPorts return false, so the callee never runs. This needs addressToPortList set and
     * the caller frame pushed first.
     */
    protected int getIPortInstances(Program p) throws ProcessorInternalException{
        if(addressToPortList == null)
            return 1; //pim with no iport
        
        int index = p.getIPortIndex();
        String addressToPort = (String) addressToPortList.get(index);
        ProgramStackElement el = (ProgramStackElement)programStack.peek();
        Program parentProgram = el.program; //parent program
        
        Object contObj = parentProgram.getVariableValue(addressToPort);
        if(contObj instanceof CxObjectContainerInterface)
           return ((CxObjectContainerInterface)contObj).getObjectCount();
        else
            return 1;
    }
    
    /**
     * Pops the caller frame and restores all five saved fields. Oports are copied first, while
     * addressToPortList still holds the callee's bindings; restoring first would copy through the
     * caller's own list.
     */
    protected void returnCall(boolean toUpdatePort) throws ProcessorInternalException{
        JavaConnectorUtil.traceWrite(4, "Entering PIMOVM: returnCall: stk" + programStack.size());
        
        ProgramStackElement el = (ProgramStackElement)programStack.pop();
        if(toUpdatePort)
            try{
                // pass the variable value down stream.
                updatePortValue(el.program, currentProgram, addressToPortList);
            }catch(ProcessorInternalException e){
                // Adds context to the failure and rethrows the same exception object.
                e.append("call failure at return: ");
                throw e;
            }
        
        // pc is restored to the call bytecode's index; the execute loop then steps past it.
        pc = el.pc;
        currentProgram = el.program;
        iportInstanceIndex = el.iportInstanceIndex;
        iportInstanceCount = el.iportInstanceCount;
        addressToPortList = el.addressToPortList;
        
        JavaConnectorUtil.traceWrite(4, "Leaving PIMOVM: returnCall: stk" + programStack.size());
    }

    
    /**
     * update the parent port variable with current program's oport value.
     * @param parentProgram (a.k.a caller program)
     * @param calleeProgram This calleeprogram's value should be copied over to parent.
     * @param addressToPortList List of parent variable references bound to the callee's ports
     */
    protected void updatePortValue(Program parentProgram, Program calleeProgram, ArrayList addressToPortList) throws ProcessorInternalException{
    	 
    	JavaConnectorUtil.traceWrite(4, "Entering PIMOVM: updatePortValue" );
         
    	// Port names and addressToPortList entries are paired by index, as in initPorts.
    	Object[] portNames =  calleeProgram.getPortNames();
        
	    String varReference;
	    String portName;
	    int varTypeCode;
	    Object portValue;
	    parentProgram.getName();
	    CxObjectAttr varDesc;
	    
        try{
            //update port value when return
            for(int i =0, t = portNames.length; i < t; ++i){
            	
            	portName = (String)portNames[i]; 
            	varReference = (String)addressToPortList.get(i);
           	    // The caller variable's type code picks the path below; as the comments in this
           	    // method mark, 0 is handled as a business object and every other code as a plain
           	    // value.
           	    varDesc = parentProgram.getDescByPath(varReference); 
           	    varTypeCode = varDesc.getTypeNum();
            
            	// An iport with a null value ends the whole loop, so no port after it, oports
            	// included, is copied back.
            	if(Program.isIPort(portName)){
            		if(calleeProgram.getPortValue(portName) == null){
            			break; //stop at first iport==null
            		}
            	}
                
                else if(Program.isOPort(portName)) {
                	
                    // set port value to variable
                    portValue =  calleeProgram.getPortValue(portName);
                    
                    // Plain values such as strings and numbers are written straight into the
                    // caller variable.
                    if(varTypeCode != 0){
                    	//populate everything else -- Strings, Integers, etc.
                        JavaConnectorUtil.traceWrite(5, "populating " + varReference + " from " + varReference + 
                                " with value: " + "\n" + Variable.traceString(portValue));
                        parentProgram.setVariableValue( varReference, portValue );
                            
                    } else {
                    	//business object
                    	BusinessObjectInterface bo = (BusinessObjectInterface)portValue;
	                    // Only an empty business object is acted on; it is removed from the caller
	                    // so no empty entry remains.
	                    if(Variable.isEmptyBO(bo)){
	                        //null port: remove null BO from variable table.
	                        if(varDesc.isMultipleCard()){
	                            CxObjectContainerInterface containerBO = (CxObjectContainerInterface)parentProgram.getVariableValue( varReference);
	                            if(containerBO != null){
		                            int count = containerBO.getObjectCount();
		                            // Scans from the last element down and removes only the first
		                            // element found that is this exact object (compared with ==).
		                            // A removal failure is ignored.
		                            for(int k = count - 1; k > -1; --k){
		                                if(containerBO.getBusinessObject(k) == portValue){
		                                    try{
		                                        containerBO.removeBusinessObjectAt(k);
		                                        break;
		                                    }catch(CxObjectNoSuchAttributeException e){
		                                    }     
		                                }
		                            }
		                            
		                                // remove container BO from variable map, if size is zero..
		                            if(count - 1 == 0)
		                                parentProgram.setVariableValue(varReference, null);
	                            }
	                        } else
	                            parentProgram.setVariableValue(varReference, null);
	                    }
                    }
		            	        
                }// isOPort
            }//for
            
        }catch(PIMOException e){
            // Wraps any PIMOException raised while reading descriptions, port values or variables.
            throw new ProcessorInternalException( e, true);
        }  
        
        JavaConnectorUtil.traceWrite(4, "Leaving PIMOVM: updatePortValue: true");
        return ;
    }
    
    
/**
 * 
 * This routine is synchrounous.
 * 
 * @param subPIMOName name of the program to call
 * @param addressToPortList parent variable references bound to the called program's ports
 * @throws ProcessorInternalException
 */
    public void call(String subPIMOName, ArrayList addressToPortList) throws ProcessorInternalException {
        
    	JavaConnectorUtil.traceWrite(4, "Entering PIMOVM: call" );
    	
        // backup current program so it continues if the following iport == null
        ProgramStackElement parentEl = null;
        // Saves the caller's five state fields so returnCall can restore them after the sub
        // program finishes.
        if(currentProgram != null){
            parentEl =  new ProgramStackElement();
            parentEl.program = currentProgram;
            parentEl.pc = this.pc;
            parentEl.iportInstanceIndex = this.iportInstanceIndex;
            parentEl.iportInstanceCount = this.iportInstanceCount;
            parentEl.addressToPortList = this.addressToPortList;
            programStack.push(parentEl);
        }
        
        // The frame is pushed and addressToPortList is assigned before getIPortInstances and
        // initPorts, because both peek the caller frame and read the list.
        currentProgram = programLibrary.getProgram(subPIMOName); 
        this.addressToPortList = addressToPortList;
        this.pc = 0;
        iportInstanceIndex = 0;
        iportInstanceCount = getIPortInstances(currentProgram);
        // Clears leftovers from any earlier call of the same program before its ports are bound.
        currentProgram.clearVariables();
        
        // returnCall always runs, but copies oports back only when all ports were bound. For
        // example, an empty iport container skips both the execution and the copy-back, and still
        // restores the caller.
        boolean portsInitialized = initPorts();
        if( portsInitialized )
            execute();  
        returnCall(portsInitialized);
    	JavaConnectorUtil.traceWrite(4, "Leaving PIMOVM: call" );
    }
    
    
    /**
     * dump call stack
     *
     */
    public String printStackTrace (){
        // Lists the current program first, then each caller from the top of the stack down. Each
        // line shows pc+1 as a 1-based action number, so pc 4 prints action #5.
        StringBuffer buf =  new StringBuffer("\n\nPIMO VM System Error:\n\n");
        buf.append(this.currentProgram.getName() + ": action #" + (this.pc+1) + "\n");
        
        ProgramStackElement el;
        
        for(int i = programStack.size()-1; i > -1; --i){
            el = (ProgramStackElement) programStack.get(i);
            buf.append(el.program.getName() + ": action #" + (el.pc+1) + "\n");
        }
        
        return buf.toString();
    }
    
    /**
     * Package-private view of the run flag.
     */
    boolean isRunning(){
        return isRunning;
    }
}
