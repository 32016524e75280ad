/*
 * Shows the registry's content types in a list sorted by name and, for the selected type, its
 * mappings in a second list with add, edit and remove buttons. Each button changes the selected
 * ContentType's mapping collection in place and then calls updateMappingsList. updateMappingsList
 * copies and sorts those mappings into mappingListInput, the input of the second viewer, and sets
 * the button states. save writes the mappings of every content type in the registry, joined into
 * one string, under the "contenttypes" preference node keyed by type id.
 */
package synetia.ui.editor.pref;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.ContentType;
import synetia.i18n.Messages;
import synetia.services.api.IContentTypeRegistry;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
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
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.Preferences;

class ContentTypesPreferencePage extends PreferencePage {
	
	private IContentTypeRegistry registry;
	
	private PreferenceNode node;
	
	private ListViewer mappingList;
	
	private ListViewer ctList;
	
	private Button add;
	
	private Button edit;
	
	private Button remove;
	
	/**
	 * Input of mappingList; it is cleared and refilled rather than replaced, so the viewer only
	 * needs refresh.
	 */
	private List<String> mappingListInput = new LinkedList<String>();
	
	/**
	 * Type selected in ctList, whose mappings the button handlers change; null when nothing is
	 * selected.
	 */
	private ContentType currentContentType;
	
	public ContentTypesPreferencePage(Composite parent, PreferenceNode node, IContentTypeRegistry registry) {
		super(parent, SWT.NONE);
		this.node = node;
		this.registry = registry;
		setLayout(new FillLayout());
		init(this);
	}
	
