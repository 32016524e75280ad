/*
 * Provides the RPG stream file editor on top of StreamFileEditor. It builds its RPG-specific
 * helpers, such as the source viewer configuration, the outline page and the task list adapter,
 * through child Eclipse contexts that carry memberPath and inputUri. Reconcile events on
 * synetia/editor/reconciled deliver the parsed result for an input. The editor keeps the latest
 * one for its own inputUri and uses its kind to pick the fixed or the free toggle comment adapter.
 * The outline page is built lazily on first request, while the task list adapter is built in the
 * PostConstruct step.
 */
package synetia.ui.editor.rpg;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.ast.rpg.AST;
import synetia.ast.rpg.Procedure;
import synetia.common.model.Tasklist;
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
import synetia.ui.editor.IRpgEditor;
import synetia.ui.editor.ISourceViewerExtension;
import synetia.ui.editor.IToggleCommentAdapter;
import synetia.ui.editor.IToggleCommentSupport;
import synetia.ui.editor.ifs.StreamFileEditor;
import synetia.ui.editor.rpg.text.RPGPartitionScanner;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.Focus;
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

public class RpgStreamFileEditor extends StreamFileEditor implements IOutlinePageProvider, IRpgEditor,
        IToggleCommentSupport {

    /**
     * 
     * The AST for the current editor input.
     * 
     */
    private Object ast;

    private RpgOutlinePage outlinePage;
    /**
     * Replaced by notifiedAstRebuild on each matching event with non-null data; null until the
     * first such event arrives.
     */
    private IToggleCommentAdapter toggleCommentAdapter;
    /**
     * Created in initialize and used by getAdapter when a Tasklist is requested.
     */
    private TasklistAdapter tasklistAdapter;

    @Inject
    public RpgStreamFileEditor(MPart part, IResourcePool imagePool) {
        super(part, imagePool);
    }

    @Override
    protected SourceViewerConfiguration createSourceViewerConfiguration() {
        // A child context lets the configuration receive memberPath and inputUri by injection
        // while still resolving the editor's other services through the parent context.
        IEclipseContext sourceViewerContext = context.createChild();
        sourceViewerContext.set("memberPath", memberPath);
        sourceViewerContext.set("inputUri", inputUri);
        return ContextInjectionFactory.make(RpgSourceViewerConfiguration.class, sourceViewerContext);
    }

    protected void createTaskListAdapter() {
        IEclipseContext tasklistContext = context.createChild();
        tasklistContext.set("memberPath", memberPath);
        tasklistContext.set("inputUri", inputUri);
        tasklistContext.set(IEditor.class, this);
        // The editor context is the injection context, while the child acts as the static context
        // supplying memberPath, inputUri and this editor as IEditor, which the adapter reads in
        // its PostConstruct.
        tasklistAdapter = ContextInjectionFactory.make(TasklistAdapter.class, context, tasklistContext);
    }

    @Override
    protected CursorPositionChangedListener createCursorPositionChangedListener() {
        return new RpgCursorPositionChangedListener(eventBroker, getViewer(), this);
    }

    @PostConstruct
    public void initialize() {
        DocumentBoundaryFinder boundaryFinder = new DocumentBoundaryFinder(
                new synetia.ui.editor.RpgWordBoundaryFinder());
        DoubleClickStrategy doubleClickStrategy = new DoubleClickStrategy(boundaryFinder);
        // One strategy instance serves both the free partition and the default content type, so
        // double-click word selection behaves the same in both.
        getViewer().setTextDoubleClickStrategy(doubleClickStrategy, "free_partition");
        getViewer().setTextDoubleClickStrategy(doubleClickStrategy, IDocument.DEFAULT_CONTENT_TYPE);

        // Must have run before getAdapter is asked for a Tasklist, since that path dereferences
        // tasklistAdapter.
        createTaskListAdapter();
    }

    @Override
    protected IDocumentPartitioner createDocumentPartitioner() {
        // The partition types declared by RPGPartitionScanner become the legal content types of
        // the partitioner.
        return new FastPartitioner(new RPGPartitionScanner(), RPGPartitionScanner.PARTITION_TYPES);
    }

    @Override
    protected FormatLineListener createFormatLineListener(ISourceViewerExtension editorExtension,
            FormatLineProvider formatLineProvider, FormatLine formatLine) {
        return new RpgFormatLineListener(editorExtension, formatLineProvider, formatLine);
    }

    @Override
    protected boolean supportFormatLines() {
        return true;
    }

    @Override
    public Object getAst() {
        return ast;
    }

    @Override
    protected void registerContextMenu() {
        menuService.registerContextMenu(getViewer().getTextWidget(),
                "synetia.ui.editor.rpg.partdescriptor.stmf.popupmenu");
    }

    @Override
    public Control getOutlinePage(Composite parent) {
        // Built once and reused; later calls ignore the parent argument and return the existing
        // page's control.
        if (outlinePage == null) {
            buildOutlinePage(parent);
        }
        return outlinePage.getControl();
    }

    private void buildOutlinePage(Composite parent) {
        IEclipseContext pageContext = context.createChild();
        pageContext.set(Composite.class, parent);
        outlinePage = ContextInjectionFactory.make(RpgOutlinePage.class, pageContext);
        // Feeds the already known reconcile result, so a page created after the last reconcile
        // does not stay empty until the next one.
        if (reconciled != null) {
            outlinePage.notifiedAstRebuild(reconciled);
        }
    }

    /**
     * Saves the new AST when an AST rebuild occurs.
     */
    @Inject
    @Optional
    public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event) {
        // Only events naming this editor's inputUri are used; events without that property or for
        // another input are ignored.
        if (event.containsProperty("inputUri")) {
            String astInputUri = event.getProperty("inputUri").toString();
            if (inputUri.equals(astInputUri)) {
                ast = event.getProperty("org.eclipse.e4.data");
                // A null payload clears ast but leaves the previously chosen toggle comment
                // adapter in place.
                if (ast != null) {
                    if (ast instanceof AST) {
                        toggleCommentAdapter = new synetia.ui.editor.rpg.fixed.ToggleCommentAdapter();
                    } else {
                        toggleCommentAdapter = new synetia.ui.editor.rpg.free.ToggleCommentAdapter();
                    }
                }
            }
        }
    }

    @Focus
    @Override
    public void onFocus() {
        getViewer().getControl().setFocus();
        // A cursor position update is sent only while defaultComposite is the top control of the
        // stack layout.
        if (stackLayout.topControl == defaultComposite) {
            cursorPositionChangedListener.sendPositionUpdate();
        }
        eventBroker.post("synetia/ui/editor/focus/gained", this);
    }

    @Override
    public Object getAdapter(Class adapter) {
        // Tasklist requests go to the task list adapter, which returns null until it has received
        // a reconcile result of its own.
        if (adapter != null && adapter == Tasklist.class) {
            return tasklistAdapter.getAdapter(adapter);
        } else {
            return super.getAdapter(adapter);
        }
    }

    @Override
    public void highlight(Object obj) {
        if (obj instanceof Procedure) {
            Procedure procedure = (Procedure) obj;
            IDocument document = getDocument();
            try {
                // Procedure line numbers are 1-based while document lines are 0-based, hence the
                // minus one.
                int startLineOffset = document.getLineOffset(procedure.getStartLine() - 1);
                int endLineOffset = document.getLineOffset(procedure.getEndLine() - 1);
                // Equal offsets mean start and end fall on the same line, so exactly that line is
                // highlighted, including its delimiter as counted by getLineLength.
                if (startLineOffset == endLineOffset) {
                    int lineLength = document.getLineLength(procedure.getStartLine() - 1);
                    highlightCodeRange(startLineOffset, lineLength);
                } else {
                    int endLineLength = document.getLineLength(procedure.getEndLine() - 1);
                    int endLineEndOffset = endLineOffset + endLineLength;
                    int selectionLength = endLineEndOffset - startLineOffset;
                    highlightCodeRange(startLineOffset, selectionLength);
                }
            } catch (BadLocationException e) {
                // Line numbers outside the document end here; the failure is logged and nothing is
                // highlighted.
                logger.error("Could not determine code range for highlighting procedure.", e);
            }
        }
    }

    @Override
    public void toggleComment() {
        try {
            // Any exception from the adapter is logged with the input URI and reported through a
            // user notification instead of propagating.
            toggleCommentAdapter.toggleComment(getViewer());
        } catch (Exception e) {
            logger.error("Could not toggle comment for " + inputUri, e);
            Notifier.error(Messages.editor_rpg_rpgeditor_toggle_title, Messages.editor_rpg_rpgeditor_toggle_error);
        }
    }

    @Override
    public boolean isFreeSyntax() {
        IDocument document = getDocument();
        // Free syntax is detected only by the text "**FREE", in any letter case, in the first six
        // characters; shorter documents count as not free.
        if (document.getLength() >= 6) {
            try {
                return document.get(0, 6).equalsIgnoreCase("**FREE");
            } catch (BadLocationException e) {
                logger.error("Could not determine if **FREE syntax.", e);
                return false;
            }
        } else {
            return false;
        }
    }
}
