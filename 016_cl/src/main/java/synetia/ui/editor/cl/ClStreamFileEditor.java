/*
 * Stream-file editor for CL source that wires the CL partitioner, viewer configuration, outline,
 * comment toggling and task list into the generic stream-file editor. After construction it
 * creates a task-list adapter in a context carrying memberPath and inputUri, and the viewer
 * configuration is built the same way around a reconcile strategy. The reconcile event carrying a
 * freshly parsed AST is received both here and by the task-list adapter, each filtering on its own
 * input URI, and the latest AST feeds the outline page and getAst. Outline elements are mapped
 * back to source lines by highlight, which selects whole lines.
 */
package synetia.ui.editor.cl;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.common.model.Tasklist;
import synetia.ui.api.IOutlinePageProvider;
import synetia.ui.editor.IToggleCommentSupport;
import synetia.ui.editor.cl.ast.AbstractToken;
import synetia.ui.editor.cl.ast.Ast;
import synetia.ui.editor.cl.ast.File;
import synetia.ui.editor.cl.ast.Subroutine;
import synetia.ui.editor.cl.ast.Variable;
import synetia.ui.editor.cl.text.ClPartitionScanner;
import synetia.ui.editor.cl.text.ClPartitionTypes;
import synetia.ui.editor.cl.text.SourceModelReconcileStrategy;
import synetia.ui.editor.ifs.StreamFileEditor;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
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

/**
 * Editor to view and edit CL source in a stream file.
 */
