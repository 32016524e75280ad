/*
 * Configures the DDS source viewer. Colouring uses DefaultScanner for the default partition and
 * CommentLineScanner for single-line comment partitions. The reported content types are the shared
 * PartitionTypes array. Model reconciling is delegated to the injected
 * SourceModelReconcileStrategy, which DdsEditor builds for its own input.
 */
package synetia.ui.editor.dds;

import jakarta.inject.Inject;

import synetia.ui.editor.DefaultSourceViewerConfiguration;
import synetia.ui.editor.dds.text.CommentLineScanner;
import synetia.ui.editor.dds.text.DefaultScanner;
import synetia.ui.editor.dds.text.PartitionTypes;
import synetia.ui.editor.dds.text.SourceModelReconcileStrategy;

import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;

public class DdsSourceViewerConfiguration extends DefaultSourceViewerConfiguration
{

    private final SourceModelReconcileStrategy sourceModelReconcileStrategy;

    @Inject
    public DdsSourceViewerConfiguration(SourceModelReconcileStrategy reconcileStrategy)
    {
        super();
        this.sourceModelReconcileStrategy = reconcileStrategy;
    }

    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
    {
        PresentationReconciler reconciler = new PresentationReconciler();
        DefaultDamagerRepairer dr;

        dr = new DefaultDamagerRepairer(new DefaultScanner());
        // This key is the JFace default partition content type. These keys must match the types
        // the editor's partitioner assigns, because a partition type with no damager and repairer
        // registered here is left uncoloured.
        reconciler.setDamager(dr, "__dftl_partition_content_type");
        reconciler.setRepairer(dr, "__dftl_partition_content_type");

        dr = new DefaultDamagerRepairer(new CommentLineScanner());
        reconciler.setDamager(dr, "singleComment_partition");
        reconciler.setRepairer(dr, "singleComment_partition");

        return reconciler;
    }

    @Override
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
    {
        return PartitionTypes.PARTITION_TYPES;
    }

    @Override
    public IReconciler getReconciler(ISourceViewer sourceViewer)
    {
        // Passing false makes the MonoReconciler hand the whole document to the strategy on each
        // pass, rather than only the region that changed.
        return new MonoReconciler(this.sourceModelReconcileStrategy, false);
    }

}
