package synetia.ui.pref;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.i18n.Messages;
import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.IPreferencesService;
import synetia.ui.pref.api.PreferencePage;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The preference dialog is a TitleAreaDialog which use to set and save the settings of the Workplace model.
 * In the top there is a static area with the title and the short description. In the center there is a
 * two area. In the left area there is a tree wiew to navigation to exit setting nodes. The right side has a stacklayout
 * to set diffent preference pages. In the bottom there are 3 buttons. The restore defaults button restores the
 * settings of the current page and the cancel and the ok buttons accept or reject the changes.
 */

public class PreferenceDialog extends TitleAreaDialog {

	/** Button key for the "Restore Defaults" button. */
	private static final int RESTORE_DEFAULTS = 100;

	/** The preference service holds the defined preference of the exit node. */
	private IPreferencesService preferenceService;

	/** The Composite which is used to show the preference pages of the nodes. */
	private Composite contentArea;

	/** The Eclipse preference store where the settings are saved. */
	private IEclipsePreferences eclipsePreferences;

	/** To avoid recreation the pages they are putted in a map after the first build. */
	private Map<String, PreferencePage> preferencePages = new HashMap<String, PreferencePage>();

	/** The current preference page which is show right now on the screen. */
	private PreferencePage fCurrentPage;

	/** The style engine which is used to style the preference dialog. */
	private IStylingEngine stylingEngine;

	/**
	 * The constructor of the preference dialog.
	 * 
	 * @param shell
	 *            The shell of the preference dialog.
	 * @param preferenceService
	 *            The preference service.
	 * @param eclipsePreferences
	 *            The Eclipse preference store.
	 * @param stylingEngine
	 *            The style engine for styling the preference dialog.
	 */
	public PreferenceDialog(Shell shell, IPreferencesService preferenceService, IEclipsePreferences eclipsePreferences,
			IStylingEngine stylingEngine) {
		super(shell);
		this.preferenceService = preferenceService;
		this.eclipsePreferences = eclipsePreferences;
		this.stylingEngine = stylingEngine;
		// Adds resizing to the default style, so the 700 by 600 size set in configureShell is only
		// the starting size.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Default the size of the preference dialog shell.
	 * 
	 * @param newShell
	 *            The shell of the dialog.
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Set after the superclass call so this fixed starting size of 700 by 600 pixels wins over
		// any size it set.
		newShell.setSize(700, 600);
	}

	/**
	 * Builds the static part of the dialog.
	 */
	@Override
	public void create() {
		// The superclass must run first, because it builds the title area that setTitle and
		// setMessage write into.
		super.create();
		setTitle(Messages.pref_dialog_title);
		setMessage(Messages.pref_dialog_desc);
	}

	/**
	 * Create the dialog area where the tree view and the pages are present.
	 * 
	 * @param parent
	 *            The parent composite where the dialog area is created.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// The CSS id lets the styling engine target this composite from a stylesheet.
		stylingEngine.setId(composite, "synetia-preference-dialog");
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		SashForm sashForm = new SashForm(composite, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sashForm.setSashWidth(2);
		createTreeAreaContents(sashForm);
		contentArea = createPageContainer(sashForm);
		// Needs both sash children to exist already. The tree gets 3/11 of the width (about 27%)
		// and the page area 8/11.
		sashForm.setWeights(new int[] { 3, 8 });
		// Copies the page area's background to the parent so the margins around the sash match it.
		parent.setBackground(contentArea.getBackground());
		return sashForm;
	}

	/**
	 * Creates a tree view which contain all the preference nodes.
	 * 
	 * @param parent
	 *            The parent composite of the tree.
	 */
	private TreeViewer createTreeAreaContents(Composite parent) {
		TreeViewer treeViewer = createTreeViewer(parent);
		// The service itself is the tree input; the content provider recognises it by identity and
		// answers with the top-level nodes.
		treeViewer.setInput(preferenceService);
		return treeViewer;
	}

	/**
	 * Create a tree view which is used to select the desired preference page.
	 */
	protected TreeViewer createTreeViewer(Composite parent) {
		TreeViewer viewer = new TreeViewer(parent, SWT.BORDER);

		addListeners(viewer);

		viewer.setLabelProvider(new PreferenceLabelProvider());
		viewer.setContentProvider(new PreferenceContentProvider());

		return viewer;
	}

