package synetia.ui.editor;

import synetia.common.ApplicationUser;

/**
 * Resolves ${user} to the name of the application user, or to the operating system user when no
 * application user is known.
 */
public class UserVariableResolver implements ITemplateVariableResolver {

	private final ApplicationUser user;

	public UserVariableResolver(ApplicationUser user) {
		this.user = user;
	}

	@Override
	public String resolve(String variableName) {
		// Any other name gives null, so the next resolver is asked.
		if (!"user".equals(variableName)) { //$NON-NLS-1$
			return null;
		}
		if (user != null && user.getName() != null) {
			return user.getName();
		}
		// Falls back to the JVM's user.name when there is no application user or it has no name.
		return System.getProperty("user.name"); //$NON-NLS-1$
	}
}
