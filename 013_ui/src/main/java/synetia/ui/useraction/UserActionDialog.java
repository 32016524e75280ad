/*
 * Modal form that creates or edits a UserAction in place: name, description, batch and prompt
 * flags, the "valid for" checkboxes and the command text. createDialogArea builds the widgets,
 * then fills them from the action if it already has a name. okPressed validates, copies every
 * control back into the same UserAction and only then closes. The command is edited in a
 * SourceViewer whose content assist, opened with Ctrl+Space, offers the ${...} variables, while F4
 * hands the text to a prompter. Edit mode is fixed at construction by whether the action has a
 * name, and it decides whether the name is checked for uniqueness.
 */
package synetia.ui.useraction;

import java.util.ArrayList;
import java.util.List;

import synetia.i18n.Messages;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.themes.Colors;
import synetia.ui.util.Prompter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class UserActionDialog extends TitleAreaDialog {

	/**
	 * Written only in applyValues, after validation passes; a cancelled dialog leaves it as it
	 * was.
	 */
	private UserAction userAction;
	private Text txtName;
	private Text txtDescription;
	private Button checkBatch;
	private SourceViewer commandViewer;

	/**
	 * Read only in create mode, to reject a name that another action already uses.
	 */
	private List<UserAction> availableUserActions;
	
	/**
	 * Fixed at construction; a later name change on the UserAction does not switch the mode.
	 */
	private final boolean editMode;

	/**
	 * fPrompt maps to the prompt flag; the fValidFor* boxes map one to one to the validFor* flags.
	 */
	private Button fPrompt;
	private Button fValidForAll;
	private Button fValidForLibraries;
	private Button fValidForObjects;
	private Button fValidForMembers;
	private Button fValidForIFS;

	/**
	 * Constructor
	 * 
	 * @param shell Parent shell
	 */
	public UserActionDialog(Shell shell, UserAction userAction, List<UserAction> availableUserActions) {
		super(shell);
		this.userAction = userAction;
		this.availableUserActions = availableUserActions;
		// A non-null name means an existing action; a null name means a new one.
		this.editMode = userAction.getName() != null;
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed start size of 500 by 500 pixels; the user can still resize, see isResizable.
		return new Point(500, 500);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Uses the same null-name test as editMode to choose the new or edit title, message and
		// shell text.
		if (userAction.getName() == null) {
			setTitle(Messages.ui_useraction_dialog_new_title);
			setMessage(Messages.ui_useraction_dialog_new_msg);
			parent.getShell().setText(Messages.ui_useraction_dialog_new_title);
		} else {
			setTitle(Messages.ui_useraction_dialog_edit_title);
			setMessage(String.format(Messages.ui_useraction_dialog_edit_msg, userAction.getName()));
			parent.getShell().setText(Messages.ui_useraction_dialog_edit_title);
		}
		// The banner image is read as a classpath resource from the bundle's icons folder.
		setTitleImage(new Image(getShell().getDisplay(), this.getClass().getResourceAsStream("/icons/useraction-wizard.png"))); //$NON-NLS-1$

		// The superclass builds the standard area under the title banner; the form's own composite
		// goes inside it.
		Composite p = (Composite) super.createDialogArea(parent);

		Composite controls = buildControls(p);
		// Must follow buildControls, because it uses the widget fields that buildControls creates.
		initializeControls();

		return controls;
	}

	private void initializeControls() {
		// The document is set first so getDocument is not null when the command is filled in below
		// and when applyValues reads it.
		commandViewer.setDocument(new Document());

		// For a new action every widget keeps its initial state, so each check box starts
		// unticked.
		if (userAction.getName() != null) {
			txtName.setText(userAction.getName());
			txtDescription.setText(userAction.getDescription());
			checkBatch.setSelection(userAction.isBatch());
			fPrompt.setSelection(userAction.isPrompt());
			fValidForAll.setSelection(userAction.isValidForAll());
			fValidForIFS.setSelection(userAction.isValidForIFS());
			fValidForLibraries.setSelection(userAction.isValidForLibrary());
			fValidForMembers.setSelection(userAction.isValidForMember());
			fValidForObjects.setSelection(userAction.isValidForObject());
			commandViewer.getDocument().set(userAction.getCommand());
		}
	}

	/**
	 * Build the group and controls
	 * 
	 * @param parent Parent composite
	 * @return Composite
	 */
	private Composite buildControls(Composite parent) {
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Construct controls
		Composite controls = new Composite(parent, SWT.NONE);
		controls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Two columns: the label on the left, its input on the right.
		GridLayout grid = new GridLayout(2, false);
        grid.horizontalSpacing = 10;
        controls.setLayout(grid);

		Label lblName = new Label(controls, SWT.NONE);
		lblName.setText(Messages.ui_useraction_dialog_form_name);

		txtName = new Text(controls, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		txtName.setLayoutData(gridData);

		Label lblDescription = new Label(controls, SWT.NONE);
		lblDescription.setText(Messages.ui_useraction_dialog_form_desc);

		txtDescription = new Text(controls, SWT.BORDER);
		txtDescription.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label lblBatch = new Label(controls, SWT.NONE);
		lblBatch.setText(Messages.ui_useraction_dialog_form_batch);

		checkBatch = new Button(controls, SWT.CHECK);
		
		Label lblPrompt = new Label(controls, SWT.NONE);
		lblPrompt.setText(Messages.UserActionDialog_ui_prompt);
		
		fPrompt = new Button(controls, SWT.CHECK);

		// Empty filler label takes the left cell, so the "valid for" group sits in the right
		// column.
		new Label(controls, SWT.NONE);

		Group group = new Group(controls, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Five columns, one for each check box, so all five sit on a single row.
		group.setLayout(new GridLayout(5, false));
		group.setText(Messages.useraction_dialog_validfor);

		fValidForAll = new Button(group, SWT.CHECK);
		fValidForAll.setText(Messages.useraction_dialog_All);
		// Ticking All ticks the four specific types. Unticking All leaves them as they are.
		fValidForAll.addListener(SWT.Selection, e -> {
			if (fValidForAll.getSelection()) {
				fValidForLibraries.setSelection(true);
				fValidForObjects.setSelection(true);
				fValidForMembers.setSelection(true);
				fValidForIFS.setSelection(true);
			}
		});

		fValidForLibraries = new Button(group, SWT.CHECK);
		fValidForLibraries.setText(Messages.useraction_dialog_Libraries);
		// Unticking any specific type clears All. Ticking it again does not tick All back, even if
		// all four are then set; the same rule holds for the three listeners below.
		fValidForLibraries.addListener(SWT.Selection, (e) -> {
			if (((Button) e.widget).getSelection() == false) {
				fValidForAll.setSelection(false);
			}
		});

		fValidForObjects = new Button(group, SWT.CHECK);
		fValidForObjects.setText(Messages.useraction_dialog_Objects);
		fValidForObjects.addListener(SWT.Selection, e -> {
			if (((Button) e.widget).getSelection() == false) {
				fValidForAll.setSelection(false);
			}
		});

		fValidForMembers = new Button(group, SWT.CHECK);
		fValidForMembers.setText(Messages.useraction_dialog_members);
		fValidForMembers.addListener(SWT.Selection, e -> {
			if (((Button) e.widget).getSelection() == false) {
				fValidForAll.setSelection(false);
			}
		});

		fValidForIFS = new Button(group, SWT.CHECK);
		fValidForIFS.setText(Messages.useraction_dialog_IFS);
		fValidForIFS.addListener(SWT.Selection, e -> {
			if (((Button) e.widget).getSelection() == false) {
				fValidForAll.setSelection(false);
			}
		});

		Label lblCommand = new Label(controls, SWT.NONE);
		lblCommand.setText(Messages.ui_useraction_dialog_form_cmd);
		// Top-aligned so the label lines up with the first line of the multi-line command viewer.
		lblCommand.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

		commandViewer = buildViewer(controls);
		// The only control with vertical grab, so extra dialog height goes to the command text.
		commandViewer.getTextWidget().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// F4 is handled on key release: the active connection service is looked up through the
		// OSGi bundle context, and the last-used connection and the current command text go to
		// Prompter.
		commandViewer.getTextWidget().addListener(SWT.KeyUp, event -> {
			if (event.keyCode == SWT.F4) {
				// open prompt dialog
				BundleContext context = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
				ServiceReference<IActiveConnectionService> reference = context.getServiceReference(IActiveConnectionService.class);
				IActiveConnectionService service = context.getService(reference);
				context.ungetService(reference);
				
				String prompt = Prompter.prompt(service.getLastUsedActiveConnection(), commandViewer.getTextWidget().getText());
				// A null result leaves the command text unchanged.
				if (prompt != null) {
					commandViewer.getTextWidget().setText(prompt);
				}
			}
		});
		
		// Shows the standard content-proposal icon at the top left of the command field, with the
		// Ctrl+Space and F4 hint as its description.
		ControlDecoration controlDecoration = new ControlDecoration(commandViewer.getTextWidget(), SWT.TOP | SWT.LEFT);
		controlDecoration.setDescriptionText(Messages.UserActionDialog_ctrlspace_f4);
		Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage();
		controlDecoration.setImage(image);
		controlDecoration.show();

		return controls;
	}

	/**
	 * Build a viewer with content assist for the variables.
	 */
	private SourceViewer buildViewer(Composite parent) {
		// No vertical ruler is passed, so the viewer has no line-number or annotation column.
		final SourceViewer viewer = new SourceViewer(parent, null, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		viewer.getTextWidget().setFont(JFaceResources.getTextFont());

		SourceViewerConfiguration configuration = new SourceViewerConfiguration() {
			@Override
			public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
				ContentAssistant ca = new ContentAssistant();
				ca.setContentAssistProcessor(new VariableProcessor(), IDocument.DEFAULT_CONTENT_TYPE);

				// The popup created here shows each proposal's getAdditionalProposalInfo, which is
				// the variable's description.
				ca.setInformationControlCreator(new IInformationControlCreator() {
					@Override
					public IInformationControl createInformationControl(Shell parent) {
						return new DefaultInformationControl(parent);
					}
				});

				ca.setProposalSelectorForeground(Colors.instance().get(Colors.ColorDefinition.DefaultFont));
				ca.setProposalSelectorBackground(Colors.instance().get(Colors.ColorDefinition.DefaultBackground));
				return ca;
			}
		};

		viewer.configure(configuration);
		viewer.appendVerifyKeyListener(new VerifyKeyListener() {
			@Override
			public void verifyKey(VerifyEvent event) {
				// stateMask must equal exactly CONTROL, so Ctrl+Shift+Space does not trigger. doit
				// is set to false even when assist cannot run, so the space is never inserted.
				if (event.stateMask == SWT.CONTROL && event.character == ' ') {
					if (viewer.canDoOperation(SourceViewer.CONTENTASSIST_PROPOSALS)) {
						viewer.doOperation(SourceViewer.CONTENTASSIST_PROPOSALS);
					}
					event.doit = false;
				}
			}
		});
		return viewer;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	protected void okPressed() {
		// On failure isValid has already shown the error; the dialog stays open and the UserAction
		// is untouched.
		if (isValid()) {
			applyValues();
			super.okPressed();
		}
	}

	private void applyValues() {
		// The name is stored as typed, with no trimming; isValid only rejects names that are all
		// blank.
		userAction.setName(txtName.getText());
		userAction.setDescription(txtDescription.getText());
		userAction.setBatch(checkBatch.getSelection());
		userAction.setPrompt(fPrompt.getSelection());
		userAction.setValidForAll(fValidForAll.getSelection());
		userAction.setValidForLibrary(fValidForLibraries.getSelection());
		userAction.setValidForObject(fValidForObjects.getSelection());
		userAction.setValidForMember(fValidForMembers.getSelection());
		userAction.setValidForIFS(fValidForIFS.getSelection());
		// Read from the document, which holds the same text as the widget checked in isValid.
		userAction.setCommand(commandViewer.getDocument().get());
	}
	
	private boolean isValid() {
		// Checks run in order: name, command, then uniqueness. The first failure sets the message
		// and stops the rest.
		if (StringUtils.isBlank(txtName.getText())) {
			setErrorMessage(Messages.ui_useraction_dialog_error_name);
			return false;
		}
		
		if (StringUtils.isBlank(commandViewer.getTextWidget().getText())) {
			setErrorMessage(Messages.ui_useraction_dialog_error_cmd);
			return false;
		}

		// If we're in edit mode, there is no need to check for the relevant name
		if (!editMode) {
			// Otherwise lets check if the name is unique
			for (UserAction availableUserAction : availableUserActions) {
				// Exact, case-sensitive comparison: "Build" and "build" count as different names.
				if (txtName.getText().equals(availableUserAction.getName())) {
					setErrorMessage(Messages.ui_useraction_dialog_error_exist);
					return false;
				}
			}
		}

		// Clears any message left by an earlier failed attempt.
		setErrorMessage(null);
		return true;
	}

	/**
	 * Custom source processor to give hints about variables to use.
	 */
	class VariableProcessor implements IContentAssistProcessor {

		/**
		 * Fixed list, built once in the constructor. It offers ${ifspath} but not ${path},
		 * although buildCommand expands both.
		 */
		private List<ICompletionProposal> availableProposals = new ArrayList<>();

		public VariableProcessor() {
			availableProposals.add(new RemoteExplorerVariableProposal("${connection}", Messages.ui_useraction_dialog_ca_conn)); //$NON-NLS-1$
			availableProposals.add(new RemoteExplorerVariableProposal("${library}", Messages.ui_useraction_dialog_ca_library)); //$NON-NLS-1$
			availableProposals.add(new RemoteExplorerVariableProposal("${object}", Messages.ui_useraction_dialog_ca_object)); //$NON-NLS-1$
			availableProposals.add(new RemoteExplorerVariableProposal("${member}", Messages.ui_useraction_dialog_ca_member)); //$NON-NLS-1$
			availableProposals.add(new RemoteExplorerVariableProposal("${ifspath}", Messages.ui_useraction_dialog_ca_path)); //$NON-NLS-1$
			availableProposals.add(new RemoteExplorerVariableProposal("${type}", Messages.ui_useraction_dialog_ca_type)); //$NON-NLS-1$
			availableProposals.add(new RemoteExplorerVariableProposal("${attribute}", Messages.ui_useraction_dialog_ca_attr)); //$NON-NLS-1$
			availableProposals.add(new RemoteExplorerVariableProposal("${user}", Messages.ui_useraction_dialog_ca_user)); //$NON-NLS-1$
			availableProposals.add(new RemoteExplorerVariableProposal("${streamfile}", Messages.ui_useraction_dialog_ca_stmf)); //$NON-NLS-1$
			availableProposals.add(new RemoteExplorerVariableProposal("${basename}", Messages.ui_useraction_dialog_ca_basename)); //$NON-NLS-1$
		}

		@Override
		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
			// Returns every proposal whatever the offset or any typed prefix; the list is never
			// filtered.
			return availableProposals.toArray(new ICompletionProposal[availableProposals.size()]);
		}

		@Override
		public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
			// No context information is provided.
			return null;
		}

		@Override
		public char[] getCompletionProposalAutoActivationCharacters() {
			// No auto-activation characters, so the list opens only through the explicit
			// Ctrl+Space trigger.
			return null;
		}

		@Override
		public char[] getContextInformationAutoActivationCharacters() {
			return null;
		}

		@Override
		public String getErrorMessage() {
			return null;
		}

		@Override
		public IContextInformationValidator getContextInformationValidator() {
			return null;
		}
	}

	/**
	 * Custom rendering of source proposal for better UX.
	 */
	class RemoteExplorerVariableProposal implements ICompletionProposal, ICompletionProposalExtension {

		private String value;
		private String description;
		/**
		 * Set by the three-argument apply and read by getSelection to place the caret.
		 */
		private int offset;

		public RemoteExplorerVariableProposal(String value, String description) {
			super();
			this.value = value;
			this.description = description;
		}

		/**
		 * Because the class implements ICompletionProposalExtension, JFace calls the
		 * three-argument apply below, which does the insertion.
		 */
		@Override
		public void apply(IDocument document) {

		}

		@Override
		public Point getSelection(IDocument document) {
			// Puts the caret right after the inserted text with nothing selected. Inserting
			// "${user}" (7 chars) at offset 5 gives a caret at 12.
			return new Point(offset + value.length(), 0);
		}

		@Override
		public String getAdditionalProposalInfo() {
			return description;
		}

		@Override
		public String getDisplayString() {
			return value;
		}

		@Override
		public Image getImage() {
			return null;
		}

		@Override
		public IContextInformation getContextInformation() {
			return null;
		}

		@Override
		public void apply(IDocument document, char trigger, int offset) {
			try {
				// Inserts at the caret and replaces nothing, so existing text around it is kept.
				document.replace(offset, 0, value);
				this.offset = offset;
			} catch (BadLocationException e) {
			}

		}

		@Override
		public boolean isValidFor(IDocument document, int offset) {
			// Always true, so the open list does not shrink or close as the user types.
			return true;
		}

		@Override
		public char[] getTriggerCharacters() {
			return null;
		}

		@Override
		public int getContextInformationPosition() {
			// -1 because the proposal carries no context information.
			return -1;
		}
	}
}
