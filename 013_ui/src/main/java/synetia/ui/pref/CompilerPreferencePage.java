/*
 * Builds a preferences form for editing compile commands. It shows a name-sorted list of
 * ICompileSettings from the provider, with text fields for the selected entry's command, suffixes
 * and arguments. Selecting an entry first writes the field values back into the previously
 * selected entry held in current, then loads the new one. Edits therefore live in the settings
 * objects until save writes every entry to a "compilers" preference node. Prompting, adding and
 * parameter proposals rely on a connected IConnection from the connection manager, and only
 * entries whose id contains ".user." can be deleted.
 */
package synetia.ui.pref;

import com.calnemex.common.util.ServiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.services.api.ICompileSettings;
import synetia.services.api.ICompileSettingsProvider;
import synetia.ui.compile.CommandContentProposalProvider;
import synetia.ui.compile.CompileCommandDialog;
import synetia.ui.compile.PlaceholderContentProposalListener;
import synetia.ui.compile.RemoteCommandParser;
import synetia.ui.compile.ReplacingTextContentAdapter;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;
import synetia.ui.util.Prompter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

class CompilerPreferencePage extends PreferencePage {

	private PreferenceNode preferenceNode;
	Debug logger = Debug.getInstance();
	private ListViewer compilerList;
	private ICompileSettingsProvider compileSettingsProvider;
	/**
	 * The entry whose values the three text fields show and write back into; it is null until the
	 * first selection, and then storeFieldValues does nothing.
	 */
	private ICompileSettings current = null;
	private Text compileCommandField;
	private Text compileCommandArgumentsField;
	/**
	 * Created in init and given the selected command's parameters on each selection, so the
	 * Ctrl+Space proposals follow the chosen command.
	 */
	private CommandContentProposalProvider contentProposalsProvider;
	private Text contentTypeField;
	private IConnectionManager fManager;

	public CompilerPreferencePage(Composite parent, PreferenceNode node, ICompileSettingsProvider provider) {
		super(parent, SWT.NONE);
		preferenceNode = node;
		compileSettingsProvider = provider;
		fManager = ServiceUtils.getOSGiService(getClass(), IConnectionManager.class);
		setLayout(new FillLayout());
		init(this);

	}

	private void init(Composite parent) {

		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);

		form.getBody().setLayout(new GridLayout(1, false));
		form.setText(Messages.ui_pref_compile_commands);

