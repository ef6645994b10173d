/*
 * Holds one value described by a CxObjectAttr descriptor and reads or writes it, or attributes
 * inside it, by dotted paths such as "a.b.c". The value is a primitive, a single business object
 * or a container of business objects. getVariableReference splits a path at its first dot, and
 * setValue and getValue choose a branch by whether the descriptor is an object type and whether it
 * has multiple cardinality. They then recurse through the static setBOValue and getBOValue, one
 * segment per call, creating and attaching missing child objects and containers, so reads as well
 * as writes can grow the object tree. getDescByPathName resolves paths against type metadata and
 * caches the results per instance in attrDescLookup.
 */
package com.valredor.DataHandlers.swift.pimovm;

import AppSide_Connector.JavaConnectorUtil;

import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.CxObjectContainerInterface;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;
import CxCommon.Exceptions.CxObjectInvalidAttrException;
import CxCommon.Exceptions.CxObjectNoSuchAttributeException;

import java.util.HashMap;

public class Variable{
	/**
	 * Index of the first path segment in the two-element array returned by getVariableReference.
	 */
	public static final int VariableName = 0;
	/**
	 * Index of the rest of the path after the first dot; that slot is null when the path has no
	 * dot.
	 */
	public static final int VariableAttributePath = 1;
	/**
	 * For object descriptors this holds a BusinessObjectInterface when the cardinality is single
	 * and a CxObjectContainerInterface when it is multiple; it stays null until it is set or
	 * created on demand.
	 */
	protected Object value = null;
	protected CxObjectAttr desc = null;
	/**
	 * When true, only the three-argument setValue with isDefault true may write; the public
	 * setValue throws instead.
	 */
	protected boolean isFinal = false;
	/**
	 * Cache from a path string to its resolved descriptor, filled by getDescByPathName(String) so
	 * each path is resolved against metadata only once per instance.
	 */
	protected HashMap attrDescLookup = null;
	
