/*
 * Wizard page that lists the stored history snapshots of one remote object as a tree of days and
 * times, and previews the selected one. loadRevisions groups the files returned by
 * LocalHistoryPersistenceService by the calendar day of their last-modified time. The content
 * provider and sorter show the newest days and times first. Picking a revision loads its text into
 * a read-only field and marks the page complete; picking a day clears the field. On dispose the
 * preview text is kept, so the wizard can return it once the widgets are gone.
 */
package synetia.ui.editor.history;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import synetia.common.model.IRemoteObject;
import synetia.i18n.Messages;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.nebula.widgets.pgroup.SimpleGroupStrategy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.log.LogService;

public class LocalHistoryWizardPage extends WizardPage {

	private static final String title = Messages.editor_history_title;

	@Inject
	private IResourcePool imagePool;

	@Inject
	private LogService logger;

	@Inject
	private LocalHistoryPersistenceService historyService;

	/**
	 * Drives isPageComplete; it is true only while a revision, not a day, is selected.
	 */
	private boolean complete = false;

	/**
	 * Filled from the preview field in dispose; until then getSelectedSourceCode returns the empty
	 * string.
	 */
	private String text = ""; //$NON-NLS-1$

	private Text code = null;
	private SashForm sashForm = null;

	/**
	 * Also serves as the tree input; the content provider recognises it by identity to return the
	 * day groups.
	 */
	private Collection<RevisionGroup> root;

	private SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$

	private SimpleDateFormat timefmt = new SimpleDateFormat("HH:mm:ss"); //$NON-NLS-1$

	private IRemoteObject remoteObject;

	@Inject
	public LocalHistoryWizardPage(IRemoteObject remoteObject) {
		super(title);
		this.remoteObject = remoteObject;
		setTitle(title);
		setDescription(String.format(Messages.editor_history_desc, remoteObject.getPath()));
	}

	class TreeContentProvider implements ITreeContentProvider {

		private Object[] noElements = new Object[] {};

		@Override
		public Object[] getChildren(Object parentElement) {
			// Identity check against root: only the collection given as tree input yields the day
			// groups, a group yields its revisions, and anything else yields nothing.
			if (parentElement == root)
				return root.toArray(new RevisionGroup[root.size()]);
			else if (parentElement instanceof RevisionGroup) {
				return ((RevisionGroup) parentElement).getRevisions();
			} else if (parentElement instanceof Revision) {
				return noElements;
			}
			return noElements;
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof RevisionGroup) {
				return root;
			} else if (element instanceof Revision) {
				return ((Revision) element).getParent();
			} else
				return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	class TreeSorter extends ViewerComparator {

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			// Reversing the label order lists the newest first, because yyyy-MM-dd and HH:mm:ss
			// labels sort as text in time order. The Today and Yesterday suffixes come after the
			// date, so they do not change the order.
			return e1.toString().compareTo(e2.toString()) * -1;
		}

	}

