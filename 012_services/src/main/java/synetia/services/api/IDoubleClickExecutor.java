/*
 * Contract for an action run on a double-clicked object, with a check of whether it applies and a
 * ranking value.
 */
package synetia.services.api;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;

public interface IDoubleClickExecutor {

	public boolean canExecute(ECommandService commandService, Object object);
	
	public Integer getRanking();
	
	public void execute(Object object, EHandlerService handlerService, ECommandService commandService);
}
