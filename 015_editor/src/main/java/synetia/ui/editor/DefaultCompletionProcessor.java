/*
 * Content-assist processor that offers the templates of the "Other" context as proposals. After
 * injection, `postConstruct` loads the template image and two stylers and builds one proposal per
 * matching template. The list is cleared and rebuilt whenever the templates-persisted event
 * arrives. `computeCompletionProposals` keeps the proposals whose code starts with the word before
 * the caret and returns them sorted. Context information and auto-activation are not supported.
 */
package synetia.ui.editor;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import synetia.ui.themes.Colors;

import org.eclipse.e4.core.di.annotations.Optional;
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

public class DefaultCompletionProcessor implements IContentAssistProcessor {

    @Inject
    private ITemplateService templateService;

    @Inject
    private IResourcePool imagePool;

    @Inject
    private TemplateContext templateContext;

    private Image image;

    private StyledString.Styler stylerName;

    private StyledString.Styler stylerDescription;

    /**
     * Cache of proposals, rebuilt only by `loadTemplates` after it is cleared.
     */
    private List<AbstractCompletionProposal> proposals = new ArrayList<AbstractCompletionProposal>();

    @PostConstruct
    private void postConstruct() {
        image = imagePool.getImageUnchecked("IMAGE_TEMPLATE");
        // Proposal names use the default font color and descriptions use the comment color.
        stylerName = new ColoredStyler(Colors.instance().get(Colors.ColorDefinition.DefaultFont));
        stylerDescription = new ColoredStyler(Colors.instance().get(Colors.ColorDefinition.Comment));

        loadTemplates();
    }

    private void loadTemplates() {
        for(Template template : templateService.get()) {
            // An exact, case-sensitive match on "Other"; templates of every other context are
            // skipped.
            if(template.getContext().equals("Other")) {
                TemplateCompletionProposal proposal = new TemplateCompletionProposal(template, image, stylerName, stylerDescription, templateContext);
                proposals.add(proposal);
             }
        }
    }

    @Inject
    @Optional
    public void notifiedTemplatesPersisted(@UIEventTopic("synetia/ui/editor/template/persisted") Event event) {
        // Clearing first keeps a reload from duplicating proposals.
        proposals.clear();
        loadTemplates();
    }

    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        ArrayList<ICompletionProposal> filteredProposals = new ArrayList<ICompletionProposal>();

        for(AbstractCompletionProposal proposal : proposals) {
            // Each proposal scans the document itself to find the word before the caret.
            if(proposal.isValidFor(viewer.getDocument(), offset)) {
                filteredProposals.add(proposal);
            }
        }

        // The shown order comes from `CompletionProposalComparator`.
        Collections.sort(filteredProposals, new CompletionProposalComparator());

        return filteredProposals.toArray(new ICompletionProposal[filteredProposals.size()]);
    }

    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        return null;
    }

    public char[] getCompletionProposalAutoActivationCharacters() {
        // Null means no characters trigger assist automatically, so proposals appear only on
        // explicit request.
        return null;
    }

    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }

}
