/*
 * Edits one source member in an e4 part. The constructor fixes the input from the part's persisted
 * state or properties, and createPartControl builds a stack holding the text viewer and a lock
 * page. load locks the member when it is editable and runs a loader that calls back
 * receiveDocument and setSourceCode; save hands the text to a background job. ready stays false
 * until the first document arrives, and a selection asked for earlier waits in pendingSelection
 * until then. Changes, saves, focus and closing go out on the event broker, while injected event
 * topics bring line requests and reconcile results in.
 */
package synetia.ui.editor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.TextAttribute;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.services.api.ILockService;
import synetia.services.api.ITextAttributeService;
import synetia.ui.api.IPrintable;
import synetia.ui.api.IRemoteEditor;
import synetia.ui.editor.debug.Option;
import synetia.ui.themes.Colors;

import com.ibm.as400.access.Record;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.CursorLinePainter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextOperationTargetExtension;
import org.eclipse.jface.text.MarginPainter;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.json.JSONArray;
import org.osgi.service.event.Event;

/**
 * The editor of a source member, and the base of every language editor. It shows the document in
 * a source viewer configured by {@link #createSourceViewerConfiguration()}, loads the member
 * through {@link SourceContentLoader} and saves it with {@link SaveMemberJob}. An editable member is
 * locked while the editor is open; when someone else holds the lock the editor shows that and
 * offers to retry or to open the member read-only.
 * <p>
 * The part carries the input in its persisted state: "synetia.editor.inputUri",
 * "synetia.editor.connection" and "synetia.editor.readonly".
 */
