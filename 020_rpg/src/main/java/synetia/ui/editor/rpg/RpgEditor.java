/*
 * Provides the RPG source editor on top of RemoteEditor. Its viewer configuration, task list
 * adapter and outline page are each built by injection from a child of the editor's Eclipse
 * context, carrying values such as memberPath, inputUri or the parent Composite. Parse results
 * arrive as events on the "synetia/editor/reconciled" topic. notifiedAstRebuild keeps the payload
 * as the current AST only when the event's inputUri matches this editor, and picks a fixed- or
 * free-format toggle-comment adapter from the payload's type. That AST is then served through
 * getAst and getAdapter(IAstProvider), while the outline page is seeded from the reconciled value
 * kept by the base editor.
 */
package synetia.ui.editor.rpg;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.ast.rpg.AST;
import synetia.ast.rpg.Procedure;
import synetia.common.debug.Debug;
import synetia.common.model.Tasklist;
import synetia.common.text.RpgSyntaxTypeChecker;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.IEditor;
import synetia.ui.api.IOutlinePageProvider;
import synetia.ui.editor.CursorPositionChangedListener;
import synetia.ui.editor.DocumentBoundaryFinder;
import synetia.ui.editor.DoubleClickStrategy;
import synetia.ui.editor.FormatLine;
import synetia.ui.editor.FormatLineListener;
import synetia.ui.editor.FormatLineProvider;
import synetia.ui.editor.IAstProvider;
import synetia.ui.editor.IRpgEditor;
import synetia.ui.editor.ISourceViewerExtension;
import synetia.ui.editor.IToggleCommentAdapter;
import synetia.ui.editor.IToggleCommentSupport;
import synetia.ui.editor.RemoteEditor;
import synetia.ui.editor.rpg.debug.Option;
import synetia.ui.editor.rpg.fixed.ToggleCommentAdapter;
import synetia.ui.editor.rpg.text.RPGPartitionScanner;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.event.Event;

public class RpgEditor extends RemoteEditor implements IOutlinePageProvider, IRpgEditor, IToggleCommentSupport {

	private Object ast;
	private RpgOutlinePage outlinePage;
	private IToggleCommentAdapter toggleCommentAdapter;
	private TasklistAdapter tasklistAdapter;
	private Debug logger = Debug.getInstance();

	@Inject
	public RpgEditor(MPart part, IResourcePool imagePool) {
		super(part, imagePool);
	}

	@Override
	protected SourceViewerConfiguration createSourceViewerConfiguration() {
		// A child context keeps memberPath and inputUri local to the viewer configuration instead
		// of setting them on the editor's own context.
		IEclipseContext sourceViewerContext = this.context.createChild();
		sourceViewerContext.set("memberPath", memberPath);
		sourceViewerContext.set("inputUri", inputUri);

		return ContextInjectionFactory.make(RpgSourceViewerConfiguration.class, sourceViewerContext);
	}

	@Override
	protected void createTaskListAdapter() {
		IEclipseContext tasklistContext = this.context.createChild();
		tasklistContext.set("memberPath", memberPath);
		tasklistContext.set("inputUri", inputUri);
		tasklistContext.set(IEditor.class, this);
		// tasklistContext is passed as the static context, so its memberPath, inputUri and IEditor
		// values are supplied on top of what is looked up in the editor's context.
		tasklistAdapter = ContextInjectionFactory.make(TasklistAdapter.class, context, tasklistContext);
	}

	@PostConstruct
	public void initialize(Logger logger) {
		DocumentBoundaryFinder boundaryFinder = new DocumentBoundaryFinder(new synetia.ui.editor.RpgWordBoundaryFinder());
		DoubleClickStrategy doubleClickStrategy = new DoubleClickStrategy(boundaryFinder);
		// The same RPG word-boundary strategy is registered for free_partition and the default
		// content type, so double-click selects RPG words in both fixed and free code; other
		// partitions keep the viewer's default behaviour.
		this.getViewer().setTextDoubleClickStrategy(doubleClickStrategy, "free_partition");
		this.getViewer().setTextDoubleClickStrategy(doubleClickStrategy, IDocument.DEFAULT_CONTENT_TYPE);
		createTaskListAdapter();
	}

	@Override
	protected IDocumentPartitioner createDocumentPartitioner() {
		// The partition types listed here are the same array that RpgSourceViewerConfiguration
		// returns as its configured content types.
		return new FastPartitioner(new RPGPartitionScanner(), RPGPartitionScanner.PARTITION_TYPES);
	}

	@Override
	protected FormatLineListener createFormatLineListener(ISourceViewerExtension editorExtension,
			FormatLineProvider formatLineProvider, FormatLine formatLine) {
		return new RpgFormatLineListener(editorExtension, formatLineProvider, formatLine);
	}

