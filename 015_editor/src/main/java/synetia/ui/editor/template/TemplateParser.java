/*
 * Scans template text one character at a time for ${name} placeholders and reports every offset
 * where the "$" of each distinct name starts. A StringBuilder holds the placeholder as it is read:
 * first a lone "$", then "${", then "${" plus name characters. A closing "}" turns it into a
 * recorded occurrence. A map keyed by name merges repeats into one TemplateVariable, so the
 * returned array has one entry per name, in the map's unordered sequence.
 */
package synetia.ui.editor.template;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class TemplateParser {

    /**
     * Returns null, not an empty array, for null or empty input.
     */
    TemplateVariable[] parse(String template) throws IOException {
        if (template == null || template.length() == 0) return null;
        
        Map<String, TemplateVariable> variables = new HashMap<String, TemplateVariable>();

        StringReader sr = new StringReader(template);
        
        PushbackReader pbr = new PushbackReader(new BufferedReader(sr), 2);
        
        // offset is the index of the character now held in ch. It only advances after a successful
        // read, so reaching the end never moves it.
        int offset = 0;

        int i = pbr.read();
        
        StringBuilder variable = new StringBuilder();
        while (true) {
            char ch = (char)i;
            switch (ch) {
                case '$' :
                    // A second "$" right after a lone "$" restarts the placeholder, so "$${a}"
                    // records a at offset 1. Inside a name (length above 1), "$" is kept as a name
                    // character.
                    if (variable.length() == 1) {
                        variable.delete(0, variable.length());
                    }
                    variable.append(ch);
                    break;
                    
                case '{' :

                    // '{' is accepted only directly after "$"; anywhere else it drops the partial
                    // placeholder.
                    if (variable.length() == 1) {
                        variable.append(ch);
                    } else {
                        if (variable.length() > 0) {
                            variable.delete(0, variable.length());
                        }
                    }
                    break;

                    
                case '}' :
                    if (variable.length() > 2) {
                        // we have a variable to record
                        String name = variable.substring(2);
                        // Example: in "x${ab}" the '}' sits at offset 5 and the buffer "${ab" has
                        // length 4, so the position is 1, the index of "$".
                        int position = offset - variable.length();
                        TemplateVariable var = variables.get(name);
                        if (var == null) {
                            var = new TemplateVariable(name, position);
                            variables.put(name, var);
                        } else {
                            var.addOffset(position);
                        }
                        variable.delete(0, variable.length());
                    } else {
                        // discard whatever is within the {}
                        if (variable.length() > 0) {
                            variable.delete(0, variable.length());
                        }
                    }
                    break;

                default:
                    // A lone "$" followed by anything other than '{' does not start a placeholder
                    // and is dropped.
                    if (variable.length() > 1) {
                        variable.append(ch);
                    } else if (variable.length() == 1) {
                        variable.delete(0, variable.length());
                    }
                    break;
            }
            i = pbr.read();
            if (i == -1) break;
            offset++;
        }

        TemplateVariable[] vars = variables.values().toArray(new TemplateVariable[variables.size()]);
        return vars;
    }
}
