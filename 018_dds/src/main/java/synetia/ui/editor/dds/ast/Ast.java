/*
 * Holds parsed record formats in insertion order; listRecordFormats returns a read-only view that
 * also reflects later additions.
 */
package synetia.ui.editor.dds.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Ast {
	private List<RecordFormat> recordFormats = new ArrayList<>();

	public void addRecordFormat(RecordFormat recordFormat) {
		recordFormats.add(recordFormat);
	}

	public List<RecordFormat> listRecordFormats() {
		return Collections.unmodifiableList(recordFormats);
	}
}
