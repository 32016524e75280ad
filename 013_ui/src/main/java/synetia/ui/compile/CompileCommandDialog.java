/*
 * Dialog for defining a new compile command from a description, an IFS check box and the command
 * text. Each edit in either text field restarts a one-second timer. When the timer fires with no
 * newer edit, check enables Add only if a description and a first command word both exist, and it
 * reloads the content-assist parameters for that command word. The Prompt button passes the
 * current text to Prompter and takes back its result. okPressed splits the text into command and
 * arguments, stores them as new compile settings through the provider, and keeps their id for
 * getResult.
 */
package synetia.ui.compile;

import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.services.api.ICompileSettings;
import synetia.services.api.ICompileSettingsProvider;
import synetia.ui.util.Prompter;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.nebula.widgets.floatingtext.FloatingText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for adding a compile command
 */
public class CompileCommandDialog extends TrayDialog {
	
	private Debug logger = Debug.getInstance();
	
	/**
	 * First word of the command text as of the last completed check; it is null until then and is
	 * passed to the parameter loader.
	 */
	private String fCommandName;
	/**
	 * The prompt for the command to enter.
	 */
	private String fDialogMessage;
	/**
	 * The input text widget.
	 */
	private Text fCommand;
	/**
	 * The result (id of the created compile settings).
	 */
	private String fResult= ""; //$NON-NLS-1$
	/**
	 * The current connection.
	 */
	private IConnection fConnection;
	
	private ICompileSettingsProvider fSettings;

	private Button fIFS;

	private FloatingText fCommandDescription;

	/**
	 * Time of the latest edit. A pending timer validates only if this still equals the value it
	 * captured.
	 */
	private long fLastKeyPress;
	
