/*
 * Pairs each theme's id with the platform plugin URI of its CSS stylesheet, read back through id()
 * and uri().
 */
package synetia.ui.themes;

public enum Theme {
	Classic("synetia.ui.themes.default", "platform:/plugin/synetia.ui.themes/css/default.css"), Dark(
			"synetia.ui.themes.dark", "platform:/plugin/synetia.ui.themes/css/dark.css");

	final String id;
	final String uri;

	private Theme(String id, String uri) {
		this.id = id;
		this.uri = uri;
	}

	public String uri() {
		return uri;
	}

	public String id() {
		return id;
	}
}
