/*
 * Rebuilds source-like text from tokens. Within one line, the gap between columns becomes that
 * many spaces, and a line change becomes a single space. For example, a at lineOffset 0 then b at
 * 3 give a, two spaces, then b. Null or empty input returns an empty string.
 */
package synetia.ui.editor.rpg.ast;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TokensToStringTransformer {

    public static String transform(List<Token> tokens) {

        if (tokens == null || tokens.isEmpty()) {
            return "";
        }
        if (tokens.size() == 1) {
            return tokens.get(0).value;
        }

        Token prev = tokens.get(0);
        StringBuilder s = new StringBuilder(prev.value);

        for (Token token : tokens.subList(1, tokens.size())) {
            if (token.line != prev.line) {
                s.append(" ");
                s.append(token.value);
            } else {
                int distance = token.lineOffset - (prev.lineOffset + prev.value.length());
                if (distance > 0) {
                    s.append(StringUtils.repeat(' ', distance));
                }
                s.append(token.value);
            }
            prev = token;
        }
        return s.toString();
    }
}
