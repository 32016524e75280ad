/*
 * Opens every SourceMember in the current selection, one call at a time, through the base class's
 * single-member open. Each call gets a command id derived from the content type registry, the flag
 * true, and the injected handler and command services. Before that, execute stores the four
 * workbench services it receives so the overridden getters return them; until the first call those
 * getters give null.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;

import java.util.Iterator;

import synetia.common.debug.Debug;
import synetia.common.model.SourceMember;
import synetia.services.api.IContentTypeRegistry;
import synetia.ui.explorer.api.AbstractOpenMemberHandler;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;

public class OpenMemberReadOnlyHandler extends AbstractOpenMemberHandler {
	
	/**
	 * Injected into fields, unlike the workbench services, which arrive as execute parameters.
	 */
	@Inject
	private EHandlerService handlerService;
	@Inject
	private ECommandService commandService;

	@Inject
	private IContentTypeRegistry contentTypeRegistry;

	private EPartService partService;
	private MApplication application;
	private ESelectionService selectionService;
	private EModelService modelService;

	@Execute
	public void execute(EPartService partService, MApplication application, 
							ESelectionService selectionService, EModelService modelService) {

		this.partService = partService;
		this.application = application;
		this.selectionService = selectionService;
		this.modelService = modelService;

		// A null selection ends the call with nothing opened.
		Object selection = selectionService.getSelection();
		if (selection == null) {
			return;
		}
		IStructuredSelection ss = (IStructuredSelection)selection;
		Iterator<?> iterator = ss.iterator();

		while(iterator.hasNext()){
			Object obj = iterator.next();
			// Members are opened individually in selection order; other element types are skipped.
			if (obj instanceof SourceMember) {
				SourceMember member = (SourceMember)obj;
				// Looked up separately for each member, so members in one selection can get
				// different command ids.
				String commandId = getCommandId(member, contentTypeRegistry);
				open(member, commandId, true, handlerService, commandService, Debug.getInstance());
			}
		}
	}

	@Override
	protected String getContributionURI() {
		return "bundleclass://synetia.ui.editor/synetia.ui.editor.RemoteEditor"; //$NON-NLS-1$
	}

	@Override
	public String getEditorPartDescriptorId() {
		return "synetia.ui.editor.partdescriptor.default"; //$NON-NLS-1$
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
