/*
 * Keeps text attributes by id, plus the distinct non-null categories in the order they were first
 * seen, and overlays values read from a preferences node. add and remove keep the category list in
 * step with the stored attributes. setPreferences attaches the node: it registers a listener, then
 * copies the stored value onto each attribute already added. Later changes are applied only to
 * keys that match an attribute id. Stored values are JSON objects, and their "value" string
 * becomes the attribute's value.
 */
package synetia.services.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.model.TextAttribute;
import synetia.services.api.ITextAttributeService;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.json.JSONObject;

public class TextAttributeService implements ITextAttributeService {
	
	private List<String> categories = new ArrayList<String>();
	private Map<String, TextAttribute> attributes = new HashMap<String, TextAttribute>();
	private IEclipsePreferences preferences;
	private PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();
	
	@Override
	public void add(TextAttribute attribute) {
		// Each category is listed once. Attributes with a null category are still stored but add
		// no category.
		if (attribute.getCategory() != null && !categories.contains(attribute.getCategory())) {
			categories.add(attribute.getCategory());
		}
		// An attribute with the same id replaces the earlier one. The category list is not
		// rechecked here, so the replaced attribute's category stays listed.
		attributes.put(attribute.getId(), attribute);
	}

	@Override
	public void remove(TextAttribute attribute) {
		// Removal goes by id, so any stored attribute with that id is dropped, not only this
		// instance.
		attributes.remove(attribute.getId());
		
		//Check if category still exists
		boolean categoryStillPresent = false;
		for (TextAttribute ta : attributes.values()) {
			// Stored attributes with a null category are skipped by this comparison.
			if (ta.getCategory() != null && ta.getCategory().equals(attribute.getCategory())) {
				categoryStillPresent = true;
				break;
			}
		}
		// The category is dropped only when no remaining attribute shares it. For example,
		// removing the second of two "Syntax" attributes removes "Syntax".
		if (!categoryStillPresent) {
			categories.remove(attribute.getCategory());
		}
	}

	@Override
	public List<TextAttribute> list() {
		// The result is a snapshot copy in HashMap order, so it has no stable order and is not
		// affected by later adds.
		return Collections.unmodifiableList(new ArrayList<TextAttribute>(attributes.values()));
	}

	@Override
	public List<TextAttribute> list(String category) {
		// Returns a new modifiable list. A null category matches nothing, because attributes with
		// a null category are skipped.
		List<TextAttribute> ats = new ArrayList<TextAttribute>();
		for (TextAttribute ta : attributes.values()) {
			if (ta.getCategory() != null && ta.getCategory().equals(category)) {
				ats.add(ta);
			}
		}
		return ats;
	}

	@Override
	public List<String> categories() {
		return Collections.unmodifiableList(categories);
	}

	@Override
	public void setPreferences(IEclipsePreferences appearancePreferences) {
		this.preferences = appearancePreferences;
		// The listener is added before the first pass so that later changes also reach the
		// attributes.
		addPreferencesListener();
		try {
			updateTextAttributes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateTextAttributes() throws Exception {
		for (TextAttribute ta : attributes.values()) {
			updateTextAttribute(ta.getId());
		}
	}
	
	private void updateTextAttribute(String id) throws Exception {
		// The empty default means an attribute with no stored key keeps its current value.
		String value = preferences.get(id, "");
		if (!value.isEmpty()) {
			// Malformed JSON or a missing "value" throws. In setPreferences, the first failure
			// ends the pass over the remaining attributes.
			JSONObject jo = new JSONObject(value);
 			TextAttribute attribute = attributes.get(id);
			attribute.setValue(jo.getString("value"));
		}
	}

	private void addPreferencesListener() {
		preferences.addPreferenceChangeListener(preferenceChangeListener);
	}

	class PreferenceChangeListener implements IEclipsePreferences.IPreferenceChangeListener {
		@Override
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			// Keys that name no registered attribute id are ignored.
			if (attributes.containsKey(event.getKey())) {
				try {
					updateTextAttribute(event.getKey());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public TextAttribute get(String id) {
		return attributes.get(id);
	}
}
