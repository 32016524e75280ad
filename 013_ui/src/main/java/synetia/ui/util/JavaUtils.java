package synetia.ui.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers for plain Java values.
 */
public class JavaUtils {

	private JavaUtils() {
	}

	/**
	 * Splits a list typed by the user at commas, semicolons and white space, e.g. "lib1, lib2 lib3",
	 * and trims each entry. Later duplicates of an entry are dropped.
	 *
	 * @param pInput     the typed list; null counts as empty
	 * @param pUpperCase true to upper-case every entry (IBM i names)
	 * @param pKeepEmpty true to keep empty entries, e.g. the one of an empty input
	 * @return the entries in their order
	 */
	public static List<String> normalizeSeparatedList(String pInput, boolean pUpperCase, boolean pKeepEmpty) {
		List<String> result = new ArrayList<>();
		// Trimming drops outer white space so it gives no empty entry. An outer comma or semicolon
		// still gives one, e.g. ",a" gives "" and "a".
		String input = pInput == null ? "" : pInput.trim();
		// -1 keeps trailing empty entries: "a;" gives "a" and "", and an empty input gives one "".
		for (String entry : input.split("[,;\\s]+", -1)) {
			entry = entry.trim();
			if (pUpperCase) {
				entry = entry.toUpperCase();
			}
			// Duplicates are compared after upper-casing, so "a" and "A" count as one then. At
			// most one empty entry is kept.
			if ((entry.isEmpty() && !pKeepEmpty) || result.contains(entry)) {
				continue;
			}
			result.add(entry);
		}
		return result;
	}
}
