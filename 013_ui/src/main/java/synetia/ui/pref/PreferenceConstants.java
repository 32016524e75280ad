/*
 * Holds the string keys used to store and look up UI preference values, grouped by area: printing,
 * editor event files, the debug JTOpen folder, the HTTP proxy, job and message retrieval, ending
 * jobs and the explorer viewer.
 */
package synetia.ui.pref;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {
	
	public static final String PRINT_LINE_NUMBERS = "synetia.ui.print.linenumbers";
	public static final String PRINT_HEADER       = "synetia.ui.print.header";
	public static final String PRINT_FOOTER       = "synetia.ui.print.footer";
	
	public static final String IGNORE_NO_EVENT_FILE = "synetia.ui.editor.ignore.no.eventfile";
	
	public static final String JTOPEN_FOLDER = "synetia.ui.debug.jtopen";
	
	public static final String HTTP_PROXY_ENABLED = "synetia.ui.general.network.http.proxy";
	public static final String HTTP_PROXY_HOST    = "synetia.ui.general.network.http.proxy.host";
	public static final String HTTP_PROXY_PORT    = "synetia.ui.general.network.http.proxy.port";
	
	/**
	 * Jobs and messages each have one key for the retrieval interval and another for starting on
	 * startup.
	 */
	public static final String JOBS_RETRIEVAL_INTERVAL           = "synetia.ui.jobs.interval";
	public static final String JOBS_RETRIEVAL_START_ON_STARTUP   = "synetia.ui.jobs.start";
	
	public static final String ENDJOB_TIMEOUT = "synetia.ui.jobs.endjob.timeout";
	
	public static final String MESSAGES_RETRIEVAL_INTERVAL         = "synetia.ui.messages.interval";
	public static final String MESSAGES_RETRIEVAL_START_ON_STARTUP = "synetia.ui.messages.start";
	
	public static final String PREF_VIEWER_SHOWING = "synetia.ui.explorer.viewer.showing";
	/**
	 * Unlike the other constants, these two are short values without the synetia.ui. prefix.
	 */
	public static final String PREF_VIEWER_IFS = "ifs";
	public static final String PREF_VIEWER_QSYS = "qsys";

}