	@Override
	public void createControl(Composite parent) {

		Composite controls = new Composite(parent, SWT.NONE);
		FillLayout mainLayout = new FillLayout();
		controls.setLayout(mainLayout);

		// Vertical split: the revision tree above and the read-only preview below, in equal shares
		// as set by the weights.
		sashForm = new SashForm(controls, SWT.SMOOTH | SWT.VERTICAL);
		sashForm.setLayout(new FillLayout());

		PGroup group = new PGroup(sashForm, SWT.SMOOTH);
		group.setStrategy(new SimpleGroupStrategy(group));
		group.setToggleRenderer(null);
		group.setLinePosition(SWT.BOTTOM);

		group.setText(Messages.editor_history_revtime);
		group.setImage(imagePool.getImageUnchecked("IMAGE_DATES")); //$NON-NLS-1$
		group.setImagePosition(SWT.LEFT);
		group.setExpanded(Boolean.TRUE);

		group.setLayout(new FillLayout());
		createRevisionTree(group);
		group.pack();

		code = new Text(sashForm, SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		code.setFont(JFaceResources.getTextFont());

		sashForm.setWeights(new int[] { 1, 1 });

		setControl(controls);

	}

	@Override
	public void dispose() {
		// Copies the preview before the widgets are destroyed, so the text outlives the page.
		text = code.getText();
		super.dispose();
	}

	private Collection<RevisionGroup> loadRevisions() {
		// Keys are midnight of each file's local day, from the deprecated Date constructor, so
		// files modified on the same day share one group. The group label comes from the first
		// file seen. The map keeps its keys in ascending order, while the tree's sorter decides
		// the shown order. A folder with no files yields an empty collection.
		TreeMap<Date, RevisionGroup> revMap = new TreeMap<>();
		File[] files = historyService.listHistoryFiles(remoteObject.getConnection(), remoteObject.getPath());
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				Date d = new Date(files[i].lastModified());
				Date key = new Date(d.getYear(), d.getMonth(), d.getDate());
				if (!revMap.containsKey(key)) {
					revMap.put(key, new RevisionGroup(d));
				}
				RevisionGroup rg = revMap.get(key);
				rg.add(files[i]);
			}
		}
		return revMap.values();
	}

	private void createRevisionTree(Composite parent) {

		// Loaded before the viewer is built; setInput passes this same collection, so getChildren
		// matches it by identity.
		root = loadRevisions();

		TreeViewer treeViewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.BORDER);

		treeViewer.setContentProvider(new TreeContentProvider());
		treeViewer.setLabelProvider(new LabelProvider());
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object selection = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (selection instanceof RevisionGroup) {
					code.setText(""); //$NON-NLS-1$
					complete = false;
					// updateButtons makes the container ask isPageComplete again, which enables or
					// disables Finish.
					getWizard().getContainer().updateButtons();
				} else if (selection instanceof Revision) {
					code.setText(loadSource(((Revision) selection).getFile()));
					complete = true;
					getWizard().getContainer().updateButtons();
				}
			}

		});
		treeViewer.setInput(root);
		treeViewer.expandAll();
		treeViewer.setComparator(new TreeSorter());
	}

	class RevisionGroup {
		private String date;
		private Vector<Revision> files = new Vector<>();

		RevisionGroup(Date date) {
			// Today and Yesterday are judged when the group is built, so the label does not change
			// while the page is open.
			if (isToday(date)) {
				this.date = datefmt.format(date) + " (Today)"; //$NON-NLS-1$
			} else if (isYesterday(date)) {
				this.date = datefmt.format(date) + " (Yesterday)"; //$NON-NLS-1$
			} else {
				this.date = datefmt.format(date);
			}
		}

		void add(Revision revision) {
			files.add(revision);
		}

		void add(File file) {
			files.add(new Revision(this, file));
		}

		Revision[] getRevisions() {
			return files.toArray(new Revision[files.size()]);
		}

		@Override
		public String toString() {
			return date;
		}

	}

	class Revision {
		private File file;
		private String time;
		private RevisionGroup parent;

		Revision(RevisionGroup parent, File file) {
			this.parent = parent;
			this.file = file;
			Date d = new Date(file.lastModified());
			this.time = timefmt.format(d);
		}

		RevisionGroup getParent() {
			return parent;
		}

		File getFile() {
			return file;
		}

		@Override
		public String toString() {
			return time;
		}

	}

	private boolean isToday(Date date) {
		Date today = new Date();
		if (date.getYear() == today.getYear() && date.getMonth() == today.getMonth()
				&& date.getDate() == today.getDate())
			return true;
		else
			return false;
	}

	private boolean isYesterday(Date date) {
		Calendar calendar = GregorianCalendar.getInstance();
		// Calendar arithmetic rolls back across month and year ends, which subtracting one from
		// the day field would not do.
		calendar.add(Calendar.DATE, -1);
		Date yesterday = new Date(calendar.getTimeInMillis());
		if (date.getYear() == yesterday.getYear() && date.getMonth() == yesterday.getMonth()
				&& date.getDate() == yesterday.getDate())
			return true;
		else
			return false;
	}

	private String loadSource(File file) {
		try {
			@SuppressWarnings("unchecked")
			List<String> lines = IOUtils.readLines(new FileReader(file));
			// Lines are joined with \n, so the original line endings become \n and a trailing line
			// ending is dropped. On a read failure the preview is empty, but the page is still
			// marked complete.
			String code = StringUtils.join(lines, "\n"); //$NON-NLS-1$
			return code;
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Could not read content of history file " + file.getAbsolutePath(), e); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}

	}

	@Override
	public boolean isPageComplete() {
		return complete;
	}

	public String getSelectedSourceCode() {
		return text;
	}

}
