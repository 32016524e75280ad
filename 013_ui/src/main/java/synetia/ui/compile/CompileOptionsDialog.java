package synetia.ui.compile;

import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.ui.util.Prompter;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog to edit the parameters of a compile command
 */
public class CompileOptionsDialog extends TrayDialog {

	private Debug logger = Debug.getInstance();

	private String fCompileCommand;
	private String fInitialValue;
	private String fDialogMessage;
	private Text fText;
	/**
	 * Stays empty unless OK is pressed, so getValue returns "" after cancel or close.
	 */
	private String fResult = ""; //$NON-NLS-1$
	
	private IConnection fConnection;

	/**
	 * CompileOptionsDialog constructor
	 * 
	 * @param parentShell    the parent shell
	 * @param dialogTitle    the dialog title
	 * @param dialogMessage  the dialog message
	 * @param initialValue   the initial input value
	 * @param compileCommand the name of the compile command
	 * @param connection     the connection used to prompt the command
	 */
	public CompileOptionsDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue, String compileCommand,
			IConnection connection) {
		super(parentShell);

		fDialogMessage = dialogMessage;
		fInitialValue = initialValue;
		fCompileCommand = compileCommand;
		fConnection = connection;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected Control createDialogArea(Composite parent) {

		// create composite
		Composite parentComposite = (Composite) super.createDialogArea(parent);
		
		// create and set GridLayout
	    GridLayout gridLayout = (GridLayout)parentComposite.getLayout();
	    gridLayout.marginWidth = 0;
	    gridLayout.marginHeight = 5;
	    gridLayout.verticalSpacing = 10;

		Composite container = new Composite(parentComposite, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite.horizontalIndent = 8;
		container.setLayoutData(gd_composite);
		
				// The message label spans the full width; the blank label below it only adds
				// vertical space.
				Label lblNewLabel = new Label(container, SWT.NONE);
				lblNewLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				lblNewLabel.setText(fDialogMessage);
		
		Label label = new Label(container, SWT.NONE);
		label.setText(" ");
		
		// Multi-line and wrapping so long parameter lists stay readable; the hints set the
		// starting size of a resizable dialog.
		fText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData gd_Text = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_Text.heightHint = 100;
		gd_Text.widthHint = 400;
		fText.setLayoutData(gd_Text);
		fText.setText(fInitialValue);
		
		// show content assist info
		ControlDecoration controlDecoration = new ControlDecoration(fText, SWT.LEFT | SWT.TOP);
		controlDecoration.setDescriptionText("ctrl+space"); //$NON-NLS-1$
		Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage();
		controlDecoration.setImage(image);
		controlDecoration.show();

		setupContentAssist();
		
		return parentComposite;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void createButtonsForButtonBar(Composite pParent) {
		// The Prompt button reuses DETAILS_ID, and buttonPressed treats that id as prompting, not
		// as closing the dialog.
		createButton(pParent, IDialogConstants.DETAILS_ID, "Prompt", false);
		super.createButtonsForButtonBar(pParent);
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void buttonPressed(int pButtonId) {
		if (pButtonId == IDialogConstants.DETAILS_ID) {
			
			// The command name is put in front for the prompter and then removed from its result,
			// so the text field holds parameters only. replace drops every occurrence of the name,
			// not only the leading one.
			String command = Prompter.prompt(fConnection, fCompileCommand + " " + fText.getText());
			
			if(command != null) {
				fText.setText(command.trim().replace(fCompileCommand, "").trim());
			}
		}else {
			super.buttonPressed(pButtonId);
		}
	}

	/*
	 * (non-javadoc) Method declared in Window.
	 */
	protected boolean isResizable() {
		// allow the user to resize the dialog
		return true;
	}

	/**
	 * Returns the string typed into this input dialog.
	 * 
	 * @return the input string
	 */
	public String getValue() {
		return fResult;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void okPressed() {
		fResult = fText.getText();
		super.okPressed();
	}

	/**
	 * Configures the content assist for the command parameters in the text
	 * widget.
	 */
	private void setupContentAssist() {
		// Content assist is optional. Any failure while loading parameters is logged and the
		// dialog still opens without proposals.
		try {
			List<CommandParameter> commandParameters = loadCommandParameters();

			// key stroke that triggers the content assist
			KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space"); //$NON-NLS-1$

			// create the content adapter
			ReplacingTextContentAdapter contentAdapter = new ReplacingTextContentAdapter();

			// create the content proposal provider
			CommandContentProposalProvider provider = new CommandContentProposalProvider(contentAdapter);
			
			provider.setCommandParameters(commandParameters);

			// create the content assist
			ContentProposalAdapter contentProposalAdapter = new ContentProposalAdapter(fText, contentAdapter, provider, keyStroke, null);
			
			// The listener is given the text widget, so it can act on the field after a proposal
			// is accepted.
			contentProposalAdapter.addContentProposalListener(new PlaceholderContentProposalListener(fText));
		} catch (Exception e) {
			// an error occurred
			logger.error("Could not setup content assist for compile command parameters.", e);
		}
	}

	private List<CommandParameter> loadCommandParameters() {
		return RemoteCommandParser.loadCommandParameters(fConnection, fCompileCommand);
	}
	
}
