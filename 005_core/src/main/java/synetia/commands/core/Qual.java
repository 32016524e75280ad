/*
 * Maps one Qual element of a parameter: its Type and KeyParm attributes as text, plus at most one
 * SpcVal child.
 */
package synetia.commands.core;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Qual {
	@XStreamAsAttribute
	@XStreamAlias("Type")
	String type;
	
	@XStreamAsAttribute
	@XStreamAlias("KeyParm")
	String keyParm;
	
	@XStreamAlias("SpcVal")
	SpcVal specialValue;
	
	/**
	 * Returns an empty list when no SpcVal child was read, and otherwise a one-element list.
	 * toString also goes through this method.
	 */
	public List<SpcVal> getSpecialValues(){
		if(specialValue==null)
			return Collections.emptyList();		
		return  Arrays.asList(specialValue);
	}
	
	public String getType() {
		return type;
	}
	
	public String getKeyParm() {
		return keyParm;
	}

	@Override
	public String toString() {
		return "Qual [type=" + type + ", keyParm=" + keyParm + ", specialvalues=" + getSpecialValues()+"]";
	}
}
