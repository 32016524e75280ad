/*
 * Offers Ctrl+Space completions for a command text field. getProposals cuts the text before the
 * cursor down to the parameter being typed (getInputBeginning), and getKeyword then decides
 * whether a parameter keyword or a value inside its parentheses is being typed. It filters the
 * matching keyword or option proposals by prefix, adds ${...} variable proposals and sorts all of
 * them by label. setCommandParameters must run before the first getProposals call, because it
 * fills the keyword array and the per-keyword option table that the lookup reads.
 */
package synetia.ui.compile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

public class CommandContentProposalProvider implements IContentProposalProvider {
	/**
	 * Proposals for every parameter keyword, rebuilt on each setCommandParameters call and null
	 * until the first one.
	 */
	private IContentProposal[] keywordProposals;
	/**
	 * Option proposals per keyword. A keyword without an options list has no entry here, so a
	 * lookup for it returns null.
	 */
	private Map<String, IContentProposal[]> optionProposals = new HashMap<String, IContentProposal[]>();
	private ReplacingTextContentAdapter contentAdapter;
	
	public CommandContentProposalProvider(ReplacingTextContentAdapter contentAdapter) {
		this.contentAdapter = contentAdapter;
	}
	
	public IContentProposal[] getProposals(String contents, int position) {		
		String input = getInputBeginning(contents, position);
		String keyword = getKeyword(input);
		List<IContentProposal> validProposals = new LinkedList<IContentProposal>(); 
		// Equal only when the input holds no '(' and has no outer spaces to trim, meaning a
		// keyword is still being typed; e.g. "SRC" gives keyword "SRC", while "PGM(MY" gives
		// "PGM".
		if (keyword.equals(input)) {
			// The adapter gets the typed prefix with its case unchanged, before the input is
			// upper-cased for matching.
			contentAdapter.setReplaceableContents(input);
			// Only the input is upper-cased and proposal contents are compared as stored, so typed
			// "src" matches "SRCFILE" but never "srcfile".
			String keywordInput = input.toUpperCase();	
			for (IContentProposal keywordProposal : keywordProposals) {
				if (keywordProposal.getContent().startsWith(keywordInput)) {
					validProposals.add(keywordProposal);
				}
			}
		} else {
			// For "PGM(MY" the option prefix is "MY", which is the text after the last '(', space
			// or '/'.
			String optionInput = getOptionBeginning(input);
			contentAdapter.setReplaceableContents(optionInput);
			
			optionInput = optionInput.toUpperCase();
			// An unknown keyword, or one without options, yields null here and contributes no
			// option proposals.
			IContentProposal[] optionProposalCandidates = optionProposals.get(keyword);
			if (optionProposalCandidates != null) {
				for (IContentProposal keywordProposal : optionProposalCandidates) {
					if (keywordProposal.getContent().startsWith(optionInput)) {
						validProposals.add(keywordProposal);
					}
				}
			}
		}

		//Also add variables
		validProposals.addAll(getVariables(input));
		
		// Keyword, option and variable proposals are merged into one list ordered by label text.
		Collections.sort(validProposals, new Comparator<IContentProposal>() {

			@Override
			public int compare(IContentProposal pO1, IContentProposal pO2) {
				return pO1.getLabel().compareTo(pO2.getLabel());
			}
		});
		return validProposals.toArray(new IContentProposal[validProposals.size()]);
		
	}

	private List<IContentProposal> getVariables(String pInput) {
		List<IContentProposal> result = new ArrayList<IContentProposal>();
		// Only the text from the last '$' on is matched, so "PGM(${li" proposes "${library}" and a
		// lone "$" proposes every variable. Without a '$' nothing is added.
		int index = pInput.lastIndexOf("$");
		if (index == -1) {
			return result;
		}
		String input = pInput.substring(index);
		
		String var = "${name}";
		String desc = "The object name";
		addProposal(result, input, var, desc);
		
		var = "${changeDate}";
		desc = "Member change date";
		addProposal(result, input, var, desc);
		
		var = "${creationDate}";
		desc = "Member creation date";
		addProposal(result, input, var, desc);
		
		var = "${lastUsedDate}";
		desc = "Member last use date";
		addProposal(result, input, var, desc);
		
		var = "${fileName}";
		desc = "File name";
		addProposal(result, input, var, desc);
		
		var = "${library}";
		desc = "Library name";
		addProposal(result, input, var, desc);
		
		var = "${name}";
		desc = "Member name";
		addProposal(result, input, var, desc);
		
		var = "${textDescription}";
		desc = "Member description";
		addProposal(result, input, var, desc);
		
		var = "${daysUsed}";
		desc = "Days used ";
		addProposal(result, input, var, desc);
		
		var = "${restoreDate}";
		desc = "Restore date";
		addProposal(result, input, var, desc);
		
		var = "${saveDate}";
		desc = "Save date";
		addProposal(result, input, var, desc);
		
		var = "${attribute}";
		desc = "Member attribute";
		addProposal(result, input, var, desc);
		
		var = "${streamfile}";
		desc = "name of the stream file (including the suffix of the file)";
		addProposal(result, input, var, desc);
		
		var = "${basename}";
		desc = "name of the stream file without the suffix";
		addProposal(result, input, var, desc);
		
		var = "${ifspath}";
		desc = "absolute path of the stream file";
		addProposal(result, input, var, desc);
		
		return result;
	}

	private void addProposal(List<IContentProposal> result, String input, String var, String desc) {
		// This prefix match is case-sensitive, unlike keyword and option matching.
		if (var.startsWith(input)) {
			// The cursor position is the variable's length, which leaves the caret after the
			// inserted text; the placeholder flag is false.
			result.add(new CommandOptionContentProposal(var, var, desc, var.length(), false));
		}
	}