	/**
	 * Creates a new dialog.
	 *
	 * @param parentShell the parent shell
	 * @param dialogTitle the dialog title
	 * @param dialogMessage the dialog message
	 */
	public CompileCommandDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, IConnection connection, ICompileSettingsProvider provider) {
		super(parentShell);
		this.fDialogMessage= dialogMessage;
		this.fConnection= connection;
		this.fSettings= provider;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite0= (Composite)super.createDialogArea(parent);
				
		// The parent area's layout is tuned before the inner composite is added, leaving vertical
		// margin but no horizontal margin or spacing.
		final GridLayout gridLayout= (GridLayout)composite0.getLayout();
		gridLayout.marginWidth          = 0;
        gridLayout.marginHeight         = 5;
        gridLayout.horizontalSpacing    = 0;
		
        Composite composite = new Composite(composite0, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gd_composite.horizontalIndent = 8;
		composite.setLayoutData(gd_composite);

		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblNewLabel.setText(fDialogMessage);
		
		// Empty labels act as vertical spacers.
		new Label(composite, SWT.NONE).setText(" ");
		
		fCommandDescription = new FloatingText(composite, SWT.BORDER);
		fCommandDescription.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		fCommandDescription.getText().setMessage("Description");
		// Editing the description also triggers validation, since Add needs a non-blank
		// description.
		fCommandDescription.getText().addListener(SWT.Modify, e -> check());
		
		fIFS = new Button(composite, SWT.CHECK);
		fIFS.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		fIFS.setText("IFS Command");
		
		new Label(composite, SWT.NONE).setText(" ");
		
		Label label2 = new Label(composite, SWT.NONE);
		label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label2.setText("Compile command");

		fCommand= new Text(composite, SWT.BORDER | SWT.WRAP | SWT.MULTI);		
		
		GridData gd_Text = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_Text.heightHint = 100;
		gd_Text.widthHint = 400;
		fCommand.setLayoutData(gd_Text);
		fCommand.addListener(SWT.Modify, e -> check());
		
		ControlDecoration controlDecoration = new ControlDecoration(fCommand, SWT.TOP 
				| SWT.LEFT);
		controlDecoration.setDescriptionText("ctrl+space (type a $ and then ctrl+space for variables)");
		Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
			    FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage();
		controlDecoration.setImage(image);
		controlDecoration.show();

		
		// Content assist is attached once here, before any command name is known; later checks
		// only refresh its parameters.
		setupContentAssist();
		return composite0;
	}
	
	protected void check() {
		
		// Example: edits at 0 ms and 400 ms schedule timers for 1000 ms and 1400 ms. The first
		// finds a newer stamp and returns, so only the second validates.
		fLastKeyPress = System.currentTimeMillis();
		final long lastKeyPress = fLastKeyPress;
		
		// only validate once typing has paused for a second
		getShell().getDisplay().timerExec(1000, () -> {
			// The dialog may have closed before the timer fires, and a disposed widget must not be
			// read.
			if (fLastKeyPress != lastKeyPress || fCommand.isDisposed()) {
				return;
			}

			boolean enabled = false;
			try {
				String[] cmd= fCommand.getText().trim().split("\\s"); //$NON-NLS-1$
					
				// The trim before the split keeps leading spaces from making the first token
				// empty. Each early return leaves enabled false, so the finally block disables
				// Add.
				if (cmd.length == 0 || cmd[0].trim().isEmpty()) {
					return;
				}
				
				if (fCommandDescription.getText().getText().trim().isEmpty()) {
					return;
				}
				
				// The command word is stored before setupContentAssist so that the reload fetches
				// this command's parameters.
				fCommandName = cmd[0];
				setupContentAssist();
				
				enabled = true;
			} finally {
				// The finally block sets the button state on every path, early returns included.
				getButton(IDialogConstants.OK_ID).setEnabled(enabled);
			}
		});
	}
	
	/*
	 * @see Dialog#createButtonsForButtonBar(Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite pParent) {
		// DETAILS_ID is the id of the Prompt button, checked again in buttonPressed.
		createButton(pParent, IDialogConstants.DETAILS_ID, "Prompt", false);		
		
		// super creates OK and Cancel, so OK exists from here on and can be relabelled and later
		// toggled by check.
		super.createButtonsForButtonBar(pParent);
		getButton(OK).setText("Add");
		
		// Schedules the first validation, which disables Add a second later while the fields are
		// still empty.
		check();
		
		fCommandDescription.getText().setFocus();
	}
	
	@Override
	protected void buttonPressed(int pButtonId) {
		if (pButtonId == IDialogConstants.DETAILS_ID) {
			// A null result from Prompter leaves the command text as it is.
			String command = Prompter.prompt(fConnection, fCommand.getText());
			if (command != null) {
				fCommand.setText(command.trim());
			}
			// Brings the dialog back to the front after the prompt closes.
			getShell().forceActive();
		} else {
			super.buttonPressed(pButtonId);
		}
	}

	/**
	 * Returns the id of the created compile settings.
	 *
	 * @return the id of the created compile settings
	 */
	public String getResult() {
		return fResult;
	}

	@Override
	public boolean isHelpAvailable() {
		return false;
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	protected void okPressed() {
		// Uses the same split as check. The first token is the command and the rest of the text,
		// trimmed, becomes its arguments; "CRTBNDRPG PGM(A)" gives command "CRTBNDRPG" and
		// arguments "PGM(A)".
		String[] cmd= fCommand.getText().trim().split("\\s"); //$NON-NLS-1$
		
		if (cmd.length == 0 || cmd[0].trim().isEmpty()) {
			// An empty command keeps the dialog open without creating any settings.
			return;
		}
		
		ICompileSettings compileSettings = fSettings.create();
		compileSettings.setName(fCommandDescription.getText().getText().trim());
		compileSettings.setIfs(fIFS.getSelection());
		compileSettings.setCompileCommand(cmd[0].trim());
		compileSettings.setArguments(fCommand.getText().replaceFirst(cmd[0], "").trim());
		// The settings are added to the provider before their id is taken as the result.
		fSettings.add(compileSettings);
		
		fResult = compileSettings.getId(); 
		
		super.okPressed();
	}

	private void setupContentAssist() {
		try {
			List<CommandParameter> commandParameters = loadCommandParameters();
			// The provider is kept in the widget's data under "provider". When it is present only
			// its parameters are replaced, so repeated checks never attach a second proposal
			// adapter.
			if (fCommand.getData("provider") != null) {
				((CommandContentProposalProvider) fCommand.getData("provider")).setCommandParameters(commandParameters);
				return;
			}
			
			KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space"); //$NON-NLS-1$
			ReplacingTextContentAdapter contentAdapter = new ReplacingTextContentAdapter();
			CommandContentProposalProvider provider = new CommandContentProposalProvider(contentAdapter);
			provider.setCommandParameters(commandParameters);
			fCommand.setData("provider", provider);
			ContentProposalAdapter contentProposalAdapter = new ContentProposalAdapter(fCommand, contentAdapter, provider, keyStroke, null);
			PlaceholderContentProposalListener listener = new PlaceholderContentProposalListener(fCommand);
			contentProposalAdapter.addContentProposalListener(listener);
		} catch (Exception e) {
			logger.error("Could not setup content assist for compile command parameters.", e);
		}
	}
	
	private List<CommandParameter> loadCommandParameters() {
		return RemoteCommandParser.loadCommandParameters(fConnection, fCommandName);
	}
}
