/*
 * Markdown editor built on RemoteEditor that also provides an outline page. The base class calls
 * the overridden factory methods to get a viewer configuration, a partitioner driven by
 * MarkdownPartitionScanner, and the context menu id. The configuration's reconciler runs a
 * SourceModelReconcileStrategy made for this input. The outline page is created once, on first
 * request, and is filled from the current document before later document events update it.
 */
package synetia.ui.editor.markdown;

import jakarta.inject.Inject;
import java.util.Map;

import synetia.ui.api.IOutlinePageProvider;
import synetia.ui.editor.RemoteEditor;
import synetia.ui.editor.markdown.text.MarkdownPartitionScanner;
import synetia.ui.editor.markdown.text.MarkdownPartitionTypes;
import synetia.ui.editor.markdown.text.SourceModelReconcileStrategy;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.event.Event;

public class MarkdownEditor extends RemoteEditor implements IOutlinePageProvider {

    private MarkdownOutlinePage outlinePage;

    @Inject
    public MarkdownEditor(MPart part, IResourcePool imagePool) {
        super(part, imagePool);
    }

    @Override
    protected SourceViewerConfiguration createSourceViewerConfiguration() {
        // Passed as the static context of make, so memberPath and inputUri are found here first
        // and the strategy's other dependencies come from the editor's context.
        IEclipseContext additionalContext = EclipseContextFactory.create(memberPath);
        additionalContext.set("memberPath", memberPath);
        additionalContext.set("inputUri", inputUri);

        SourceModelReconcileStrategy strategy = ContextInjectionFactory.make(SourceModelReconcileStrategy.class,
                context, additionalContext);

        // A child context binds the strategy by class for the configuration's constructor without
        // adding it to the editor's own context.
        IEclipseContext sourceViewerContext = context.createChild();
        sourceViewerContext.set(SourceModelReconcileStrategy.class, strategy);
        return ContextInjectionFactory.make(MarkdownSourceViewerConfiguration.class, sourceViewerContext);

    }

    @Override
    protected IDocumentPartitioner createDocumentPartitioner() {
        MarkdownPartitionScanner scanner = new MarkdownPartitionScanner();
        return new FastPartitioner(scanner, MarkdownPartitionTypes.PARTITION_TYPES);
    }

    @Override
    protected boolean supportFormatLines() {
        return false;
    }

    @Override
    protected void registerContextMenu() {
        menuService.registerContextMenu(getViewer().getTextWidget(), "synetia.ui.editor.markdown.popupmenu");
    }

    @Override
    public Control getOutlinePage(Composite parent) {
        // Later calls return the existing page's control and ignore the parent passed in.
        if (outlinePage == null) {
            buildOutlinePage(parent);
        }
        return outlinePage.getControl();
    }

    private void buildOutlinePage(Composite parent) {
        // The page's constructor takes the Composite and the value named inputUri from this child
        // context. inputUri must be the editor's own, since the page ignores events for any other
        // input.
        IEclipseContext pageContext = context.createChild();
        pageContext.set(Composite.class, parent);
        pageContext.set("connection", connectionName);
        pageContext.set("inputUri", inputUri);
        outlinePage = ContextInjectionFactory.make(MarkdownOutlinePage.class, pageContext);
        // A page built after the document was set starts from the document as it stands.
        outlinePage.notifiedDocumentSet(new Event("synetia/editor/document/set",
                Map.of("inputUri", inputUri, IEventBroker.DATA, getDocument())));
    }

}
