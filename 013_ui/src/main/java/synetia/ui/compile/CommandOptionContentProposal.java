/*
 * A ContentProposal that also carries a placeholder flag; variable proposals set it false, and
 * option proposals copy it from CommandParameterOption.
 */
package synetia.ui.compile;

import org.eclipse.jface.fieldassist.ContentProposal;

public class CommandOptionContentProposal extends ContentProposal {

	private boolean placeholder;

	public CommandOptionContentProposal(String content, String label,
			String description, int cursorPosition, boolean placeholder) {
		super(content, label, description, cursorPosition);
		this.placeholder = placeholder;
	}
	
	public boolean isPlaceholder() {
		return placeholder;
	}
}
