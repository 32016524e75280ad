/*
 * Contract for registering double-click executors and picking one for a given object.
 */
package synetia.services.api;

public interface IDoubleClickServiceProvider {

	public IDoubleClickExecutor get(Object object);
	
	public void register(IDoubleClickExecutor executor);
	
	public void deregister(IDoubleClickExecutor executor);
}
