package synetia.ui.editor;

import java.util.List;

import synetia.iledocs.model.Constant;
import synetia.iledocs.model.Procedure;
import synetia.iledocs.model.Program;
import synetia.iledocs.model.Variable;

/**
 * OSGi service that provides readonly access to the ILEDocs parsed from iledocs ast model.
 */
public interface ILEDocsProvider
{
	/**
	 * Adds model representation of iledocs to the service.
	 * @param connectionName
	 * @param memberPath
	 * @param program
	 */
	public void add(String connectionName, String memberPath, Program program);

	/**
	 * Returns the ILEDocs of the given member.
	 * @param connectionName
	 * @param memberPath
	 * @return the program
	 */
	public Program get(String connectionName, String memberPath);

	/**
	 * Returns a procedure with the given name if the member contains any.
	 * @param connectionName
	 * @param memberPath
	 * @param parameters
	 * @param procedureName
	 * @return procedure
	 */
	public Procedure getProcedure(String connectionName, String memberPath, String procedureName, List<String> parameters);

	/**
	 * Returns a constant with the given name if the member contains any.
	 * @param connectionName
	 * @param memberPath
	 * @param parameters
	 * @param constantName
	 * @return constant
	 */
	public Constant getConstant(String connectionName, String memberPath, String constantName, List<String> parameters);

	/**
	 * Returns a variable with the given name if the member contains any.
	 * @param connectionName
	 * @param memberPath
	 * @param variableName
	 * @param parameters
	 * @return variable
	 */
	public Variable getVariable(String connectionName, String memberPath, String variableName, List<String> parameters);
}
