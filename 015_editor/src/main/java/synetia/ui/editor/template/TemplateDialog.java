/*
 * Edits a Template object in place through a resizable title-area dialog with fields for name,
 * context, category, description and code, where the code editor offers template variables through
 * content assist. createDialogArea picks new or edit wording by whether the template already has a
 * name, builds the controls and then fills them, so buildControls must run before
 * initializeControls. Choosing the "Snippets" context enables the category combo and any other
 * choice disables it, and a disabled category is saved as null. On OK the fields are checked, and
 * values are written back and the dialog closed only when all checks pass.
 */
package synetia.ui.editor.template;

import java.util.ArrayList;
import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.editor.Template;
import synetia.ui.themes.Colors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TemplateDialog extends TitleAreaDialog {

	/**
	 * Fixed items for the two read-only combos; "Snippets" is the context value the listener below
	 * and the snippets view both match on.
	 */
	private static final String[] CONTEXTS     = new String[] { "CL", "ILEDocs", "RPG", "Snippets", "Other" };
	private static final String[] CATEGORIES    = new String[] { "CL", "RPG", "Other" };
	
	/**
	 * Changed in place by applyValues; a null name marks a template being created.
	 */
	private Template  template;
	private Combo     comboCategory;
	private Combo     comboContext;
	private Text      txtName;
	private Text      txtDescription;
	private SourceViewer txtTemplate;
	
	public TemplateDialog(Shell shell, Template template) {
		super(shell);

		this.template = template;
	}
	
	@Override
    protected Point getInitialSize() {
        // Opening size of 500 by 500 pixels; isResizable lets the user change it.
        return new Point(500, 500);
    }
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		// A null name means a new template; the edit message has the existing name formatted into
		// it.
		if (template.getName() == null) {
			setTitle(Messages.editor_template_dialog_new_title);
			setMessage(Messages.editor_template_dialog_new_desc);
			parent.getShell().setText(Messages.editor_template_dialog_new_title);
		} else {
			setTitle(Messages.editor_template_dialog_edit_title);
			setMessage(String.format(Messages.editor_template_dialog_edit_desc, 
					template.getName()));
			parent.getShell().setText(Messages.editor_template_dialog_edit_title);
		}
		
		// Loaded from a classpath resource each time the dialog area is created.
		setTitleImage(new Image(getShell().getDisplay(), 
				this.getClass().getResourceAsStream("/icons/template-wizard.png")));
		
		Composite p = (Composite)super.createDialogArea(parent);
	    Composite controls = buildControls(p);

	    initializeControls();
	    
	    return controls;
	}
	
	private void initializeControls() {
		// The document must be set before the fields are filled so getDocument() below is not
		// null; a new template starts with an empty one.
		txtTemplate.setDocument(new Document());
		
		if (template.getName() != null) {
			txtName.setText(template.getName());
			txtDescription.setText(template.getDescription());
			txtTemplate.getDocument().set(template.getCode());
			
			if (template.getContext() != null) {
				comboContext.select(comboContext.indexOf(template.getContext()));
			}
			
			// A stored category enables the combo whatever the stored context is, so applyValues
			// then saves that category.
			if (template.getCategory() != null) {
				comboCategory.setEnabled(true);
				comboCategory.select(comboCategory.indexOf(template.getCategory()));
			}
		}
	}

	private Composite buildControls(Composite parent) {
		parent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		Composite controls = new Composite(parent, SWT.NONE);
		controls.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		// Each label sits 25 pixels under the previous one, and each input is left-aligned with
		// txtName and vertically centred on its label.
		FormLayout parentLayout = new FormLayout();
		parentLayout.marginHeight = 15;
		parentLayout.marginWidth = 15;
		controls.setLayout(parentLayout);
		
		FormData formData;
		
		// Name 
		formData = new FormData();
		
		Label lblName = new Label(controls, SWT.NONE);
		lblName.setText(Messages.editor_template_dialog_form_name);
		lblName.setLayoutData(formData);
		
		formData = new FormData();
		// Places txtName 125 pixels right of its label's left edge, a label column every later
		// input reuses by attaching to txtName.
		formData.left   = new FormAttachment(lblName, 125, SWT.LEFT);
		formData.bottom = new FormAttachment(lblName, 0, SWT.CENTER);
		// 100 means 100 percent of the parent's width, stretching the field to the right margin.
		formData.right  = new FormAttachment(100);
		
		txtName = new Text(controls, SWT.BORDER);
		txtName.setLayoutData(formData);
		
		// Context
		formData = new FormData();
		formData.top    = new FormAttachment(lblName, 25);
		
		Label lblContext = new Label(controls, SWT.NONE);
		lblContext.setLayoutData(formData);
		lblContext.setText(Messages.editor_template_dialog_form_context);
		
		formData = new FormData();
		formData.left   = new FormAttachment(txtName, 0, SWT.LEFT);
		formData.bottom = new FormAttachment(lblContext, 0, SWT.CENTER);
		comboContext = new Combo(controls, SWT.READ_ONLY);
		comboContext.setItems(CONTEXTS);
		comboContext.setLayoutData(formData);
		
		comboContext.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The combo is read-only, so getText returns one of the CONTEXTS entries.
				if (comboContext.getText().equals("Snippets")) {
					comboCategory.setEnabled(true);
				} else {
					comboCategory.setEnabled(false);
				}
			}
		});
		
		// Category
		formData = new FormData();
		formData.top = new FormAttachment(lblContext, 25);
		
		Label lblCategory = new Label(controls, SWT.NONE);
		lblCategory.setText(Messages.editor_template_dialog_form_category);
		lblCategory.setLayoutData(formData);

		formData = new FormData();
		formData.left   = new FormAttachment(txtName, 0, SWT.LEFT);
		formData.bottom = new FormAttachment(lblCategory, 0, SWT.CENTER);
		comboCategory = new Combo(controls, SWT.READ_ONLY);
		comboCategory.setItems(CATEGORIES);
		// Starts disabled; the context listener or initializeControls can enable it.
		comboCategory.setEnabled(false);
		comboCategory.setLayoutData(formData);
		
		// Description
		formData = new FormData();
		formData.top = new FormAttachment(lblCategory, 25);
		
		Label lblDescription = new Label(controls, SWT.NONE);
		lblDescription.setText(Messages.editor_template_dialog_form_desc);
		lblDescription.setLayoutData(formData);
		
		formData = new FormData();
		formData.left = new FormAttachment(txtName, 0, SWT.LEFT);
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(lblDescription, 0, SWT.CENTER);
		
		txtDescription = new Text(controls, SWT.BORDER);
		txtDescription.setLayoutData(formData);
		
		// Template
		formData = new FormData();
		formData.top = new FormAttachment(lblDescription, 25);
		
		Label lblTemplate = new Label(controls, SWT.NONE);
		lblTemplate.setText(Messages.editor_template_dialog_form_template);
		lblTemplate.setLayoutData(formData);
		
		formData = new FormData();
		// Top aligned with the label and bottom at 100 percent, so the editor fills the remaining
		// height.
		formData.top    = new FormAttachment(lblTemplate, 0, SWT.TOP);
		formData.left   = new FormAttachment(txtName, 0, SWT.LEFT);
		formData.right  = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100);
		
		txtTemplate = buildViewer(controls);
		// The layout data goes on the text widget, the control the SourceViewer adds to controls.
		txtTemplate.getTextWidget().setLayoutData(formData);
		
		return controls;
	}
	
	private SourceViewer buildViewer(Composite parent) {
		// The null ruler gives a plain viewer without line numbers or annotations.
		final SourceViewer viewer = new SourceViewer(parent, null, 
				SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		
	    viewer.getTextWidget().setFont(JFaceResources.getTextFont());
	    
	    SourceViewerConfiguration configuration = new SourceViewerConfiguration() {
	    	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
	            ContentAssistant ca = new ContentAssistant();
	            // Registered for the default content type, the type of all text in a Document
	            // created without a partitioner.
	            ca.setContentAssistProcessor(new TemplateVariableProcessor(),
	            	IDocument.DEFAULT_CONTENT_TYPE);
	            ca.setInformationControlCreator(new IInformationControlCreator() {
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
	    
	    //now we set a verify key listener to execute the autocomplete
	    viewer.appendVerifyKeyListener(new VerifyKeyListener() { 
	        public void verifyKey(VerifyEvent event) {
	        	// StateMask 262144 is the CTRL key
	            if (event.stateMask == SWT.CTRL && event.character == ' ') {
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
    protected void okPressed() {
        // On failure isValid has set an error message, the dialog stays open and the template is
        // left unchanged.
        if(isValid()) {
            applyValues();
            super.okPressed();
        }
    }
	
	private void applyValues() {
		template.setName(txtName.getText());
		template.setDescription(txtDescription.getText());
		template.setContext(comboContext.getText());
		// With context "RPG" the combo is disabled and the category is saved as null, whatever the
		// combo shows.
		template.setCategory(!comboCategory.isEnabled() ? null : comboCategory.getText());
		template.setCode(txtTemplate.getDocument().get());
	}
	
	/**
	 * Checks name, code and context in that order and reports only the first failure; blank means
	 * empty or whitespace only.
	 */
	private boolean isValid() {
		if (StringUtils.isBlank(txtName.getText())) {
			setErrorMessage(Messages.editor_template_dialog_error_noname);
			return false;
		}
		
		if (StringUtils.isBlank(txtTemplate.getTextWidget().getText())) {
			setErrorMessage(Messages.editor_template_dialog_error_notext);
			return false;
		}
		
		if (StringUtils.isBlank(comboContext.getText())) {
			setErrorMessage(Messages.editor_template_dialog_error_noctx);
			return false;
		}
		
        return true;
    }
	
	@Override
	protected boolean isResizable() {
	    return true;
	}
	
	/**
	 * Offers the same five variable proposals, built once per processor, and returns null from
	 * every other method, so there is no auto-activation and no context information.
	 */
	class TemplateVariableProcessor implements IContentAssistProcessor {
		
		private List<ICompletionProposal> availableProposals = new ArrayList<ICompletionProposal>();
		
		public TemplateVariableProcessor() {
			availableProposals.add(new TemplateVariableProposal(
					"${cursor}", Messages.editor_template_dialog_proposal_cursor));
			availableProposals.add(new TemplateVariableProposal(
					"${line_selection}", Messages.editor_template_dialog_proposal_line));
			availableProposals.add(new TemplateVariableProposal(
					"${word_selection}", Messages.editor_template_dialog_proposal_word));
			availableProposals.add(new TemplateVariableProposal(
					"${date}", Messages.editor_template_dialog_proposal_date));
			availableProposals.add(new TemplateVariableProposal(
					"${user}", Messages.editor_template_dialog_proposal_user));
		}
		
        public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        	
        	//the same proposals are offered regardless of the cursor position
        	return availableProposals.toArray(
        			new ICompletionProposal[availableProposals.size()]);
        }

        public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
            return null;
        }

        public char[] getCompletionProposalAutoActivationCharacters() {
            return null;
        }

        public char[] getContextInformationAutoActivationCharacters() {
            return null;
        }

        public String getErrorMessage() {
            return null;
        }

        public IContextInformationValidator getContextInformationValidator() {
            return null;
        }

	}
}
