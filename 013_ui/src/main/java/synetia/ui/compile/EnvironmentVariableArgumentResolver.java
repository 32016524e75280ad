package synetia.ui.compile;

import synetia.common.model.IRemoteObject;
import synetia.ui.api.ICompileArgumentResolver;

import org.osgi.service.log.LogService;

/**
 * Compile Argument Resolver class that resolves arguments from system environment variables.
 * <p>
 * To resolve compile argument, we first search for an environment variable with the compile argument name and 
 * use the variable's value for resolving. 
 *
 */
public class EnvironmentVariableArgumentResolver implements ICompileArgumentResolver {

	private LogService logger;

	/**
	 * Binds logger via declarative OSGi services.
	 * 
	 * @param logger
	 *            LogService
	 */
	public void bindLogService(LogService logger) {
		this.logger = logger;
	}

	/**
	 * un-binds logger via declarative OSGi services.
	 * 
	 * @param logger
	 *            LogService
	 */
	public void unbindLogService(LogService logger) {
		this.logger = null;
	}


	@Override
	public String resolve(IRemoteObject sourceObject, String key) {

		// A null result means "not resolved here", which lets other resolvers be tried for the
		// same key.
		String value = System.getenv(key);
		if (value == null) {
			return null;
		}else {
			// The logger is only used on a hit, so an unbound logger matters only when the
			// variable exists.
			logger.log(LogService.LOG_DEBUG, key + " resolved by " + this.getClass().getName());
			return value;
		}
	}
}
