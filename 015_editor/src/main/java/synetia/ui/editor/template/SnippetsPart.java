/*
 * Shows the stored templates whose context is "Snippets" in a tree grouped by category, or a
 * placeholder label when there are none, switching between the two through a stack layout.
 * postConstruct builds both controls, wires the listeners and then fills the view; the
 * templates-persisted event repeats that fill so the view follows later edits. Tree selections are
 * published to the selection service, which is where the insert handler's injected selection comes
 * from, and the registered context menu changes with whether a template is selected. A
 * double-click runs the insert-snippet command whenever its handler can execute. The inner content
 * provider turns the input list into category nodes with their templates each time the input
 * changes.
 */
package synetia.ui.editor.template;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.i18n.Messages;
import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeColumnViewerLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.event.Event;

public class SnippetsPart {
	
	/**
	 * Source of the full template list, read again on every refresh.
	 */
	@Inject
	private ITemplateService templateService;
	
	@Inject
	private ECommandService commandService;
	
	@Inject
	private EHandlerService handlerService;
	
	private IResourcePool imagePool;
	/**
	 * noSnippetsLabel and viewer are the two children of parentComposite; mainLayout.topControl
	 * decides which one is visible.
	 */
	private Composite noSnippetsLabel;
	private TreeViewer viewer;
	private StackLayout mainLayout;
	private Composite parentComposite;
	private EMenuService menuService;

	@Inject
	public SnippetsPart() {
		super();
	}
	
