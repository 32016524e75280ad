/*
 * Builds the export options dialog and, on OK, runs the export in a cancellable progress dialog on
 * a worker thread. The selection is expanded into a de-duplicated list of source members, with
 * files of libraries and members of source files loaded through loaders made from the injected
 * context. Each member's text is then fetched and written either as a file under the target
 * directory or as an entry of a new ZIP archive. The options are read from the widgets before the
 * worker starts. The outcome (count, cancellation or failure) is reported through Notifier, and
 * the dialog closes in every case.
 */
package synetia.ui.dialog;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.util.MemberLoader;
import synetia.ui.util.ObjectLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Exports the source members of the selection (members, source files, libraries) as text files,
 * into a local directory or a ZIP archive. Each member becomes MEMBER.TYPE, optionally inside a
 * folder named after its source file, which is the layout the source import reads back.
 */
public class ExportDialog extends TitleAreaDialog {

	/**
	 * Context from which the member and object loaders are made with injection.
	 */
	@Inject
	private IEclipseContext context;

	/**
	 * The selection when the dialog was created; okPressed copies it into a list before the worker
	 * starts.
	 */
	private final IStructuredSelection selection;

	private Text fPath;
	private Button fToDirectory;
	private Button fToZip;
	private Button fCreateDirectories;
	private Button fOverwrite;
	private Button fConvertNames;

