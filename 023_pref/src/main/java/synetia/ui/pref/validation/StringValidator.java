/*
 * Accepts a value only when it exactly equals one of the allowed strings. The error message
 * differs for a null value, for a single allowed value and for several allowed values.
 */
package synetia.ui.pref.validation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.pref.api.IValidator;
import synetia.ui.pref.api.ValidationException;

/**
 * Validator that checks if a String is equal to one String or any of
 * multiple given Strings.
 */
public class StringValidator implements IValidator {
	private List<String> values = new LinkedList<>();

	public StringValidator() {
	}

	public StringValidator(final String value) {
		this.values.add(value);
	}

	public StringValidator(final Collection<String> values) {
		this.values.addAll(values);
	}

	public void add(final String compareValue) {
		this.values.add(compareValue);
	}

	@Override
	public void validate(final String value) throws ValidationException {
		// A null value passes only when the empty string is among the allowed values.
		if (value == null) {
			if (!this.values.contains("")) {
				throw new ValidationException(Messages.pref_val_empty);
			}
		} else if (!this.values.contains(value)) {
			// With one allowed value the message names both the given and the expected string, for
			// example "b" against ["a"]. With several, it names only the given value.
			if (this.values.size() == 1) {
				throw new ValidationException(String.format(Messages.pref_val_notequal, value, this.values.get(0)));
			}
			throw new ValidationException(String.format(Messages.pref_val_notinrange, value));
		}
	}
}
