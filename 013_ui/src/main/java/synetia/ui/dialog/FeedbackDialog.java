package synetia.ui.dialog;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The feedback form. Used for sending feedback by mail.
 * 
 */
public class FeedbackDialog extends TitleAreaDialog {

	private static final String EXT_TXT = ".txt"; //$NON-NLS-1$
	
	@Inject
	private IWorkspace workspace;

	private Text fSummary;

	private Button addEnvironmentInformation;

	private Button addBundleInformation;

	private Button addSessionLog;

	private Text content;

	private Text fEmail;

	/**
	 * Creates a new FeedbackDialog
	 * 
	 * @param shell
	 *            Shell
	 */
	@Inject
	public FeedbackDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		super(shell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle(Messages.ui_dialog_feedback_title); 
		// Also set the title of the dialog shell.
		getShell().setText(Messages.ui_dialog_feedback_title);
		setMessage(Messages.ui_dialog_feedback_desc); 
		setTitleImage(new Image(parent.getShell().getDisplay(),
				getClass().getResourceAsStream("/icons/bug-wizard.png")));

		Composite controls = new Composite(parent, SWT.NONE);
		controls.setLayout(new GridLayout(2, false));
		controls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(controls, SWT.NONE); // Spacing

		new Label(controls, SWT.NONE); // Spacing
		Label label = new Label(controls, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Subject:"); 
		fSummary = new Text(controls, SWT.BORDER);
		fSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		fSummary.setMessage(Messages.ui_dialog_feedback_bug_prompt);

	
		content = new Text(controls, SWT.MULTI | SWT.BORDER);

		GridData gd_content = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_content.heightHint = 400;
		content.setLayoutData(gd_content);
		content.setMessage(Messages.ui_dialog_feedback_prompt);

		addEnvironmentInformation = new Button(controls, SWT.CHECK);
		addEnvironmentInformation.setLayoutData(new GridData(SWT.LEFT,
				SWT.CENTER, false, false, 2, 1));
		addEnvironmentInformation.setText(Messages.ui_dialog_feedback_env); 
		addEnvironmentInformation.setSelection(true);

		addBundleInformation = new Button(controls, SWT.CHECK);
		addBundleInformation.setLayoutData(new GridData(SWT.LEFT,
				SWT.CENTER, false, false, 2, 1));
		addBundleInformation.setText(Messages.ui_dialog_feedback_bundle); 
		addBundleInformation.setSelection(true);

		addSessionLog = new Button(controls, SWT.CHECK);
		addSessionLog.setLayoutData(new GridData(SWT.LEFT,
				SWT.CENTER, false, false, 2, 1));
		addSessionLog.setText(Messages.ui_dialog_feedback_log); 
		addSessionLog.setSelection(true);

		// Set the focus on the bug report entering field
		// in order to let the form user enter data right away
		fSummary.setFocus();
		return controls;
	}

	@Override
	protected void okPressed() {
		try {
			// The feedback is only handed to the desktop mail client here; the dialog closes only
			// if that hand-off does not throw, otherwise it stays open for another try.
			sendMail("helpdesk@vendor.example", composeSubject(), composeBody()); //$NON-NLS-1$
			super.okPressed();
		} catch (Exception e) {
			Platform.getLog(getClass()).error("dialog_message_error_image", e); //$NON-NLS-1$
			Notifier.error(e.getMessage(),
					MessageFormat
							.format("An error occured during sending of the feedback. Please see the log for more information. ({0})", //$NON-NLS-1$
									e.getMessage()));
		}
	}

	private void checkMailAddress(String pText) {
		if (!pText.matches(".+?@.+?\\..+?")) //$NON-NLS-1$
			throw new RuntimeException("Invalid e-mail address."); //$NON-NLS-1$
	}

	public boolean isHelpAvailable() {
		return false;
	}

	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Button createButton(Composite pParent, int pId, String pLabel,
			boolean pDefaultButton) {
		if (pId == IDialogConstants.OK_ID)
			return super.createButton(pParent, pId,
					Messages.ui_dialog_feedback_send, pDefaultButton);
		else
			return super.createButton(pParent, pId, pLabel, pDefaultButton);
	}

	private String composeBody() {
		// The user's text comes first, and each selected attachment then appends its "Please
		// attach file" line after it.
		StringBuilder sb = new StringBuilder(content.getText());
		sb.append("\n");

		List<String> files = new ArrayList<>();

		// Add environment information to mail
		if (addEnvironmentInformation.getSelection()) {
			// A helper returns null when its file could not be written, so the list can hold
			// nulls; it is used only to decide whether to open the file chooser.
			files.add(addEnvInformationToMailContent(sb));
		}

		// Add bundle information to mail
		if (addBundleInformation.getSelection()) {
			files.add(addBundleInformationToMailContent(sb));
		}

		// Add session log to mail
		if (addSessionLog.getSelection()) {
			files.add(addSessionLogToMailContent(sb));
		}

		if (!files.isEmpty()) {
			FileDialog d = new FileDialog(getParentShell(), SWT.OPEN | SWT.MULTI);
			d.setFilterPath(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
			// The pattern matches the "MiW" prefixes given to the temp files, so the chooser lists
			// the files just written among any other files with that name.
			d.setFilterExtensions(new String[] { "MiW*"+EXT_TXT});  //$NON-NLS-1$
			d.setText("Attach these files to the mail"); //$NON-NLS-1$
			// This is queued rather than opened at once, so the chooser appears after the mail
			// client has been started and the dialog has closed.
			getShell().getDisplay().asyncExec(()->d.open());
		}

		return sb.toString();
	}

	/**
	 * Writes environment information to a temporary file and adds a note to
	 * the mail body to attach it. Environment information includes:
	 * <ul>
	 * <li>Application Arguments
	 * <li>System Properties
	 * </ul>
	 * 
	 * @param sb
	 *            StringBuilder that holds the mail body
	 * @return the name of the file, or null if it could not be written
	 */
	private String addEnvInformationToMailContent(StringBuilder sb) {
		try {
			// Each call creates a new uniquely named temp file, so repeated sends do not overwrite
			// earlier attachments.
			File file = File.createTempFile("MiWEnvironment", EXT_TXT);  //$NON-NLS-1$

			sb
					.append("\n")
					.append("Please attach file: " + file.getAbsolutePath())
					.append("\n");

			StringBuffer fileBuf = new StringBuffer();

			fileBuf.append("*** Application Arguments ***"); //$NON-NLS-1$
			fileBuf.append("\n");
			for (String arg : Platform.getApplicationArgs()) {
				fileBuf.append(arg + "\n");
			}
			fileBuf.append("\n");
			fileBuf.append("*** System Properties ***"); //$NON-NLS-1$
			fileBuf.append("\n");

			List<String> sortingList = new LinkedList<>();
			Enumeration<Object> keys = System.getProperties().keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				sortingList.add(key + ": " + System.getProperty(key) + "\n"); //$NON-NLS-1$
			}
			// The properties are sorted by their "key: value" line so the file has a stable order;
			// the order of Properties.keys() is unspecified.
			Collections.sort(sortingList);

			for (String s : sortingList)
				fileBuf.append(s);

			try (FileOutputStream fos = new FileOutputStream(file)) {
				// getBytes() uses the platform default charset.
				fos.write(fileBuf.toString().getBytes());
			}

			return file.getName();
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Writes bundle information to a temporary file and adds a note to the
	 * mail body to attach it. Bundle information includes the names of all
	 * installed bundles and their current state.
	 * 
	 * @param sb
	 *            StringBuilder that holds the mail body
	 * @return the name of the file, or null if it could not be written
	 */
	private String addBundleInformationToMailContent(StringBuilder sb) {
		try {
			File file = File.createTempFile("MiWBundles", EXT_TXT);  //$NON-NLS-1$

			sb.append("Please attach file: " + file.getAbsolutePath())
			.append("\n");

			StringBuffer fileBuf = new StringBuffer();

			fileBuf.append("\n");
			fileBuf.append("*** Installed Bundles ***"); //$NON-NLS-1$
			fileBuf.append("\n");

			Dictionary<String, String> headers;
			String name;

			List<String> sortingList = new LinkedList<String>();

			BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
			Bundle[] bundles = bundleContext.getBundles();
			for (Bundle bundle : bundles) {
				headers = bundle.getHeaders();
				name = headers.get("Bundle-SymbolicName"); //$NON-NLS-1$
				// Bundle-SymbolicName can carry directives after ";", for example
				// "a.b;singleton:=true", so only the part before the first ";" is kept. A bundle
				// without this header would make name null and throw here.
				sortingList.add(name.split(";")[0] //$NON-NLS-1$
						+ " (" + headers.get("Bundle-Version") + ") \"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ headers.get("Bundle-Name") + "\" - " + getBundleState(bundle) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Collections.sort(sortingList);
			for (String s : sortingList)
				fileBuf.append(s);

			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(fileBuf.toString().getBytes());
			}

			return file.getName();
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Writes the current session part of the workspace log to a temporary
	 * file and adds a note to the mail body to attach it.
	 * 
	 * @param sb
	 *            StringBuilder that holds the mail body
	 * @return the name of the file, or null if it could not be written
	 */
	private String addSessionLogToMailContent(StringBuilder sb) {
		try {
			File file = File.createTempFile("MiWLog", EXT_TXT); //$NON-NLS-1$

			sb.append("Please attach file: " + file.getAbsolutePath())
			.append("\n");

			StringBuffer fileBuf = new StringBuffer();
			// The workspace log is read from <workspace root>/.metadata/.log.
			IPath logFilePath = workspace.getRoot()
					.getLocation().append(".metadata") //$NON-NLS-1$
					.append(".log"); //$NON-NLS-1$

			Scanner scanner = null;

			try {

				int x = 0;
				List<String> logfileEntries = new LinkedList<String>();
				scanner = new Scanner(logFilePath.toFile());

				// Read log file line-by-line and store
				// each element in the collection. In addition
				// remember the index of the last !SESSION mark
				while (scanner.hasNextLine()) {
					logfileEntries.add(scanner.nextLine());
					if (logfileEntries.get(logfileEntries.size() - 1)
							.startsWith("!SESSION")) { //$NON-NLS-1$
						// x keeps the index of the last "!SESSION" line, so only the latest
						// session is copied; if there is no such line, x stays 0 and the whole log
						// is taken.
						x = logfileEntries.size() - 1;
					}
				}

				// Add only the log entries of the current session to the
				// file, leaving out the last line.
				fileBuf.append("\n");
				// The sublist stops one short of the end, so the final line is left out. An empty
				// log gives the range (0, -1), which throws; the generic catch below then records
				// that message in the file.
				for (Iterator<String> iter = logfileEntries.subList(x,
						logfileEntries.size() - 1).iterator(); iter.hasNext();) {
					fileBuf.append(iter.next());
					fileBuf.append("\n");
				}

			} catch (FileNotFoundException e) {
				fileBuf.append("\n\n");
				fileBuf.append("Log file not found."); //$NON-NLS-1$
			} catch (Exception e) {
				fileBuf.append("\n\n");
				fileBuf.append("Could not append session log: " + e.getMessage()); //$NON-NLS-1$
			} finally {
				if (scanner != null)
					scanner.close();
			}
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(fileBuf.toString().getBytes());
			}

			return file.getName();
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Maps the OSGi state constants to lowercase words; any value not listed becomes "unknown".
	 */
	private String getBundleState(Bundle b) {

		String state;

		switch (b.getState()) {
		case Bundle.UNINSTALLED:
			state = "uninstalled"; //$NON-NLS-1$
			break;
		case Bundle.INSTALLED:
			state = "installed"; //$NON-NLS-1$
			break;
		case Bundle.RESOLVED:
			state = "resolved"; //$NON-NLS-1$
			break;
		case Bundle.STARTING:
			state = "starting"; //$NON-NLS-1$
			break;
		case Bundle.STOPPING:
			state = "stopping"; //$NON-NLS-1$
			break;
		case Bundle.ACTIVE:
			state = "active"; //$NON-NLS-1$
			break;
		default:
			state = "unknown"; //$NON-NLS-1$
		}

		return state;

	}

	/**
	 * Returns the subject line of the mail that will be sent out.
	 * 
	 * @return	Subject line
	 */
	private String composeSubject() {
		return "SyneTia : " + fSummary.getText();
	}

	/**
	 * Opens the mail client with a prepared mail.
	 * 
	 * @param to
	 *            Recipient address.
	 * @param subject
	 *            Mail subject
	 * @param body
	 *            Mail body
	 */
	private void sendMail(String to, String subject, String body)
			throws Exception {

		// Subject and body are percent-encoded so that spaces, "&" and line breaks survive inside
		// the mailto URI.
		String link = "mailto:" + to + "?subject=" + EncodingUtil.encodeURIComponent(subject) //$NON-NLS-1$ //$NON-NLS-2$
			+ "&body=" + EncodingUtil.encodeURIComponent(body); //$NON-NLS-1$
		Desktop.getDesktop().mail(URI.create(link));
	}
}
