package synetia.ui.pref.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The {@link SelectionPreference} provides the user with a selectable list of
 * options that have been defined as Suggestions.<br>
 * This is particularly helpful to provide controlled user input from a limited
 * number of choices.
 */
public class SelectionPreference extends Preference
{
	/**
	 * Being a Set already prevents duplicates, so the contains check in addSuggestion has no
	 * effect.
	 */
	private Set<String> suggestions = new HashSet<>();

	public SelectionPreference()
	{
		// Set.class is passed to super directly, because the overridden setType ignores its
		// argument.
		super.setType(Set.class);
	}

	/**
	 * @return the unmodifiable set of Suggestions for input
	 */
	public Set<String> getSuggestions()
	{
		return Collections.unmodifiableSet(this.suggestions);
	}

	/**
	 * Sets the Suggestions for selection
	 */
	public SelectionPreference setSuggestions(final Set<String> suggestions)
	{
		// The given set is copied, not stored, so it cannot later change the suggestions, and
		// getSuggestions returns only a read-only view.
		this.suggestions.clear();
		this.suggestions.addAll(suggestions);
		return this;
	}

	public SelectionPreference addSuggestion(final String suggestion)
	{
		if (!this.suggestions.contains(suggestion))
		{
			this.suggestions.add(suggestion);
		}
		return this;
	}

	/**
	 * The type of this preference is always {@link Set}; the given type is
	 * ignored.
	 */
	@Override
	public Preference setType(final Class<?> type)
	{
		// The argument is dropped to keep the type at Set.
		super.setType(Set.class);
		return this;
	}
}
