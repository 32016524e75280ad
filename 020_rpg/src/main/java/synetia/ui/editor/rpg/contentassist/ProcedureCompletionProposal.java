/*
 * Completion entry for a procedure from the editor's AST. Display text is a signature built from
 * the procedure interface's parameters and return value, and applying inserts the name plus "()"
 * with the caret moved one position back. Additional info is rebuilt by DescriptionBuilder.build
 * on every request, and the progress monitor is ignored.
 */
package synetia.ui.editor.rpg.contentassist;

import java.util.Iterator;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.rpg.ast.DataStructure;
import synetia.ui.editor.rpg.ast.Parameter;
import synetia.ui.editor.rpg.ast.Procedure;
import synetia.ui.editor.rpg.ast.Variable;
import synetia.ui.editor.rpg.text.DescriptionBuilder;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Proposal für RPG-Prozeduren samt Parametern und Rückgabewert.
 */
public class ProcedureCompletionProposal extends AbstractCompletionProposal {

	private Procedure procedure;
	private Image icon;
	private DescriptionBuilder descriptionBuilder = new DescriptionBuilder();

	/**
	 * Konstruktor für document provided Procedures
	 * 
	 * @param procedure
	 * @param icon
	 * @param description
	 */
	public ProcedureCompletionProposal(Procedure procedure, Image icon, String description) {
		// The additional-info override below returns the DescriptionBuilder output, not this
		// description argument.
		super(procedure.getName(), description);
		this.icon = icon;
		this.procedure = procedure;
	}

	@Override
	public String getDisplayString() {
		return composeDisplayString();
	}

	@Override
	public StyledString getStyledDisplayString() {
		return new StyledString(composeDisplayString());
	}

	@Override
	public Image getImage() {
		return this.icon;
	}

	@Override
	protected int getCursorPosition() {
		// The base position is reduced by one so the caret lands one character earlier, aimed
		// inside the inserted parentheses.
		return super.getCursorPosition() - 1;
	}

	@Override
	protected String getApplyString() {
		return procedure.getName() + "()";
	}

	@Override
	public Object getAdditionalProposalInfo(IProgressMonitor monitor) {
		return descriptionBuilder.build(procedure);
	}

	/**
	 * Example: one Variable parameter typed "packed(7:2)" named "amt" and no return value gives
	 * "name(packed(7:2) amt)". A procedure without an interface shows just "name()".
	 */
	private String composeDisplayString() {

		StringBuffer sb = new StringBuffer();
		sb.append(procedure.getName());

		sb.append("(");
		if (procedure.getProcedureInterface() != null && procedure.getProcedureInterface().getParameters() != null
				&& !procedure.getProcedureInterface().getParameters().isEmpty()) {
			Iterator<Parameter> iterator = procedure.getProcedureInterface().getParameters().iterator();
			while (iterator.hasNext()) {
				Parameter parameter = iterator.next();
				if (parameter instanceof Variable) {
					String declaration = descriptionBuilder.buildVariableType((Variable) parameter);
					// A blank type suppresses the whole parameter, name included, though the
					// separator after it is still written.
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

				if (iterator.hasNext()) {
					sb.append(" : ");
				}
			}
		}
		sb.append(")");

		// The return part also requires an interface; a DataStructure return without a LIKE
		// reference adds nothing.
		if (procedure.getProcedureInterface() != null && procedure.getProcedureInterface().getReturnValue() != null) {
			Object returnValue = procedure.getProcedureInterface().getReturnValue();
			if (returnValue instanceof Variable) {
				sb.append(" : " + descriptionBuilder.buildVariableType((Variable) returnValue));
			} else if (returnValue instanceof DataStructure && ((DataStructure) returnValue).getLike() != null) {
				sb.append(" : " + ((DataStructure) returnValue).getLike());
			}
		}

		return sb.toString();
	}

}
