package synetia.ui.editor.template;

import synetia.common.ApplicationUser;
import synetia.ui.editor.TemplateContext;
import synetia.ui.editor.UserVariableResolver;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Builds a new TemplateContext on each compute call, injected from the requesting context, with a
 * resolver for the user stored there under "synetia.user".
 */
public class TemplateContextFunction extends ContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		TemplateContext templateContext = ContextInjectionFactory.make(TemplateContext.class, context);
		ApplicationUser user = (ApplicationUser)context.get("synetia.user");
		templateContext.addResolver(new UserVariableResolver(user));
		
		return templateContext;
	}
}
