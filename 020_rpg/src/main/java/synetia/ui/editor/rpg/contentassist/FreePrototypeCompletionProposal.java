/*
 * Builds a content-assist entry for a prototype from the editor's AST. The list shows a signature
 * assembled from parameter types, names and the return type, while applying the entry inserts only
 * the name followed by "()". getCursorPosition returns one less than the base class's position, so
 * the caret is placed one character earlier than the base would place it. With the inserted text
 * ending in ")", that puts the caret before the closing parenthesis when the base position is the
 * end of that text.
 */
package synetia.ui.editor.rpg.contentassist;

import java.util.Iterator;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.rpg.ast.DataStructure;
import synetia.ui.editor.rpg.ast.Parameter;
import synetia.ui.editor.rpg.ast.Prototype;
import synetia.ui.editor.rpg.ast.Variable;
import synetia.ui.editor.rpg.text.DescriptionBuilder;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Repräsentiert eine Prototype-Subroutine samt Parametern und Rückgabewert.
 */
public class FreePrototypeCompletionProposal extends AbstractCompletionProposal {

	private Prototype prototype;
	private Image icon;
	private DescriptionBuilder descriptionBuilder = new DescriptionBuilder();

	public FreePrototypeCompletionProposal(Prototype prototype, Image icon) {
		super(prototype.getName());
		this.prototype = prototype;
		this.icon = icon;
	}

	public FreePrototypeCompletionProposal(Prototype prototype, Image icon, String description) {
		super(prototype.getName(), description);
		this.prototype = prototype;
		this.icon = icon;
	}

	@Override
	public String getDisplayString() {
		return prototype.getName();
	}

	@Override
	public Image getImage() {
		return icon;
	}

	@Override
	protected String getApplyString() {
		return prototype.getName() + "()";
	}

	@Override
	public StyledString getStyledDisplayString() {
		return new StyledString(composeDisplayString());
	}

	@Override
	protected int getCursorPosition() {
		return super.getCursorPosition() - 1;
	}

	/**
	 * Example: parameter Variable typed "char(10)" named "p1", then a DataStructure with LIKE
	 * "ds_t" named "d", and a Variable return typed "int(10)", gives "name(char(10) p1 : ds_t d) :
	 * int(10)". A null or empty parameter list yields "name()".
	 */
	private String composeDisplayString() {

		StringBuffer sb = new StringBuffer();
		sb.append(prototype.getName());

		sb.append("(");
		if (prototype.getParameters() != null && !prototype.getParameters().isEmpty()) {
			Iterator<Parameter> iterator = prototype.getParameters().iterator();
			while (iterator.hasNext()) {
				Parameter parameter = iterator.next();
				if (parameter instanceof Variable) {
					// A variable whose type text is blank contributes nothing, not even its name,
					// yet the " : " separator below is still added for it.
					String declaration = descriptionBuilder.buildVariableType((Variable) parameter);
					if (StringUtils.isNotBlank(declaration)) {
						sb.append(declaration);
						sb.append(" ");
						sb.append(StringUtils.defaultString(((Variable) parameter).getName()));
					}
				} else if (parameter instanceof DataStructure) {
					DataStructure ds = (DataStructure) parameter;
					if (ds.getLike() != null) {
						sb.append(ds.getLike());
						sb.append(" ");
					}
					if (StringUtils.isNotBlank(ds.getName())) {
						sb.append(ds.getName());
					}
				}

				// The separator goes only between entries, never after the last one.
				if (iterator.hasNext()) {
					sb.append(" : ");
				}
			}
		}
		sb.append(")");

		// Only a Variable, or a DataStructure with a LIKE reference, produces a return part; other
		// return objects are ignored.
		if (prototype.getReturnValue() != null) {
			Object returnValue = prototype.getReturnValue();
			if (returnValue instanceof Variable) {
				sb.append(" : " + descriptionBuilder.buildVariableType((Variable) returnValue));
			} else if (returnValue instanceof DataStructure && ((DataStructure)returnValue).getLike() != null) {
				sb.append(" : " + ((DataStructure)returnValue).getLike());
			}
		}

		return sb.toString();
	}

}
