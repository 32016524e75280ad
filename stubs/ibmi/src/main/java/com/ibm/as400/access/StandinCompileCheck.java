/*
 * IBM i stand-in (stubs/ibmi), own code: the one source check a stand-in compile makes (there is no compiler here):
 * a character literal that is not closed before the end of its line (CL continues it over a line ending in + or -).
 * Each finding becomes an ERROR record of the compile event file, severity 30, so the object is not created.
 */
package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class StandinCompileCheck {

	static final String MESSAGE_ID = "STI0001";
	static final String MESSAGE = "Character literal is not closed before the end of the line.";

	private StandinCompileCheck() {
	}

	/** ERROR records (file id 001) for the source lines; cl: CL continuation rules, rpg: // comments. */
	static List<String> errors(List<String> lines, boolean cl, boolean rpg) {
		List<String> records = new ArrayList<>();
		boolean continued = false;
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n);
			if (!continued && line.length() > 6 && line.charAt(6) == '*' && !cl) {
				continue; // fixed form comment line
			}
			boolean inString = continued;
			int open = 0;
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c == '\'') {
					inString = !inString;
					open = i;
				} else if (!inString && c == '/' && i + 1 < line.length()) {
					char next = line.charAt(i + 1);
					if (next == '/' && rpg) {
						break;
					}
					if (next == '*') {
						int end = line.indexOf("*/", i + 2);
						if (end < 0) {
							break;
						}
						i = end + 1;
					}
				}
			}
			String trimmed = line.trim();
			continued = inString && cl && (trimmed.endsWith("+") || trimmed.endsWith("-"));
			if (inString && !continued) {
				int row = n + 1;
				records.add(String.format(Locale.ROOT, "ERROR      0 001 1 %06d %06d %03d %06d %03d %-7s S 30 %03d %s", row, row,
						open + 1, row, Math.max(open + 1, line.length()), MESSAGE_ID, MESSAGE.length(), MESSAGE));
			}
		}
		return records;
	}
}
