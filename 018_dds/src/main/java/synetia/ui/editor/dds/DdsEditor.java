/*
 * Remote source editor for DDS that builds its helpers with ContextInjectionFactory. These helpers
 * are the reconcile strategy, source viewer configuration, task list adapter, outline page and
 * format line listener. Each one draws on a child or extra context that holds this editor's
 * memberPath, inputUri, connection or the editor itself. The editor, its outline page and its
 * format line listener each subscribe to the reconciled topic and keep the latest Ast for their
 * own inputUri. getAdapter exposes the editor's cached Ast and its task list adapter.
 */
package synetia.ui.editor.dds;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.common.model.Tasklist;
import synetia.ui.api.IOutlinePageProvider;
import synetia.ui.editor.FormatLine;
import synetia.ui.editor.FormatLineListener;
import synetia.ui.editor.FormatLineProvider;
import synetia.ui.editor.IAstProvider;
import synetia.ui.editor.ISourceViewerExtension;
import synetia.ui.editor.RemoteEditor;
import synetia.ui.editor.dds.ast.Ast;
import synetia.ui.editor.dds.text.PartitionScanner;
import synetia.ui.editor.dds.text.PartitionTypes;
import synetia.ui.editor.dds.text.SourceModelReconcileStrategy;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.event.Event;

public class DdsEditor extends RemoteEditor implements IOutlinePageProvider
{
    /**
     * Latest Ast from a reconciled event for this input; it is null until such an event arrives,
     * and null again when an event carries no Ast.
     */
    private Ast ast;
    private DdsOutlinePage outlinePage;
    private TasklistAdapter tasklistAdapter;

    @Inject
    public DdsEditor(MPart part, IResourcePool imagePool)
    {
        super(part, imagePool);
    }

    /**
     * Runs after constructor and member injection; until it has run, tasklistAdapter is null and a
     * Tasklist request to getAdapter would fail.
     */
    @PostConstruct
    public void initialize()
    {
        createTaskListAdapter();
    }

    protected SourceViewerConfiguration createSourceViewerConfiguration()
    {
        // The strategy takes memberPath, inputUri and this editor from the extra context, and
        // resolves everything else from the editor's own context.
        IEclipseContext additionalContext = EclipseContextFactory.create(memberPath);
        additionalContext.set("memberPath", memberPath);
        additionalContext.set("inputUri", inputUri);
        additionalContext.set(RemoteEditor.class, this);

        SourceModelReconcileStrategy strategy = ContextInjectionFactory.make(SourceModelReconcileStrategy.class, context, additionalContext);

        // The configuration is built from a child context so that the strategy can be resolved for
        // its constructor without being placed into the editor's own context.
        IEclipseContext sourceViewerContext = this.context.createChild();
        sourceViewerContext.set(SourceModelReconcileStrategy.class, strategy);

        return ContextInjectionFactory.make(DdsSourceViewerConfiguration.class, sourceViewerContext);
    }


    protected void createTaskListAdapter()
    {
        IEclipseContext additionalContext = EclipseContextFactory.create(memberPath);
        additionalContext.set("memberPath", memberPath);
        additionalContext.set("inputUri", inputUri);
        additionalContext.set(RemoteEditor.class, this);
        tasklistAdapter = ContextInjectionFactory.make(TasklistAdapter.class, this.context, additionalContext);
    }

    protected IDocumentPartitioner createDocumentPartitioner()
    {
        // The partition types passed here are the same array that DdsSourceViewerConfiguration
        // reports, so the partitioner and the viewer agree on content types.
        PartitionScanner scanner = new PartitionScanner();
        return new FastPartitioner(scanner, PartitionTypes.PARTITION_TYPES);
    }

    @Override
    public Control getOutlinePage(Composite parent)
    {
        // The page is built lazily on the first request and then reused, so later calls ignore the
        // parent they pass.
        if (outlinePage == null)
        {
            buildOutlinePage(parent);
        }

        return outlinePage.getControl();
    }

    private void buildOutlinePage(Composite parent)
    {
        IEclipseContext pageContext = this.context.createChild();
        pageContext.set(Composite.class, parent);
        pageContext.set("connection", connectionName);
        pageContext.set("inputUri", inputUri);

        outlinePage = ContextInjectionFactory.make(DdsOutlinePage.class, pageContext);
        // A page created after a reconcile has already happened is fed that stored event at once,
        // instead of staying empty until the next reconcile.
        if (reconciled != null)
        {
            outlinePage.notifiedAstRebuild(reconciled);
        }
    }


    protected boolean supportFormatLines()
    {
        return true;
    }

    protected FormatLineListener createFormatLineListener(ISourceViewerExtension editorExtension, FormatLineProvider formatLineProvider, FormatLine formatLine)
    {
        IEclipseContext formatLineContext = this.context.createChild();
        formatLineContext.set(ISourceViewerExtension.class, this);
        formatLineContext.set(FormatLine.class, formatLine);
        formatLineContext.set("inputUri", inputUri);

        return ContextInjectionFactory.make(DdsFormatLineListener.class, formatLineContext);
    }


    protected void registerContextMenu()
    {
        menuService.registerContextMenu(getViewer().getTextWidget(), "synetia.ui.editor.dds.popupmenu");
    }


    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object getAdapter(Class adapter)
    {
        // Tasklist requests go to the task list adapter. IAstProvider requests return the cached
        // Ast field itself, which may be null. Every other type falls back to the superclass.
        if (adapter != null && adapter == Tasklist.class)
        {
            return tasklistAdapter.getAdapter(adapter);

        } else if (adapter == IAstProvider.class){
            return ast;

        } else {
            Object adaptedObject = super.getAdapter(adapter);
            if (adaptedObject != null)
            {
                return adaptedObject;
            }
        }

        return null;
    }


    @Inject @Optional
    public void notifiedAstRebuild(@UIEventTopic("synetia/editor/reconciled") Event event)
    {
        String astInputUri = event.getProperty("inputUri").toString();
        Object eventData = event.getProperty(IEventBroker.DATA);

        // Events for other inputs are ignored, and a payload that is not an Ast clears the cached
        // tree.
        if (inputUri.equals(astInputUri))
        {
            this.ast = (eventData != null && eventData instanceof Ast) ? (Ast)eventData : null;
        }
    }
}
