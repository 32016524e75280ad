/*
 * Sets up a JFace source viewer with uncoloured text, content assist backed by an injected
 * completion processor, and theme-coloured popups for proposal details. The injected context must
 * be in place before content assist is requested, because the completion processor is built from
 * it. Both kinds of popup take their foreground and background from the shared theme colours.
 */
package synetia.ui.editor;

import jakarta.inject.Inject;

import synetia.ui.themes.Colors;
import synetia.ui.themes.Colors.ColorDefinition;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Shell;

public class DefaultSourceViewerConfiguration extends SourceViewerConfiguration {

	@Inject
	private IEclipseContext context;
	
	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		
		// A rule-based scanner with no rules hands back its default token for all text, so
		// repaired regions keep the viewer's default style.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new RuleBasedScanner());
		// The same instance acts as damager and repairer, and only for the default content type;
		// other partition types get neither.
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		
		return reconciler;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getContentAssistant(org.eclipse.jface.text.source.ISourceViewer)
	 */
	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant ca = new ContentAssistant();
		ca.enableColoredLabels(true);
		ca.enableAutoInsert(true);
		
		// The processor is created through the injected context so that it receives its own
		// injected dependencies. A null context here means the configuration was created without
		// injection.
		IContentAssistProcessor processor = ContextInjectionFactory.make(DefaultCompletionProcessor.class, context);
		ca.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
		// Uses the creator from the method below, so proposal details get the same browser or
		// plain popup as the rest of the viewer.
		ca.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		
		ca.setProposalSelectorForeground(Colors.instance().get(ColorDefinition.DefaultFont));
		ca.setProposalSelectorBackground(Colors.instance().get(ColorDefinition.DefaultBackground));
		
		return ca;
	}
	
	@Override
	public IInformationControlCreator getInformationControlCreator(final ISourceViewer sourceViewer) {
		// The browser-based control is used only when the text widget's platform can host one.
		// Otherwise the plain control below is created.
		if (BrowserInformationControl.isAvailable(sourceViewer.getTextWidget())) {
			return new IInformationControlCreator() {
				@Override
				public IInformationControl createInformationControl(Shell parent) {
					HoverInformationControl informationControl = new HoverInformationControl(parent, null, true);
					informationControl.setForegroundColor(Colors.instance().get(ColorDefinition.DefaultFont));
					informationControl.setBackgroundColor(Colors.instance().get(ColorDefinition.DefaultBackground));
					return informationControl;
				}
			};
		}
		return new IInformationControlCreator() {
			@Override
			public IInformationControl createInformationControl(Shell parent) {
				// Built on the viewer's own shell rather than the parent shell passed in.
				DefaultInformationControl informationControl = new DefaultInformationControl(sourceViewer.getTextWidget().getShell());
				informationControl.setForegroundColor(Colors.instance().get(ColorDefinition.DefaultFont));
				informationControl.setBackgroundColor(Colors.instance().get(ColorDefinition.DefaultBackground));
				return informationControl;
			}
		};
	}

}
