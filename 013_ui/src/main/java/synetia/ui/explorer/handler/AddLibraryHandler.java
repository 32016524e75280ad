/*
 * Adds one or more library names to a connection selected in the explorer tree. The command is
 * enabled only when exactly one element is selected and that element is a connection. Execute
 * opens an input dialog whose validator rejects empty input and names the connection already
 * lists. After OK, the text is normalized the same way the validator normalized it. Each resulting
 * name is written to the workspace store and added to the connection's listed libraries, and the
 * connection manager gets a single update at the end.
 */
package synetia.ui.explorer.handler;

import com.calnemex.common.util.ServiceUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.ui.util.JavaUtils;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

public class AddLibraryHandler {

	/**
	 * Used only after the loop, so one update covers every name added in this run.
	 */
	@Inject
	private IConnectionManager connectionManager;
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		if (selection.size() == 1) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IConnection) {
				return true;
			}
		}
		return false;
	}
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		IConnection connection = (IConnection) selection.getFirstElement();
		// The dialog has no initial value. The validator is bound to this connection, so
		// duplicates are checked against its listed libraries while the user types.
		InputDialog dialog = new InputDialog(shell, Messages.ui_handler_addlib_input_title, Messages.ui_handler_addlib_input_prompt, null, getValidator(connection));
		addLibrariesToConnection(connection, dialog);
	}
 	
	private void addLibrariesToConnection(IConnection connection, InputDialog dialog) {
		if (dialog.open() == org.eclipse.jface.window.Window.OK) {
			// The store is looked up as an OSGi service on each confirmed dialog rather than
			// injected like the connection manager.
			IWorkspaceStore store = ServiceUtils.getOSGiService(getClass(), IWorkspaceStore.class);
			List<String> newLibs = JavaUtils.normalizeSeparatedList(dialog.getValue(), true, false);
			for (String newLibraryName : newLibs) {
				store.addLibrary(connection, newLibraryName);
				connection.addListedLibrary(newLibraryName);
			}
			connectionManager.update(connection);
		}
	}
	
	private IInputValidator getValidator(IConnection connection) {
		return new IInputValidator() {
			@Override
			public String isValid(String input) {
				List<String> libs = JavaUtils.normalizeSeparatedList(input, true, false);
				// Input that normalizes to no entries, or to a single empty entry, counts as
				// empty.
				if (libs.size() == 0 || (libs.size() == 1 && libs.get(0).isEmpty())) {
					return Messages.ui_handler_addlib_input_error_empty;
				}
				// Collects every duplicate so the error names them all at once, for example
				// "[LIBA, LIBB]", rather than stopping at the first.
				ArrayList<String> exists = new ArrayList<String>();
				for (String lib : libs) {
					if (connection.getListedLibraries().contains(lib)) {
						exists.add(lib);
					}	
				}
				if (!exists.isEmpty()) {
					return String.format(Messages.ui_handler_addlib_input_error_exist, exists.toString());
				}
				return null;
			}
		};
	}

}
