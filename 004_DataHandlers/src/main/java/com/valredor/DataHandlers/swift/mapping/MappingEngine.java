/*
 * Runs a compiled mapping program to turn one business object into another. A template object
 * named after the map is compiled by ProgramLoader. The input object is then bound to IPort and a
 * fresh, empty object of the declared OPort type to OPort. The virtual machine executes the map,
 * and the OPort value is returned with the input verb. Compile or run failures of the PIMO kind
 * are logged and yield null, while other exceptions propagate.
 */
package com.valredor.DataHandlers.swift.mapping;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;

import com.valredor.DataHandlers.swift.pimovm.PIMOCompilationException;
import com.valredor.DataHandlers.swift.pimovm.PIMOException;
import com.valredor.DataHandlers.swift.pimovm.Program;
import com.valredor.DataHandlers.swift.pimovm.ProgramLoader;
import com.valredor.DataHandlers.swift.pimovm.VirtualMachine;

public class MappingEngine {
	public final static String MapSigniture = "Map_";
	/**
	 * These names must match port variables declared in the compiled map; Program.setPortValue
	 * throws ProcessorInternalException for an unknown port.
	 */
	final static String IPort = "IPort";
	final static String OPort = "OPort";
	
	/*
	 * Compiles the named map, fills IPort with the input BO and an empty OPort, and runs the map.
	 * Returns null if compilation or execution fails.
	 */
	public BusinessObjectInterface getBOUsingMap(String mapName, BusinessObjectInterface inputBO) throws Exception{
		JavaConnectorUtil.traceWrite(1, "Entering Map Engine");
		// The guard avoids building the dump string unless level-5 tracing is on.
		if (JavaConnectorUtil.isTraceEnabled(5)) JavaConnectorUtil.traceWrite(5, "IPOrt BO: \n" + inputBO.dump());

		ProgramLoader startUpProgram = null;
		VirtualMachine vm = null;
		BusinessObjectInterface outputBO = null;
		String outputPortType = null;
		
		//Create the map program loader upon the event
		try{
			JavaConnectorUtil.traceWrite(3, "Creating BusObj:" + mapName);
			BusinessObjectInterface templateBO = JavaConnectorUtil.createBusinessObject(mapName);
			JavaConnectorUtil.traceWrite(3, "IPort:\n" + inputBO.dump() + "\n\n");
			
			JavaConnectorUtil.traceWrite(3, "Starting PIMO Compilation:\n");
			startUpProgram = new ProgramLoader(templateBO);
		}
		catch(PIMOCompilationException e){
			// With false, the header is inserted before the existing message, separated by "\n\r".
			e.append("\n\nMap Compilation Error: ", false);
			JavaConnectorUtil.logMsg(e.toString() + "\n\n");
			JavaConnectorUtil.traceWrite(3, e.getPIMOStackTrace());
			return null; 
		}

		//Once compiled, run it.
		try{
			//Create our VM
			vm = new VirtualMachine(startUpProgram);
			
			//set the input port
			Program mapProgram = startUpProgram.getProgram(mapName);
			
			mapProgram.setPortValue(IPort,inputBO);

			// The output object's type is taken from the map's own OPort declaration, so the map
			// decides what it produces.
			outputPortType = mapProgram.getVariableTypeName(OPort);
			JavaConnectorUtil.traceWrite(5, "Creating BusObj:" + outputPortType);
			outputBO = JavaConnectorUtil.createBusinessObject(outputPortType);
			mapProgram.setPortValue(OPort,outputBO);
			
			vm.execute(mapName);
			
			BusinessObjectInterface resultBO = (BusinessObjectInterface)mapProgram.getVariableValue(OPort);
			JavaConnectorUtil.traceWrite(1, "Leaving Map Engine");
			JavaConnectorUtil.traceWrite(5, "OPort BO: \n" + outputBO.dump());
			// The returned object takes over the input verb.
			resultBO.setVerb(inputBO.getVerb());
			return resultBO;
		}
		catch(PIMOException e){
			if (vm != null)JavaConnectorUtil.traceWrite(1,vm.printStackTrace());
			JavaConnectorUtil.logMsg(e.getMessage());
			JavaConnectorUtil.traceWrite(5,"\nStack Trace:\n" + e.toString());

			JavaConnectorUtil.traceWrite(1, "Leaving Map Engine: null");
			return null;
		}
	}
}
