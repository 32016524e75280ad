/*
 * Checks in the background whether a newer release is published and, if so, offers an update on
 * the UI thread. run reads the first line of a text resource over HTTP, optionally through a proxy
 * set in the application preferences, parses it as an OSGi Version and compares it with the
 * running version. Failures are only logged, and the job always reports OK.
 */
package synetia.ui.util;

import jakarta.inject.Inject;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Scanner;

import synetia.common.debug.Debug;
import synetia.i18n.Messages;
import synetia.ui.Constants;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.debug.Option;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

/**
 * This job checks whether a newer version is available and offers to update.
 *
 */
public class VersionChecker extends Job {

	private static final String VERSION_URL = "https://vendor.example/version.txt?cacheFrom=now";
	/**
	 * The injected fields are read inside run, so the job must be injected before it is scheduled;
	 * a null preferences node ends in the outer catch and is only logged.
	 */
	@Inject
	private UISynchronize uiSync;
	private Debug logger = Debug.getInstance();
	@Inject
	private IEclipseContext fContext;

	@Inject
	@Preference(nodePath = "synetia.application")
	private IEclipsePreferences applicationPreferences;

	public VersionChecker() {
		super(Messages.ui_version_title);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		HttpURLConnection connection;

		try {
			boolean useProxy = applicationPreferences.getBoolean("synetia.ui.general.network.http.proxy", false);
			if (useProxy) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(
								applicationPreferences.get("synetia.ui.general.network.http.proxy.host", "localhost"),
								applicationPreferences.getInt("synetia.ui.general.network.http.proxy.port", 3128)));

				connection = (HttpURLConnection) new URL(VERSION_URL).openConnection(proxy);
			} else {
				connection = (HttpURLConnection) new URL(VERSION_URL).openConnection();
			}

			// Caching is switched off so that a stale copy of the version text is not read as
			// current.
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("Cache-Control", "no-cache");

			// Failures opening the stream land in this inner catch too, as do an empty body
			// (nextLine) and a line that is not a valid version.
			try (Scanner scanner = new Scanner(connection.getInputStream())) {
				final Version webVersion = new Version(scanner.nextLine());
				int rc = compare(webVersion, Constants.VERSION);
				if (rc > 0) {
					uiSync.asyncExec(() -> {
						int button = MessageDialog.open(MessageDialog.INFORMATION,
								Display.getCurrent().getActiveShell(),
								Messages.ui_version_title, String.format(Messages.ui_version_check,
										webVersion.toString()),
								SWT.SHEET, Messages.ui_version_updte, Messages.ui_version_later,
								Messages.ui_what_is_new);
						// Button indices follow label order: 0 runs the p2 update command, 1 does
						// nothing, and 2 opens the what's-new page with the system's default
						// program and schedules this job again, so the check and dialog can
						// repeat.
						if (button == 0) {
							WorkspaceUtil.runCommand("org.eclipse.equinox.p2.ui.sdk.update", fContext);
						}
						if (button == 2) {
							Program.launch("https://docs.vendor.example/docs/synetia/help/index.jsp#topic/synetia.help/manuals/html/SyneTia/NaN/NaN.html");
							schedule();
						}
					});
				}
			} catch (Exception e) {
				logger.error("Could not compare versions.", e);
			}
		} catch (Exception e) {
			logger.error("Could not establish connection to vendor.example", e);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns 1 only when major, minor or micro of the web version is higher, checked in that
	 * order; an older version or one differing only in qualifier gives 0, never a negative value.
	 * E.g. 2.0.0 against 1.9.5 gives 1, and 1.4.0 against 1.5.2 gives 0.
	 */
	private int compare(Version webVersion, Version version) {
		logger.debug(Option.lifeCycle, MessageFormat.format("Version compare: {0} - {1}", webVersion, version));
		if (webVersion.equals(version)) {
			return 0;
		}
		if (webVersion.getMajor() > version.getMajor()) {
			return 1;
		}
		if (webVersion.getMajor() < version.getMajor()) {
			return 0;
		}
		if (webVersion.getMinor() > version.getMinor()) {
			return 1;
		}
		if (webVersion.getMinor() < version.getMinor()) {
			return 0;
		}
		if (webVersion.getMicro() > version.getMicro()) {
			return 1;
		}
		return 0;
	}

}