	private void init(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 25;
		form.getBody().setLayout(layout);
		form.setText(Messages.editor_pref_contypes_name);
		Label description = toolkit.createLabel(form.getBody(), node.getDescription(), SWT.WRAP);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(description, 15);
		layoutData.left = new FormAttachment(0);
		
		Label l1 = toolkit.createLabel(form.getBody(), Messages.editor_pref_contypes_form_ct);
		l1.setLayoutData(layoutData);
		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(l1, 15);
		// The content type list runs from below l1 down to 60% of the form height, leaving the
		// rest to the mapping list.
		layoutData.bottom = new FormAttachment(60);
		layoutData.left = new FormAttachment(l1, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);

		ctList = new ListViewer(form.getBody(), SWT.V_SCROLL|SWT.SINGLE);
		ctList.getControl().setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		ctList.getControl().setLayoutData(layoutData);
		ctList.setContentProvider(new ArrayContentProvider());
		ctList.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if(element instanceof ContentType) {
					return ((ContentType)element).getName();
				} else {
					return super.getText(element);
				}
			}			
		});
		// Sorts a copy so the registry's own list keeps its order; String.compareTo is
		// case-sensitive, so "Zeta" sorts before "alpha".
		List<ContentType> contentTypes = new LinkedList<ContentType>(registry.list());
		Collections.sort(contentTypes,new Comparator<ContentType>() {
			public int compare(ContentType ct1, ContentType ct2) {
				return ct1.getName().compareTo(ct2.getName());
			}});
		ctList.setInput(contentTypes);
		ctList.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if(event.getSelection()!=null && !event.getSelection().isEmpty()) {
					currentContentType = (ContentType)((IStructuredSelection)event.getSelection()).getFirstElement();					
				} else {
					currentContentType = null;
				}
				updateMappingsList();
			}
		});
		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(ctList.getControl(), 15);
		layoutData.left = new FormAttachment(l1, 0, SWT.LEFT);
		
		Label l2 = toolkit.createLabel(form.getBody(), Messages.editor_pref_contypes_form_ctass);
		l2.setLayoutData(layoutData);
		
		// button group
		layoutData = new FormData();
		layoutData.top = new FormAttachment(l2, 15);
		layoutData.right = new FormAttachment(100);
		// The buttons stack in a right-hand column 80 pixels wide; edit and remove align with the
		// left edge of add and stretch to the right edge.
		layoutData.width = 80;
		add = toolkit.createButton(form.getBody(), Messages.common_add, SWT.PUSH);
		add.setLayoutData(layoutData);
		// Stays disabled until updateMappingsList sees a content type selected.
		add.setEnabled(false);
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				InputDialog dialog = new InputDialog(add.getShell(), 
						Messages.editor_pref_contypes_add,
					Messages.editor_pref_contypes_add_msg, "", null );
				if(dialog.open()==Window.OK) {
					// The entry is trimmed, and a value already present is not added twice; an
					// all-blank entry becomes the empty string and is added once.
					String mapping= dialog.getValue().trim();
					if(!currentContentType.getMappings().contains(mapping)) {
						currentContentType.getMappings().add(mapping);
						updateMappingsList();
					}
				}
			}
		});
		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(add, 5);
		layoutData.left = new FormAttachment(add, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);
		edit = toolkit.createButton(form.getBody(), Messages.common_edit, SWT.PUSH);
		edit.setLayoutData(layoutData);
		edit.setEnabled(false);
		edit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Does nothing unless a mapping is selected.
				if(mappingList.getSelection()==null || mappingList.getSelection().isEmpty()) {
					return;
				}
				Object selectedMapping = ((IStructuredSelection)mappingList.getSelection()).getFirstElement();
				if(selectedMapping==null) {
					return;
				}
				InputDialog dialog = new InputDialog(add.getShell(),
					Messages.editor_pref_contypes_edit, 
					Messages.editor_pref_contypes_edit_msg,
					selectedMapping.toString(),
					null
				);
				if(dialog.open()==Window.OK) {
					// The old value is removed before the trimmed new one is added, so with
					// mappings A and B, changing B to A leaves only A.
					currentContentType.getMappings().remove(selectedMapping);
					String editedMapping = dialog.getValue().trim();
					if(!currentContentType.getMappings().contains(editedMapping)) {
						currentContentType.getMappings().add(editedMapping);							
					}
					updateMappingsList();
				}
			}
		});
		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(edit, 5);
		layoutData.left = new FormAttachment(edit, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);
		remove = toolkit.createButton(form.getBody(), Messages.common_remove, SWT.PUSH);
		remove.setLayoutData(layoutData);		
		remove.setEnabled(false);
		remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Needs both a content type and a mapping to be selected.
				if(ctList.getSelection()==null || ctList.getSelection().isEmpty() || mappingList.getSelection()==null || mappingList.getSelection().isEmpty()) {
					return;
				}
				Object mapping = ((IStructuredSelection)mappingList.getSelection()).getFirstElement();
				currentContentType.getMappings().remove(mapping);
				updateMappingsList();
			}
		});
		
		layoutData = new FormData();
		// The mapping list's top aligns with the add button, and its right edge sits 10 pixels
		// left of the button column.
		layoutData.top = new FormAttachment(add, 0, SWT.TOP);
		layoutData.bottom = new FormAttachment(100);
		layoutData.left = new FormAttachment(l1, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(add, -10, SWT.LEFT);
		
		
		mappingList = new ListViewer(form.getBody(), SWT.V_SCROLL|SWT.SINGLE);
		mappingList.setLabelProvider(new LabelProvider());
		mappingList.setContentProvider(new ArrayContentProvider());
		mappingList.getControl().setLayoutData(layoutData);
		mappingList.getControl().setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		// Bound once; later changes to mappingListInput appear after refresh.
		mappingList.setInput(mappingListInput);
		
		toolkit.paintBordersFor(form.getBody());
	}

	public void save(IEclipsePreferences preferences) {
		// Writes one key per content type id, including types with no mappings, which store an
		// empty joined string.
		Preferences node = preferences.node("contenttypes"); //$NON-NLS-1$
		for(ContentType contentType : registry.list()) {
			node.put(contentType.getId(), serializeMappings(contentType));
		}		
	}
	
	private void updateMappingsList() {
		// Reads the viewer's selection, so the list follows what ctList shows.
		ISelection selection = ctList.getSelection(); 
		if(selection!=null && !selection.isEmpty()) {
			Object element = ((IStructuredSelection)selection).getFirstElement();
			ContentType type = (ContentType)element;
			mappingListInput.clear();
			mappingListInput.addAll(type.getMappings());
			// Sorts only the display copy; the type's own collection keeps its order.
			Collections.sort(mappingListInput);
		} else {
			mappingListInput.clear();
		}
		// All three buttons follow whether a content type is selected, not whether a mapping is.
		add.setEnabled(!selection.isEmpty());
		edit.setEnabled(!selection.isEmpty());
		remove.setEnabled(!selection.isEmpty());
		mappingList.refresh();
	}
	
	private String serializeMappings(ContentType contentType) {
		// Example: mappings x and y give x";"y, with the quote-semicolon-quote separator only
		// between items; order follows the iteration of getMappings, not the sorted display.
		return StringUtils.join(contentType.getMappings(), "\";\"");
	}

	public boolean isValid() {
		// Performs no checks, so the page is always accepted.
		return true;
	}

}
