/*
 * Maps one PmtCtl element of a parameter: the controlling keyword, the NbrTrueRel text, the
 * NbrTrue count as an int, the LglRel text, and its PmtCtlCond children in document order. It has
 * no getters, so its content is read only through toString, which leaves out logicalRelation.
 */
package synetia.commands.core;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

public class PmtCtl {
	@XStreamAsAttribute
	@XStreamAlias("CtlKwd")
	private String controlKeyWord; 
	
	@XStreamAsAttribute
	@XStreamAlias("NbrTrueRel")
	private String numberOfTrueCond;
	
	@XStreamAsAttribute
	@XStreamAlias("NbrTrue")
	private int numberTrue;
	
	@XStreamAsAttribute
	@XStreamAlias("LglRel")
	private String logicalRelation;
	
	@XStreamImplicit(itemFieldName = "PmtCtlCond")
	private List<PmtCtlCond> conditions;

	@Override
	public String toString() {
		return "PmtCtl [controlKeyWord=" + controlKeyWord + ", numberOfTrueCond=" + numberOfTrueCond + ", numberTrue=" + numberTrue + ", conditions=" + conditions + "]";
	}
	
	
}