	public Variable(CxObjectAttr desc, Object value, boolean isFinal){
		this.desc = desc;
		this.isFinal = isFinal;
		this.value = value;
		attrDescLookup = new HashMap();
	}
	public boolean isFinal(){
		return isFinal;
	}
	/**
	 * A primitive whose value is non-null gets the descriptor's default back. Object-typed
	 * variables, and primitives that are still null, are set to null.
	 */
	void resetDefaultValue()throws ProcessorInternalException{
		if (!desc.isObjectType() && value != null ){
			value = desc.getDefault();
		}else{
			value = null;
		}
	}
	/**
	 * Always passes isDefault false, so a final variable throws here; when a name is given it is
	 * appended to the failure message before rethrowing.
	 */
	public void setValue(String variableName,Object value)throws ProcessorInternalException{
		try{
			setValue( variableName, value,false);
		}catch(ProcessorInternalException e){
			if( variableName!=null)
				e.append("Attribute: "+variableName,false);
			throw e;
		}
	}
	/**
	 * isDefault skips the final check. A null attributeName replaces or adds to the whole value,
	 * while a non-null name writes one attribute inside the held object, creating it when needed.
	 */
	void setValue(String attributeName,Object value,boolean isDefault) throws ProcessorInternalException{
		
		if(!isDefault && isFinal){
			throw new ProcessorInternalException("attemping to set value to final variable: "+attributeName + " value = "+ value);
		}
		
		try{
			if(attributeName==null){
				if(desc.isObjectType()){
					CxObjectContainerInterface oc = null;
					// Multiple cardinality: a business object is appended to the held container,
					// which is created first if absent. A container argument replaces the held
					// one. A null argument still leaves a created, empty container in place.
					if(desc.isMultipleCard()){
						if(this.value!=null){
							oc = (CxObjectContainerInterface)this.value;
						}
						else{
							oc = JavaConnectorUtil.createContainer(desc.getTypeName());
							this.value = oc;
						}
						if(value!=null){
							if(value instanceof BusinessObjectInterface){
								oc.insertBusinessObject((BusinessObjectInterface)value);
							}
							else if( value instanceof CxObjectContainerInterface){
								this.value = (CxObjectContainerInterface)value;
							}else{
								throw new ProcessorInternalException("Try to insert primitive value to object container: "+ desc.getName());
							}
						}
						
					}else{//single cardinal
						// isBOI is only assigned when value is non-null, so the else-if throws
						// exactly for non-null values that are not business objects.
						boolean isBOI = false;
						if(value!=null && (isBOI = value instanceof BusinessObjectInterface)){
							this.value = value;
						}
						else if(!isBOI && value != null){
							throw new ProcessorInternalException(" only simple Busines Object type to variable "+ desc.getName());
						}
					}
				}
				// For single cardinality, including primitives, this assignment is what stores the
				// argument, so passing null clears the variable.
				if(!desc.isMultipleCard()) this.value = value;
			}
			else{
				getVariableReference(attributeName);	
				// A dotted path cannot lead into a primitive variable.
				if (!desc.isObjectType()){
					throw new ProcessorInternalException(" Illegally setting value to primitive type attribute with more path reference");
				}
				if(!desc.isMultipleCard()){
					if(this.value!=null)
					{
						setBOValue((BusinessObjectInterface)this.value,attributeName,value);
					}
					else if(this.value==null){
						// With no object held yet, a new business object of the descriptor's type
						// is created, stored, and given the attribute through
						// setAttributeWithCreate using the full path string.
						String busObjName = desc.getTypeName();
						JavaConnectorUtil.traceWrite(4,"Creating BusObj:"+busObjName);
						BusinessObjectInterface currentBOItem = JavaConnectorUtil.createBusinessObject(busObjName);
						this.value = currentBOItem;
						currentBOItem.setAttributeWithCreate(attributeName,value);
					}
				}else{//multiple cardinal objects 
					// The write goes into the last element of the container. With 3 elements,
					// index 2 is updated; an empty container first gets a newly created element. A
					// null container is rejected.
					if(this.value!=null){
						CxObjectContainerInterface oc = (CxObjectContainerInterface)this.value;
						int count = oc.getObjectCount();
						BusinessObjectInterface cBo = null;
						if(count==0){
							JavaConnectorUtil.traceWrite(4,"Creating BusObj:"+desc.getTypeName());
							cBo = JavaConnectorUtil.createBusinessObject(desc.getTypeName());
							oc.insertBusinessObject(cBo);
						}
						else{				
							cBo = oc.getBusinessObject(oc.getObjectCount()-1);
						}
						cBo.setAttributeWithCreate(attributeName,value);
					}else if(this.value==null){
						throw new ProcessorInternalException(" Illegally setting value to empty MC containment ");
					}
				}
				
			}
			

		}catch(CxObjectNoSuchAttributeException e){
				ProcessorInternalException ex = new ProcessorInternalException(e, true);
				ex.append(attributeName +" variable is not referencable: "+e.getMessage(),false);
				throw ex;
		}catch(CxObjectInvalidAttrException e){
				ProcessorInternalException ex = new ProcessorInternalException(e, true);
				ex.append(attributeName +" variable is not referencable: "+e.getMessage(),false);
				throw ex;
		}catch(BusObjSpecNameNotFoundException e){
				ProcessorInternalException ex = new ProcessorInternalException(e, true);
				ex.append(attributeName +" variable is not referencable: "+e.getMessage(),false);
				throw ex;
		}catch(PIMOException e){
			throw new ProcessorInternalException(e, true);

		}
	}
	/**
	 * Writes value at a dotted path below boi. For "addr.city", the head "addr" is looked up; if
	 * it is an object, the call recurses into it with "city", and at the leaf setAttrValue stores
	 * the value.
	 */
	static void setBOValue(BusinessObjectInterface boi, String variableName, Object value)throws PIMOException{
		if(boi==null) throw new PIMOException("cann't set attribute value to an empty object");
		String[] paths = getVariableReference(variableName);
		try{
			if(paths[VariableAttributePath]==null){
				boi.setAttrValue(paths[VariableName],value);
			}
			else{
				Object subObject = boi.getAttrValue(paths[VariableName]);
				CxObjectAttr subDesc = boi.getAttrDesc(paths[VariableName]);
				if(subDesc.isObjectType()){
					
					// A multiple-cardinality child is written through its last element. A missing
					// container and a missing first element are created and attached before
					// recursing.
					if(subDesc.isMultipleCard()){
						
						BusinessObjectInterface childBO = null;
						
						if(subObject!=null){
							CxObjectContainerInterface oc = (CxObjectContainerInterface)subObject;
							int count = oc.getObjectCount();
							if(count==0){
								String busObjName = subDesc.getTypeName();
								JavaConnectorUtil.traceWrite(4,"in set variable: Creating BusObj:"+busObjName);
								childBO = JavaConnectorUtil.createBusinessObject(busObjName);
								oc.insertBusinessObject(childBO);
							}
							else{
								childBO = oc.getBusinessObject(count-1);
							}
						}
						else{
							subObject = JavaConnectorUtil.createContainer(subDesc.getTypeName());
							boi.setAttrValue(paths[VariableName],subObject);
							String busObjName = subDesc.getTypeName();
							JavaConnectorUtil.traceWrite(4,"in set variable: Creating BusObj:"+busObjName);
							childBO = JavaConnectorUtil.createBusinessObject(busObjName);
							((CxObjectContainerInterface)subObject).insertBusinessObject(childBO);
						}
						setBOValue(childBO,paths[VariableAttributePath],value);	
					}
					else{//single cardinal object
						
						// An existing single child is recursed into. Otherwise a new child of the
						// attribute's type is created and attached to boi first, so the written
						// value stays reachable from boi.
						if( subObject!=null){
							setBOValue((BusinessObjectInterface)subObject,paths[VariableAttributePath],value);
						}
						else{

							String busObjName = subDesc.getTypeName();
							JavaConnectorUtil.traceWrite(4,"Creating BusObj:"+busObjName);
							BusinessObjectInterface currentBOItem = JavaConnectorUtil.createBusinessObject(busObjName);
							boi.setAttrValue(paths[VariableName],currentBOItem);
							setBOValue(currentBOItem,paths[VariableAttributePath],value);	
						}
					}
				}
				else{
					throw new ProcessorInternalException("Making object reference to primitive type object: "+variableName);
				}
			}
		}catch(CxObjectNoSuchAttributeException e){
			throw new ProcessorInternalException(e, true);
		}
		catch(BusObjSpecNameNotFoundException e){
			throw new ProcessorInternalException(e, true);
		}catch(CxObjectInvalidAttrException e){
			throw new ProcessorInternalException(e, true);
		}
	}
		