public class RemoteEditor implements IRemoteEditor, IPrintable, IAdaptable, IDocumentReceiver, ISourceCodeReceiver,
		ISourceViewerExtension, IToggleBlockSupport {

	/**
	 * Id of the context menu registered on the text widget.
	 */
	private static final String POPUPMENU_DEFAULT = "synetia.ui.editor.popupmenu.default"; //$NON-NLS-1$
	/**
	 * The node holding every editor preference read through the two preference helpers.
	 */
	private static final String APPLICATION_NODE = "synetia.application"; //$NON-NLS-1$

	@Inject
	protected IEclipseContext context;
	@Inject
	protected EMenuService menuService;
	@Inject
	protected IConnectionManager connectionManager;
	@Inject
	protected IEventBroker eventBroker;
	/**
	 * The part's dirty flag, changed only through setDirty, which moves the call to the UI thread.
	 */
	@Inject
	protected MDirtyable dirtyable;
	@Inject
	@Optional
	protected ESelectionService selectionService;
	@Inject
	@Optional
	protected ILockService lockService;
	@Inject
	@Optional
	protected ITextAttributeService textAttributeService;
	@Inject
	@Optional
	protected FormatLineProvider formatLineProvider;
	/**
	 * May be missing; each preference read then falls back to the default passed in.
	 */
	@Inject
	@Optional
	@Preference(nodePath = APPLICATION_NODE)
	protected IEclipsePreferences applicationPreferences;

	protected Debug logger = Debug.getInstance();
	protected final MPart part;
	protected final IResourcePool imagePool;
	/**
	 * Set in createPartControl and null before that, a case setDirty accepts.
	 */
	protected Display display;

	/**
	 * Fixed in the constructor from the persisted state; incoming events are matched against it.
	 */
	protected String inputUri;
	protected String connectionName;
	protected String memberPath;

	/** Holds {@link #defaultComposite} (the text) and the composite telling that the member is locked. */
	protected StackLayout stackLayout;
	protected Composite defaultComposite;
	protected CursorPositionChangedListener cursorPositionChangedListener;

	private Composite stackComposite;
	private Composite lockComposite;
	private Composite filterArea;
	private Text filterText;
	private List filterList;
	private SourceViewer viewer;
	private FormatLine formatLine;

	private boolean readOnly;
	/**
	 * False until receiveDocument runs; until then save does nothing and highlight requests are
	 * stored.
	 */
	private boolean ready;
	/**
	 * True only while the viewer takes a new document, so the change listener does not mark the
	 * editor dirty for that change.
	 */
	private boolean loading;
	/**
	 * Set once lockMember succeeds, handed to the save job, and cleared after the release in
	 * dispose.
	 */
	private boolean locked;
	/**
	 * Follows the Insert key and is posted on each change.
	 */
	private boolean overwriteMode;
	/**
	 * The records the loader handed over, kept for whoever reads them through the getters.
	 */
	private Record[] sourceCode;
	private int recordLength;
	/**
	 * A selection asked for before the document was there: 0-based line (-1 when the offset is
	 * absolute), offset and length.
	 */
	private int[] pendingSelection;
	/** The last save; closing the editor waits for it before the lock is released. */
	private SaveMemberJob saveJob;
	/** The last reconcile of this input: an outline page built after it starts from it. */
	protected Event reconciled;

	/**
	 * Persisted state wins over the part's properties for the input URI and the read-only flag, so
	 * a restored part keeps what setReadOnly stored.
	 */
	@Inject
	public RemoteEditor(MPart part, IResourcePool imagePool) {
		this.part = part;
		this.imagePool = imagePool;
		Map<String, String> state = part.getPersistedState();
		inputUri = state.containsKey("synetia.editor.inputUri") ? state.get("synetia.editor.inputUri") //$NON-NLS-1$ //$NON-NLS-2$
				: part.getProperties().get("synetia.editor.inputUri"); //$NON-NLS-1$
		connectionName = state.get("synetia.editor.connection"); //$NON-NLS-1$
		// Without a saved connection name, it is taken from the input URI.
		if (connectionName == null && inputUri != null) {
			connectionName = EditorInputUriUtil.getConnectionName(inputUri);
		}
		// memberPath is null when there is no input URI.
		memberPath = inputUri == null ? null : EditorInputUriUtil.getMemberPath(inputUri);
		String sReadOnly = state.containsKey("synetia.editor.readonly") ? state.get("synetia.editor.readonly") //$NON-NLS-1$ //$NON-NLS-2$
				: part.getProperties().get("synetia.editor.readonly"); //$NON-NLS-1$
		// A missing flag parses as false, so the editor is editable by default.
		readOnly = Boolean.parseBoolean(sReadOnly);
	}

	/**
	 * The steps depend on their order. The filter area is created first so it sits above the stack
	 * in the parent's one-column grid. The viewer must exist before setDocument, buildFont, the
	 * cursor listener and registerContextMenu, which all reach it through the field. The lock
	 * composite joins the stack last and is shown only by load.
	 */
	@PostConstruct
	public void createPartControl(Composite parent) {
		display = parent.getDisplay();
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(parent);

		createFilterArea(parent);

		stackComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(stackComposite);
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);

		defaultComposite = new Composite(stackComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(defaultComposite);
		// The text page stays on top until load fails to lock.
		stackLayout.topControl = defaultComposite;

		CompositeRuler ruler = new CompositeRuler();
		// Line numbers are on unless the preference turns them off; their colours come from the
		// theme.
		if (getBooleanPreference("synetia.ui.editor.linenumbers", true)) { //$NON-NLS-1$
			LineNumberRulerColumn lineNumbers = new LineNumberRulerColumn();
			lineNumbers.setBackground(Colors.instance().get(Colors.ColorDefinition.SecondaryContent));
			lineNumbers.setForeground(Colors.instance().get(Colors.ColorDefinition.Comment));
			ruler.addDecorator(0, lineNumbers);
		}
		viewer = new SourceViewer(defaultComposite, ruler, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getControl());
		viewer.configure(createSourceViewerConfiguration());
		// The viewer gets an empty document at once, and no document-set event is posted for it.
		setDocument(new Document(), false);
		// readOnly comes from the constructor here; setReadOnly changes it later.
		viewer.setEditable(!readOnly);

		StyledText text = viewer.getTextWidget();
		// buildFont falls back to the widget's own font when no editor font is stored.
		text.setFont(buildFont(text.getFont()));
		text.setTabs(getIntPreference("synetia.ui.editor.tabwidth", 4)); //$NON-NLS-1$
		text.setBackground(Colors.instance().get(Colors.ColorDefinition.DefaultBackground));
		text.setForeground(Colors.instance().get(Colors.ColorDefinition.DefaultFont));
		if (getBooleanPreference("synetia.ui.editor.highlight", true)) { //$NON-NLS-1$
			CursorLinePainter painter = new CursorLinePainter(viewer);
			painter.setHighlightColor(Colors.instance().get(Colors.ColorDefinition.BackgroundHighlights));
			viewer.addPainter(painter);
		}
		if (getBooleanPreference("synetia.ui.editor.printmargin", true)) { //$NON-NLS-1$
			MarginPainter margin = new MarginPainter(viewer);
			margin.setMarginRulerColumn(getIntPreference("synetia.ui.editor.printmarginvalue", 80)); //$NON-NLS-1$
			margin.setMarginRulerColor(Colors.instance().get(Colors.ColorDefinition.PrintMargin));
			viewer.addPainter(margin);
		}

		// Only subclasses that return true get the format line under the text; it follows the size
		// changes of the composite.
		if (supportFormatLines()) {
			formatLine = new FormatLine(this, defaultComposite);
			formatLine.setFont(text.getFont());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(formatLine);
			defaultComposite.addControlListener(formatLine);
			FormatLineListener listener = createFormatLineListener(this, formatLineProvider, formatLine);
			// A null listener means the format line is shown but never follows the caret.
			if (listener != null) {
				text.addKeyListener(listener);
				text.addMouseListener(listener);
			}
		}

		// The listener takes the viewer, so it must be created after the viewer.
		cursorPositionChangedListener = createCursorPositionChangedListener();
		text.addKeyListener(cursorPositionChangedListener);
		text.addMouseListener(cursorPositionChangedListener);
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.INSERT) {
					// StyledText switches its own overwrite mode on this key; the flag follows it.
					overwriteMode = !overwriteMode;
					eventBroker.post("synetia/ui/editor/overwrite/changed", Boolean.valueOf(overwriteMode)); //$NON-NLS-1$
				} else if (e.character == '\t' && e.stateMask == 0 && !readOnly
						&& getBooleanPreference("synetia.ui.editor.spacesfortabs", true)) { //$NON-NLS-1$
					// A tab typed without modifiers in an editable text becomes spaces when the
					// preference is on, which is the default.
					e.doit = false;
					// Math.max turns a width of 0 or less into 1, so the modulo below never
					// divides by zero.
					int width = Math.max(1, getIntPreference("synetia.ui.editor.tabwidth", 4)); //$NON-NLS-1$
					// column is the caret's distance from its line start, and the spaces fill up
					// to the next multiple of the width: width 4 and column 6 give 6 % 4 = 2, so 4
					// - 2 = 2 spaces are inserted.
					int column = text.getCaretOffset() - text.getOffsetAtLine(text.getLineAtOffset(text.getCaretOffset()));
					text.insert(" ".repeat(width - column % width)); //$NON-NLS-1$
					// The caret moves by the same count, to column 8 in that example.
					text.setCaretOffset(text.getCaretOffset() + width - column % width);
				}
			}
		});
		// StyledText handles the key before the key listeners run; only a verify key listener can stop it.
		text.addVerifyKeyListener(e -> {
			// Cancelling here keeps StyledText from inserting a tab character itself; the spaces
			// come from the key listener above.
			if (e.character == '\t' && (e.stateMask & SWT.MODIFIER_MASK) == 0 && !readOnly
					&& getBooleanPreference("synetia.ui.editor.spacesfortabs", true)) { //$NON-NLS-1$
				e.doit = false;
			}
		});
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Posted with the editor itself as data.
				eventBroker.post("synetia/ui/editor/focus/lost", RemoteEditor.this); //$NON-NLS-1$
			}
		});
		// The viewer's selection becomes the workbench selection when a selection service is
		// present.
		viewer.addSelectionChangedListener(event -> {
			if (selectionService != null) {
				selectionService.setSelection(event.getSelection());
			}
		});

		lockComposite = createLockComposite(stackComposite);

		// Uses getViewer, so it must stay after the viewer is built.
		registerContextMenu();
	}

	/**
	 * The viewer configuration; language editors return their own.
	 */
	protected SourceViewerConfiguration createSourceViewerConfiguration() {
		// Built by injection in the editor's context, so the configuration's injected fields
		// resolve there.
		return ContextInjectionFactory.make(DefaultSourceViewerConfiguration.class, context);
	}

	/**
	 * The partitioner connected to each loaded document, or null for a single partition.
	 */
	protected IDocumentPartitioner createDocumentPartitioner() {
		// With a null partitioner, setDocument connects nothing.
		return null;
	}

	/**
	 * Whether a format line (column ruler) is shown below the text.
	 */
	protected boolean supportFormatLines() {
		return false;
	}

	/**
	 * The listener that keeps the format line in step with the caret.
	 */
	protected FormatLineListener createFormatLineListener(ISourceViewerExtension editorExtension,
			FormatLineProvider formatLineProvider, FormatLine formatLine) {
		// Returning null keeps createPartControl from adding key and mouse listeners for the
		// format line.
		return null;
	}

	protected CursorPositionChangedListener createCursorPositionChangedListener() {
		return new CursorPositionChangedListener(eventBroker, viewer);
	}

	/**
	 * Called by language editors from their post construct method.
	 */
	protected void createTaskListAdapter() {
	}

	protected void registerContextMenu() {
		menuService.registerContextMenu(getViewer().getTextWidget(), POPUPMENU_DEFAULT);
	}

	/**
	 * Locks the member when the editor is editable and loads it. When another job holds the lock
	 * the lock composite is shown instead.
	 */
	@Override
	public void load() {
		IConnection connection = connectionManager.get(connectionName);

		// Locks only when the editor is editable, a lock service exists and no lock is held yet,
		// so a reload after a successful lock does not lock again.
		if (!isReadOnly() && lockService != null && !locked) {
			try {
				lockService.lockMember(connection, memberPath);
				locked = true;
			} catch (Exception e) {
				logger.debug(Option.loading, MessageFormat.format("Member {0} is locked: {1}", memberPath, e.getMessage())); //$NON-NLS-1$
				// A failed lock shows the lock page with its retry and read-only buttons, and
				// nothing is loaded.
				stackLayout.topControl = lockComposite;
				stackComposite.layout();
				return;
			}
		}

		// The loader's inputs go into an extra context that make reads before the editor's
		// context, so these values win over any of the same name there.
		IEclipseContext additionalContext = EclipseContextFactory.create(SourceContentLoader.class.getName());
		additionalContext.set(IConnection.class, connection);
		additionalContext.set("inputUri", inputUri); //$NON-NLS-1$
		additionalContext.set("memberPath", memberPath); //$NON-NLS-1$
		// The editor receives the text and the records through its own receiver interfaces.
		additionalContext.set(IDocumentReceiver.class, this);
		additionalContext.set(ISourceCodeReceiver.class, this);
		additionalContext.set("synetia.editor.readonly", isReadOnly()); //$NON-NLS-1$

		SourceContentLoader loader = ContextInjectionFactory.make(SourceContentLoader.class, context, additionalContext);
		// Back to the text page, which matters when this call is a retry from the lock page.
		stackLayout.topControl = defaultComposite;
		stackComposite.layout();
		// Runs the loader on this thread under a busy cursor.
		BusyIndicator.showWhile(display, loader);
	}

	/**
	 * Saves the member in a job. The editor is clean at once and dirty again when the job fails.
	 */
	@Persist
	public void save(@Named("activeShell") Shell shell) {
		// Nothing is saved before the first document arrives, or when the editor is read-only.
		if (!ready || isReadOnly()) {
			return;
		}
		logger.debug(Option.saving, MessageFormat.format("Saving {0}", getTitle())); //$NON-NLS-1$

		IConnection connection = connectionManager.get(connectionName);
		IEclipseContext saveContext = EclipseContextFactory.create(SaveMemberJob.class.getName());
		saveContext.set(IConnection.class, connection);
		saveContext.set("memberPath", memberPath); //$NON-NLS-1$
		// The text is copied now, so edits made while the job runs are not part of this save.
		saveContext.set("sourceCode", getDocument().get()); //$NON-NLS-1$
		saveContext.set(ISourceCodeReceiver.class, this);
		// Tells the job whether this editor holds the lock.
		saveContext.set("locked", Boolean.valueOf(locked)); //$NON-NLS-1$

		saveJob = ContextInjectionFactory.make(SaveMemberJob.class, context, saveContext);
		saveJob.setRule(new MemberRule(connection.getName(), memberPath));
		// The listener runs on the job's thread when the job ends: a failure dirties the part
		// again, and a success posts the save event.
		saveJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent pEvent) {
				if (!pEvent.getResult().isOK()) {
					setDirty(true);
				} else {
					postFileSaved();
				}
			}
		});
		saveJob.schedule();
		// The part is clean as soon as the job is scheduled.
		setDirty(false);
	}

	/**
	 * Marks the part dirty or clean; may be called from any thread.
	 */
	protected void setDirty(boolean dirty) {
		// Also called from job threads. On the UI thread, before the display exists, or after it
		// is disposed, the flag is set directly; otherwise the change is queued to the UI thread.
		if (display == null || display.isDisposed() || Display.getCurrent() == display) {
			dirtyable.setDirty(dirty);
		} else {
			display.asyncExec(() -> dirtyable.setDirty(dirty));
		}
	}

	/**
	 * Tells the others that the file was saved.
	 */
	protected void postFileSaved() {
		// The event carries the connection and member path, with the input URI as its data.
		eventBroker.post("synetia/ui/editor/save/finished", //$NON-NLS-1$
				Map.of("connection", connectionName, "memberPath", memberPath, IEventBroker.DATA, inputUri)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void receiveDocument(IDocument document) {
		// The document is set and announced first; the editor then becomes ready and clean, the
		// text page is shown and any pending selection is applied.
		setDocument(document, true);
		ready = true;
		// Loading a document always leaves the part clean.
		setDirty(false);
		stackLayout.topControl = defaultComposite;
		stackComposite.layout();
		if (pendingSelection != null) {
			// The pending request is cleared before it is used, so a failing one is not retried on
			// the next document.
			int[] pending = pendingSelection;
			pendingSelection = null;
			try {
				// A line of -1 marks an absolute offset; otherwise the offset counts from the line
				// start, so {9, 4, 3} selects 3 characters from column 4 of the tenth line.
				int lineOffset = pending[0] < 0 ? 0 : document.getLineOffset(pending[0]);
				highlightCodeRange(lineOffset + pending[1], pending[2]);
			} catch (BadLocationException e) {
				logger.error("Could not show line " + (pending[0] + 1) + " of " + memberPath, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Each call adds one more change listener, to the document it is given.
	 */
	private void setDocument(IDocument document, boolean announce) {
		IDocumentPartitioner partitioner = createDocumentPartitioner();
		if (partitioner != null) {
			// The partitioner is connected before the viewer sees the document.
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		document.addDocumentListener(new IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			@Override
			public void documentChanged(DocumentEvent event) {
				// Changes fired while the viewer takes the document do not dirty the editor.
				if (loading) {
					return;
				}
				setDirty(true);
				// Every other change marks the part dirty and posts the change event with the
				// input URI.
				eventBroker.post("synetia/editor/document/changed", //$NON-NLS-1$
						Map.of("inputUri", inputUri, IEventBroker.DATA, event)); //$NON-NLS-1$
			}
		});
		loading = true;
		// The finally block resets the flag even when setDocument throws, so later edits still
		// dirty the part.
		try {
			viewer.setDocument(document);
		} finally {
			loading = false;
		}
		// Only loaded documents are announced; the empty starting document is not.
		if (announce) {
			eventBroker.post("synetia/editor/document/set", Map.of("inputUri", inputUri, IEventBroker.DATA, document)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void setSourceCode(Record[] recordArray, int recordLength) {
		this.sourceCode = recordArray;
		this.recordLength = recordLength;
	}

	@Override
	public Record[] getSourceCode() {
		return sourceCode;
	}

	@Override
	public int getRecordLength() {
		return recordLength;
	}

	@Focus
	public void onFocus() {
		getViewer().getControl().setFocus();
		// The cursor position is sent only while the text, not the lock page, is on top.
		if (stackLayout.topControl == defaultComposite) {
			cursorPositionChangedListener.sendPositionUpdate();
		}
		eventBroker.post("synetia/ui/editor/focus/gained", this); //$NON-NLS-1$
	}

	@PreDestroy
	public void dispose() {
		if (saveJob != null) {
			try {
				saveJob.join(); // a save on close writes, then takes the lock again
			} catch (InterruptedException e) {
				// Restores the interrupt flag and goes on to release the lock.
				Thread.currentThread().interrupt();
			}
		}
		// The lock is released only if this editor took it, and locked is cleared even when the
		// release fails.
		if (locked && lockService != null) {
			try {
				lockService.releaseLock(connectionManager.get(connectionName), memberPath);
			} catch (Exception e) {
				logger.error("Could not release the lock on " + memberPath, e); //$NON-NLS-1$
			}
			locked = false;
		}
		// The closing event is posted in every case, with the input URI as data.
		eventBroker.post("synetia/ui/editor/closed", inputUri); //$NON-NLS-1$
	}

	/**
	 * Selects and reveals the range, or remembers it until the document is loaded.
	 */
	@Override
	public void highlightCodeRange(int iStart, int iLength) {
		// Before the document exists, the range is stored as absolute (line -1) and replaces any
		// earlier request; receiveDocument applies it later.
		if (!ready) {
			pendingSelection = new int[] { -1, iStart, iLength };
			return;
		}
		viewer.revealRange(iStart, iLength);
		viewer.setSelectedRange(iStart, iLength);
	}

	@Inject
	@Optional
	public void keepReconciled(@UIEventTopic("synetia/editor/reconciled") Event event) {
		// Only reconcile events for this editor's input are kept, and the last one wins.
		if (inputUri != null && inputUri.equals(event.getProperty("inputUri"))) { //$NON-NLS-1$
			reconciled = event;
		}
	}

	/**
	 * Outline pages send the 1-based line to show.
	 */
	@Inject
	@Optional
	public void notifiedHighlightLine(@UIEventTopic("synetia/editor/highlight/line") Event event) {
		// Events for other inputs, or events without a line, are ignored.
		if (inputUri == null || !inputUri.equals(event.getProperty("inputUri")) || event.getProperty("line") == null) { //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			// Line "12" becomes index 11, and the whole line is selected, including its delimiter.
			int line = Integer.parseInt(event.getProperty("line").toString()) - 1; //$NON-NLS-1$
			highlightCodeRange(getDocument().getLineOffset(line), getDocument().getLineLength(line));
		} catch (NumberFormatException | BadLocationException e) {
			// A line beyond the document, or one that is not a number, is only logged.
			logger.error("Could not highlight line " + event.getProperty("line"), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A search result to show: connection, path, 1-based line, offset in the line and length.
	 */
	@Inject
	@Optional
	public void notifiedShowSelection(@UIEventTopic("synetia/ui/editor/selection/show") Event event) {
		Object path = event.getProperty("path"); //$NON-NLS-1$
		// The event must name this connection and this member, with the path compared ignoring
		// case.
		if (!String.valueOf(connectionName).equals(event.getProperty("connection")) || path == null //$NON-NLS-1$
				|| !path.toString().equalsIgnoreCase(memberPath)) {
			return;
		}
		int line = Integer.parseInt(String.valueOf(event.getProperty("line"))) - 1; //$NON-NLS-1$
		int offset = Integer.parseInt(String.valueOf(event.getProperty("offset"))) - 1; // 1-based column //$NON-NLS-1$
		int length = Integer.parseInt(String.valueOf(event.getProperty("length"))); //$NON-NLS-1$
		if (!ready) {
			// the line offset is only known once the document is there
			pendingSelection = new int[] { Math.max(0, line), offset, length };
			return;
		}
		try {
			highlightCodeRange(getDocument().getLineOffset(Math.max(0, line)) + offset, length);
		} catch (BadLocationException e) {
			logger.error("Could not show line " + (line + 1) + " of " + path, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Shows or hides the filter area: a field above the text whose input lists the matching
	 * lines; choosing one goes there.
	 */
	public void toggleFilterArea() {
		// exclude takes the old visibility: a shown area is excluded as it hides, and an excluded
		// one takes space again as it shows.
		GridDataFactory.fillDefaults().grab(true, false).exclude(filterArea.getVisible()).applyTo(filterArea);
		filterArea.setVisible(!filterArea.getVisible());
		filterArea.getParent().layout(true, true);
		if (filterArea.getVisible()) {
			filterText.setFocus();
		} else {
			// Clearing the text also empties the list, through the modify listener.
			filterText.setText(""); //$NON-NLS-1$
			viewer.getTextWidget().setFocus();
		}
	}

	private void createFilterArea(Composite parent) {
		filterArea = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(filterArea);
		// The area starts hidden and excluded, taking no space.
		GridDataFactory.fillDefaults().grab(true, false).exclude(true).applyTo(filterArea);
		filterArea.setVisible(false);
		filterText = new Text(filterArea, SWT.SEARCH | SWT.ICON_CANCEL);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(filterText);
		filterList = new List(filterArea, SWT.SINGLE | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 100).applyTo(filterList);
		// Each change of the text rebuilds the list.
		filterText.addModifyListener(e -> filterLines(filterText.getText()));
		filterText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Escape closes the area just as the toggle does.
				if (e.keyCode == SWT.ESC) {
					toggleFilterArea();
				}
			}
		});
		filterList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = filterList.getSelectionIndex();
				if (index >= 0) {
					String entry = filterList.getItem(index);
					// Entries read "N: text", where the number before the colon is the 1-based
					// line.
					int line = Integer.parseInt(entry.substring(0, entry.indexOf(':')).trim()) - 1;
					try {
						highlightCodeRange(getDocument().getLineOffset(line), getDocument().getLineLength(line));
					} catch (BadLocationException ex) {
						// the document changed since the list was built
					}
				}
			}
		});
	}

	private void filterLines(String filter) {
		filterList.removeAll();
		// An empty filter leaves the list empty instead of listing every line.
		if (filter.isEmpty()) {
			return;
		}
		IDocument document = getDocument();
		// Matching is a case-insensitive substring test: the filter "dcl" matches a third line
		// "DCL-S X", which is listed as "3: DCL-S X".
		String lowerFilter = filter.toLowerCase();
		for (int i = 0; i < document.getNumberOfLines(); i++) {
			try {
				IRegion region = document.getLineInformation(i);
				String line = document.get(region.getOffset(), region.getLength());
				if (line.toLowerCase().contains(lowerFilter)) {
					filterList.add((i + 1) + ": " + line); //$NON-NLS-1$
				}
			} catch (BadLocationException e) {
				// A line that cannot be read ends the search.
				break;
			}
		}
	}

	private Composite createLockComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(composite);
		Label label = new Label(composite, SWT.WRAP);
		// The label shows the member path known when the composite is created.
		label.setText(MessageFormat.format("{0} {1}", Messages.editor_remoteeditor_memberlocked, memberPath)); //$NON-NLS-1$
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(label);

		Button retry = new Button(composite, SWT.PUSH);
		retry.setText(Messages.editor_remoteeditor_retry);
		retry.setToolTipText(Messages.editor_remoteeditor_retry_ttt);
		retry.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Retry runs load again, which tries to take the lock anew.
				load();
			}
		});
		Button reopen = new Button(composite, SWT.PUSH);
		reopen.setText(Messages.editor_remoteeditor_reopen);
		reopen.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Switching to read-only first makes load skip the lock.
				setReadOnly(true);
				load();
			}
		});
		return composite;
	}

	/**
	 * Switches the editor to read-only, as when the member is locked by someone else.
	 */
	protected void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		// the persisted state is read first; the model refuses changes of a shown part's properties
		part.getPersistedState().put("synetia.editor.readonly", String.valueOf(readOnly)); //$NON-NLS-1$
		viewer.setEditable(!readOnly);
	}

	private Font buildFont(Font defaultFont) {
		// the editor font is a JSON array of FontData strings
		if (textAttributeService == null) {
			return defaultFont;
		}
		try {
			TextAttribute ta = textAttributeService.get("synetia.ui.pref.text.basic.editor.font"); //$NON-NLS-1$
			// With no stored font, or no value, the widget's font is kept.
			if (ta != null && ta.getValue() != null) {
				JSONArray array = new JSONArray(ta.getValue());
				FontData[] fontList = new FontData[array.length()];
				for (int i = 0; i < array.length(); i++) {
					// Each array entry is one FontData string.
					fontList[i] = new FontData(array.getString(i));
				}
				Font font = new Font(display, fontList);
				// The editor made this font, so it is disposed along with the text widget.
				viewer.getTextWidget().addDisposeListener(e -> font.dispose());
				return font;
			}
		} catch (RuntimeException e) {
			logger.error("Could not read the editor font.", e); //$NON-NLS-1$
		}
		return defaultFont;
	}

	private boolean getBooleanPreference(String key, boolean defaultValue) {
		return applicationPreferences == null ? defaultValue : applicationPreferences.getBoolean(key, defaultValue);
	}

	private int getIntPreference(String key, int defaultValue) {
		return applicationPreferences == null ? defaultValue : applicationPreferences.getInt(key, defaultValue);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object getAdapter(Class adapter) {
		// The viewer serves text operations and rewrites.
		if (adapter == ITextOperationTarget.class || adapter == ITextOperationTargetExtension.class) {
			return viewer;
		}
		if (adapter == IRewriteTarget.class) {
			return viewer.getRewriteTarget();
		}
		if (adapter == IDocument.class) {
			return getDocument();
		}
		// Any interface or class this editor is an instance of returns the editor itself; a null
		// class returns null.
		if (adapter != null && adapter.isInstance(this)) {
			return this;
		}
		return null;
	}

	@Override
	public void toggleBlockSelection() {
		StyledText text = viewer.getTextWidget();
		text.setBlockSelection(!text.getBlockSelection());
	}

	@Override
	public int getSourceViewerOffset() {
		StyledText text = viewer.getTextWidget();
		// Where the text starts within the parent: location x plus left margin minus horizontal
		// scroll, e.g. 40 + 2 - 10 = 32.
		return text.getLocation().x + text.getLeftMargin() - text.getHorizontalPixel();
	}

	@Override
	public ISelectionProvider getSelectionProvider() {
		return viewer.getSelectionProvider();
	}

	@Override
	public SourceViewer getViewer() {
		return viewer;
	}

	@Override
	public IDocument getDocument() {
		return viewer.getDocument();
	}

	@Override
	public String getInputUri() {
		return inputUri;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean isOverwriteMode() {
		return overwriteMode;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public String getTitle() {
		return part.getLabel();
	}

	@Override
	public String getContent() {
		return getDocument().get();
	}
}
