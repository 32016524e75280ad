package synetia.ui.editor;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the ${variable} place holders of templates. It knows ${cursor} and ${date}; further
 * resolvers (user, selection) are added. The first resolver that knows a variable wins.
 */
public class TemplateContext {

	private final List<ITemplateVariableResolver> resolvers = new ArrayList<ITemplateVariableResolver>();

	/**
	 * The built-ins come first, so an added resolver cannot change ${cursor} or ${date}.
	 */
	public TemplateContext() {
		resolvers.add(new CursorVariableResolver());
		resolvers.add(new DateVariableResolver());
	}

	public void addResolver(ITemplateVariableResolver resolver) {
		resolvers.add(resolver);
	}

	/**
	 * @param variableName name without "${" and "}"
	 * @param additionalResolvers asked before the resolvers of this context
	 * @return the value or <code>null</code> if no resolver knows the variable
	 */
	public String resolve(String variableName, ITemplateVariableResolver... additionalResolvers) {
		// Resolvers passed with the call override every resolver of the context.
		for (ITemplateVariableResolver resolver : additionalResolvers) {
			String value = resolver.resolve(variableName);
			if (value != null) {
				return value;
			}
		}
		for (ITemplateVariableResolver resolver : resolvers) {
			String value = resolver.resolve(variableName);
			if (value != null) {
				return value;
			}
		}
		// The proposal then keeps the name in the text as a linked place holder.
		return null;
	}
}