	@Override
	protected boolean supportFormatLines() {
		// The listener from createFormatLineListener hides the format line itself for documents
		// starting with **FREE.
		return true;
	}

	@Override
	public Object getAst() {
		return this.ast;
	}

	@Override
	protected void registerContextMenu() {
		this.menuService.registerContextMenu(this.getViewer().getTextWidget(), "synetia.ui.editor.rpg.popupmenu");
	}

	@Override
	public Control getOutlinePage(Composite parent) {
		// The page is built lazily on the first request; later calls reuse it and ignore the
		// parent passed in.
		if (this.outlinePage == null)
			buildOutlinePage(parent);
		return this.outlinePage.getControl();
	}

	private void buildOutlinePage(Composite parent) {
		IEclipseContext pageContext = this.context.createChild();
		pageContext.set(Composite.class, parent);
		this.outlinePage = ContextInjectionFactory.make(RpgOutlinePage.class, pageContext);
		// If a reconcile result already exists, it is replayed into the new page so the outline is
		// filled before the next reconcile.
		if (this.reconciled != null)
			this.outlinePage.notifiedAstRebuild(this.reconciled);
	}

	@Inject
	@Optional
	public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {
		// Every editor receives events on this topic, so events without an inputUri or for another
		// input are dropped.
		if (!event.containsProperty("inputUri") || !inputUri.equals(event.getProperty("inputUri")))
			return;
		// A null payload clears the AST but leaves the previously chosen toggle-comment adapter in
		// place.
		this.ast = event.getProperty("org.eclipse.e4.data");
		if (this.ast != null) {
			// An AST instance selects the fixed-format adapter; any other non-null model selects
			// the free-format one.
			if (this.ast instanceof AST) {
				this.toggleCommentAdapter = new ToggleCommentAdapter();
			} else {
				this.toggleCommentAdapter = new synetia.ui.editor.rpg.free.ToggleCommentAdapter();
			}

		}
	}

	@Override
	public void toggleComment() {
		try {
			// Any exception from the adapter is logged and shown as an error notification instead
			// of being propagated.
			this.toggleCommentAdapter.toggleComment(this.getViewer());
		} catch (Exception e) {
			logger.error("Could not toggle comment for " + inputUri, e);
			Notifier.error(Messages.editor_rpg_rpgeditor_toggle_title, Messages.editor_rpg_rpgeditor_toggle_error);
		}
	}

	@Override
	public void highlight(Object obj) {
		if (obj instanceof Procedure) {
			Procedure proc = (Procedure) obj;
			
			// we need to compute the highlight range
			IDocument document = this.getDocument();
			try {
				// Procedure line numbers are 1-based while IDocument lines are 0-based, hence the
				// minus one.
				int startLineOffset = document.getLineOffset(proc.getStartLine()-1);
				int endLineOffset = document.getLineOffset(proc.getEndLine()-1);
				// Equal offsets mean the procedure starts and ends on the same line, so that
				// line's full length is used.
				if(startLineOffset == endLineOffset) {
					// only single line selected
					int lineLength = document.getLineLength(proc.getStartLine()-1);
					highlightCodeRange(startLineOffset, lineLength);
				} else {
					// multi line selected
					int endLineLength = document.getLineLength(proc.getEndLine()-1);
					// Example: start offset 100, end-line offset 160 and end-line length 25 give
					// an end of 185 and a length of 85, which covers the last line including its
					// delimiter.
					int endLineEndOffset = endLineOffset + endLineLength;
					int selectionLength = endLineEndOffset - startLineOffset;
					highlightCodeRange(startLineOffset, selectionLength);
				}
			} catch (BadLocationException e) {
				logger.error("Could not determine code range for highlighting procedure.",e);
			}
		}
	}

	@Override
	public Object getAdapter(Class adapter) {
		logger.debug(Option.editors, "RPGEditor: Adapter requested of type " + adapter.getName());

		if (adapter != null && adapter == Tasklist.class) {
			// Task list requests go to the adapter built in createTaskListAdapter.
			return tasklistAdapter.getAdapter(adapter);
		}

		if (adapter == IAstProvider.class) {
			// The stored AST object itself is returned as the IAstProvider adapter, so this is
			// null until a matching reconcile event has arrived.
			return this.ast;
		}

		return super.getAdapter(adapter);
	}
	
	@Override
	public boolean isFreeSyntax() {
		// The check runs on the full current document text at each call.
		return RpgSyntaxTypeChecker.isFullFree(this.getDocument().get());
	}

	@Override
	protected CursorPositionChangedListener createCursorPositionChangedListener() {
		return new RpgCursorPositionChangedListener(eventBroker, getViewer(), this);
	}
}
