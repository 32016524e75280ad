package synetia.ui.pref.validation;

import synetia.i18n.Messages;
import synetia.ui.pref.api.IValidator;
import synetia.ui.pref.api.ValidationException;

/**
 * Validates if a preference value is <b>not</b> {@code null} or an empty
 * {@link String}.
 */
public class NonEmptyValidator implements IValidator {
	@Override
	public void validate(final String value) throws ValidationException {
		// Whitespace-only strings count as non-empty and pass.
		if (value == null || value.isEmpty()) {
			throw new ValidationException(Messages.pref_val_empty);
		}
	}
}
