/*
 * Configures the Markdown source viewer with coloring from DefaultScanner, an auto edit that keeps
 * indentation, and a reconciler that runs the injected SourceModelReconcileStrategy.
 */
package synetia.ui.editor.markdown;

import jakarta.inject.Inject;

import synetia.ui.editor.markdown.text.DefaultScanner;
import synetia.ui.editor.markdown.text.SourceModelReconcileStrategy;

import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class MarkdownSourceViewerConfiguration extends SourceViewerConfiguration {

    private final SourceModelReconcileStrategy sourceModelReconcileStrategy;

    @Inject
    public MarkdownSourceViewerConfiguration(SourceModelReconcileStrategy reconcileStrategy) {
        this.sourceModelReconcileStrategy = reconcileStrategy;
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        // One damager/repairer pair is registered for the default content type only, so regions of
        // other partition types are not recolored by it.
        PresentationReconciler reconciler = new PresentationReconciler();
        DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new DefaultScanner());
        reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
        return reconciler;
    }

    @Override
    public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
        // A new strategy is returned for each content type, and on a newline it copies the
        // previous line's indentation.
        IAutoEditStrategy strategy = new DefaultIndentLineAutoEditStrategy();
        return new IAutoEditStrategy[] { strategy };
    }

    @Override
    public IReconciler getReconciler(ISourceViewer sourceViewer) {
        // Non-incremental, so the strategy gets the whole document on each reconcile run, which
        // happens in the background after edits pause.
        return new MonoReconciler(sourceModelReconcileStrategy, false);
    }

}
