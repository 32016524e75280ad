/*
 * Builds the compile command line for a source member or stream file. Stored per-object properties
 * select the compile settings and may override their arguments. Every ${name} placeholder in the
 * arguments is then handed to the bound argument resolvers, in bind order, for up to two passes.
 * Resolvers and both settings providers are attached through the bind and unbind methods, which
 * must have run before buildCommand.
 */
package synetia.ui.compile;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import synetia.common.debug.Debug;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.services.api.ICompileSettings;
import synetia.services.api.ICompileSettingsProvider;
import synetia.ui.api.ICompileArgumentResolver;
import synetia.ui.api.ICompileCommandBuilder;
import synetia.ui.debug.Option;

import org.apache.commons.lang3.StringUtils;

public class CompileCommandBuilder implements ICompileCommandBuilder {

	/**
	 * Kept in bind order; the first resolver that returns a value for a name wins.
	 */
	private List<ICompileArgumentResolver> resolvers = new LinkedList<>();
	private Debug logger = Debug.getInstance();
	
	private ICompileSettingsProvider compileSettingsProvider;
	private CompileSettingsProvider persistedCompileSettingsProvider;

	public void bindResolver(ICompileArgumentResolver pResolver) {
		// Binding the same resolver twice leaves only one entry.
		if (!resolvers.contains(pResolver)) {
			resolvers.add(pResolver);
		}
	}
	
	public void unbindResolver(ICompileArgumentResolver pResolver) {
		resolvers.remove(pResolver);
	}
	
	public void bindDefaultCompileSettingsProvider(CompileSettingsProvider pProvider) {
		persistedCompileSettingsProvider = pProvider;
	}
	
	public void unbindDefaultCompileSettingsProvider(CompileSettingsProvider pProvider) {
		// The argument is ignored, and whichever provider is bound is cleared.
		persistedCompileSettingsProvider = null;
	}
	
	public void bindCompileSettingsProvider(ICompileSettingsProvider pProvider) {
		compileSettingsProvider = pProvider;
	}
	
	public void unbindCompileSettingsProvider(ICompileSettingsProvider pProvider) {
		compileSettingsProvider = null;
	}
	
	@Override
	public String buildCommand(IRemoteObject sourceObject) {
		// Only source members and stream files have settings to build from; anything else fails
		// with a message that carries the object's path.
		if (!(sourceObject instanceof SourceMember) && !(sourceObject instanceof StreamFile)) {
			throw new RuntimeException(String.format(Messages.ui_compile_builder_nosupport, sourceObject.getPath()));
		}
		return buildCommandString(sourceObject);
	}

	private String buildCommandString(IRemoteObject sourceObject) {
		// Both settings providers must be bound before this runs. A missing "command.id", or one
		// whose setting was deleted, falls back to the default settings for the object.
		Properties properties = persistedCompileSettingsProvider.get(sourceObject);
		
		ICompileSettings compileSettings;
		
		if (properties == null || !properties.containsKey("command.id")) {
			// new
			compileSettings = compileSettingsProvider.getDefault(sourceObject);
		} else {
			// persistent
			compileSettings = compileSettingsProvider.get(properties.getProperty("command.id"));
		}
		if (compileSettings == null)
			compileSettings = compileSettingsProvider.getDefault(sourceObject);
		
		StringBuilder sb = new StringBuilder();
		sb.append(compileSettings.getCompileCommand());
		
		// Per-object options saved under "compile.options" take priority over the settings' own
		// arguments; an empty value counts as no override.
		String memberArguments = properties == null ? "" : properties.getProperty("compile.options", "");
		
		String arguments;
		if (memberArguments.isEmpty()) {
			arguments = compileSettings.getCompileArguments();
		} else {
			arguments = memberArguments;
		}
		
		arguments = resolveArguments(sourceObject, arguments);

		// Placeholders left after the first pass cause one more pass, so a resolver that returns
		// e.g. "${library}/QRPGSRC" has its own placeholder filled.
		Set<String> ura = getUnresolvedArguments(arguments);
		if (!ura.isEmpty()) {
			// a resolved value may contain placeholders itself -> resolve again
			arguments = resolveArguments(sourceObject, arguments);
			ura = getUnresolvedArguments(arguments);
		}
		
		sb.append(" " + arguments);

		// Thrown only after both passes, naming every placeholder still open, joined with ", ".
		if (!ura.isEmpty()) {
			String joinedUnresolvedArgumentsList = StringUtils.join(ura, ", ");
			throw new UnresolvedPlaceholderException(String.format(Messages.ui_compile_builder_unresolved, joinedUnresolvedArgumentsList));
		}
		return sb.toString();
	}

	private String resolveArguments(IRemoteObject sourceObject,
			String arguments) {
		Set<String> unresolvedArguments = getUnresolvedArguments(arguments);
		logger.debug(Option.compile, MessageFormat.format("Placeholders in compile command: {0}", 
				StringUtils.join(unresolvedArguments, ", ")));
		
		// Spaces in the connection name become underscores so it can prefix a placeholder name;
		// connection "Dev Box" and placeholder "library" give the key "Dev_Box_library".
		String escapedConnectionName = sourceObject.getConnection().getName().replaceAll(" ", "_");
		
		Set<String> tmpArguments = new HashSet<>(unresolvedArguments); //Avoids ConcurrentModificationException when removing resolved arguments
		for (ICompileArgumentResolver resolver : resolvers) {
			for (String argument : tmpArguments) {

				// The connection-specific key is asked first, so a resolver can give one
				// connection its own value; the plain name is the fallback.
				String resolvedString = resolver.resolve(sourceObject, escapedConnectionName + "_" + argument);
				if (resolvedString == null) {
					resolvedString = resolver.resolve(sourceObject, argument);
				}
				
				if (resolvedString != null) {
					// Later resolvers skip removed names, because tmpArguments is rebuilt from
					// this set after each resolver.
					unresolvedArguments.remove(argument);
					
					// String.replace already replaces every occurrence. A placeholder inside the
					// resolved value is left for the next pass.
					if (arguments.contains("${" + argument + "}")) {
						arguments = arguments.replace("${" + argument + "}", resolvedString);
					}
				}
			}
			tmpArguments = new HashSet<>(unresolvedArguments);
		}
		return arguments;
	}

	/**
	 * Collects the names between each "${" and the next "}". Duplicates collapse into one entry,
	 * and an unclosed "${" ends the search, so "${a} ${a} ${b" gives {a}.
	 */
	private Set<String> getUnresolvedArguments(String arguments) {
		Set<String> unresolvedArguments = new HashSet<>();
		int start = arguments.indexOf("${");
		while (start >= 0) {
			int end = arguments.indexOf("}", start);
			if (end < 0) {
				break;
			}
			String argument = arguments.substring(start + 2, end);
			unresolvedArguments.add(argument);
			start = arguments.indexOf("${", end);
		}
		return unresolvedArguments;
	}

}
