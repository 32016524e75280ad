/*
 * Shows an information dialog for a selected service program. canExecute enables the command only
 * when the first selected element is a remote object of type serviceprogram. execute then passes
 * that object to ServiceProgramInfoDialog through a child context.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Named;

import synetia.common.model.IRemoteObject;
import synetia.ui.dialog.ServiceProgramInfoDialog;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Display;

public class ShowServiceProgramInfoHandler {
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection, IEclipseContext context, Display display) {
		Object selectedElement = selection.getFirstElement();
		IRemoteObject serviceProgram = (IRemoteObject) selectedElement;
		// The selected object is put into a child context under IRemoteObject.class, so the dialog
		// made by ContextInjectionFactory receives it by injection without changing the handler's
		// own context.
		IEclipseContext childContext = context.createChild("ShowServiceProgramInfo");
		childContext.set(IRemoteObject.class, serviceProgram);
		ServiceProgramInfoDialog dialog = ContextInjectionFactory.make(ServiceProgramInfoDialog.class, childContext);
		dialog.open();
	}
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		if (selection == null) 
			return false;
		if (selection.isEmpty()) 
			return false;
    	Object selectedElement = selection.getFirstElement();
    	if (selectedElement instanceof IRemoteObject) {
    		IRemoteObject object = (IRemoteObject) selectedElement;
    		if (object.getType() == IRemoteObject.Type.serviceprogram) {
    			return true;
    		}
    	}
		return false;
	}

}
