package synetia.ui.editor.dds.ast;

/**
 * A record format of a DDS source: its 1-based line and its name.
 */
public class RecordFormat {
	public final int line;
	public final String name;

	public RecordFormat(int line, String name) {
		this.line = line;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
