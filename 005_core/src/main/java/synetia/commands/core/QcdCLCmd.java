/*
 * Root of a parsed document, which CommandParser casts the XStream result to. Each Cmd child
 * element adds one entry to commands, and the list is null when there are none.
 */
package synetia.commands.core;

import com.thoughtworks.xstream.annotations.XStreamAliasType;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAliasType("QcdCLCmd")
public class QcdCLCmd {
	@XStreamImplicit(itemFieldName = "Cmd")
	private List<Cmd> commands;

	public List<Cmd> getCommands() {
		return this.commands;
	}

	@Override
	public String toString() {
		return "Commands [commands=" + commands + "]";
	}

}