	@PostConstruct
	public void postConstruct(Composite parent, IResourcePool imagePool, 
			EMenuService menuService, final ESelectionService selectionService) 
	{
		this.imagePool = imagePool;
		this.menuService = menuService;
		
		parentComposite = parent;
		
		// The stack layout shows only its topControl, and a change to it takes effect only after
		// parent.layout(), which showComponents calls.
		mainLayout = new StackLayout();
		parent.setLayout(mainLayout);
		
		noSnippetsLabel = buildNoSnippetsLabel(parent);
		viewer = buildViewer(parent);
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The selection is published before the menu check, empty ones included, so the
				// handler's injected selection always follows the tree.
				selectionService.setSelection(event.getSelection());
				// An empty selection leaves whichever context menu was registered last.
				if (!event.getSelection().isEmpty() && event.getSelection() instanceof ITreeSelection) {
					ITreeSelection selection = (ITreeSelection)event.getSelection();
					Object element = selection.getFirstElement();
					if (element == null) {
						registerNoContextMenu();
					} else if (element instanceof Template) {
						registerContextMenu();
					} else {
						registerNoContextMenu();
					}
				}
			}
		});
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				String commandId = "synetia.ui.editor.command.insertsnippet";
				// Created without parameters; when no editable editor is visible the handler
				// cannot execute and the double-click does nothing.
				ParameterizedCommand command = commandService.createCommand(commandId, null);
				
				// execute the handler if possible
				if (handlerService.canExecute(command)) {
					handlerService.executeHandler(command);
				}
			}
		});
		
		showComponents();
	}

	private void registerContextMenu() {
		menuService.registerContextMenu(viewer.getControl(), 
				"synetia.ui.editor.popupmenu.snippets");
	}
	
	private void registerNoContextMenu() {
		menuService.registerContextMenu(viewer.getControl(), 
				"synetia.ui.editor.popupmenu.snippets.none");
	}
	
	/**
	 * Builds the placeholder as a form containing one label; it is the topControl whenever no
	 * snippet exists.
	 */
	private Composite buildNoSnippetsLabel(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		RowLayout layout = new RowLayout();
		form.getBody().setLayout(layout);
		toolkit.createLabel(form.getBody(), Messages.editor_template_snippets_nosnippets);
		
		return form;
	}

	private TreeViewer buildViewer(Composite parent) {
		TreeViewer viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		// A plain ViewerSorter orders categories and templates by their label text.
		viewer.setSorter(new ViewerSorter());
		viewer.setLabelProvider(new TreeColumnViewerLabelProvider(new TreeLabelProvider()));
		viewer.setContentProvider(new ContentProvider());
		return viewer;
	}
	
	/**
	 * The tree is shown only when the list is non-null, non-empty and contains at least one
	 * "Snippets" template. setInput calls the content provider's inputChanged, which rebuilds
	 * categories and the map before expandAll opens every category.
	 */
	private void showComponents() {
		List<Template> templates = templateService.get();
		
		if (templates != null && !templates.isEmpty() && hasSnippets(templates)) {
			viewer.setInput(templates);
			mainLayout.topControl = viewer.getControl();
			parentComposite.layout();
			viewer.expandAll();
		} else {
			mainLayout.topControl = noSnippetsLabel;
			parentComposite.layout();
		}
	}
	
	private boolean hasSnippets(List<Template> templates) {
		for (Template template : templates) {
			// The context must equal "Snippets" exactly, case included; the first match ends the
			// loop.
			if (template.getContext().equals("Snippets")) {
				return true;
			}
		}
		
		return false;
	}
	
	@Inject @Optional 
	public void notifiedTemplatesPersisted(
			@UIEventTopic("synetia/ui/editor/template/persisted")final Event event) {
		showComponents();
	}
	
	/**
	 * Categories are plain Strings and templates are Template objects, so the type alone picks the
	 * icon, and the text is each element's toString.
	 */
	class TreeLabelProvider extends LabelProvider {

		@Override
		public String getText(Object obj) {
			return obj.toString();
		}
		
		@Override
		public Image getImage(Object obj) {
			if (obj instanceof Template) {
				return imagePool.getImageUnchecked("IMAGE_TEMPLATE");
			} else if (obj instanceof String) {
				return imagePool.getImageUnchecked("IMAGE_CATEGORY");
			}
			
			return null;
		}
		
	}

	/**
	 * categories holds each non-blank category once, in first-seen order; templateMap maps a
	 * category to its "Snippets" templates; templates keeps the current input list.
	 */
	class ContentProvider implements ITreeContentProvider {

		private final Object[] NO_ELEMENTS = new Object[0];

		private List<String>    categories  = new ArrayList<String>();
		private List<Template>  templates   = new LinkedList<Template>();
		private Map<String, List<Template>> templateMap = new HashMap<String, List<Template>>();
		
		@Override
		public Object[] getChildren(Object parentElement) {
			// The root is recognised by identity with the viewer's input, and its children are the
			// category strings.
			if (parentElement == viewer.getInput()) {
				return categories.toArray(new String[categories.size()]); 
			} else if (parentElement instanceof String) {
				// A category taken from a template in another context has no map entry, so it
				// shows up as a node with no children.
				List<Template> templates = templateMap.get(parentElement.toString());
				if (templates == null) {
					return NO_ELEMENTS;
				}
				return templates.toArray(new Template[templates.size()]);
			}
			
			return NO_ELEMENTS;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full child array only to test whether it is empty.
			if (getChildren(element).length > 0) {
				return true;
			}
			
			return false;
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}
		
		@Override
		public void dispose() {
			
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// A null input clears all three collections so no stale nodes remain.
			if (newInput == null) {
				categories.clear();
				templates.clear();
				templateMap.clear();
			} else {
				// The input must be a List of Template; the list itself is kept, not copied.
				templates = (List<Template>)newInput;
				
				buildCategories(templates);
				buildTemplateMap(templates);
			}
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}
		
		/**
		 * For categories "RPG", "CL", "RPG" and " " the result is ["RPG", "CL"], since repeats and
		 * blank values are skipped.
		 */
		private void buildCategories(List<Template> templates) {
			categories.clear();
			
			for (Template t : templates) {
				if (StringUtils.isNotBlank(t.getCategory())) {
					if (!categories.contains(t.getCategory())) {
						categories.add(t.getCategory());
					}
				}
			}
		}
		
		/**
		 * Groups only "Snippets" templates by category: two RPG snippets a, b and a CL snippet c
		 * give {RPG: [a, b], CL: [c]}.
		 */
		private void buildTemplateMap(List<Template> templates) {
			templateMap.clear();
			
			for (Template t : templates) {
				if (t.getContext().equals("Snippets")) {
					List<Template> tlist = templateMap.get(t.getCategory());
					if (tlist == null) {
						tlist = new ArrayList<>();
						templateMap.put(t.getCategory(), tlist);
					}
					tlist.add(t);
				}
			}
		}
		
	}

}
