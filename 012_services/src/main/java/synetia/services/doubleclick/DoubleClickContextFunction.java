package synetia.services.doubleclick;

import synetia.services.api.IDoubleClickServiceProvider;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * This is a ContextFunction that is used to provide the IDoubleClickServiceProvider
 * to the context. A new service provider is created and put into the application
 * context. Then the instance is made available for the bundle context.
 *
 */
public class DoubleClickContextFunction extends ContextFunction {

	/* (non-Javadoc)
	 * @see org.eclipse.e4.core.contexts.ContextFunction#compute(org.eclipse.e4.core.contexts.IEclipseContext, java.lang.String)
	 */
	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		// Built by injection from the requesting context, so the injected logger and command
		// service come from there.
		DoubleClickServiceProvider service = ContextInjectionFactory.make(DoubleClickServiceProvider.class, context);
		MApplication application = context.get(MApplication.class);
		// Stored in the application context so later lookups anywhere in the application find this
		// instance instead of calling compute again.
		IEclipseContext ctx = application.getContext();
		ctx.set(IDoubleClickServiceProvider.class, service);
		// Register the instance as a service so it can be found easily within the same bundle context
		Bundle bundle= FrameworkUtil.getBundle(getClass());
		// Registered with no properties; each call to compute creates and registers another
		// instance.
		bundle.getBundleContext().registerService(IDoubleClickServiceProvider.class, service, null);
		return service;
	}

}
