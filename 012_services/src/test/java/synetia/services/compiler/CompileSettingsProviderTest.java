/*
 * Checks that restoring defaults brings back the shipped compile settings but not a user entry
 * that was removed before. An in-memory EclipsePreferences node serves as storage.
 */
package synetia.services.compiler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import synetia.services.api.ICompileSettings;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.junit.jupiter.api.Test;

class CompileSettingsProviderTest {

	@Test
	void deletedUserCommandStaysDeletedAfterRestoreDefaults() {
		CompileSettingsProvider provider = new CompileSettingsProvider();
		provider.setPreferences(new EclipsePreferences());
		ICompileSettings user = provider.create().setName("Mine").setCompileCommand("CRTBNDRPG");
		provider.add(user);
		assertNotNull(provider.get(user.getId()));
		provider.remove(user.getId());
		provider.restoreDefaults();
		assertNull(provider.get(user.getId()));
		// A shipped entry must be present after the restore.
		assertNotNull(provider.get("synetia.ui.editor.compiler.srvpgm"));
	}
}
