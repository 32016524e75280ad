package synetia.ui.dialog;

/**
 * One library of a job's library list with the part it belongs to (*SYSTEM, *CURRENT or *USER).
 */
public class Library {

	public final String name;

	public final String type;

	public Library(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Lists and combos show the library by its name alone, without its type.
	 */
	@Override
	public String toString() {
		return name;
	}
}
