package synetia.common.debug;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;

/**
 * Logging for all bundles. Errors, warnings and infos are always written; debug and trace
 * messages only when the option and its master switch are set in the platform's debug options
 * (".options" file or -debug), or as system property with the full option name set to "true".
 */
public class Debug {

	private static final Debug INSTANCE = new Debug();

	/**
	 * All bundles share one logger; debug and trace output uses INFO so it passes the logger's
	 * default level.
	 */
	private final Logger logger = Logger.getLogger("synetia"); //$NON-NLS-1$

	private Debug() {
	}

	public static Debug getInstance() {
		return INSTANCE;
	}

	public boolean isOn(Option pOption) {
		if (pOption == null)
			return false;
		Option master = pOption.getMasterSwitch();
		// A null option is off. An option is on only when it is set and its master switch is set
		// too, unless it has none or is its own master.
		return isSet(pOption) && (master == null || master == pOption || isSet(master));
	}

	private boolean isSet(Option pOption) {
		String name;
		try {
			// Outside OSGi fullOption can throw; the short option name is used then.
			name = pOption.fullOption();
		} catch (RuntimeException e) {
			// outside OSGi the bundle of the option is unknown
			name = pOption.option();
		}
		// A system property such as -Dname=true switches the option on without the platform.
		if (Boolean.getBoolean(name))
			return true;
		try {
			// Without a running platform, or without its classes (LinkageError), the option counts
			// as unset.
			return Platform.isRunning() && "true".equalsIgnoreCase(Platform.getDebugOption(name)); //$NON-NLS-1$
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	public void debug(Option pOption, String pMessage) {
		if (isOn(pOption))
			logger.log(Level.INFO, pMessage);
	}

	public void debug(Option pOption, String pMessage, Throwable pThrowable) {
		if (isOn(pOption))
			logger.log(Level.INFO, pMessage, pThrowable);
	}

	/**
	 * Infos, warnings and errors ignore the option and are always logged.
	 */
	public void info(Option pOption, String pMessage) {
		logger.log(Level.INFO, pMessage);
	}

	public void info(Option pOption, String pMessage, Throwable pThrowable) {
		logger.log(Level.INFO, pMessage, pThrowable);
	}

	public void warn(Option pOption, String pMessage) {
		logger.log(Level.WARNING, pMessage);
	}

	public void warning(String pMessage, Throwable pThrowable) {
		logger.log(Level.WARNING, pMessage, pThrowable);
	}

	public void error(Option pOption, String pMessage) {
		logger.log(Level.SEVERE, pMessage);
	}

	public void error(Option pOption, String pMessage, Throwable pThrowable) {
		logger.log(Level.SEVERE, pMessage, pThrowable);
	}

	public void error(String pMessage, Throwable pThrowable) {
		logger.log(Level.SEVERE, pMessage, pThrowable);
	}

	public void traceEntry(Option pOption, Object... pArguments) {
		if (isOn(pOption))
			logger.log(Level.INFO, MessageFormat.format("> {0} {1}", caller(), Arrays.deepToString(pArguments))); //$NON-NLS-1$
	}

	public void traceExit(Option pOption, Object pResult) {
		if (isOn(pOption))
			logger.log(Level.INFO, MessageFormat.format("< {0} {1}", caller(), pResult)); //$NON-NLS-1$
	}

	private String caller() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] is caller() and stack[1] is traceEntry or traceExit, so stack[2] is the traced
		// method.
		StackTraceElement e = stack.length > 2 ? stack[2] : stack[stack.length - 1];
		return e.getClassName() + "." + e.getMethodName(); //$NON-NLS-1$
	}
}
