package synetia.iledocs.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synetia.ast.rpg.iledocs.ILEDocs;

/**
 * ILEDocs of a procedure or prototype: parameters in source order, return value and escape
 * messages besides the common texts.
 */
public class Procedure extends IledocsModel {

    /**
     * A message id: three letters or digits followed by four hexadecimal digits, e.g. CPF9898.
     */
    private static final Pattern MESSAGE = Pattern.compile("([A-Za-z0-9]{3}[0-9A-Fa-f]{4})(\\s+(.*))?");

    private final String name;
    private final List<Variable> parameters = new ArrayList<>();
    private Variable returnValue;
    private final List<EscapeMessage> escapeMessages = new ArrayList<>();

    /**
     * An undocumented procedure without name.
     */
    public Procedure() {
        this(null);
    }

    public Procedure(String name) {
        this.name = name;
    }

    /**
     * Also reads the param, return and throws tags. Parameter i gets the i-th name of
     * parameterNames when there is one.
     */
    public void setDocumentation(ILEDocs docs, List<String> parameterNames) {
        // The common texts come first. A null block also leaves parameters, return value and
        // escape messages empty.
        setDocumentation(docs);
        if (docs == null) {
            return;
        }
        String[] descriptions = docs.getParameterDescriptions();
        // The parameter count follows the param tags. A tag beyond the names gets a null name, and
        // a name beyond the tags is dropped. parameterNames must be non-null whenever there is a
        // param tag.
        for (int i = 0; i < descriptions.length; i++) {
            parameters.add(new Variable(i < parameterNames.size() ? parameterNames.get(i) : null, descriptions[i]));
        }
        // The return value exists only when a return tag is present, so getReturnValue stays null
        // otherwise.
        if (docs.getTagValues("return").length > 0) {
            returnValue = new Variable(null, docs.getReturnValueDescription());
        }
        for (String text : docs.getTagValues("throws")) {
            Matcher matcher = MESSAGE.matcher(text);
            // matches() needs the whole text. "CPF9898 Customer locked" gives CPF9898 and
            // "Customer locked". "CPF9898X ..." fails, so the whole text becomes the description
            // with an empty id.
            if (matcher.matches()) {
                // Group 3 is null when the tag holds the id alone.
                escapeMessages.add(new EscapeMessage(matcher.group(1).toUpperCase(),
                        matcher.group(3) == null ? "" : matcher.group(3)));
            } else {
                escapeMessages.add(new EscapeMessage("", text));
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<Variable> getParameters() {
        return parameters;
    }

    /**
     * Null when the documentation has no return tag.
     */
    public Variable getReturnValue() {
        return returnValue;
    }

    public List<EscapeMessage> getEscapeMessages() {
        return escapeMessages;
    }
}
