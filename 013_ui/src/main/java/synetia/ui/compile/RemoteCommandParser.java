/*
 * Builds the list of parameters that a CL command accepts on the connected IBM i system.
 * loadCommandParameters finds the command object through the library list and fetches its XML
 * definition from the host through the Toolbox Command class. It parses that XML with
 * CommandParser and turns each Parm into a CommandParameter, whose options come from getOptions.
 * No state is kept between calls, and a null argument, a disconnected connection or any thrown
 * exception gives an empty list.
 */
package synetia.ui.compile;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.Command;
import com.ibm.as400.access.QSYSObjectPathName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import synetia.commands.core.Cmd;
import synetia.commands.core.CommandParser;
import synetia.commands.core.Parm;
import synetia.commands.core.QcdCLCmd;
import synetia.commands.core.Value;
import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.ui.debug.Option;

public class RemoteCommandParser {
	private static Debug logger = Debug.getInstance();
	
	public static List<CommandParameter> loadCommandParameters(IConnection connection, String command) {
		if ((connection == null) || (command == null)) {
			logger.debug(Option.compile,  "Connection = " + connection + " Command=" + command);	
			return Collections.emptyList();
		}
		
		if (connection.isConnected() == false) {
			return Collections.emptyList();
		}

		try {
			AS400 system = connection.getSystem();
			// The command is looked up under the *LIBL special library, so the first CMD object of
			// that name in the job's library list is used; e.g. "CRTBNDRPG" becomes
			// /QSYS.LIB/%LIBL%.LIB/CRTBNDRPG.CMD.
			QSYSObjectPathName path = new QSYSObjectPathName("%LIBL%", command, "CMD");
			Command cmd = new Command(system, path.getPath());
			// getXML asks the host for the command definition, so this needs the live connection
			// checked above; a host or parse error ends in the catch below.
			QcdCLCmd clCmd = new CommandParser().parse(cmd.getXML());
			List<CommandParameter> result = new ArrayList<>();
			
			if (clCmd != null) {
				List<Cmd> commands = clCmd.getCommands();
				// Only the first Cmd of the parsed definition is read; an empty list throws here,
				// which the catch turns into an empty result.
				Cmd clc = commands.get(0);
				List<Parm> parms = clc.getParms();
			
				for (Parm parm : parms) {
					CommandParameter parameter = new CommandParameter();
					parameter.description = parm.getChoices();
					parameter.keyword     = parm.getKeyWord();
					parameter.name        = parm.getPrompt();
				
					// Special values are added before ordinary values, so each parameter's options
					// list them in that order.
					parm.getSpecialValues().forEach(special -> parameter.options.addAll(getOptions(special.getValues()))); 
					parm.getValues().forEach(values -> parameter.options.addAll(getOptions(values.getValues())));
					result.add(parameter);
				}
			}
				
			// A null parse result returns this empty ArrayList rather than the shared immutable
			// empty list returned on the other paths.
			return result;
		}
		catch (Exception e) {
			logger.error(Option.compile, e.getMessage(), e);
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Maps each Value to one option whose shown description and inserted text are the same string,
	 * flagged as a placeholder; an empty input gives an empty list.
	 */
	private static List<CommandParameterOption> getOptions(List<Value> pValues) {
		List<CommandParameterOption> result = new ArrayList<>();
		
		for (Value value : pValues) {		
			CommandParameterOption option = new CommandParameterOption();
			option.description = value.getValue();
			option.option      = value.getValue();
			option.placeholder = true;
			result.add(option);
		}
		
		return result;
	}
}
