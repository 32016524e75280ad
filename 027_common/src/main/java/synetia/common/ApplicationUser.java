package synetia.common;

/**
 * The user working with the application, as put into the e4 context under "synetia.user".
 */
public class ApplicationUser {

	private final String name;

	/**
	 * The name is kept as given and never changes.
	 */
	public ApplicationUser(String pName) {
		this.name = pName;
	}

	public String getName() {
		return name;
	}
}
