/*
 * Opens the preferences dialog over the active shell and gives it the preferences service, the
 * store injected from node synetia.application and the styling engine. It posts the service on the
 * preferences update event only when the dialog closes with OK.
 */
package synetia.ui.pref.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.pref.PreferenceDialog;
import synetia.ui.pref.api.Events;
import synetia.ui.pref.api.IPreferencesService;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class OpenPreferencesDialogHandler
{
	// @formatter:off
	
	@Inject @Preference(nodePath = "synetia.application")
	private IEclipsePreferences preferences;
	@Inject
	private IStylingEngine stylingEngine;
	
	// @formatter:on

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, final IPreferencesService preferenceService, IEventBroker pEventBroker)
	{
		// The dialog receives the store injected from node synetia.application, not a store of
		// its own.
		PreferenceDialog dialog = new PreferenceDialog(shell, preferenceService, this.preferences, this.stylingEngine);
		// Cancelling or closing the window returns a different code, so no update event is posted
		// and listeners are not told of any change.
		if (dialog.open() == Window.OK)
		{
			pEventBroker.post(Events.PREFERENCES_UPDATE, preferenceService);
		}
	}
}
