/*
 * Markdown editor built on StreamFileEditor with an outline page. It is set up the same way as
 * MarkdownEditor except for its base class and a separate context menu id. The base class asks it
 * for a viewer configuration whose reconciler runs a SourceModelReconcileStrategy made for this
 * input, and for a partitioner driven by MarkdownPartitionScanner. The outline page is made on
 * first request and seeded from the current document.
 */
package synetia.ui.editor.markdown;

import jakarta.inject.Inject;
import java.util.Map;

import synetia.ui.api.IOutlinePageProvider;
import synetia.ui.editor.ifs.StreamFileEditor;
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

public class MarkdownStreamFileEditor extends StreamFileEditor implements IOutlinePageProvider {

    private MarkdownOutlinePage outlinePage;

    @Inject
    public MarkdownStreamFileEditor(MPart part, IResourcePool imagePool) {
        super(part, imagePool);
    }

    @Override
    protected SourceViewerConfiguration createSourceViewerConfiguration() {
        // memberPath and inputUri are put in a static context so make finds them by name before
        // looking in the editor's context, which supplies the strategy's other dependencies.
        IEclipseContext additionalContext = EclipseContextFactory.create(memberPath);
        additionalContext.set("memberPath", memberPath);
        additionalContext.set("inputUri", inputUri);

        SourceModelReconcileStrategy strategy = ContextInjectionFactory.make(SourceModelReconcileStrategy.class,
                context, additionalContext);

        // The strategy is bound by class only in a child context, where the configuration's
        // injected constructor picks it up.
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
        menuService.registerContextMenu(getViewer().getTextWidget(),
                "synetia.ui.editor.markdown.ifs.popupmenu");
    }

    @Override
    public Control getOutlinePage(Composite parent) {
        // Built once, so the parent given on the first call is where the page lives.
        if (outlinePage == null) {
            buildOutlinePage(parent);
        }
        return outlinePage.getControl();
    }

    private void buildOutlinePage(Composite parent) {
        // inputUri here must match the editor's, because the page drops document events carrying
        // another inputUri.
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
