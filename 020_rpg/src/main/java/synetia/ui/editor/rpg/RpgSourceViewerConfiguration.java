/*
 * Configures the JFace source viewer for RPG members: colouring per partition, content assist,
 * hover, auto-indent and a background reconciler. The partition names used here must match those
 * produced by RPGPartitionScanner, whose PARTITION_TYPES array is also returned as the configured
 * content types. postConstruct creates one SourceModelReconcileStrategy, which every getReconciler
 * call reuses. That strategy and every text hover get the same resolvedIncludePaths map instance
 * through child contexts.
 */
package synetia.ui.editor.rpg;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import synetia.ui.editor.DefaultSourceViewerConfiguration;
import synetia.ui.editor.ILEDocsCompletionProcessor;
import synetia.ui.editor.rpg.contentassist.FreeCompletionProcessor;
import synetia.ui.editor.rpg.text.DefaultScanner;
import synetia.ui.editor.rpg.text.FreeScanner;
import synetia.ui.editor.rpg.text.MultiLineScanner;
import synetia.ui.editor.rpg.text.RPGPartitionScanner;
import synetia.ui.editor.rpg.text.RpgTextHover;
import synetia.ui.editor.rpg.text.SingleLineScanner;
import synetia.ui.editor.rpg.text.SourceModelReconcileStrategy;
import synetia.ui.themes.Colors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * SourceViewerConfiguration for RPG language
 * 
 */
public class RpgSourceViewerConfiguration extends DefaultSourceViewerConfiguration {

	/**
	 * The injected field context is the one used by the getter methods; postConstruct works with
	 * its own parameter of the same name.
	 */
	@Inject
	private IEclipseContext context;

	private SourceModelReconcileStrategy sourceModelReconcileStrategy = null;
	/**
	 * This map instance is handed to the reconcile strategy and to each hover, so they all see the
	 * same entries.
	 */
	private Map<String, String> resolvedIncludePaths = new HashMap<String, String>();

	@PostConstruct
	public void postConstruct(IEclipseContext context) {
		// A child context keeps the resolvedIncludePaths key local to the strategy.
		IEclipseContext strategyContext = context.createChild();
		strategyContext.set("resolvedIncludePaths", this.resolvedIncludePaths);
		this.sourceModelReconcileStrategy = ContextInjectionFactory.make(SourceModelReconcileStrategy.class, strategyContext);

	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();

		// Each partition type gets one DefaultDamagerRepairer that serves as both damager and
		// repairer. The comment scanners are built by injection from this.context, while the
		// default and free scanners are created directly.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new DefaultScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		dr = new DefaultDamagerRepairer(ContextInjectionFactory.make(SingleLineScanner.class, this.context));
		reconciler.setDamager(dr, "singleComment_partition");
		reconciler.setRepairer(dr, "singleComment_partition");

		dr = new DefaultDamagerRepairer(ContextInjectionFactory.make(MultiLineScanner.class, this.context));
		reconciler.setDamager(dr, "iledocs_partition");
		reconciler.setRepairer(dr, "iledocs_partition");

		dr = new DefaultDamagerRepairer(new FreeScanner());
		reconciler.setDamager(dr, "free_partition");
		reconciler.setRepairer(dr, "free_partition");

		return reconciler;

	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		// One processor instance serves both free_partition and the default content type, so
		// completion works alike in both; ILEDocs blocks get their own processor.
		FreeCompletionProcessor completionProcessor = ContextInjectionFactory.make(FreeCompletionProcessor.class, this.context);

		ContentAssistant ca = new ContentAssistant();
		ca.enableColoredLabels(true);
		ca.enableAutoInsert(true);
		ca.setContentAssistProcessor(completionProcessor, "free_partition");
		ca.setContentAssistProcessor(ContextInjectionFactory.make(ILEDocsCompletionProcessor.class, this.context),
				"iledocs_partition");
		ca.setContentAssistProcessor(completionProcessor, IDocument.DEFAULT_CONTENT_TYPE);
		ca.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		// Proposal list colours come from the current theme.
		ca.setProposalSelectorForeground(Colors.instance().get(Colors.ColorDefinition.DefaultFont));
		ca.setProposalSelectorBackground(Colors.instance().get(Colors.ColorDefinition.DefaultBackground));
		return ca;
	}

	@Override
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
		// A fresh single-strategy array is returned for every content type.
		return new IAutoEditStrategy[] { new DefaultIndentLineAutoEditStrategy() };
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return RPGPartitionScanner.PARTITION_TYPES;
	}

	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		// Passing false makes the MonoReconciler non-incremental, so the shared strategy
		// reconciles the whole document each time.
		return new MonoReconciler(this.sourceModelReconcileStrategy, false);
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		// Each call builds a new hover from its own child context that carries the shared
		// include-path map.
		IEclipseContext childContext = this.context.createChild();
		childContext.set("resolvedIncludePaths", this.resolvedIncludePaths);
		return ContextInjectionFactory.make(RpgTextHover.class, childContext);
	}

}
