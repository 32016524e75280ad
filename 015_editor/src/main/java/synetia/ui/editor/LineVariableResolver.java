/*
 * Resolves only the line_selection variable, to the text given at construction; any other name
 * gives null, meaning unknown.
 */
package synetia.ui.editor;

public class LineVariableResolver implements ITemplateVariableResolver
{
	private final String lineSelection;

	public LineVariableResolver(String lineSelection)
	{
		this.lineSelection = lineSelection;
	}

	@Override
	public String resolve(String variable)
	{
		if ("line_selection".equals(variable))
			return lineSelection;
		return null;
	}
}
