package synetia.ui.editor.pref;

import java.net.URI;
import java.util.List;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;
import synetia.ui.editor.template.sync.FileTemplateLoader;
import synetia.ui.editor.template.sync.FtpTemplateLoader;
import synetia.ui.editor.template.sync.HttpTemplateLoader;
import synetia.ui.editor.template.sync.HttpsTemplateLoader;
import synetia.ui.pref.api.PreferencePage;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.Preferences;

/**
 * The template synchronization page.
 */
class TemplatesSyncPreferencePage extends PreferencePage {

	private TemplatesSyncPreferenceNode node;
	private ITemplateService templateService;
	private Button syncStartup;
	private Text txtResourceUrl;
	
	/**
	 * Initializes a new instance for this page.
	 * 
	 * @param parent The superior parent of all components. If this composition is desposed all childs must be.
	 * @param node The preference node that represents the menu to show this page
	 * @param templateService The actual service to do all jobs of templates
	 */
	public TemplatesSyncPreferencePage(final Composite parent, final TemplatesSyncPreferenceNode node, final ITemplateService templateService) {
		super(parent, SWT.NONE);
		this.node = node;
		this.templateService = templateService;
		this.setLayout(new FillLayout());
		init(this);
	}
	
	/**
	 * Builds the URL field, sync button and startup check box, then loads their values from the
	 * preference node.
	 */
	private void init(final Composite parent) {
		// initialize form
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 25;
		form.getBody().setLayout(layout);
		form.setText(this.node.getName());
		toolkit.decorateFormHeading(form);
		Label description = toolkit.createLabel(form.getBody(), this.node.getDescription(), SWT.WRAP);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(description, 15);
		layoutData.left = new FormAttachment(0);
		Label l1 = toolkit.createLabel(form.getBody(), Messages.editor_pref_template_sync_url);
		l1.setLayoutData(layoutData);
		// sync button
		layoutData = new FormData();
		// The sync button is aligned to the bottom of the URL label, 2 pixels below it.
		layoutData.bottom = new FormAttachment(l1, 2, SWT.BOTTOM);
		layoutData.right = new FormAttachment(100);
		layoutData.width = 80;
		Button sync = toolkit.createButton(form.getBody(), Messages.editor_pref_template_sync_action, SWT.PUSH);
		sync.setLayoutData(layoutData);
		sync.addSelectionListener(new SelectionAdapter() {
			/**
			 * Loads templates from the entered resource URL.
			 */
			@Override public void widgetSelected(SelectionEvent event) {
				// A blank field does nothing; no notice is shown.
				String path = txtResourceUrl.getText();
				if(StringUtils.isNotBlank(path)) {
					// scheme validation
					try {
						List<Template> loadedTemplates = null;
						URI uri = URI.create(path);
						// A URL with no scheme gives null here, and the call on it throws into the
						// catch below, which reports the error.
						String scheme = uri.getScheme().toLowerCase();
						// The scheme picks the loader; file, http, https and ftp are matched in
						// lower case, so "HTTP" works too.
						if(scheme.equals("file"))
							loadedTemplates = new FileTemplateLoader(templateService).load(uri);
						else if(scheme.equals("http"))
							loadedTemplates = new HttpTemplateLoader(templateService).load(uri);
						else if(scheme.equals("https"))
							loadedTemplates = new HttpsTemplateLoader(templateService).load(uri);
						else if(scheme.equals("ftp"))
							loadedTemplates = new FtpTemplateLoader(templateService).load(uri);
						else
							Notifier.info(
									Messages.editor_pref_template_sync_notify, 
									String.format(Messages.editor_pref_template_sync_nosupported, scheme));
						if(loadedTemplates != null && !loadedTemplates.isEmpty()) {
							// as an import: a loaded template replaces an equal one, the others are added
							List<Template> templates = templateService.get();
							for (Template t : loadedTemplates) {
								templates.remove(t);
								templates.add(t);
							}
							templateService.persist(templates);
							Notifier.info(Messages.editor_pref_template_sync_notify,
									Messages.editor_pref_template_import_success);
						}
					}
					catch(Exception e) {
						// URI.create rejects malformed text with an exception, which is reported
						// here like any loader failure.
						Notifier.error(Messages.editor_pref_template_sync_notify, e.getMessage());
					}
				}
			}
		});
		// enter url
		layoutData = new FormData();
		layoutData.bottom = new FormAttachment(l1, 0, SWT.BOTTOM);
		layoutData.left = new FormAttachment(l1, 20, SWT.RIGHT);
		// The URL field stretches between the label and the sync button, 15 pixels short of the
		// button.
		layoutData.right = new FormAttachment(sync, -15, SWT.LEFT);
		this.txtResourceUrl = toolkit.createText(form.getBody(), null);
		this.txtResourceUrl.setLayoutData(layoutData);
		// startup sync
		layoutData = new FormData();
		layoutData.top = new FormAttachment(l1, 15);
		layoutData.left = new FormAttachment(l1, 0, SWT.LEFT);
		Label l2 = toolkit.createLabel(form.getBody(), Messages.editor_pref_template_sync_startup);
		l2.setLayoutData(layoutData);
		layoutData = new FormData();
		layoutData.bottom = new FormAttachment(l2, 0, SWT.BOTTOM);
		// The check box sits right of its label, which is wider than the URL label.
		layoutData.left = new FormAttachment(l2, 20);
		this.syncStartup = toolkit.createButton(form.getBody(), null, SWT.CHECK);
		this.syncStartup.setLayoutData(layoutData);
		// populate
		this.txtResourceUrl.setText(getPreferenceNode().get("url", ""));
		this.syncStartup.setSelection(getPreferenceNode().getBoolean("syncStartup", false));
		toolkit.paintBordersFor(form.getBody());
	}
	
	/**
	 * The synchronization page has no errors or customized messages for errors.
	 * 
	 * @return Always true.
	 */
	@Override
	public boolean isValid() {
		return true;
	}
	
	/**
	 * Persists all properties for this page in its own preference node.
	 * 
	 * @param preferences not used by this page.
	 */
	@Override
	public void save(IEclipsePreferences preferences) {
		Preferences node = getPreferenceNode();
		// defaultString turns a null text into an empty string so put never gets null.
		node.put("url", StringUtils.defaultString(this.txtResourceUrl.getText()));
		node.putBoolean("syncStartup", syncStartup.getSelection());
	}

	/**
	 * Obtains the Preferences node for this preference page.
	 * 
	 * @return A preference node for this preference page.
	 */
	private Preferences getPreferenceNode() {
		// Both keys live in the child node templates/sync of this node's store, the same one read
		// when the page opens.
		return node.getPreferenceStore().node("templates").node("sync");
	}
}
