package synetia.ui.api;

/**
 * A cursor position in an editor, posted on the topic "synetia/ui/editor/position/changed". Both
 * values are 1-based; which one is the line and which the column is up to the sender.
 */
public class Position {

	public final int x;

	public final int y;

	/**
	 * No range check; the values are kept as given.
	 */
	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return x + " : " + y;
	}
}
