package synetia.ui.editor;

/**
 * Resolves unknown template variables
 */
public interface ITemplateVariableResolver
{
	/**
	 * Resolves variable value with the given name
	 * 
	 * @param variableName
	 * @return resolved variable or <code>null</code> if the variableName is unknown
	 */
	public String resolve(String variableName);
}
