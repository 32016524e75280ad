/*
 * Supplies ILEDocs content assist: tag names joined to a configurable prefix, plus templates of
 * the ILEDocs context, filtered by the word before the cursor and sorted together. After
 * injection, postConstruct reads the prefix, builds the tag proposals once and loads the image and
 * stylers for template proposals. Each computeCompletionProposals call then reuses the same tag
 * proposal objects and creates new template proposals.
 */
package synetia.ui.editor;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class ILEDocsCompletionProcessor implements IContentAssistProcessor
{
	/**
	 * Preference key for the text put before each tag name; it defaults to @ when unset.
	 */
	private final static String ILEDOCS_TAG_PREFIX = "synetia.iledocs.pref.prefix"; //$NON-NLS-1$

	@Inject
	private ITemplateService templateService;

	@Inject
	private IResourcePool imagePool;

	@Inject
	private TemplateContext templateContext;

	@Inject
	@Preference(nodePath = "synetia.application")
	private IEclipsePreferences applicationPreferences;

	private Image image;
	private StyledString.Styler stylerName;
	private StyledString.Styler stylerDescription;

	/**
	 * Built once in postConstruct and shared by every request, so tags changed in preferences
	 * later appear only in a new processor.
	 */
	private ILEDocsCompletionProposal[] tagsProposals;
	private String iledocsPrefix;

	@PostConstruct
	private void postConstruct()
	{
		// The prefix must be read before buildProposals, which prepends it to each tag.
		iledocsPrefix = applicationPreferences.get(ILEDOCS_TAG_PREFIX, "@"); //$NON-NLS-1$
		tagsProposals = buildProposals();

		// Image and stylers are needed only by the template proposals made in
		// computeCompletionProposals.
		image = imagePool.getImageUnchecked("IMAGE_TEMPLATE"); //$NON-NLS-1$
		stylerName = new ColoredStyler(imagePool.getColorUnchecked("COLOR_CONTENT_ASSIST_TEMPLATE")); //$NON-NLS-1$
		stylerDescription = new ColoredStyler(imagePool.getColorUnchecked("COLOR_CONTENT_ASSIST_DESCRIPTION")); //$NON-NLS-1$
	}

	/*
	 * @see IContentAssistProcessor#computeCompletionProposals(ITextViewer, int)
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
	{
		// A tag proposal is kept when the word before the offset cannot be read or when its tag
		// starts with the text typed since the last blank or asterisk, e.g. @ab is kept for typed
		// @a.
		ArrayList<ICompletionProposal> tempProposals = new ArrayList<ICompletionProposal>();

		// add iledocs tags
		for (ILEDocsCompletionProposal proposal : tagsProposals)
			if (proposal.isValidFor(viewer.getDocument(), offset))
				tempProposals.add(proposal);

		// add iledocs specific template proposals
		for (synetia.ui.editor.Template template : templateService.get())
		{
			// Only templates whose context is exactly ILEDocs are offered; getContext must not
			// return null here.
			if (template.getContext().equals("ILEDocs")) //$NON-NLS-1$
			{
				TemplateCompletionProposal proposal = new TemplateCompletionProposal(template, image, stylerName, stylerDescription, templateContext);
				if (proposal.isValidFor(viewer.getDocument(), offset))
					tempProposals.add(proposal);
			}
		}

		// sort
		Collections.sort(tempProposals, new CompletionProposalComparator());

		// Tags and templates are sorted as one list, so they interleave by the comparator's order.
		return tempProposals.toArray(new ICompletionProposal[tempProposals.size()]);
	}

	private ILEDocsCompletionProposal[] buildProposals()
	{
		List<ILEDocsCompletionProposal> proposals = new ArrayList<ILEDocsCompletionProposal>();
		// read tags from the syntax highlighting preferences
		PreferenceStore properties = Activator.getDefault().getSyntaxHighlightingPreferenceStore();
		// Tags are one comma-separated string; an empty value splits into one empty entry, giving
		// a proposal that is only the prefix.
		String[] tags = properties.getString("synetia.ui.editor.iledocs.tags").split(","); //$NON-NLS-1$
		for (String tag : tags)
		{
			// Each entry is trimmed, e.g. prefix @ and value a, b give @a and @b.
			String fullTagName = iledocsPrefix + tag.trim();
			proposals.add(new ILEDocsCompletionProposal(fullTagName));
		}
		// sort
		Collections.sort(proposals, new CompletionProposalComparator());
		return proposals.toArray(new ILEDocsCompletionProposal[proposals.size()]);
	}

	/**
	 * @see IContentAssistProcessor#computeContextInformation(ITextViewer, int)
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
	{
		// No context information, auto-activation characters, validator or error message are
		// supplied; these methods all return null.
		return null;
	}

	/**
	 * @see IContentAssistProcessor#getCompletionProposalAutoActivationCharacters()
	 */
	public char[] getCompletionProposalAutoActivationCharacters()
	{
		return null;
	}

	/**
	 * @see IContentAssistProcessor#getContextInformationAutoActivationCharacters()
	 */
	public char[] getContextInformationAutoActivationCharacters()
	{
		return null;
	}

	/**
	 * @see IContentAssistProcessor#getContextInformationValidator()
	 */
	public IContextInformationValidator getContextInformationValidator()
	{
		return null;
	}

	/**
	 * @see IContentAssistProcessor#getErrorMessage()
	 */
	public String getErrorMessage()
	{
		return null;
	}
}
