/*
 * Opens every StreamFile in the current selection in the stream file editor by collecting them
 * into a list and passing that list to the inherited open. The four workbench services handed to
 * execute are kept in fields so the overridden getters can return them; these hold null until
 * execute first runs.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Named;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.StreamFile;
import synetia.ui.explorer.api.AbstractOpenStreamFileHandler;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;

public class OpenStreamFileHandler extends AbstractOpenStreamFileHandler {

	private EPartService partService;
	private MApplication application;
	private ESelectionService selectionService;
	private EModelService modelService;

	/**
	 * Always enabled; the injected selection is requested but not inspected.
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		return true;
	}

	@Execute
	public void execute(EPartService partService, MApplication application, 
				ESelectionService selectionService, EModelService modelService) {

		// Assigned before open so the getters return the services of this invocation.
		this.partService = partService;
		this.application = application;
		this.selectionService = selectionService;
		this.modelService = modelService;

		Object selection = selectionService.getSelection();
		// A null selection returns without opening anything.
		if (selection == null) {
			return;
		}
		List<StreamFile> files = new LinkedList<StreamFile>();
		// Assumes the selection is an IStructuredSelection.
		IStructuredSelection ss = (IStructuredSelection)selection;
		Iterator<?> iterator = ss.iterator();

		while(iterator.hasNext()){
			Object obj = iterator.next();
			// Only StreamFile elements are kept, in selection order; other types are dropped.
			if (obj instanceof StreamFile) {
				StreamFile file = (StreamFile)obj;
				files.add(file);
			}
		}
		// Uses the single-argument open, unlike the read-only variant, which also passes false.
		open(files);
	}
	
	@Override
	public String getEditorPartDescriptorId() {
		return "synetia.ui.editor.partdescriptor.ifs.default"; //$NON-NLS-1$
	}

	@Override
	protected String getContributionURI() {
		return "bundleclass://synetia.ui.editor/synetia.ui.editor.ifs.StreamFileEditor"; //$NON-NLS-1$
	}

	@Override
	protected EPartService getPartService() {
		return this.partService;
	}

	@Override
	protected EModelService getModelService() {
		return this.modelService;
	}

	@Override
	protected MApplication getApplication() {
		return this.application;
	}

	@Override
	protected ESelectionService getSelectionService() {
		return this.selectionService;
	}


}
