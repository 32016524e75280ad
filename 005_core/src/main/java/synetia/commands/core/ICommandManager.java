/*
 * Contract for a collection of Cmd definitions: lookup by name or by name and library, XML parsing
 * and serialization. Both add methods return the manager type, which allows chained calls.
 */
package synetia.commands.core;

import java.util.List;

public interface ICommandManager {
	public ICommandManager add(List<Cmd> command);

	public ICommandManager add(Cmd cmd);

	public List<Cmd> get();

	public List<Cmd> get(String name);

	public List<Cmd> get(String name, String lib);

	public List<Cmd> parse(String xml);

	public String serialize(List<Cmd> commands) throws Exception;
}
