/*
 * Holds parsed ILEDocs Program models in a HashMap keyed by connection name plus source path. add
 * replaces any model already stored for the same pair, and get returns null when there is none.
 * The procedure, constant and variable lookups share one two-stage search: first the program
 * stored for sourcePath, then the program stored for each nested include path in list order,
 * matching names case-insensitively and returning the first hit or null.
 */
package synetia.ui.editor.iledocs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.iledocs.model.Constant;
import synetia.iledocs.model.Procedure;
import synetia.iledocs.model.Program;
import synetia.iledocs.model.Variable;
import synetia.ui.editor.ILEDocsProvider;

public class InMemoryILEDocsProvider implements ILEDocsProvider {

    private Map<CompositeKey, Program> contentMap;

    public InMemoryILEDocsProvider() {
	this.contentMap = new HashMap<CompositeKey, Program>();
    }

    @Override
    public void add(String connectionName, String sourcePath, Program iledocsModel) {
	// put overwrites, so a rebuilt model for the same connection and path replaces the old one.
	contentMap.put(new CompositeKey(connectionName, sourcePath), iledocsModel);
    }

    @Override
    public Program get(String connectionName, String sourcePath) {
	return contentMap.get(new CompositeKey(connectionName, sourcePath));
    }

    @Override
    public Procedure getProcedure(String connectionName, String sourcePath, String name,
	    List<String> nestedIncludes) {
	Procedure result = null;

	Program iledocs = get(connectionName, sourcePath);
	// With no model for the primary source, the nested includes are not searched at all.
	if (iledocs == null) {
	    return null;
	}
	// If nothing matches here, nestedIncludes is iterated, so it must be non-null; an empty list
	// simply yields null.
	for (Procedure procedure : iledocs.getProcedures()) {
	    // Case-insensitive, so "getCust" matches "GETCUST"; when several entries share a name, the
	    // first in list order is returned.
	    if (procedure.getName().equalsIgnoreCase(name)) {
		return procedure;
	    }
	}

	// Can't find procedure in primary include, so check nested includes
	for (String nestedPath : nestedIncludes) {
	    // Includes with no stored model are skipped rather than ending the search.
	    iledocs = get(connectionName, nestedPath);
	    if (iledocs == null) {
		continue;
	    }
	    for (Procedure procedure : iledocs.getProcedures()) {
		if (procedure.getName().equalsIgnoreCase(name)) {
		    return procedure;
		}
	    }
	}

	// Reached only when no program matched, so this is always null.
	return result;
    }

    @Override
    public Constant getConstant(String connectionName, String sourcePath, String name,
	    List<String> nestedIncludes) {
	Constant result = null;

	// Same two-stage search as getProcedure, over the programs' constants.
	Program iledocs = get(connectionName, sourcePath);
	if (iledocs == null) {
	    return null;
	}
	for (Constant constant : iledocs.getConstants()) {
	    if (constant.getName().equalsIgnoreCase(name)) {
		return constant;
	    }
	}

	// Can't find constant in primary include, so check nested includes
	for (String nestedPath : nestedIncludes) {
	    iledocs = get(connectionName, nestedPath);
	    if (iledocs == null) {
		continue;
	    }
	    for (Constant constant : iledocs.getConstants()) {
		if (constant.getName().equalsIgnoreCase(name)) {
		    return constant;
		}
	    }
	}

	return result;
    }

    @Override
    public Variable getVariable(String connectionName, String sourcePath, String name,
	    List<String> nestedIncludes) {
	Variable result = null;

	// Same two-stage search as getProcedure, over the programs' variables.
	Program iledocs = get(connectionName, sourcePath);
	if (iledocs == null) {
	    return null;
	}
	for (Variable variable : iledocs.getVariables()) {
	    if (variable.getName().equalsIgnoreCase(name)) {
		return variable;
	    }
	}

	// Can't find variable in primary include, so check nested includes
	for (String nestedPath : nestedIncludes) {
	    iledocs = get(connectionName, nestedPath);
	    if (iledocs == null) {
		continue;
	    }
	    for (Variable variable : iledocs.getVariables()) {
		if (variable.getName().equalsIgnoreCase(name)) {
		    return variable;
		}
	    }
	}

	return result;
    }
}
