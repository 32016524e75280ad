/*
 * Remembers, per connection and path, the id of the command last used to open a source, in an
 * instance-scope preference node that is flushed after each change. Reads translate two replaced
 * ids to their overrides, and a member type-change event deletes the stored entry. activate must
 * run before any other method, because the node is null until then.
 */
package synetia.services.lasteditor;

import synetia.common.model.SourceMember;
import synetia.services.api.ILastUsedEditorService;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Concrete implementation of the {@link ILastUsedEditorService} interface.
 *
 */
public class LastUsedEditorService implements ILastUsedEditorService,
		EventHandler {

	private IEclipsePreferences preferences;

	private static final String REPLACED_COMMAND_ID = "synetia.ui.editor.command.ifs.open.with.rpg";
	private static final String OVERRIDE_COMMAND_ID = "synetia.ui.editor.rpg.command.ifs.open.with";
	private static final String OTHER_REPLACED_COMMAND_ID = "synetia.ui.editor.command.open.with.rpg";
	private static final String OTHER_OVERRIDE_COMMAND_ID = "synetia.ui.editor.rpg.command.open.with";

	/**
	 * Constructor.
	 */
	public LastUsedEditorService() {
	}

	void activate() {
		preferences = InstanceScope.INSTANCE
				.getNode("synetia.services.lasteditor");
	}

	/* (non-Javadoc)
	 * @see synetia.services.api.ILastUsedEditorService#setCommandId(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void setCommandId(String connectionName, String path,
			String commandId) {
		// The key is connection name, colon, path, so connection SYS1 and path /a/b give
		// SYS1:/a/b; handleEvent rebuilds the same key to remove it.
		preferences.put(connectionName + ":" + path, commandId);

		try {
			preferences.flush();
		} catch (final BackingStoreException e) {
			// A failed flush surfaces as an unchecked exception after the value was already put in
			// the node.
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see synetia.services.api.ILastUsedEditorService#getCommandId(java.lang.String, java.lang.String)
	 */
	@Override
	public String getCommandId(String connectionName, String path) {
		// With no stored entry, commandId is null, matches neither constant, and null is returned.
		String commandId = preferences.get(connectionName + ":" + path, null);
		// Map a replaced command id to its override
		if (REPLACED_COMMAND_ID.equals(commandId))
			return OVERRIDE_COMMAND_ID;
		if (OTHER_REPLACED_COMMAND_ID.equals(commandId))
			return OTHER_OVERRIDE_COMMAND_ID;
		// In most cases, return the commandId that was there
		return commandId;
	}

	@Override
	public void handleEvent(Event event) {
		if (event.getTopic().equals("synetia/member/updated")) {
			Object change = event.getProperty("change");
			// Only an updated-member event whose change property is TYPE clears the entry; other
			// changes keep it.
			if ("TYPE".equals(change)) {
				SourceMember member = (SourceMember) event
						.getProperty("org.eclipse.e4.data");
				preferences.remove(member.getConnection().getName() + ":"
						+ member.getPath());
				try {
					preferences.flush();
				} catch (BackingStoreException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

}
