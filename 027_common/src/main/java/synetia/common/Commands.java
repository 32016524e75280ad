package synetia.common;

/**
 * Ids of the commands that several bundles execute.
 */
public enum Commands {
	/**
	 * id() gives the command id used to execute the command.
	 */
	OpenConnection("synetia.ui.command.openConnection"), //$NON-NLS-1$
	OpenSourceMember("synetia.ui.command.openSourceMember"), //$NON-NLS-1$
	OpenDefaultEditor("synetia.ui.editor.command.open.with.default"); //$NON-NLS-1$

	private final String fId;

	private Commands(String pId) {
		fId = pId;
	}

	public String id() {
		return fId;
	}
}
