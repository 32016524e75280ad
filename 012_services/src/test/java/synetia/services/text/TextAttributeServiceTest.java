/*
 * Exercises TextAttributeService with in-memory preference nodes. A stored JSON entry whose key is
 * an attribute id supplies that attribute's value, and category lookups pass over attributes
 * without a category.
 */
package synetia.services.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import synetia.common.model.TextAttribute;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.junit.jupiter.api.Test;

/**
 * A font stored in the appearance node (as the colors and fonts page saves it) replaces the
 * attribute's value at once; keys of no attribute are ignored.
 */
class TextAttributeServiceTest {

	@Test
	void storedFontTakesEffect() {
		TextAttributeService service = new TextAttributeService();
		TextAttribute font = new TextAttribute();
		font.setId("synetia.ui.pref.text.basic.editor.font");
		font.setCategory("Basic");
		// This is the value before any preference is read.
		font.setValue("[\"1|Courier New|10.0|0||1|\"]");
		service.add(font);
		EclipsePreferences appearance = new EclipsePreferences();
		// The stored JSON escapes the inner quotes; its value member is what replaces the
		// attribute's value.
		appearance.put(font.getId(), "{\"id\":\"synetia.ui.pref.text.basic.editor.font\",\"value\":\"[\\\"1|Mono|12.0|1||1|\\\"]\"}");
		service.setPreferences(appearance);
		assertEquals("[\"1|Mono|12.0|1||1|\"]", service.get(font.getId()).getValue());

		// The id inside the JSON differs from the key, and the expectation shows that the key
		// picks the attribute. This later put is read without calling setPreferences again.
		appearance.put(font.getId(), "{\"id\":\"x\",\"value\":\"[\\\"1|Sans|9.0|0||1|\\\"]\"}");
		appearance.put("unknown.attribute", "not json");
		assertEquals("[\"1|Sans|9.0|0||1|\"]", service.get(font.getId()).getValue());
	}

	@Test
	void attributeWithoutCategoryIsSkippedByCategoryListAndRemove() {
		TextAttributeService service = new TextAttributeService();
		TextAttribute plain = new TextAttribute();
		plain.setId("plain");
		service.add(plain);
		TextAttribute font = new TextAttribute();
		font.setId("font");
		font.setCategory("Basic");
		service.add(font);
		// list returns only attributes of the given category. After the only categorised one is
		// removed, categories is empty, although plain is still added.
		assertEquals(List.of(font), service.list("Basic"));
		service.remove(font);
		assertEquals(List.of(), service.categories());
	}
}