		Label description = toolkit.createLabel(form.getBody(), preferenceNode.getDescription(), SWT.WRAP);
		description.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		Label l1 = toolkit.createLabel(form.getBody(), Messages.ui_pref_compile_label1);
		l1.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		// SWT.SINGLE limits the selection to one entry, which the listeners rely on when they take
		// only the first element.
		compilerList = new ListViewer(form.getBody(), SWT.V_SCROLL | SWT.SINGLE);
		compilerList.getControl().setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		compilerList.setContentProvider(new ArrayContentProvider());
		compilerList.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {

				if (element instanceof ICompileSettings) {
					return ((ICompileSettings) element).getName();
				}
				return super.getText(element);
			}
		});
		compilerList.getControl().setLayoutData(
				GridDataFactory.fillDefaults().grab(true, true).hint(200, SWT.DEFAULT).create());
		compilerList.setInput(getCompileSettings());
		compilerList.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {

				if (event.getSelection() == null || event.getSelection().isEmpty()) {
					return;
				}

				// Saves the edits of the entry shown before current moves; without this, switching
				// entries would drop them.
				storeFieldValues();

				ICompileSettings cs = (ICompileSettings) ((IStructuredSelection) event.getSelection())
						.getFirstElement();
				current = cs;
				compileCommandField.setText(cs.getCompileCommand());
				// Null arguments show as an empty field, and suffixes are shown comma-joined, e.g.
				// ["rpgle","sqlrpgle"] becomes "rpgle,sqlrpgle", the format storeFieldValues
				// splits again.
				compileCommandArgumentsField.setText(cs.getCompileArguments() == null ? "" : cs.getCompileArguments());
				contentTypeField.setText(String.join(",", cs.getDefaultSourceTypes()));

				// Command parameters are loaded through the active connection only for a non-blank
				// command; with a blank one the provider keeps the parameters of the previous
				// entry.
				if (StringUtils.isNotBlank(compileCommandField.getText())) {
					IConnection activeConnection = getActiveConnection();
					contentProposalsProvider.setCommandParameters(
							RemoteCommandParser.loadCommandParameters(activeConnection, compileCommandField.getText()));
				}

			}
		});

		Composite composite = toolkit.createComposite(form.getBody());
		composite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		composite.setLayout(GridLayoutFactory.fillDefaults().margins(0, 0).numColumns(4).equalWidth(false).create());

		Label l2 = toolkit.createLabel(composite, Messages.ui_pref_compile_label2);
		l2.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false));

		Button prompt = new Button(composite, SWT.PUSH);
		prompt.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		prompt.setText("Prompt");
		prompt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The prompt text is the upper-cased command followed by the arguments, and the
				// first match of that command is removed from the result so only arguments return
				// to the field; e.g. command "crtx" with arguments "A(1)" sends "CRTX A(1)", and a
				// returned "CRTX A(2)" leaves " A(2)".
				String cmd = compileCommandField.getText().toUpperCase();
				IConnection activeConnection = getActiveConnection();
				if (activeConnection == null) {
					MessageDialog.openError(getShell(), "No active connection",
							"For prompting an active connection is needed.");
					return;
				}
				String command = Prompter.prompt(activeConnection,
						cmd + " " + compileCommandArgumentsField.getText());
				if (command != null) {
					compileCommandArgumentsField.setText(command.trim().replaceFirst(cmd, ""));
				}
				// Reactivates this page's shell once prompting ends, whether or not a command came
				// back.
				getShell().forceActive();
			}
		});
		// Stays disabled until the second selection listener sees a selected entry.
		prompt.setEnabled(false);

		Button add = new Button(composite, SWT.PUSH);
		add.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		add.setText("Add");
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IConnection activeConnection = getActiveConnection();
				if (activeConnection == null) {
					MessageDialog.openConfirm(getShell(), "No active connection",
							"Changing compile settings requires an active connection");
					return;
				}
				CompileCommandDialog d = new CompileCommandDialog(getShell(), "Create new Compile Command",
						"Create a new Compile Command...", activeConnection, compileSettingsProvider);
				// On OK the list is reloaded, and the new entry, looked up in the provider by the
				// dialog's result, is selected and revealed; that selection runs the first
				// listener, which loads it into the fields.
				if (d.open() == IDialogConstants.OK_ID) {
					compilerList.setInput(getCompileSettings());
					compilerList.setSelection(new StructuredSelection(compileSettingsProvider.get(d.getResult())),
							true);

				}
			}
		});

		Button delete = new Button(composite, SWT.PUSH);
		delete.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		delete.setText("Delete");
		delete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!compilerList.getSelection().isEmpty()) {
					ICompileSettings settings = (ICompileSettings) ((IStructuredSelection) compilerList.getSelection())
							.getFirstElement();
					// Only ids containing ".user." are removed; a built-in entry or an empty
					// selection falls through to the beep.
					if (settings.getId().contains(".user.")) {
						compileSettingsProvider.remove(settings.getId());
						compilerList.setInput(getCompileSettings());
						// After removal the first entry in sorted order is selected, which loads
						// it into the fields through the first listener.
						compilerList.setSelection(new StructuredSelection(compilerList.getElementAt(0)));
						return;
					}
				}
				getDisplay().beep();
			}
		});
		delete.setEnabled(false);
		// Registered after the buttons exist so it can enable them: Prompt turns on for any
		// selection and Delete only for user entries.
		compilerList.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent pEvent) {
				ICompileSettings settings = (ICompileSettings) ((IStructuredSelection) compilerList.getSelection())
						.getFirstElement();
				if (settings == null) {
					return;
				}
				prompt.setEnabled(true);
				if (settings.getId().contains(".user.")) {
					delete.setEnabled(true);
				} else {
					delete.setEnabled(false);
				}

			}
		});

		compileCommandField = toolkit.createText(form.getBody(), "");
		compileCommandField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		Label l3 = toolkit.createLabel(form.getBody(), "Suffix:");
		l3.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		contentTypeField = toolkit.createText(form.getBody(), "");
		contentTypeField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		Label l4 = toolkit.createLabel(form.getBody(), Messages.ui_pref_compile_label3);
		l4.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		compileCommandArgumentsField = toolkit.createText(form.getBody(), "", SWT.MULTI | SWT.WRAP);
		compileCommandArgumentsField.setLayoutData(GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 80).create());

		ControlDecoration controlDecoration = new ControlDecoration(compileCommandArgumentsField, SWT.LEFT | SWT.TOP);
		controlDecoration.setDescriptionText("ctrl+space (type a $ and then ctrl+space for variables)");

		Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL)
				.getImage();
		controlDecoration.setImage(image);
		controlDecoration.show();

		// KeyStroke.getInstance throws a checked ParseException for a bad key string, so setup
		// failures are rethrown unchecked and stop the page from being built.
		try {
			KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space");
			ReplacingTextContentAdapter contentAdapter = new ReplacingTextContentAdapter();
			contentProposalsProvider = new CommandContentProposalProvider(contentAdapter);
			ContentProposalAdapter contentProposalAdapter = new ContentProposalAdapter(compileCommandArgumentsField,
					contentAdapter, contentProposalsProvider, keyStroke, null);
			contentProposalAdapter.addContentProposalListener(
					new PlaceholderContentProposalListener(compileCommandArgumentsField));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		toolkit.paintBordersFor(form.getBody());

	}

	/**
	 * Returns the first connection in the manager's list that reports connected, or null when none
	 * does; the Prompt and Add handlers check for null before going on.
	 */
	private IConnection getActiveConnection() {
		return fManager.list().stream().filter(conn -> conn.isConnected()).findFirst().orElse(null);
	}

	/**
	 * Copies the provider's list into a new ArrayList before sorting, so the provider's own list
	 * keeps its order; names compare case-insensitively, so "abc" sorts before "Bcd".
	 */
	private List<ICompileSettings> getCompileSettings() {
		ArrayList<ICompileSettings> compileSettings = new ArrayList<ICompileSettings>(compileSettingsProvider.list());
		Collections.sort(compileSettings, new Comparator<ICompileSettings>() {
			@Override
			public int compare(ICompileSettings cs1, ICompileSettings cs2) {
				return cs1.getName().compareToIgnoreCase(cs2.getName());
			}
		});

		return compileSettings;
	}

	/**
	 * Writes every entry under compilers/<id> with the keys name, ifs, command, arguments and
	 * suffix; null arguments become an empty string and suffixes are joined with commas.
	 */
	public void save(IEclipsePreferences preferences) {

		// Pushes pending edits of the shown entry into it first; otherwise the last edits would
		// not be written.
		storeFieldValues();

		Preferences nodeCompilers = preferences.node("compilers");
		for (ICompileSettings cs : getCompileSettings()) {
			Preferences node = nodeCompilers.node(cs.getId());
			node.put("name", cs.getName());
			node.putBoolean("ifs", cs.isIfsSetting());
			node.put("command", cs.getCompileCommand());
			node.put("arguments", cs.getCompileArguments() == null ? "" : cs.getCompileArguments());
			node.put("suffix", String.join(",", cs.getDefaultSourceTypes()));
		}

		try {
			nodeCompilers.flush();
		} catch (BackingStoreException e) {
		}
	}

	/**
	 * Copies the three field texts into current; with no entry selected yet it does nothing.
	 */
	private void storeFieldValues() {

		if (current != null) {
			// store CompileAttributes
			current.setCompileCommand(compileCommandField.getText());
			current.setArguments(compileCommandArgumentsField.getText());
			if (contentTypeField.getText() != null) {
				// Suffixes are split on commas without trimming, so "rpgle, sqlrpgle" gives
				// "rpgle" and " sqlrpgle".
				current.setDefaultSourceTypes(Arrays.asList(contentTypeField.getText().split(",")));
			} else {
				current.setDefaultSourceTypes(Collections.emptyList());
			}
		}
	}

	@Override
	public boolean canRestore() {
		return true;
	}

	@Override
	public void restore() {

		// Buttons are indexed in array order, so open returns 1 only for Restore Defaults; the
		// default button is index 0, Cancel.
		MessageDialog m = new MessageDialog(getShell(), "Restore defaults", getDisplay().getSystemImage(SWT.ICON_QUESTION),
				"All SyneTia compile command customizations will be lost.\n\n" +
						"User Defined Compile commands will not be deleted",
				MessageDialog.CONFIRM, 0, new String[] { "Cancel", "Restore Defaults" });

		int button = m.open();
		if (button == 1) {
			compileSettingsProvider.restoreDefaults();
		}
		// The list is reloaded whether or not the user confirmed.
		compilerList.setInput(getCompileSettings());

	}

	@Override
	public boolean isValid() {
		return true;
	}

}
