/*
 * Configures the CL source viewer: it assigns a token scanner to each partition type for
 * highlighting, builds a content assistant whose processors come from the injected Eclipse
 * context, adds line-indent auto-editing, and wraps the injected reconcile strategy in a
 * non-incremental reconciler. The reconcile strategy arrives through the constructor, while the
 * context field is filled by field injection afterwards, so content-assist setup depends on the
 * instance having been created through dependency injection.
 */
package synetia.ui.editor.cl;

import jakarta.inject.Inject;

import synetia.ui.editor.DefaultSourceViewerConfiguration;
import synetia.ui.editor.ILEDocsCompletionProcessor;
import synetia.ui.editor.cl.text.ClPartitionTypes;
import synetia.ui.editor.cl.text.CommentLineScanner;
import synetia.ui.editor.cl.text.DefaultCompletionProcessor;
import synetia.ui.editor.cl.text.DefaultScanner;
import synetia.ui.editor.cl.text.IledocsLineScanner;
import synetia.ui.editor.cl.text.SourceModelReconcileStrategy;
import synetia.ui.themes.Colors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * CL source viewer configuration.
 */
public class ClSourceViewerConfiguration extends DefaultSourceViewerConfiguration
{
    /**
     * Used only as the source for creating completion processors; it is set by injection after the
     * constructor runs, so it is still null inside the constructor.
     */
    @Inject
    private IEclipseContext context;

    /**
     * Every reconciler this configuration returns shares this instance; each call to getReconciler
     * wraps the same strategy.
     */
    private final SourceModelReconcileStrategy sourceModelReconcileStrategy;

    @Inject
    public ClSourceViewerConfiguration(SourceModelReconcileStrategy reconcileStrategy)
    {
        this.sourceModelReconcileStrategy = reconcileStrategy;
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
    {
        // Each of the three partition types gets its own damager-repairer, so a change is
        // rescanned with the scanner for the partition it falls in; partition types with no entry
        // here get no repair.
        PresentationReconciler reconciler = new PresentationReconciler();

        DefaultDamagerRepairer dr =
                new DefaultDamagerRepairer(new DefaultScanner());
        reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

        dr = new DefaultDamagerRepairer(new CommentLineScanner());
        // These partition names must match the types the document partitioner emits, or these
        // scanners are never applied to those regions.
        reconciler.setDamager(dr, "singleComment_partition");
        reconciler.setRepairer(dr, "singleComment_partition");

        dr = new DefaultDamagerRepairer(new IledocsLineScanner());
        reconciler.setDamager(dr, "iledocs_partition");
        reconciler.setRepairer(dr, "iledocs_partition");

        return reconciler;
    }

    @Override
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
    {
        ContentAssistant ca = new ContentAssistant();
        ca.enableColoredLabels(true);
        ca.enableAutoInsert(true);
        // Processors are built by the injection factory from the context field, so their injected
        // dependencies resolve; the default content type gets general completion and the iledocs
        // partition gets its own processor.
        ca.setContentAssistProcessor(
                (IContentAssistProcessor)ContextInjectionFactory.make(
                        DefaultCompletionProcessor.class, this.context),
                IDocument.DEFAULT_CONTENT_TYPE);
        ca.setContentAssistProcessor(
                (IContentAssistProcessor)ContextInjectionFactory.make(
                        ILEDocsCompletionProcessor.class, this.context),
                "iledocs_partition");
        ca.setInformationControlCreator(
                getInformationControlCreator(sourceViewer));
        ca.setProposalSelectorForeground(
                Colors.instance().get(Colors.ColorDefinition.DefaultFont));
        ca.setProposalSelectorBackground(
                Colors.instance().get(Colors.ColorDefinition.DefaultBackground));
        return ca;
    }

    @Override
    public IAutoEditStrategy[] getAutoEditStrategies(
            ISourceViewer sourceViewer,
            String contentType)
    {
        // A fresh default indent strategy is returned for every content type, so a new line copies
        // the indentation of the line before it.
        return new IAutoEditStrategy[] {new DefaultIndentLineAutoEditStrategy()};
    }

    @Override
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
    {
        return ClPartitionTypes.PARTITION_TYPES;
    }

    @Override
    public IReconciler getReconciler(ISourceViewer sourceViewer)
    {
        // The false flag makes the reconciler non-incremental: the strategy is handed the whole
        // document each time rather than only the changed region.
        return new MonoReconciler(this.sourceModelReconcileStrategy, false);
    }
}
