package synetia.i18n;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Every text field of Messages gets its value from messages.properties; NLS marks a field without
 * a key with its missing-message text.
 */
class MessagesTest {

	@Test
	void everyFieldHasAText() throws Exception {
		List<String> missing = new ArrayList<>();
		for (Field f : Messages.class.getFields()) {
			// Only static String fields carry texts; other public fields are skipped.
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
				String v = (String) f.get(null);
				// A null or blank value counts as missing, as does the NLS marker text.
				if (v == null || v.startsWith("NLS missing message") || v.isBlank())
					missing.add(f.getName());
			}
		}
		assertTrue(missing.isEmpty(), "no text for " + missing);
	}
}
