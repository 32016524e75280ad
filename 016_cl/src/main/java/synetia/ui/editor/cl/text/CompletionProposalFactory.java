/*
 * Builds the built-in function and keyword completion proposals from the
 * syntax_highlighting.properties resource next to this class. The constructor loads both lists at
 * once, optionally forcing each name to upper or lower case, and getCompletionProposals hands out
 * a fresh list holding the functions first and then the keywords.
 */
package synetia.ui.editor.cl.text;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import synetia.common.Constants;
import synetia.ui.editor.AbstractCompletionProposal;

import org.osgi.service.log.LogService;

public class CompletionProposalFactory {

	/**
	 * Null leaves names in the case the resource gives them; otherwise every name is converted to
	 * uppercase or lowercase.
	 */
	private Constants.ContentAssistCase caCase;
	private final LogService logger;
	private List<AbstractCompletionProposal> bifs = new ArrayList<>();
	private List<AbstractCompletionProposal> keywords = new ArrayList<>();
	
	public CompletionProposalFactory(LogService logger, Constants.ContentAssistCase caCase) {
		this.logger = logger;
		this.caCase = caCase;
		loadCompletionProposals();
	}
	
	/**
	 * Returns a new list on each call, so callers may change it without touching the cached
	 * proposals.
	 */
	public List<AbstractCompletionProposal> getCompletionProposals() {
		List<AbstractCompletionProposal> proposals = new ArrayList<>();
		proposals.addAll(bifs);
		proposals.addAll(keywords);
		return proposals;
	}
	
	private void loadCompletionProposals() {
		loadBifsCompletionProposals();
		loadKeywordCompletionProposals();
	}
	
	private void loadBifsCompletionProposals() {
		bifs.clear();
		InputStream in = getClass().getResourceAsStream("syntax_highlighting.properties"); //$NON-NLS-1$
		Properties properties = new Properties();
		try {
			properties.load(in);
			String property = properties.getProperty("synetia.ui.editor.cl.bifs");
			// Case is changed before trimming; with uppercase, the value "a, b" gives the names
			// "A" and "B".
			String[] bifNames = property.split(","); //$NON-NLS-1$
			for (String bif : bifNames) {
				if(caCase != null) {
					bif = (caCase == Constants.ContentAssistCase.uppercase) ? bif.toUpperCase() : bif.toLowerCase();
				}
				bifs.add(new BifCompletionProposal(bif.trim()));
			}
		} catch (IOException e) {
			// A failed read is rethrown unchecked, so the constructor fails instead of returning a
			// factory with partial proposals.
			throw new RuntimeException(e);
		}
	}

	private void loadKeywordCompletionProposals() {
		keywords.clear();
		InputStream in = getClass().getResourceAsStream("syntax_highlighting.properties"); //$NON-NLS-1$
		Properties properties = new Properties();
		try {
			properties.load(in);
			String property = properties.getProperty("synetia.ui.editor.cl.keywords");
			String[] keywords = property.split(","); //$NON-NLS-1$
			for (String k : keywords) {
				if(caCase != null) {
					k = (caCase == Constants.ContentAssistCase.uppercase) ? k.toUpperCase() : k.toLowerCase();
				}
				this.keywords.add(new KeywordCompletionProposal(k.trim()));
			}
			// Logic words from a second property are added to the same keyword list, after the
			// plain keywords.
			property = properties.getProperty("synetia.ui.editor.cl.logic");
			keywords = property.split(","); //$NON-NLS-1$
			for (String k : keywords) {
				if(caCase != null) {
					k = (caCase == Constants.ContentAssistCase.uppercase) ? k.toUpperCase() : k.toLowerCase();
				}
				this.keywords.add(new KeywordCompletionProposal(k.trim()));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