	/**
	 * Add listener to the selected node in the tree to show the associated page.
	 * 
	 * @param viewer
	 *            The TreeViewer which contains the nodes.
	 */
	protected void addListeners(TreeViewer viewer) {

		// Post-selection events arrive once the selection settles, so holding an arrow key does
		// not build every page it passes.
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

			private String currentPageId;

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				final IPreferenceNode selection = getSingleSelection(event.getSelection());
				if (selection != null && selection instanceof IPreferenceNode) {
					// Shows a busy cursor while the page is shown, since building a page on its
					// first visit creates all its widgets.
					BusyIndicator.showWhile(PreferenceDialog.this.getShell().getDisplay(), new Runnable() {
						@Override
						public void run() {
							showPreferencePage(selection);
						}

						private void showPreferencePage(IPreferenceNode selection) {
							if (!selection.getId().equals(currentPageId)) {
								// If the node preference page has been already visited, push it on top of the stack.
								if (preferencePages.containsKey(selection.getId())) {
									// A cached page is still a child of the content area, so
									// unsaved edits survive switching to another node and back.
									fCurrentPage = preferencePages.get(selection.getId());
									((StackLayout) contentArea.getLayout()).topControl = fCurrentPage;
									enableRestoreButton();

								} else {
									// Creates the preference page and push it on top of the stack.
									selection.setPreferenceStore(eclipsePreferences);
									// The store is handed to the node before buildPage so the page
									// can read the current stored values.
									fCurrentPage = selection.buildPage(contentArea);
									((StackLayout) contentArea.getLayout()).topControl = fCurrentPage;
									// Cached by node id. Only pages in this map are validated and
									// saved on OK, so nodes never opened are never written.
									preferencePages.put(selection.getId(), fCurrentPage);
									enableRestoreButton();

								}
								((PreferencePage) ((StackLayout) contentArea.getLayout()).topControl).preShow();
								fCurrentPage.setSize();
								// Relayout is required for the StackLayout to show the new top
								// control.
								contentArea.layout();
							}
						}

						private void enableRestoreButton() {
							// Disabled first so the button always reflects canRestore of the page
							// now shown.
							getButton(RESTORE_DEFAULTS).setEnabled(false);
							if (fCurrentPage.canRestore()) {
								getButton(RESTORE_DEFAULTS).setEnabled(true);
							}
						}
					});
				}
			}

		});
	}

	/**
	 * Returns the first selected element if it is a preference node.
	 * 
	 * @param selection
	 *            The selection of the tree.
	 * @return The selected preference node or null.
	 */
	private IPreferenceNode getSingleSelection(ISelection selection) {
		// A non-empty selection is cast to IStructuredSelection, which is what a TreeViewer
		// delivers.
		if (!selection.isEmpty()) {
			IStructuredSelection structured = (IStructuredSelection) selection;
			if (structured.getFirstElement() instanceof IPreferenceNode) {
				return (IPreferenceNode) structured.getFirstElement();
			}
		}
		return null;
	}

	/**
	 * Creates the container of the pages. The container is an StackLayout which contains the preference pages of the
	 * selected nodes. The selected page is always on top of the stack.
	 * 
	 * @param parent
	 *            The parent Composite of the container stack.
	 *
	 */
	protected Composite createPageContainer(Composite parent) {
		Composite outer = new Composite(parent, SWT.BORDER);

		GridData outerData = new GridData(GridData.FILL_BOTH);
		outerData.horizontalIndent = 7;
		outer.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
		outer.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		// Create the scrolled composite to contain the stack.
		ScrolledComposite scrolled = new ScrolledComposite(outer, SWT.H_SCROLL | SWT.V_SCROLL);
		// When a field gets focus, the scrolled area moves so that the field is visible.
		scrolled.setShowFocusedControl(true);
		scrolled.setExpandHorizontal(true);
		// With both expand flags set, the stack is stretched to fill the visible area.
		scrolled.setExpandVertical(true);

		GridData scrolledData = new GridData(GridData.FILL_BOTH);
		scrolled.setLayoutData(scrolledData);

		// Create the stack.
		Composite contentArea = new Composite(scrolled, SWT.NONE);
		// The StackLayout shows only its top control; pages already built stay alive but hidden.
		contentArea.setLayout(new StackLayout());
		scrolled.setContent(contentArea);
		parent.setBackground(scrolled.getBackground());

		return contentArea;
	}

	@Override
	protected Control createButtonBar(Composite pParent) {
		Control bar = super.createButtonBar(pParent);

		// Setting the background color of the button bar to the background color of the parent composite
		// Initially it's the color of button bar control itself.
		bar.setBackground(pParent.getBackground());

		return bar;
	}

	/**
	 * Creates the buttons of the preference dialog. These buttons are the restore, accept and the reject of the
	 * preference dialog.
	 * 
	 * @param pParent
	 *            The parent composite of the dialog buttons.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite pParent) {
		// Created before the superclass adds OK and Cancel, so it comes first in the bar. Passing
		// true makes it the default button. Id 100 is clear of the standard dialog button ids.
		createButton(pParent, RESTORE_DEFAULTS, "Restore Defaults", true);

		super.createButtonsForButtonBar(pParent);
	}

	protected Layout getPageLayout() {
		return new GridLayout();
	}

	/**
	 * Registers a preference node for showing the name of the selected node in the related label.
	 */
	class PreferenceLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof IPreferenceNode) {
				return ((IPreferenceNode) element).getName();
			}
			// Any element that is not a node is shown by its toString.
			return element.toString();
		}

	}

	/**
	 * Sets the preference node as content provider of the TreeViewer.
	 */
	class PreferenceContentProvider implements IStructuredContentProvider, ITreeContentProvider {
		private final Object[] NO_OBJECTS = new Object[0];

		/**
		 * The content provider class is responsible for providing objects to the view. It can wrap existing objects in
		 * adapters or simply return objects as-is. These objects may be sensitive to the current input of the view, or
		 * ignore it and always show the same content (like Task List, for example).
		 */
		public PreferenceContentProvider() {
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			// Identity check: only the tree input itself yields the top level.
			if (parentElement == preferenceService) {
				return getTopLevelNodes();
			}
			if (parentElement instanceof IPreferenceNode) {
				return getChildNodesByParentId(((IPreferenceNode) parentElement).getId());
			}
			return NO_OBJECTS;
		}

		@Override
		public Object getParent(Object element) {
			// No parent lookup is supported; this always returns null.
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Each call scans every node of the service, so cost grows with the node count.
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		/**
		 * Children are the nodes whose parent id equals the given id. Unlike the top level, they
		 * are sorted by name only. The list is created on the first match, and no match returns
		 * the shared empty array.
		 */
		private Object[] getChildNodesByParentId(String parentId) {
			List<IPreferenceNode> nodes = null;
			for (IPreferenceNode node : preferenceService.getPreferenceNodes()) {
				if (parentId.equals(node.getParentId())) {
					if (nodes == null) {
						nodes = new LinkedList<IPreferenceNode>();
					}
					nodes.add(node);
				}
			}
			if (nodes == null) {
				return NO_OBJECTS;
			} else {
				Collections.sort(nodes, new Comparator<IPreferenceNode>() {
					@Override
					public int compare(IPreferenceNode n1, IPreferenceNode n2) {
						return n1.getName().compareTo(n2.getName());
					}
				});
				return nodes.toArray(new IPreferenceNode[nodes.size()]);
			}
		}

		private Object[] getTopLevelNodes() {
			List<IPreferenceNode> nodes = new LinkedList<IPreferenceNode>();

			for (IPreferenceNode node : preferenceService.getPreferenceNodes()) {
				// Only nodes with a null parent id are top level. Such nodes never match in
				// getChildNodesByParentId.
				if (node.getParentId() == null) {
					nodes.add(node);
				}
			}

			Collections.sort(nodes, new Comparator<IPreferenceNode>() {
				@Override
				public int compare(IPreferenceNode n1, IPreferenceNode n2) {
					// Sorted by order first, then by name. For example, orders 2 and 1 put the
					// order 1 node first, and equal orders fall back to a case-sensitive name
					// compare.
					int result = Integer.valueOf(n1.getOrder()).compareTo(Integer.valueOf(n2.getOrder()));
					return result == 0 ? n1.getName().compareTo(n2.getName()) : result;
				}
			});

			return nodes.toArray(new IPreferenceNode[nodes.size()]);
		}
	}

	/**
	 * This function is used to handle the restore button. If any button is pressed apart from the restore button then
	 * the super class method will be called.
	 * 
	 * @param pButtonId
	 *            The id of the button which is pressed.
	 */
	@Override
	protected void buttonPressed(final int pButtonId) {
		// Restores only the page now shown; other visited pages keep their edits.
		if (pButtonId == RESTORE_DEFAULTS) {

			// Restore the defaults.
			if (fCurrentPage != null) {
				fCurrentPage.restore();
			}
		} else {

			// Call the super class method if any other button is pressed.
			super.buttonPressed(pButtonId);
		}
	}

	/**
	 * This function is called if the ok button of the preference dialog is pressed. The function verify the entered
	 * properties over the preference pages and save them to the Eclipse preferences. If the verification fails the
	 * saving wont be done and the modal dialog stays open. In the end flush the Eclipse preference store and call the
	 * super class ok button method.
	 */
	@Override
	protected void okPressed() {

		// Every visited page is checked before any saving starts. One invalid page keeps the
		// dialog open with nothing written.
		if (isValid()) {
			// Save the changes of the pages to the Eclipse preference store.
			for (PreferencePage page : preferencePages.values()) {
				// Writes go into the in-memory node first and reach the disk only with the flush
				// below.
				page.save(eclipsePreferences);
			}

			// Save the whole preference store to the disk.
			try {
				eclipsePreferences.flush();
			} catch (BackingStoreException e) {
				// super.okPressed is not reached on this path, so the dialog stays open.
				throw new RuntimeException(Messages.pref_dialog_save_error, e);
			}

			super.okPressed();
		} else {
			return;
		}

	}

	/**
	 * Verify over all accessed pages to make sure that they are valid.
	 * 
	 * @return True if all pages are valid else false
	 */
	private boolean isValid() {
		// With no visited pages this returns true, so OK then saves nothing and only flushes.
		for (PreferencePage page : preferencePages.values()) {
			if (!page.isValid()) {
				return false;
			}
		}
		return true;
	}
}