@SuppressWarnings("restriction")
public class ClStreamFileEditor extends StreamFileEditor implements IOutlinePageProvider, IClEditor,
        IToggleCommentSupport
{
    /**
     * Latest AST from a reconcile event for this input; null until one arrives, or after an event
     * whose payload is not an Ast.
     */
    private Ast ast;
    /**
     * Built lazily on the first outline request and kept from then on.
     */
    private ClOutlinePage outlinePage;
    private TasklistAdapter tasklistAdapter;

    @Inject
    public ClStreamFileEditor(
            MPart part, IResourcePool imagePool)
    {
        super(part, imagePool);
    }

    @PostConstruct
    public void initialize()
    {
        createTaskListAdapter();
    }

    protected void createTaskListAdapter()
    {
        // The extra context supplies the values the adapter injects by name, such as inputUri; it
        // is passed as the static context of make, so these keys are found there ahead of the
        // editor's context.
        IEclipseContext additionalContext = EclipseContextFactory.create(this.memberPath);
        additionalContext.set("memberPath", this.memberPath);
        additionalContext.set("inputUri", this.inputUri);
        this.tasklistAdapter = ContextInjectionFactory.make(
                TasklistAdapter.class, this.context, additionalContext);
    }

    @Override
    protected SourceViewerConfiguration createSourceViewerConfiguration()
    {
        IEclipseContext additionalContext = EclipseContextFactory.create(this.memberPath);
        additionalContext.set("memberPath", this.memberPath);
        additionalContext.set("inputUri", this.inputUri);
        // The strategy gets the same memberPath and inputUri keys as the task-list adapter, so
        // both are tied to this editor's input.
        SourceModelReconcileStrategy strategy = ContextInjectionFactory.make(
                SourceModelReconcileStrategy.class, this.context, additionalContext);

        IEclipseContext sourceViewerContext = this.context.createChild();
        // Registering the strategy under its class in a child context lets the configuration's
        // injected constructor receive this exact instance without changing the editor's own
        // context.
        sourceViewerContext.set(SourceModelReconcileStrategy.class, strategy);

        return ContextInjectionFactory.make(ClSourceViewerConfiguration.class, sourceViewerContext);
    }

    @Override
    protected IDocumentPartitioner createDocumentPartitioner()
    {
        ClPartitionScanner scanner = new ClPartitionScanner();
        // The partitioner splits the document into the CL partition types, the same list the
        // viewer configuration reports as its configured content types.
        return new FastPartitioner(scanner, ClPartitionTypes.PARTITION_TYPES);
    }

    @Override
    protected boolean supportFormatLines()
    {
        return false;
    }

    @Override
    protected void registerContextMenu()
    {
        this.menuService.registerContextMenu(
                getViewer().getTextWidget(), "synetia.ui.editor.cl.ifs.popupmenu");
    }

    @Override
    public Control getOutlinePage(Composite parent)
    {
        // Only the first call builds the page; later calls, even with a different parent, return
        // the existing control.
        if (this.outlinePage == null) {
            buildOutlinePage(parent);
        }
        return this.outlinePage.getControl();
    }

    private void buildOutlinePage(Composite parent)
    {
        IEclipseContext pageContext = this.context.createChild();
        // The page receives whatever AST is current when it is built, which is null if no
        // reconcile event has arrived yet.
        pageContext.set(Ast.class, this.ast);
        pageContext.set(Composite.class, parent);
        this.outlinePage = ContextInjectionFactory.make(ClOutlinePage.class, pageContext);
    }

    @Override
    public void toggleComment()
    {
        try {
            // Any exception is caught and logged with the input URI, so callers never receive the
            // BadLocationException the interface allows.
            new ToggleCommentAdapter().toggleComment(getViewer());
        } catch (Exception e) {
            this.logger.error("Could not toggle comment for " + this.inputUri, e);
        }
    }

    @Override
    public Object getAst()
    {
        return this.ast;
    }

    @Override
    public Object getAdapter(Class adapter)
    {
        // Task-list requests are answered only by the adapter, which yields null until it has an
        // AST; every other type goes to the superclass.
        if ((adapter != null) && (adapter == Tasklist.class)) {
            return this.tasklistAdapter.getAdapter(adapter);
        }

        Object adaptedObject = super.getAdapter(adapter);
        if (adaptedObject != null) {
            return adaptedObject;
        }

        return null;
    }

    @Inject
    @Optional
    public void notifiedAstRebuild(
            @UIEventTopic("synetia/editor/reconciled") Event event)
    {
        String astInputUri = event.getProperty("inputUri").toString();

        Object eventData = event.getProperty("org.eclipse.e4.data");
        // Reconcile events are broadcast for all editors, so only events for this editor's input
        // URI replace the AST.
        if (this.inputUri.equals(astInputUri)) {
            // A payload that is not an Ast clears the AST instead of keeping the previous one.
            this.ast = ((eventData == null) || !(eventData instanceof Ast)
                    ? null
                    : (Ast)eventData);
        }
    }

    @Override
    public void highlight(Object obj)
    {
        // Each recognised element is reduced to one line number; unrecognised objects return early
        // and leave the selection unchanged.
        int startLine = 0;
        int endLine = 0;

        if (obj instanceof Variable) {
            Variable v = (Variable)obj;
            startLine = endLine = v.getName().line;
        }
        else if (obj instanceof Subroutine) {
            Subroutine sub = (Subroutine)obj;
            startLine = endLine = sub.getStart().line;
        }
        else if (obj instanceof File) {
            File f = (File)obj;
            startLine = endLine = f.getFileToken().line;
        }
        else if (obj instanceof AbstractToken) {
            startLine = endLine = ((AbstractToken)obj).line;
        }
        else {
            // TODO: Add more elements for highlighting...
            return;
        }

        IDocument document = getDocument();
        try {
            // AST line numbers are passed straight to getLineOffset, so they are treated as
            // zero-based document lines.
            int startLineOffset = document.getLineOffset(startLine);
            int endLineOffset = document.getLineOffset(endLine);
            if (startLineOffset == endLineOffset) {
                // For a single line the selection covers the whole line including its delimiter,
                // e.g. a line at offset 120 with length 30 highlights offsets 120 to 149.
                int lineLength = document.getLineLength(startLine);
                highlightCodeRange(startLineOffset, lineLength);
            }
            else {
                // For several lines the range runs from the start of the first line to the end of
                // the last one, delimiter included.
                int endLineLength = document.getLineLength(endLine);
                int endLineEndOffset = (endLineOffset + endLineLength);
                int selectionLength = endLineEndOffset - startLineOffset;
                highlightCodeRange(startLineOffset, selectionLength);
            }
        } catch (BadLocationException e) {
            // A line number beyond the end of the document lands here and is only logged, leaving
            // the selection untouched.
            this.logger.error("Could not determine code range for highlighting procedure.", e);
        }
    }
}
