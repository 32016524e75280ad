/*
 * Opens source members in the CL editor: either one member named by command parameters, or every
 * SourceMember in the current selection. execute first stores the injected workbench services in
 * fields, because the overridden getters hand those fields to the inherited opening code. Each
 * member opened is recorded with lastUsedEditorService under this handler's command id.
 */
package synetia.ui.editor.cl.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.SourceMember;
import synetia.services.api.ILastUsedEditorService;
import synetia.ui.explorer.api.AbstractOpenMemberHandler;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;

public class OpenWithClEditorHandler extends AbstractOpenMemberHandler {

	@Inject
	private ILastUsedEditorService lastUsedEditorService;
	
	
	private EPartService partService;
	private MApplication application;
	private ESelectionService selectionService;
	private EModelService modelService;


	@Execute
	public void execute(EPartService partService, MApplication application, ESelectionService selectionService,
			EModelService modelService,
			@Optional @Named("synetia.ui.editor.command.parameter.selection") String memberPath,
			@Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName,
			@Optional @Named("synetia.ui.editor.command.parameter.readonly") String sReadOnly) {

		this.partService = partService;
		this.application = application;
		this.selectionService = selectionService;
		this.modelService = modelService;

		/* invoked from command parameter */
		if (memberPath != null) {
			// Boolean.valueOf is true only for "true" in any letter case, so a missing or other
			// value opens the member editable.
			boolean readOnly = sReadOnly == null ? false : Boolean.valueOf(sReadOnly);

			// The member is looked up in the workspace store by connection and path and opened
			// alone.
			IConnection connection = getConnectionManager().get(connectionName);

			SourceMember member = (SourceMember) getWorkspaceStore().get(connection, memberPath);
			open(Arrays.asList(member), !readOnly);

			lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(), "synetia.ui.editor.cl.command.open.with");
			
			return;
		}

		// Without a member path the selection is cast to IStructuredSelection, and items that are
		// not SourceMember are skipped; a null selection opens nothing.
		Object selection = selectionService.getSelection();

		if (selection != null) {

			List<SourceMember> members = new LinkedList<>();

			IStructuredSelection ss = (IStructuredSelection) selection;
			for (Iterator<?> iterator = ss.iterator(); iterator.hasNext();) {
				Object obj = iterator.next();
				if (obj instanceof SourceMember) {
					SourceMember member = (SourceMember) obj;
					members.add(member);
					lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(), "synetia.ui.editor.cl.command.open.with");
				}

			}
			open(members);
			return;
		}

	}

	@Override
	protected String getContributionURI() {
		return "bundleclass://synetia.ui.editor.cl/synetia.ui.editor.cl.ClEditor";
	}

	@Override
	public String getEditorPartDescriptorId() {
		return "synetia.ui.editor.cl.partdescriptor.cl";
	}

	/**
	 * These getters return what the last execute call stored and are null before it runs.
	 */
	@Override
	protected EPartService getPartService() {
		return partService;
	}

	@Override
	protected EModelService getModelService() {
		return modelService;
	}

	@Override
	protected MApplication getApplication() {
		return application;
	}

	@Override
	protected ESelectionService getSelectionService() {
		return selectionService;
	}

}
