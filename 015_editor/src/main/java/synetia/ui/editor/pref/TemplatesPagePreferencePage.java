/*
 * Shows the editor templates in a sortable table, with buttons to add, edit, remove, import and
 * export them and a read-only preview of the first selected template's code. The templates field
 * is the single list the table shows and the buttons change. The read field keeps the service's
 * list as last read, so takeOverNewTemplates can merge templates the service got since then. That
 * merge runs before each save and in preShow. All column headers share one sorter, whose criteria
 * and direction they change in place.
 */
package synetia.ui.editor.pref;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;
import synetia.ui.editor.template.TemplateDialog;
import synetia.ui.editor.template.TemplateViewerComparator;
import synetia.ui.pref.api.PreferencePage;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The Template page to manipulate {@link ITemplateService#get()} templates.
 */

class TemplatesPagePreferencePage extends PreferencePage {
	
	private ITemplateService templateService;
	private TemplatesPreferenceNode node;
	private Button remove;
	private Button edit;
	private Button export;
	private Text preview;
	private TableViewer viewer;
	/**
	 * The list the table rows come from, because the content provider reads this field rather than
	 * its input; add, remove and import change it, and save persists it.
	 */
	private List<Template> templates;
	/** the service's templates as this page last read them */
	private List<Template> read;
	/**
	 * One comparator shared by all four column header adapters, which change its criteria and
	 * direction in place before refreshing the viewer.
	 */
	private TemplateViewerComparator sorter;
	
	/**
	 * Initialize a new template page ui.
	 * 
	 * @param parent The form parent
	 * @param node The Preference node for this page.
	 * @param templateService The actual templates service
	 */
	public TemplatesPagePreferencePage(final Composite parent, final TemplatesPreferenceNode node, final ITemplateService templateService) {
		super(parent, SWT.NONE);
		this.node = node;
		this.templateService = templateService;
		this.sorter = new TemplateViewerComparator();
		// Starts on criteria 1, the value the Name column's adapter uses, with direction false; a
		// first click on Name therefore toggles the direction to true.
		this.sorter.setCriteria(1);
		this.sorter.setSortDirection(false);
		// The page edits its own copy: add, remove and import change it, and save hands it to the
		// service with what the service got meanwhile (a synchronization) taken over.
		this.templates = templateService.get();
		this.read = templateService.get();
		this.setLayout(new FillLayout());
		init(this);
	}
	
	/**
	 * Internal initializator of all ui components. Layout definition and event listenings enabled.
	 * 
	 * @param parent The parent composite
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
		// initialize all elements
		Label description = toolkit.createLabel(form.getBody(), this.node.getDescription(), SWT.WRAP);
		FormData layoutData = new FormData();
		// The title label goes 15 pixels below the description, which has no layout data and so
		// keeps the form body's default top-left place.
		layoutData.top = new FormAttachment(description, 15);
		layoutData.left = new FormAttachment(0);
		Label l1 = toolkit.createLabel(form.getBody(), Messages.editor_pref_template_title + ":");
		l1.setLayoutData(layoutData);
		// add button
		layoutData = new FormData();
		layoutData.top = new FormAttachment(l1, 15);
		layoutData.right = new FormAttachment(100);
		// Only the add button gets a fixed width; each button below attaches its left edge to the
		// one above and its right edge to the body, so the whole column shares this width.
		layoutData.width = 90;
		Button add = toolkit.createButton(form.getBody(), Messages.common_add, SWT.PUSH);
		add.setLayoutData(layoutData);
		add.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				Template t = new Template();
				TemplateDialog dialog = new TemplateDialog(getShell(), t);
				dialog.setBlockOnOpen(true);
				// The new template joins the list only when the dialog closes with OK; cancelling
				// discards it.
				if(dialog.open() == Window.OK) {
					templates.add(t);
					viewer.refresh();
				}
			}
		});
		// edit button
		layoutData = new FormData();
		layoutData.top = new FormAttachment(add, 5);
		layoutData.left = new FormAttachment(add, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);
		this.edit = toolkit.createButton(form.getBody(), Messages.common_edit, SWT.PUSH);
		this.edit.setLayoutData(layoutData);
		this.edit.setEnabled(false);
		this.edit.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Edit is enabled only while the selection is non-empty, so a first element
				// exists; with several rows selected only the first is edited.
				Template t = (Template)((IStructuredSelection)viewer.getSelection()).getFirstElement();
				TemplateDialog dialog = new TemplateDialog(getShell(), t);
				dialog.setBlockOnOpen(true);
				if(dialog.open() == Window.OK) {
					// After OK the row and the preview are redrawn from the same template object,
					// so whatever the dialog set on it shows without rebuilding the list.
					viewer.refresh();
					preview.setText(t.getCode());
				}
			}
		});
		// remove button
		layoutData = new FormData();
		layoutData.top = new FormAttachment(this.edit, 5);
		layoutData.left = new FormAttachment(this.edit, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);
		this.remove = toolkit.createButton(form.getBody(), Messages.common_remove, SWT.PUSH);
		this.remove.setLayoutData(layoutData);
		this.remove.setEnabled(false);
		this.remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
				if (selection != null && !selection.isEmpty()) {
					List<Template> selectedTemplates = selection.toList();
					// removeAll drops every element equal to a selected one, so a further template
					// equal to a selected one goes too.
					templates.removeAll(selectedTemplates);
					viewer.refresh();
					// Cleared because the template it showed may have just been removed.
					preview.setText("");
				}
			}
		});
		layoutData = new FormData();
		layoutData.top = new FormAttachment(this.remove, 5);
		layoutData.left = new FormAttachment(this.remove, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);
		Button importing = toolkit.createButton(form.getBody(), Messages.common_import, SWT.PUSH);
		importing.setLayoutData(layoutData);
		importing.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setText(Messages.editor_pref_template_select);
				dialog.setFilterExtensions(new String[] { "*.xml" });
				// open returns null when the user cancels the dialog, and then nothing happens.
				String path = dialog.open();
				if(path != null) {
					File f = new File(path);
					// A missing or unreadable file gets an error notice instead of a read attempt.
					if(f.exists() && f.canRead()) {
						try {
							List<Template> loadedTemplates = templateService.deserialize(new FileReader(f));
							// Removing an equal template before adding makes an imported one
							// replace the page's one instead of duplicating it, e.g. importing A
							// and B into [A', C], where A equals A', gives [C, A, B].
							for(Template t : loadedTemplates){
								templates.remove(t);
								templates.add(t);
							}
							viewer.refresh();
							Notifier.info(
									Messages.editor_pref_template_import_title, 
									Messages.editor_pref_template_import_success);
						}
						catch(FileNotFoundException fnfe) {
							// do nothing
						}
						catch(Exception ex) {
							// Any other failure while reading or deserializing is reported with
							// the exception message appended to the error text.
							Notifier.error(
									Messages.editor_pref_template_import_title, 
									Messages.editor_pref_template_import_error + ex.getMessage());
						}
					}
					else {
						Notifier.error(
								Messages.editor_pref_template_import_title, 
								Messages.editor_pref_template_import_notexist);
					}
				}
			}
		});
		layoutData = new FormData();
		layoutData.top = new FormAttachment(importing, 5);
		layoutData.left = new FormAttachment(importing, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);
		this.export = toolkit.createButton(form.getBody(), Messages.common_export, SWT.PUSH);
		this.export.setLayoutData(layoutData);
		this.export.setEnabled(false);
		this.export.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the selected templates are exported, not the whole list.
				IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
				if (selection != null && !selection.isEmpty()) {
					List<Template> selectedTemplates = selection.toList();
					FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
					dialog.setText(Messages.editor_pref_template_select);
					dialog.setFilterExtensions(new String[] { "*.xml" });
					String path = dialog.open();
					if(path != null) {
						File f = new File(path);
						// An existing file is deleted and created anew, so the export replaces its
						// whole content.
						if(f.exists())
							f.delete(); // deletes if exists the previous version.
						try {
							f.createNewFile();
							// try-with-resources closes the writer before the success notice; an
							// IOException from creating, writing or closing the file goes to the
							// catch below.
							try (FileWriter writer = new FileWriter(f)) {
								templateService.serialize(selectedTemplates, writer);
							}
							Notifier.info(
									Messages.editor_pref_template_export_title, 
									Messages.editor_pref_template_export_success);
						}
						catch(IOException ioe) {
							Notifier.error(
									Messages.editor_pref_template_export_title, 
									Messages.editor_pref_template_export_error + ioe.getMessage());
						}
					}
				}
			}
		});
		// table with templates
		layoutData = new FormData();
		// The table lines its top up with the add button, reaches down to half the body height and
		// ends 10 pixels left of the button column.
		layoutData.top = new FormAttachment(add, 0, SWT.TOP);
		layoutData.bottom = new FormAttachment(50);
		layoutData.left = new FormAttachment(l1, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(add, -10, SWT.LEFT);
		this.viewer = buildTableViewer(form.getBody());
		this.viewer.getControl().setLayoutData(layoutData);
		this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection disables the three buttons that need one and clears the
				// preview; add and import stay enabled.
				if(event.getSelection().isEmpty()) {
					edit.setEnabled(false);
					remove.setEnabled(false);
					export.setEnabled(false);
					preview.setText("");
				}
				else {
					edit.setEnabled(true);
					remove.setEnabled(true);
					export.setEnabled(true);
					// With several rows selected, the preview shows the first one.
					Template t = (Template)((IStructuredSelection)viewer.getSelection()).getFirstElement();
					preview.setText(t.getCode());
				}				
			}
		});
		// preview
		layoutData = new FormData();
		// The preview label sits 25 pixels below the table, and the text below it fills the rest
		// of the body.
		layoutData.top = new FormAttachment(this.viewer.getControl(), 25);
		layoutData.left = new FormAttachment(0);
		Label l2 = toolkit.createLabel(form.getBody(), "Preview:");
		l2.setLayoutData(layoutData);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(l2, 15);
		layoutData.left = new FormAttachment(0);
		layoutData.right = new FormAttachment(100);
		layoutData.bottom = new FormAttachment(100);
		// Read-only and scrollable in both directions; it shows the code with the text font set
		// below.
		preview = toolkit.createText(form.getBody(), null, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		preview.setLayoutData(layoutData);
		preview.setFont(JFaceResources.getTextFont());
		// The input is set only after every widget exists, because the viewer's listeners use the
		// preview and button fields; the content provider only checks that the input is a List.
		this.viewer.setInput(this.templates);
		toolkit.paintBordersFor(form.getBody());
	}
	
	/**
	 * Builds the table viewer that lists the templates.
	 * 
	 * @param parent Container for the viewer
	 * @return Build a new TableViewer instance for this composite.
	 */
	private TableViewer buildTableViewer(Composite parent) {
		// SWT.MULTI lets several rows be selected, which remove and export then act on together.
		TableViewer viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		modifyTable(viewer);
		return viewer;
	}
	/**
	 * Builds the columns and sets the label providers for the template viewer.
	 * 
	 * @param viewer Required object to load all columns.
	 */
	private void modifyTable(TableViewer viewer) {
		Table table = viewer.getTable();
		TableColumn col1 = new TableColumn(table, SWT.LEFT);
		col1.setText("Name");
		col1.setWidth(200);
		// Name, Context, Category and Description get criteria 1 to 4 in this order, while the
		// label provider addresses the same columns by index 0 to 3.
		col1.addSelectionListener(new ColumnSelectionAdapter(viewer, 1));
		TableColumn col2 = new TableColumn(table, SWT.LEFT);
		col2.setText("Context");
		col2.setWidth(100);
		col2.addSelectionListener(new ColumnSelectionAdapter(viewer, 2));
		TableColumn col3 = new TableColumn(table, SWT.LEFT);
		col3.setText("Category");
		col3.setWidth(100);
		col3.addSelectionListener(new ColumnSelectionAdapter(viewer, 3));
		TableColumn col4 = new TableColumn(table, SWT.LEFT);
		col4.setText("Description");
		col4.setWidth(200);
		col4.addSelectionListener(new ColumnSelectionAdapter(viewer, 4));
		// set the table as displayable on a table format
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// the viewer comparator will sort the viewer.
		viewer.setComparator(sorter); 
	}
	
	/**
	 * This page never has errors.
	 * 
	 * @return true always.
	 */
	@Override
	public boolean isValid() {
		return true;
	}
	
	/**
	 * Persists all templates of this page through the template service.
	 * 
	 * @param preferences not used by this page.
	 */
	@Override
	public void save(IEclipsePreferences preferences) {
		try {
			// Merging first puts templates the service got since the last read into the list that
			// is persisted.
			takeOverNewTemplates();
			templateService.persist(this.templates);
			// Re-reading resets the baseline, so the next take-over counts only templates the
			// service gets after this save.
			this.read = templateService.get();
		}
		catch(Exception e) {
			// A failure is reported as a notice, and read then keeps its old value.
			Notifier.error(
					Messages.common_save_pref, 
					Messages.editor_pref_template_save_error + e.getMessage());
		}
	}
	
	/**
	 * Provides the page's templates as the table contents.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		@Override public void inputChanged(Viewer v, Object oldInput, Object newInput) { /* do nothing*/ }
		@Override public void dispose() { /* do nothing*/ }
	
		@Override public Object[] getElements(Object parent) {
			// The rows always come from the templates field, so changes to that list show on
			// refresh even without a new input.
			if(parent instanceof List<?>)
				return templates.toArray(new Template[templates.size()]);
			return new Object[0];
		}
	}
	/**
	 * Provides the column texts of a template row.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public String getColumnText(Object obj, int index) {
			String text = null;
			switch(index) {
			case 0:
				text = ((Template)obj).getName();
				break;
			case 1:
				text = ((Template)obj).getContext();
				break;
			case 2:
				text = ((Template)obj).getCategory();
				break;
			case 3:
				text = ((Template)obj).getDescription();
				break;
			}
			// Null fields, and indexes outside 0 to 3, give an empty cell instead of null.
			return text == null ? "" : text;
		}
		@Override public Image getColumnImage(Object obj, int index) { return null; }
	}
	
	/**
	 * When click on the header of table it'll act sorting the table contents.
	 */
	class ColumnSelectionAdapter extends SelectionAdapter {
		private final TableViewer viewer;
		private final int sortCriteria;
		
		/**
		 * Initialize a new viewer with a sortCriteria.
		 * 
		 * @param viewer Initial viewer to obtain.
		 * @param sortCriteria Sort criteria to apply if this column is selected.
		 */
		public ColumnSelectionAdapter(TableViewer viewer, int sortCriteria) {
			this.viewer = viewer;
			this.sortCriteria = sortCriteria;
		}
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The check only confirms the viewer has a template comparator; the changes go to the
			// page's shared sorter.
			if (this.viewer.getComparator() instanceof TemplateViewerComparator) {
				// Clicking the sorted column again toggles the direction, while another column
				// switches the criteria and resets the direction to false; e.g. from criteria 1
				// and false, clicking Name gives 1 and true, then clicking Context gives 2 and
				// false.
				if (sorter.getCriteria() == this.sortCriteria)	
					sorter.setCriteria(this.sortCriteria).setSortDirection(!sorter.getSortDirection());
				else 
					sorter.setCriteria(this.sortCriteria).setSortDirection(false);
				this.viewer.refresh();
			}
		}
	}
	
	/**
	 * Takes over the templates the service got since this page read it (e.g. by a synchronization):
	 * each replaces an equal one of the page.
	 */
	private void takeOverNewTemplates() {
		List<Template> current = this.templateService.get();
		for (Template t : current) {
			// A template counts as new when no object in read is the same instance; equals is not
			// used here, so an equal template held as a different object still counts as new.
			if (this.read.stream().noneMatch(r -> r == t)) {
				// remove uses equals, so the service's template replaces an equal one in the
				// page's list, and one with no equal is simply appended.
				this.templates.remove(t);
				this.templates.add(t);
			}
		}
		// Moving the baseline makes each new template be taken over only once.
		this.read = current;
	}

	/**
	 * Merges templates the service got since the last read, such as by a synchronization, then
	 * resets the input and redraws the table.
	 */
	public void preShow() {
		takeOverNewTemplates();
		viewer.setInput(this.templates);
		// refresh(true) also updates the labels of rows that stay, not only the set of rows.
		viewer.refresh(true);
		// Forces the table's pending repaints to run at once.
		viewer.getTable().update();
	}
}