	/**
	 * Returns the stored field as is, without the on-demand creation done by getValue(String).
	 */
	Object getValue(){
		return value;
	}
	public boolean isPrimitive(){
		return !desc.isObjectType();
	}
	/**
	 * Reads the whole value when variableName is null, or an attribute path inside it. For object
	 * descriptors a missing business object or container is created and stored, so a read can
	 * change this variable's state.
	 */
	public Object getValue(String variableName)throws PIMOException, ProcessorInternalException{
		try{
			if(desc.isObjectType()){
				BusinessObjectInterface currentBOItem = null;
				CxObjectContainerInterface container = null;
				if(!desc.isMultipleCard()){//Single BO
					
					if(this.value==null){
						String busObjName = desc.getTypeName();
						JavaConnectorUtil.traceWrite(4,"Creating BusObj:"+busObjName);
						currentBOItem = JavaConnectorUtil.createBusinessObject(busObjName);
					}
					else{
						currentBOItem  = (BusinessObjectInterface)this.value;
					}
					this.value= currentBOItem;
					if(variableName==null)return currentBOItem;
					else{						
						return getBOValue(currentBOItem,variableName);
					}
				}else{//multiple cardinal objects 
					BusinessObjectInterface cBo = null;
					if(this.value==null){
						container = JavaConnectorUtil.createContainer(desc.getTypeName());
						this.value= container;
					}else{
						container = (CxObjectContainerInterface)this.value;
					}
					// With no path, the container itself is returned, even when it is empty.
					if(variableName== null){
						return container;
					}
					
					int count = container.getObjectCount();
					if(count==0){
						String busObjName = desc.getTypeName();
						JavaConnectorUtil.traceWrite(4,"Creating BusObj:"+busObjName);
						cBo = JavaConnectorUtil.createBusinessObject(busObjName);
						// An empty container gets its new element at index 0, and later reads then
						// reuse it as the last element.
						container.setBusinessObject(0,cBo);
					}
					else{				
						cBo = container.getBusinessObject(container.getObjectCount()-1);
						
					}
					return getBOValue(cBo,variableName);

				}
			}
			else{//primitve type value
				// Primitive variables only answer a null path; any path into them throws.
				if(variableName==null){
					return this.value;
				}
				else{
					throw new ProcessorInternalException("retrieving primitive type data with more reference");
				}
			}

		}catch(BusObjSpecNameNotFoundException e){
			throw new ProcessorInternalException(e, true);
		}catch(CxObjectInvalidAttrException e){
			throw new ProcessorInternalException(e, true);
		}catch(PIMOException e){
			e.append("Variable: "+variableName,false);
			throw new ProcessorInternalException(e, true);
		}
	}
	/**
	 * With a null path, boi itself is returned before the null check, so a null boi yields null.
	 * Otherwise the head segment is read and the rest is resolved recursively, creating missing
	 * children along the way.
	 */
	public static Object getBOValue(BusinessObjectInterface boi, String variableName)throws PIMOException {
		
		if(variableName==null){
			return boi;
		}
		else if(boi==null){
			throw new PIMOException("cann't retrieve attribute from an empty object");
		}
		String[] paths = getVariableReference(variableName);
		try{
			Object subObject = boi.getAttrValue(paths[VariableName]);
			CxObjectAttr subDesc = boi.getAttrDesc(paths[VariableName]);
			if(subDesc.isObjectType()){
				if(subDesc.isMultipleCard())
				{
					CxObjectContainerInterface oc  = null;
					if(subObject==null){
						oc = JavaConnectorUtil.createContainer(subDesc.getTypeName());
						boi.setAttrValue(paths[VariableName],oc);
					}
					else{
						oc = (CxObjectContainerInterface)subObject;
					}
					// A path that ends at a multiple-cardinality attribute returns the container,
					// not one of its elements.
					if(paths[VariableAttributePath]==null)return oc;
					
					BusinessObjectInterface childBO = null;
					int count = oc.getObjectCount();
					if(count==0){
						String busObjName = subDesc.getTypeName();
						JavaConnectorUtil.traceWrite(4,"Creating BusObj:"+busObjName);
						childBO = JavaConnectorUtil.createBusinessObject(busObjName);
						oc.insertBusinessObject(childBO);
					}else{				
						// Reads continue through the last element, matching where setBOValue
						// writes.
						childBO = oc.getBusinessObject(count-1);
					}
					return getBOValue(childBO,paths[VariableAttributePath]);
				}
				else{//single object
					if( subObject!=null){
						if(paths[VariableAttributePath]==null)return subObject;
						return getBOValue((BusinessObjectInterface)subObject,paths[VariableAttributePath]);
					}
					else{
						String busObjName = subDesc.getTypeName();
						JavaConnectorUtil.traceWrite(4,"Creating BusObj:"+busObjName);
						BusinessObjectInterface currentBOItem = JavaConnectorUtil.createBusinessObject(busObjName);
						boi.setAttrValue(paths[VariableName],currentBOItem);//make next level exist
						if(paths[VariableAttributePath]==null)return currentBOItem;
						return getBOValue(currentBOItem,paths[VariableAttributePath]);	
					}
				}
			}
			else{//primitive attribute
				// A primitive attribute is returned only at the end of a path; a longer path
				// throws.
				if(paths[VariableAttributePath]==null){
					return subObject;
				}
				else {
					throw new ProcessorInternalException("Making object reference to primitive type object: "+variableName);
				}
			}
			
		}catch(CxObjectNoSuchAttributeException e){
			throw new ProcessorInternalException(e, true);
		}catch(BusObjSpecNameNotFoundException e){
			throw new ProcessorInternalException(e, false);
		}catch(CxObjectInvalidAttrException e){
			throw new ProcessorInternalException(e, true);
		}	
	}
	/**
	 * Returns true when every examined primitive attribute is null and every examined child object
	 * is itself empty. Given 4 attributes, only indices 0 to 2 are checked. An exception on one
	 * attribute is printed and that attribute is passed over as empty.
	 */
	public static boolean isEmptyBO(BusinessObjectInterface boi){
		int count = boi.getAttrCount();
		// the last attribute is not examined
		for(int i=0;i<count-1;i++){
			try{
				CxObjectAttr attr_Desc=  boi.getAttrDesc(i);
				if(attr_Desc.isObjectType()){
					Object attrValue = boi.getAttrValue(i);
					
					if(attr_Desc.isMultipleCard()){
						CxObjectContainerInterface oc = (CxObjectContainerInterface)attrValue;
					
						if(attrValue!=null && oc.getObjectCount()> 0 ){
							// Only the first element of a container is examined; later elements do
							// not affect the result.
							BusinessObjectInterface child = oc.getBusinessObject(0);
							if(!isEmptyBO(child))return false;
						}
					}
					else{
						BusinessObjectInterface child = (BusinessObjectInterface)attrValue;
						if(child!=null&&!isEmptyBO(child)){
							return false;
						}	
					}
				}		
				
				if(!attr_Desc.isObjectType() && boi.getAttrValue(i)!=null)return false;
					
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return true;
	}
		

	CxObjectAttr getDesc(){
		return desc;
	}
	/**
	 * A null path means the variable itself and is always referencable. A path that cannot be
	 * resolved surfaces as a PIMOCompilationException from getDescByPathName.
	 */
	public boolean isVariableReferencable(String variableName) throws PIMOException{
		if(variableName==null){
			return true;
		}
		else
		{
			if(getDescByPathName(variableName)!=null){
				return true;
			}
			else{
				return false;
			}
		}
	}
	/**
	 * A null path returns this variable's own descriptor. Otherwise the cache is checked first, a
	 * miss is resolved statically, and only successful results are cached.
	 */
	public CxObjectAttr getDescByPathName(String variableName) throws PIMOException{
		if(variableName==null){
			return desc;
		}else{

			CxObjectAttr subDesc = (CxObjectAttr)attrDescLookup.get(variableName);
			if(subDesc!=null) return subDesc;
			
			subDesc = getDescByPathName(desc,variableName);
			if(subDesc==null)throw new PIMOCompilationException("unreferencable path: \""+variableName+"\"");
			else {
				attrDescLookup.put(variableName,subDesc);
				return subDesc;
			}
		}
		
	}
	
	/**
	 * Splits at the first dot only: "a.b.c" gives ["a", "b.c"], and "a" gives ["a", null]. A null
	 * input returns null rather than an array.
	 */
	public static String[] getVariableReference(String variableName){
		if(variableName==null)return null;
		int dotIndex=-1;
		String[] reference = new String[2];
		if((dotIndex = variableName.indexOf("."))==-1){
			reference[VariableName] = variableName;
		}else{
			reference[VariableName] = variableName.substring(0,dotIndex);
			reference[VariableAttributePath] = variableName.substring(dotIndex+1);
		}
		return reference;
	}
	

	/**
	 * Walks the path over type metadata. A primitive descriptor matches only when the path has no
	 * further segments and returns null otherwise. An object descriptor creates a business object
	 * of its type just to read the child's descriptor, then recurses on the rest of the path.
	 */
	protected static CxObjectAttr getDescByPathName(CxObjectAttr attr_Desc, String variableName) throws PIMOException{
		if(variableName==null||attr_Desc==null)throw new ProcessorInternalException("pathName or ObjectDesc equals to null at resovling variable reference: "+variableName);
		String[] nodes = getVariableReference(variableName);
		if(nodes==null||nodes[VariableName]==null)throw new ProcessorInternalException("reference or reference[Variable.VariableName] equals to null at resovling variable reference: "+variableName);
			if(!attr_Desc.isObjectType()){
				if(nodes[VariableAttributePath]==null){
					return attr_Desc;
				}
				return null;
			}

			String typeName = attr_Desc.getTypeName();
		try{
			JavaConnectorUtil.traceWrite(4,"Creating BusObj:"+typeName);
			BusinessObjectInterface boi =JavaConnectorUtil.createBusinessObject(typeName) ;
			CxObjectAttr subDesc = boi.getAttrDesc(nodes[VariableName]);
				
			if(nodes[VariableAttributePath]==null){
				//leaf node
				if(subDesc.getName().equals(nodes[VariableName]))return subDesc;
				else return null;
			}
			else{
				
				return getDescByPathName(subDesc,nodes[VariableAttributePath]);

			}
		}catch(CxObjectNoSuchAttributeException e){
			// Unknown attribute names and unknown type names become PIMOCompilationException
			// messages that name the type being searched.
			throw new PIMOCompilationException(nodes[VariableName]+" is not recognized as "+typeName+"'s attribute.");
		}catch(BusObjSpecNameNotFoundException e){
			throw new PIMOCompilationException("MO "+typeName+" is not found.  Check MO subscription");
		}
	}
	/**
	 * Gives business objects as their dump() text, other objects through toString(), and null as
	 * the string "null".
	 */
	public static String traceString(Object object){
		if(object==null)return "null";
		if(object instanceof BusinessObjectInterface){
			return ((BusinessObjectInterface)object).dump();
		}
		else return object.toString();
	}

}
