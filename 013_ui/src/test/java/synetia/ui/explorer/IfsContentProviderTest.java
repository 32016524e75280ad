/*
 * Creates an IfsContentProvider by injection from a context of proxy services, in which PROD is
 * reported as the last used connection. It then suspends the job manager, expands DEV, and counts
 * the jobs by family to see which connection's root was scheduled for loading.
 */
package synetia.ui.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IActiveConnectionService;

import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.Test;

/**
 * Expanding a connection in the IFS view loads the root of that connection.
 */
class IfsContentProviderTest {

	/**
	 * Each interface method returns the map's value under its name, or null if the name is absent;
	 * a null for a primitive return type makes the proxy throw NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	@Test
	void expandingAConnectionLoadsItsOwnRoot() {
		IConnection dev = stub(IConnection.class, Map.of("getName", "DEV", "isConnected", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IConnection prod = stub(IConnection.class, Map.of("getName", "PROD", "isConnected", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IEclipseContext context = EclipseContextFactory.create();
		context.set(IConnectionManager.class, stub(IConnectionManager.class, Map.of()));
		context.set(IWorkspaceStore.class, stub(IWorkspaceStore.class, Map.of()));
		context.set(IEventBroker.class, stub(IEventBroker.class, Map.of()));
		// PROD was used last, DEV is the node being expanded
		context.set(IActiveConnectionService.class, stub(IActiveConnectionService.class, Map.of("getLastUsedActiveConnection", prod))); //$NON-NLS-1$
		context.set("synetia.ui.source.id", Long.valueOf(1)); //$NON-NLS-1$
		IfsContentProvider provider = ContextInjectionFactory.make(IfsContentProvider.class, context);

		IJobManager jobs = Job.getJobManager();
		// While the manager is suspended, scheduled jobs stay queued, so they can still be found
		// by family and none of them runs against the stubs.
		jobs.suspend();
		try {
			provider.getChildren(dev);
			// find counts the jobs that accept the given family object; exactly one must accept
			// "DEV" and none "PROD".
			assertEquals(1, jobs.find("DEV").length); //$NON-NLS-1$
			assertEquals(0, jobs.find("PROD").length); //$NON-NLS-1$
		} finally {
			// Both families are cancelled before resume, so that the job left queued does not run
			// once jobs start again.
			jobs.cancel("DEV"); //$NON-NLS-1$
			jobs.cancel("PROD"); //$NON-NLS-1$
			jobs.resume();
		}
	}
}
