/*
 * Records the current selection as a copy buffer for a later paste. Every selected remote object
 * that is not a library contributes its path. Libraries trigger an info notification and are
 * skipped. The connection name and type come from the first copied object only, and a source
 * member records no type. The result is stored as a CopySelection in the active part's context,
 * replacing any earlier value. If nothing usable was selected, only a log entry is written.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.explorer.CopySelection;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class CopyHandler {

	@Inject
	private LogService logger;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Named(IServiceConstants.ACTIVE_PART) MPart part,
			ESelectionService selectionService) {
		Object selection = selectionService.getSelection();
		if (selection != null) {
			// The selection service returns a plain Object, and this cast requires it to be a
			// structured selection.
			IStructuredSelection ss = (IStructuredSelection) selection;
			if (ss.isEmpty()) {
				return;
			}
			List<String> values = new LinkedList<String>();
			String connectionName = null;
			IRemoteObject.Type type = null;
			boolean typeSet = false;
			for (Iterator<?> iterator = ss.iterator(); iterator.hasNext();) {
				Object o = iterator.next();
				if (o instanceof IRemoteObject) {
					IRemoteObject object = (IRemoteObject) o;
					if (object.getType() == IRemoteObject.Type.library) {
						// Shown once for each selected library.
						Notifier.info(Messages.ui_handler_copy_title, Messages.ui_handler_copy_lib_error);
						continue;
					}
					// Later objects are not compared with this connection or type. Every path is
					// recorded under the first object's values.
					if (connectionName == null) {
						connectionName = object.getConnection().getName();
					}
					// Remember the type of the first copied object; source
					// members are stored without a type
					if (typeSet == false) {
						if (object instanceof SourceMember) {
							type = null;
						}
						else {
							type = object.getType();
						}
						typeSet = true;
					}	
					values.add(object.getPath());
				}
			}
			// The connection check also covers a selection with no remote objects at all.
			if (values.isEmpty() || connectionName == null) {
				logger.log(LogService.LOG_INFO, "No values selected for copy/paste action.");
				return;
			}
			CopySelection copySelection = new CopySelection(connectionName, type, values);
			logger.log(LogService.LOG_DEBUG, "Copy selection: " + copySelection);
			IEclipseContext root = part.getContext();
			// Stored on the part's own context, so lookups made through that context find this
			// selection.
			root.set(CopySelection.class, copySelection);
		}
	}
}
