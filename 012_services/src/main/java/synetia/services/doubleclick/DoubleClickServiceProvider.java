package synetia.services.doubleclick;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import synetia.services.api.IDoubleClickExecutor;
import synetia.services.api.IDoubleClickServiceProvider;

import org.eclipse.e4.core.commands.ECommandService;
import org.osgi.service.log.LogService;

/**
 * Keeps executors ordered by ranking; get() returns the first one that accepts the object, so
 * lower-sorting rankings win.
 */
public class DoubleClickServiceProvider implements IDoubleClickServiceProvider {

	private List<IDoubleClickExecutor> executors = new LinkedList<IDoubleClickExecutor>();

	@Inject
	private LogService logger;

	@Inject
	private ECommandService commandService;

	/**
	 * Constructor.
	 */
	public DoubleClickServiceProvider() {
	}

	/**
	 * @param object The object that was double clicked
	 * @return The first executor that can handle the object, or null
	 */
	public IDoubleClickExecutor get(Object object) {
		// Linear scan in ranking order; null means no executor accepted the object, including when
		// none are registered.
		Iterator<IDoubleClickExecutor> itr = executors.iterator();
		while (itr.hasNext()) {
			IDoubleClickExecutor executor = itr.next();
			if (executor.canExecute(commandService, object)) {
				return executor;
			}
		}
		return null;
	}

	/**
	 * Registers an executor and keeps the executors sorted by ranking.
	 *
	 * @param executor The executor to register
	 */
	public void register(IDoubleClickExecutor executor) {
		executors.add(executor);
		// Re-sorted after every add; the sort is stable, so executors with equal rankings keep
		// their registration order.
		Collections.sort(executors, new Comparator<IDoubleClickExecutor>() {
			public int compare(IDoubleClickExecutor dce1, IDoubleClickExecutor dce2) {
				// getRanking() must not return null, or the sort throws.
				return dce1.getRanking().compareTo(dce2.getRanking());
			}
		});
		logger.log(LogService.LOG_DEBUG, "Added executor " + executor.getClass().getName());
	}

	/**
	 * @param executor The executor to remove
	 */
	public void deregister(IDoubleClickExecutor executor) {
		// Removes only the first equal entry; an executor registered twice stays once.
		executors.remove(executor);
		logger.log(LogService.LOG_DEBUG, "Removed executor " + executor.getClass().getName());
	}

}
