/*
 * Checks the line number typed into the go-to-line dialog: null means acceptable, and any other
 * return value is the message shown to the user.
 */
package synetia.ui.editor.handler;

import synetia.i18n.Messages;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IInputValidator;

class NumberRangeValidator implements IInputValidator {

	private int numberLines;

	public NumberRangeValidator(int numberLines) {
		this.numberLines = numberLines;
	}

	@Override
	public String isValid(String newText) {
		// Empty input is accepted; GoToLineHandler ignores it.
		if (newText == null || newText.length() == 0)
			return null;
		// isNumeric rejects signs and decimal points, so negatives never pass; there is no lower
		// bound, so 0 does.
		if (StringUtils.isNumeric(newText)) {
			try {
				int value = Integer.parseInt(newText);
				if (value <= numberLines)
					return null;
				else
					return Messages.editor_handler_goto_outofrange;
			} catch (NumberFormatException e) {
				// Digit strings too large for an int, such as "99999999999", end up here.
				return Messages.editor_handler_goto_nan;
			}
		} else {
			return Messages.editor_handler_goto_nan;
		}
	}
}
