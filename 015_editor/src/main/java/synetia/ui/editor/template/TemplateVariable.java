package synetia.ui.editor.template;

import java.util.Arrays;

/**
 * A ${name} place holder of a template and every offset at which it occurs.
 */
public class TemplateVariable {

	private final String name;
	private int[] offsets;

	public TemplateVariable(String name, int offset) {
		this.name = name;
		this.offsets = new int[] { offset };
	}

	public void addOffset(int offset) {
		// The array grows by one on each call, and offsets stay in the order they were added.
		offsets = Arrays.copyOf(offsets, offsets.length + 1);
		offsets[offsets.length - 1] = offset;
	}

	public String getName() {
		return name;
	}

	public int[] getOffsets() {
		// A copy, so callers cannot change the stored offsets.
		return offsets.clone();
	}
}
