/*
 * Splits a space-separated option string into key and value pairs. A bare word becomes an entry
 * with a null key, and word(text) becomes key word with the text inside the parentheses as its
 * value, inner spaces kept. For example, " a b(x y) c " yields (null,a), (b,x y), (null,c).
 */
package synetia.ui.parser;

import java.util.LinkedList;
import java.util.List;

public class CommandParameterParser {
	
	public List<CommandParameter> parse(String buildOptions) {
		buildOptions = buildOptions.trim();
		List<CommandParameter> parameters = new LinkedList<CommandParameter>();
		int optionsLenth = buildOptions.length();
		Integer fromPosition = 0;
		int parameterStart = 0;
		int position = 0;
		String parmKey = null;
		String parmValue = null;
		boolean inParameter = false;
		for (; position < optionsLenth; position++) {
			char c = buildOptions.charAt(position);
			if (c == ' ') {
				if (!inParameter) {
					if (fromPosition != null) {
						parmValue = buildOptions.substring(fromPosition, position);
						parameters.add(new CommandParameter(parmKey, parmValue));
					}
					fromPosition = position + 1;
					parameterStart = fromPosition;
				}
				continue;
			}
			if (c == '(') {
				parmKey = buildOptions.substring(fromPosition, position);
				parameterStart = position + 1;
				inParameter = true;
				continue;
			}
			if (c == ')') {
				parmValue = buildOptions.substring(parameterStart, position);
				parameters.add(new CommandParameter(parmKey, parmValue));
				parmKey = null;
				parmValue = null;
				// A null fromPosition marks the entry as already emitted, so the space after the
				// closing parenthesis adds nothing.
				fromPosition = null;
				inParameter = false;
				continue;
			}
		}
		// A trailing bare word has no space after it and is flushed here; position > 0 keeps empty
		// or blank input from yielding an entry, so it returns an empty list.
		if (fromPosition != null && position > 0) {
			parmValue = buildOptions.substring(fromPosition, position);
			parameters.add(new CommandParameter(parmKey, parmValue));
		}
		return parameters;
	}

}
