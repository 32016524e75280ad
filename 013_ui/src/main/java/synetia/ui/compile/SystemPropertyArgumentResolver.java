/*
 * Resolves an attribute by reading the JVM system property of the same name, returning null when
 * no such property is set and logging each hit at debug level through the bound OSGi LogService.
 */
package synetia.ui.compile;

import synetia.common.model.IRemoteObject;
import synetia.ui.api.ICompileArgumentResolver;

import org.osgi.service.log.LogService;

public class SystemPropertyArgumentResolver implements ICompileArgumentResolver {
	private LogService logger;
	
	/**
	 * Stores the LogService that resolve writes to whenever a property is found, so a binding must
	 * be in place before any attribute resolves.
	 */
	public void bindLogService(LogService logger) {
		this.logger = logger;
	}

	public void unbindLogService(LogService logger) {
		this.logger = null;
	}
	
	@Override
	public String resolve(final IRemoteObject sourceObject, final String attribute) {
		String value = System.getProperty(attribute);
		
		if (value == null) {
			return null;
		}
		
		logger.log(LogService.LOG_DEBUG, attribute + " resolved by " + getClass().getName());
		
		return value;
	}
}
