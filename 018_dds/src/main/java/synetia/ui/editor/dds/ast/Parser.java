/*
 * Scans DDS source lines and records each record-format line with its 1-based line number.
 */
package synetia.ui.editor.dds.ast;

public class Parser {
	public Ast parse(String source) {
		Ast ast = new Ast();
		String lines[] = source.split("\\n");
		for (int i = 0; i < lines.length; i++) {
			// Column 6 must hold A, column 7 must not hold '*', and column 17 must hold R, each in
			// either case.
			if (lines[i].length() >= 6 && (lines[i].charAt(5) == 'A' || lines[i].charAt(5) == 'a')) {
				if (lines[i].length() < 7 || lines[i].charAt(6) != '*') {
					if (lines[i].length() >= 19 && (lines[i].charAt(16) == 'R' || lines[i].charAt(16) == 'r')) {
						// The name is up to 10 characters from column 19, trimmed, which also
						// drops a trailing \r.
						String recordName = lines[i].substring(18);
						if (recordName.length() > 10) {
							recordName = recordName.substring(0, 10);
						}
						ast.addRecordFormat(new RecordFormat(i + 1, recordName.trim()));
					}
				}
			}
		}
		return ast;
	}
}
