/*
 * Content assist processor for CL editors that offers CL templates plus built-in function and
 * keyword proposals. After injection, postConstruct prepares the template image and stylers,
 * builds a CompletionProposalFactory with the case chosen in application preferences, and caches
 * all proposals; a templates-persisted UI event rebuilds that cache. Each request filters the
 * cache by what fits at the cursor and sorts the result.
 */
package synetia.ui.editor.cl.text;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import synetia.common.Constants;
import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.ColoredStyler;
import synetia.ui.editor.CompletionProposalComparator;
import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;
import synetia.ui.editor.TemplateCompletionProposal;
import synetia.ui.editor.TemplateContext;
import synetia.ui.themes.Colors;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

public class DefaultCompletionProcessor implements IContentAssistProcessor {

	@Inject private LogService logger;
	@Inject private ITemplateService templateService;
	@Inject private IResourcePool imagePool;
	@Inject private TemplateContext templateContext;
	@Inject @Preference(nodePath = "synetia.application") private IEclipsePreferences applicationPreferences;
	
	private Image image;
	private StyledString.Styler stylerName;
	private StyledString.Styler stylerDescription;
	/**
	 * Cached proposals, templates first and factory proposals after; completion requests read it
	 * but never change it.
	 */
	private List<AbstractCompletionProposal> proposals = new ArrayList<>();
	private CompletionProposalFactory completionProposalFactory;

	/**
	 * Runs after field injection, so imagePool, templateService and the preferences are already
	 * set; the image and stylers must exist before loadStaticProposals builds template proposals.
	 */
	@PostConstruct
	private void postConstruct() {
		this.image = imagePool.getImageUnchecked("IMAGE_TEMPLATE");	 //$NON-NLS-1$
		this.stylerName = new ColoredStyler(Colors.instance().get(Colors.ColorDefinition.DefaultFont));		
		this.stylerDescription = new ColoredStyler(Colors.instance().get(Colors.ColorDefinition.Comment));	
		this.completionProposalFactory = new CompletionProposalFactory(logger, determineContentAssistCase());
		loadStaticProposals();
	}

	/**
	 * Null when case conversion is off; otherwise the stored case name, defaulting to lowercase,
	 * which valueOf rejects with IllegalArgumentException if it names no ContentAssistCase
	 * constant.
	 */
	private Constants.ContentAssistCase determineContentAssistCase() {
		boolean convertCase = applicationPreferences.getBoolean("synetia.ui.editor.content.assist.convert.case", false);
		if(convertCase) {
			String caCase = applicationPreferences.get("synetia.ui.editor.content.assist.case", Constants.ContentAssistCase.lowercase.name());
			return Constants.ContentAssistCase.valueOf(caCase);
		}
		else {
			return null;
		}
	}
	
	private void loadStaticProposals() {
		for (Template template : this.templateService.get()) {
			// Only templates whose context is exactly "CL" are offered here.
			if (template.getContext().equals("CL")) { //$NON-NLS-1$
				TemplateCompletionProposal proposal = new TemplateCompletionProposal(template, this.image, this.stylerName, this.stylerDescription,
						this.templateContext);
				this.proposals.add(proposal);
			}
		}
		this.proposals.addAll(completionProposalFactory.getCompletionProposals());
	}

	@Inject
	@Optional
	public void notifiedTemplatesPersisted(@UIEventTopic("synetia/ui/editor/template/persisted") Event event) {
		this.proposals.clear();
		loadStaticProposals();
	}

	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) {
		ArrayList<ICompletionProposal> filteredProposals = new ArrayList<>();
		for (AbstractCompletionProposal proposal : this.proposals) {
			// Each proposal decides from the document and offset whether it applies; the cache
			// itself is not altered.
			if (proposal.isValidFor(viewer.getDocument(), documentOffset)) {
				filteredProposals.add(proposal);
			}
		}
		// The displayed order comes from CompletionProposalComparator, not from load order.
		Collections.sort(filteredProposals, new CompletionProposalComparator());
		return filteredProposals.toArray(new ICompletionProposal[filteredProposals.size()]);
	}

	/**
	 * Context information and auto-activation are not supported, so these callbacks return null.
	 */
	@Override
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	@Override
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

}