	@Inject
	public ExportDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell,
			@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection) {
		super(parentShell);
		this.selection = selection;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ui_dialog_export_title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.ui_dialog_export_title);
		setMessage(Messages.ui_dialog_export_desc);
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(3, false));

		new Label(container, SWT.NONE).setText(Messages.ui_dialog_export_path);
		fPath = new Text(container, SWT.BORDER);
		GridData pathData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		pathData.widthHint = 350;
		fPath.setLayoutData(pathData);
		// Every edit revalidates, including the text that browse sets.
		fPath.addModifyListener(e -> validate());
		Button browse = new Button(container, SWT.PUSH);
		browse.setText(Messages.ui_dialog_export_browse);
		browse.addListener(SWT.Selection, e -> browse());

		Group options = new Group(container, SWT.NONE);
		options.setText(Messages.ui_dialog_export_options);
		options.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		options.setLayout(new GridLayout(1, false));
		fToDirectory = new Button(options, SWT.RADIO);
		fToDirectory.setText(Messages.ui_dialog_export_dir);
		fToDirectory.setSelection(true);
		fToZip = new Button(options, SWT.RADIO);
		fToZip.setText(Messages.ui_dialog_export_zip);
		// Only fToZip has a listener. A radio button also gets a Selection event when it loses
		// selection, so switching back to directory revalidates as well.
		fToZip.addListener(SWT.Selection, e -> validate());
		fCreateDirectories = new Button(options, SWT.CHECK);
		fCreateDirectories.setText(Messages.ui_dialog_export_create_dir);
		fCreateDirectories.setSelection(true);
		fOverwrite = new Button(options, SWT.CHECK);
		fOverwrite.setText(Messages.ui_dialog_export_override);
		fConvertNames = new Button(options, SWT.CHECK);
		fConvertNames.setText(Messages.ui_dialog_export_convnames);
		// Overwrite decides whether an existing ZIP is an error; the folder and name options do
		// not affect validation.
		fOverwrite.addListener(SWT.Selection, e -> validate());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The buttons exist only from here on, so this is the first validate that can set OK. OK
		// stays disabled until a path is typed.
		validate();
	}

	private void browse() {
		String path;
		// The target kind decides the chooser: a save dialog for a ZIP file, a folder chooser
		// otherwise.
		if (fToZip.getSelection()) {
			FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
			dialog.setFilterExtensions(new String[] { "*.zip" }); //$NON-NLS-1$
			path = dialog.open();
			// The extension is compared without case and added when missing: backup becomes
			// backup.zip, while A.ZIP is kept.
			if (path != null && !path.toLowerCase().endsWith(".zip")) { //$NON-NLS-1$
				path = path + ".zip"; //$NON-NLS-1$
			}
		} else {
			path = new DirectoryDialog(getShell()).open();
		}
		// A cancelled chooser returns null and leaves the field unchanged.
		if (path != null) {
			fPath.setText(path);
		}
	}

	/**
	 * A directory target must exist; a ZIP target needs an existing folder and, unless overwriting
	 * is chosen, must not exist yet.
	 */
	private void validate() {
		// Null while the dialog area is built, before createButtonsForButtonBar runs.
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok == null) {
			return;
		}
		String error = null;
		String path = fPath.getText().trim();
		// An empty path sets no error message but still disables OK below.
		if (!path.isEmpty()) {
			File target = new File(path);
			if (fToZip.getSelection()) {
				// The absolute file is used so that a relative name such as out.zip gets the
				// working directory as parent. A root path has no parent and is rejected.
				if (target.getAbsoluteFile().getParentFile() == null || !target.getAbsoluteFile().getParentFile().isDirectory()) {
					error = String.format(Messages.ui_dialog_export_error_zip_notfound, path);
				} else if (target.exists() && !fOverwrite.getSelection()) {
					error = String.format(Messages.ui_dialog_export_error_zip_exists, path);
				}
			} else if (!target.isDirectory()) {
				error = String.format(Messages.ui_dialog_export_error_zip_notfound, path);
			}
		}
		setErrorMessage(error);
		ok.setEnabled(!path.isEmpty() && error == null);
	}

	@Override
	protected void okPressed() {
		// All widget values are read here on the UI thread, because the runnable below is forked
		// to a worker thread and must not touch SWT widgets.
		final File target = new File(fPath.getText().trim());
		final boolean zip = fToZip.getSelection();
		final boolean createDirectories = fCreateDirectories.getSelection();
		final boolean overwrite = fOverwrite.getSelection();
		final boolean convertNames = fConvertNames.getSelection();
		final List<Object> elements = new ArrayList<>(selection.toList());
		// A one-element array lets the lambda hand the count back.
		final int[] exported = new int[1];
		try {
			// The second true makes the dialog cancelable; its cancel button sets the monitor flag
			// that checkCancelled tests for each member.
			new ProgressMonitorDialog(getShell()).run(true, true, monitor -> {
				monitor.beginTask(Messages.ui_dialog_export_task_title, IProgressMonitor.UNKNOWN);
				try {
					List<SourceMember> members = collectMembers(elements);
					if (zip) {
						exported[0] = exportToZip(members, target, createDirectories, convertNames, monitor);
					} else {
						exported[0] = exportToDirectory(members, target, createDirectories, overwrite, convertNames, monitor);
					}
				} catch (InterruptedException e) {
					// Cancellation passes through unwrapped, so run throws InterruptedException
					// and the cancelled notice is shown.
					throw e;
				} catch (Exception e) {
					// The runnable may only throw InvocationTargetException or
					// InterruptedException, so any other failure is wrapped; the catch below
					// unwraps the cause for its message.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			});
			// The count covers only members actually written, not skipped ones.
			Notifier.info(Messages.ui_dialog_export_title, String.format(Messages.ui_dialog_export_success, exported[0], target.getPath()));
		} catch (InterruptedException e) {
			Notifier.warn(Messages.ui_dialog_export_notify_title_cancelled, Messages.ui_dialog_export_notify_title_cancelled);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			Notifier.error(Messages.ui_dialog_export_notify_title_failed,
					Messages.ui_dialog_export_notify_failed + System.lineSeparator()
							+ String.format(Messages.ui_dialog_export_notify_failed_msg, cause.getMessage()));
		}
		// Reached after success, cancel and failure alike, so the dialog always closes and the
		// notification carries the outcome.
		super.okPressed();
	}

	/**
	 * Members are taken as they are, source files give their members and libraries the members of
	 * their source files; each member counts once.
	 */
	private List<SourceMember> collectMembers(List<Object> elements) throws Exception {
		// Keeps first-seen order and drops members that are equal by SourceMember's equals and
		// hashCode, e.g. a member selected both alone and through its source file.
		Set<SourceMember> members = new LinkedHashSet<>();
		for (Object element : elements) {
			// Checked first, so a member is taken as it is even if it also implements
			// IRemoteObject.
			if (element instanceof SourceMember) {
				members.add((SourceMember) element);
			} else if (element instanceof IRemoteObject) {
				IRemoteObject object = (IRemoteObject) element;
				if (IRemoteObject.Type.library.equals(object.getType())) {
					// A new loader is made with injection for each library; objects that are
					// neither libraries nor source files are skipped.
					ObjectLoader loader = ContextInjectionFactory.make(ObjectLoader.class, context);
					for (IRemoteObject file : loader.loadFiles(object)) {
						if (isSourceFile(file)) {
							addMembers(members, file);
						}
					}
				} else if (isSourceFile(object)) {
					addMembers(members, object);
				}
			}
		}
		return new ArrayList<>(members);
	}

	/**
	 * A source file is an object of type file with the sourcefile attribute, so data files are
	 * left out.
	 */
	private boolean isSourceFile(IRemoteObject object) {
		return IRemoteObject.Type.file.equals(object.getType())
				&& IRemoteObject.Attribute.sourcefile.equals(object.getAttribute());
	}

	private void addMembers(Set<SourceMember> members, IRemoteObject file) throws Exception {
		// Loaded objects that are not SourceMember are ignored.
		MemberLoader loader = ContextInjectionFactory.make(MemberLoader.class, context);
		for (IRemoteObject member : loader.loadMembers(file)) {
			if (member instanceof SourceMember) {
				members.add((SourceMember) member);
			}
		}
	}

	private int exportToDirectory(List<SourceMember> members, File directory, boolean createDirectories,
			boolean overwrite, boolean convertNames, IProgressMonitor monitor)
			throws Exception {
		int count = 0;
		for (SourceMember member : members) {
			// Cancellation is checked once per member, so the member in progress is finished
			// before the export stops.
			checkCancelled(monitor);
			File file = new File(directory, entryName(member, createDirectories, convertNames));
			monitor.subTask(String.format(Messages.ui_dialog_export_subtask_title, member.getName()));
			// An existing file is neither written nor counted unless overwrite is on; the user
			// gets a warning for it.
			if (file.exists() && !overwrite) {
				warnMember(member);
				continue;
			}
			String content = new SourceContentLoader(member).load();
			// A member without content is skipped silently and not counted.
			if (content == null) {
				continue;
			}
			// Creates the source file folder when folders are chosen. The parent is never null,
			// because the file is built under directory.
			file.getParentFile().mkdirs();
			// With default options, Files.write replaces the contents of an existing file.
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			count++;
		}
		return count;
	}

	private int exportToZip(List<SourceMember> members, File zipFile, boolean createDirectories, boolean convertNames,
			IProgressMonitor monitor) throws Exception {
		int count = 0;
		OutputStream out;
		// Opened outside the try-with-resources so that an open failure can be reported with the
		// archive path. From then on the ZipOutputStream closes it, also on cancel, which leaves
		// the entries written so far.
		try {
			out = new FileOutputStream(zipFile);
		} catch (Exception e) {
			throw new Exception(String.format(Messages.ui_dialog_export_error_zip_create, zipFile.getPath()), e);
		}
		Set<String> names = new LinkedHashSet<>();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (SourceMember member : members) {
				checkCancelled(monitor);
				String name = entryName(member, createDirectories, convertNames);
				monitor.subTask(String.format(Messages.ui_dialog_export_subtask_title, member.getName()));
				// Without folders, members of different files may have the same name; the first wins.
				if (!names.add(name)) {
					warnMember(member);
					continue;
				}
				String content = new SourceContentLoader(member).load();
				if (content == null) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(name));
				zip.write(content.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
				count++;
			}
		}
		return count;
	}

	/**
	 * MEMBER.TYPE, with FILE/ in front when folders are created; lower case when names are
	 * converted, e.g. qrpglesrc/pgm1.rpgle.
	 */
	static String entryName(SourceMember member, boolean createDirectories, boolean convertNames) {
		// A null or blank source type gives no extension: PGM1 with type RPGLE becomes PGM1.RPGLE,
		// and without a type it stays PGM1.
		String type = member.getSourceType() == null || member.getSourceType().isBlank() ? "" : "." + member.getSourceType().trim();
		String name = member.getName().trim() + type;
		if (createDirectories) {
			String path = member.getPath();
			// For /QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR the object name is the source file
			// QRPGLESRC, which gives QRPGLESRC/PGM1.RPGLE. The slash also serves as the folder
			// separator in ZIP entry names.
			String file = new QSYSObjectPathName(path).getObjectName();
			name = file + "/" + name;
		}
		// Lower case applies to the whole name, folder included.
		return convertNames ? name.toLowerCase() : name;
	}

	private void warnMember(SourceMember member) {
		// Called from the worker thread, so the notification is posted to the UI thread with
		// asyncExec, without waiting.
		getShell().getDisplay().asyncExec(() -> Notifier.warn(Messages.ui_dialog_export_title,
				String.format(Messages.ui_dialog_export_error_member, member.getName())));
	}

	/**
	 * The exception travels up through the export method to the runnable, which rethrows it as a
	 * cancellation.
	 */
	private static void checkCancelled(IProgressMonitor monitor) throws InterruptedException {
		if (monitor.isCanceled()) {
			throw new InterruptedException();
		}
	}
}
