/*
 * Expands ${...} placeholders in a user action command with values taken from the current
 * selection. buildCommand asks getVariableValues once for a map of variable names to values, then
 * substitutes each known placeholder in turn. getVariableValues picks one branch by the
 * selection's runtime type. For members and remote objects it uses the injected workspace store to
 * look up the library and source file. A placeholder whose value was not found becomes an empty
 * string.
 */
package synetia.ui.useraction;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class UserActionCommandBuilder {
	
	/**
	 * Injected, and must be set before buildCommand gets a SourceMember or IRemoteObject
	 * selection, since those branches call it.
	 */
	@Inject
	private IWorkspaceStore workspaceStore;

	/**
	 * For a given input command, replaces all the variables with their values.
	 */
	public String buildCommand(String command, Object selection) {
		// Built once per call and shared by every replacement below.
		Map<String, String> values = getVariableValues(selection);
		// quoteReplacement keeps $ and \ in a value literal, so they are not read as group
		// references. defaultString turns a missing entry into "", so ${member} on a connection
		// selection is simply removed.
		command = command.replaceAll("\\$\\{connection\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("connection")))); //$NON-NLS-1$//$NON-NLS-2$
		command = command.replaceAll("\\$\\{library\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("library")))); //$NON-NLS-1$//$NON-NLS-2$
		command = command.replaceAll("\\$\\{object\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("object")))); //$NON-NLS-1$//$NON-NLS-2$
		command = command.replaceAll("\\$\\{member\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("member")))); //$NON-NLS-1$//$NON-NLS-2$
		command = command.replaceAll("\\$\\{path\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("path")))); //$NON-NLS-1$//$NON-NLS-2$
		// ${ifspath} and ${path} both read the same "path" entry, so they always expand to the
		// same text.
		command = command.replaceAll("\\$\\{ifspath\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("path")))); //$NON-NLS-1$//$NON-NLS-2$
		command = command.replaceAll("\\$\\{type\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("type")))); //$NON-NLS-1$//$NON-NLS-2$
		command = command.replaceAll("\\$\\{attribute\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("attribute")))); //$NON-NLS-1$ //$NON-NLS-2$
		command = command.replaceAll("\\$\\{user\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("user")))); //$NON-NLS-1$//$NON-NLS-2$
		command = command.replaceAll("\\$\\{streamfile\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("streamfile")))); //$NON-NLS-1$ //$NON-NLS-2$
		command = command.replaceAll("\\$\\{basename\\}", Matcher.quoteReplacement(StringUtils.defaultString(values.get("basename")))); //$NON-NLS-1$//$NON-NLS-2$
		// Matching is exact and case-sensitive, so ${User} or an unknown variable is left in the
		// command as typed.
		return command;
	}
	
	/**
	 * Find all the possible values for the variables from the selection.
	 */
	private Map<String, String> getVariableValues(Object selection) {
		// Only keys whose source was found are added; buildCommand treats absent keys as empty.
		Map<String, String> values = new HashMap<>();
		
		IConnection connection = null;
		IRemoteObject library = null;
		IRemoteObject object = null;
		
		// SourceMember and StreamFile are tested before the general IRemoteObject case, so they
		// get their own branch even if they also implement IRemoteObject. A null or other
		// selection matches no branch and gives an empty map.
		if (selection instanceof IConnection) {
			connection = (IConnection) selection;
		} else if (selection instanceof SourceMember) {
			SourceMember member = (SourceMember) selection;
			values.put("member", member.getName()); //$NON-NLS-1$
			values.put("path", member.getPath()); //$NON-NLS-1$
			values.put("attribute", member.getSourceType()); //$NON-NLS-1$
			
			// The connection is assigned before the source file lookup because getSourceFile needs
			// it.
			library = workspaceStore.getLibrary(member);
			connection = member.getConnection();
			object = workspaceStore.getSourceFile(connection, member);
		} else if (selection instanceof StreamFile) {
			StreamFile file = (StreamFile) selection;
			values.put("streamfile", file.getName()); //$NON-NLS-1$
			values.put("path", file.getPath()); //$NON-NLS-1$
			values.put("basename", FilenameUtils.getBaseName(file.getName())); //$NON-NLS-1$
			connection = file.getConnection();
		} else if (selection instanceof IRemoteObject) {
			object = (IRemoteObject) selection;
			library = workspaceStore.getLibrary(object);
			connection = object.getConnection();
			values.put("path", object.getPath()); //$NON-NLS-1$
		}
		
		if (connection != null) {
			values.put("connection", connection.getName()); //$NON-NLS-1$
			// ${user} is the user id of the connection's system, not a value from the selection.
			values.put("user", connection.getSystem().getUserId()); //$NON-NLS-1$
		}
		
		// When a library is known but no object was found, the library also stands in for
		// ${object} and ${type}.
		if (library != null) {
			values.put("library", library.getName()); //$NON-NLS-1$
			if (object == null) {
				values.put("object", library.getName()); //$NON-NLS-1$
				values.put("type", library.getType().abbr()); //$NON-NLS-1$
			}
		}
		
		// This runs after the library block, so a found object always decides ${object} and
		// ${type}.
		if (object != null) {
			values.put("object", object.getName()); //$NON-NLS-1$
			values.put("type", object.getType().abbr()); //$NON-NLS-1$
		}
		
		return values;
	}
}