	/**
	 * Returns the part of an option value typed after the last '(', space or '/', e.g. "LIB/PG"
	 * gives "PG". Blank text, text ending in "(" after trimming, or text with none of these
	 * delimiters gives "".
	 */
	public String getOptionBeginning(String contents) {
		if (StringUtils.isBlank(contents)) {
			return "";
		}
		if (contents.trim().endsWith("(")) {
			return "";
		}
		for (int i=contents.length() - 1; i>=0; i--) {
			if (contents.charAt(i) == '(') {
				return contents.substring(i + 1);
			}
			if (contents.charAt(i) == ' ') {
				return contents.substring(i + 1);
			}
			if (contents.charAt(i) == '/') {
				return contents.substring(i + 1);
			}
		}
		return "";
	}
	
	/**
	 * Get the beginning of the current (not-finished) option. Either nothing or until first space
	 */
	public String getInputBeginning(String contents, int position) {
		// Walks backwards from the cursor. A quote toggles quoted state; outside quotes a '('
		// switches to multi-value mode, where the next space or tab ends the scan. Before any '('
		// the first space records the text after it, and the scan goes on until a ')' or the
		// start. Example: "CRTPGM PGM(MY" yields "PGM(MY", and "CRTPGM SRC" yields "SRC".
		if (position == 0) {
			return "";
		}
		int i = position - 1;
		//Go back until first space
		String interimValue = null;
		boolean openForTextValue = false;
		boolean openParanthesisMultiValue = false;
		for (; i>=0; i--) {
			if (contents.charAt(i) == '\'') {
				openForTextValue = !openForTextValue;
			} else {
				if (!openForTextValue) {
					if (contents.charAt(i) == '(') {
						openParanthesisMultiValue = true;
					} else {
						//Text value enum-rule: Next SPACE or TAB is delimiter
						if (openParanthesisMultiValue) {
							if (contents.charAt(i) == ' ' || contents.charAt(i) == '\t') {
								interimValue = contents.substring(i + 1, position);
								break;
							}
						} else {
							//Non text value single rule: Next space ends our value
							if (interimValue != null) {
								if (contents.charAt(i) == ')') {
									break;
								}
							} else {
								if (contents.charAt(i) == ' ' || contents.charAt(i) == '\t') {
									interimValue = contents.substring(i + 1, position);
								}
							}
						}
					}
				}
			}
		}
		// An odd number of quotes before the cursor means it sits inside a quoted value, where no
		// completion is offered.
		if (openForTextValue) {
			return "";
		}
		// When multi-value mode was reached but the recorded value is blank, the whole text before
		// the cursor is used instead. If that text ends with ')', the value is closed and no
		// prefix is given.
		if (openParanthesisMultiValue && interimValue != null && StringUtils.isBlank(interimValue)) {
			return contents.substring(0, position).endsWith(")") ? "" : contents.substring(0, position);
		}
		// Reaching the start in multi-value mode means no space preceded the '(', so the whole
		// text up to the cursor is the input, e.g. "PGM(MY".
		if (openParanthesisMultiValue && i == -1) {
			return contents.substring(0, position).endsWith(")") ? "" : contents.substring(0, position);
		}
		// A recorded value ending in ')' is already closed and gives "". After "PGM(A) " the
		// recorded value is "", so every keyword is offered.
		if (interimValue != null) {
			return interimValue.endsWith(")") ? "" :interimValue;
		} else if (StringUtils.isNotBlank(contents.substring(0, position))) {
			return contents.substring(0, position).endsWith(")") ? "" : contents.substring(0, position);
		}
		return "";
	}

	/**
	 * Returns the trimmed text before the first '(' (the backward loop keeps overwriting end until
	 * it reaches the lowest index), or the whole trimmed input when there is none; "PGM(MY" gives
	 * "PGM".
	 */
	public String getKeyword(String input) {
		if (StringUtils.isBlank(input)) {
			return "";
		}
		int start = 0;
		int end = input.length();
		for (int i=input.length() - 1; i>=0; i--) {
			if (input.charAt(i) == '(') {
				end = i;
			}
		}
		return input.substring(start, end).trim();
	}
	
	public void setCommandParameters(List<CommandParameter> commandParameters) {
		// Both tables are reset first, so the parameters of a previous command leave no proposals
		// behind.
		optionProposals.clear();
		keywordProposals = new IContentProposal[]{};
		
		List<IContentProposal> keywordProposalList = new LinkedList<IContentProposal>();
		List<IContentProposal> optionProposalList = new LinkedList<IContentProposal>();
		for (CommandParameter commandParameter : commandParameters) {
			// The content is the keyword with the cursor at its end; the label adds the parameter
			// name after " - ".
			ContentProposal contentProposal = new ContentProposal(commandParameter.keyword, commandParameter.keyword +
					" - " + commandParameter.name, commandParameter.description, commandParameter.keyword.length());
			keywordProposalList.add(contentProposal);
			
			// Parameters with a null options list get no table entry, while an empty list maps to
			// an empty array.
			if (commandParameter.options != null) {
				for (CommandParameterOption option : commandParameter.options) {
					optionProposalList.add(new CommandOptionContentProposal(option.option, option.option
							, option.description, option.option.length(), option.placeholder));
				}
				optionProposals.put(commandParameter.keyword, optionProposalList.toArray(
						new IContentProposal[optionProposalList.size()]));
			}
			// The shared list is cleared for the next parameter; the array stored above is a
			// separate array made by toArray.
			optionProposalList.clear();
		}

		keywordProposals = keywordProposalList.toArray(new IContentProposal[keywordProposalList.size()]);
	}
}
