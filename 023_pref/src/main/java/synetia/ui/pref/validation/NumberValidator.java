/*
 * Accepts a value only when it parses as an Integer that is in the allowed list, which the
 * constructors and add fill. A null value is rejected with its own message.
 */
package synetia.ui.pref.validation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.pref.api.IValidator;
import synetia.ui.pref.api.ValidationException;

public class NumberValidator implements IValidator {
	private List<Integer> values = new LinkedList<>();

	public NumberValidator() {
	}

	public NumberValidator(final Integer number) {
		this.values.add(number);
	}

	public NumberValidator(final Collection<Integer> numbers) {
		this.values.addAll(numbers);
	}

	public void add(final Integer number) {
		this.values.add(number);
	}

	@Override
	public void validate(final String value) throws ValidationException {
		if (value == null) {
			throw new ValidationException(Messages.pref_val_number_empty);
		}
		// For example, with allowed {1, 2}, "2" passes, "3" fails the range check, and "abc" or "
		// 2" fails parsing. An empty allowed list rejects every number.
		try {
			final Integer number = Integer.valueOf(value);
			if (!this.values.contains(number)) {
				throw new ValidationException(String.format(Messages.pref_val_number_range, value), value);
			}
		} catch (final NumberFormatException nfe) {
			throw new ValidationException(String.format(Messages.pref_val_number_valid, value), value, nfe);
		}
	}
}
