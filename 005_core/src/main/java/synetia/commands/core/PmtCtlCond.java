/*
 * Maps one PmtCtlCond element and keeps only its Rel attribute, as text.
 */
package synetia.commands.core;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class PmtCtlCond {
	@XStreamAsAttribute
	@XStreamAlias("Rel")
	private String relation;	
}
