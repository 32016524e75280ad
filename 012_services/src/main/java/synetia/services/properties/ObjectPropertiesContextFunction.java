/*
 * Builds the properties store the first time it is requested from an Eclipse context, injecting it
 * from that context. It then publishes the same instance both in the application context and in
 * the OSGi service registry, so code in either world shares one store.
 */
package synetia.services.properties;

import synetia.services.api.IObjectPropertiesStore;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ObjectPropertiesContextFunction extends ContextFunction {

	@Override
	public Object compute(IEclipseContext context, String contextKey) {

		IObjectPropertiesStore service = ContextInjectionFactory.make(ObjectPropertiesStore.class, context);

		MApplication application = context.get(MApplication.class);
		IEclipseContext ctx = application.getContext();
		// Setting the instance here makes lookups from the application context and its children
		// return it directly.
		ctx.set(IObjectPropertiesStore.class, service);

		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		// Passing null registers the service with no service properties.
		bundle.getBundleContext().registerService(IObjectPropertiesStore.class, service, null);

		return service;
	}

}
