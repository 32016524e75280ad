/*
 * Opens source members in the default RemoteEditor part and records this command as the last one
 * used for each member. The members come from the explicit command parameters (member path,
 * connection name, read-only flag). When no path is given, they come from the current structured
 * selection instead. execute stores the injected services in fields before calling the inherited
 * open methods, and the overridden getters return those fields. The getters therefore give null
 * until execute has run, and the fields are replaced on every call.
 */
package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import synetia.common.Commands;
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

public class OpenWithDefaultEditorHandler extends AbstractOpenMemberHandler {
	@Inject
	private ILastUsedEditorService lastUsedEditorService;
	
	/**
	 * Set on each execute call and read back only through the getter overrides below.
	 */
	private EPartService fPartService;
	private MApplication fApplication;
	private ESelectionService fSelectionService;
	private EModelService fModelService;

	@Execute
	public void execute(EPartService partService, MApplication application, ESelectionService selectionService, 
			EModelService modelService, @Optional @Named("synetia.ui.editor.command.parameter.selection") String memberPath,
			@Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName,
			@Optional @Named("synetia.ui.editor.command.parameter.readonly") String sReadOnly) {
		fPartService = partService;
		fApplication = application;
		fSelectionService = selectionService;
		fModelService = modelService;
		

		if (memberPath != null) {
			// Boolean.valueOf is true only for "true", ignoring case; a missing or other value
			// means editable. The open call receives the negated flag.
			boolean readOnly = sReadOnly == null ? false : Boolean.valueOf(sReadOnly);
			IConnection connection = getConnectionManager().get(connectionName);
			// The store result is cast to SourceMember, so the path must name a member on that
			// connection.
			SourceMember member = (SourceMember) getWorkspaceStore().get(connection, memberPath);
			open(Arrays.asList(member), !readOnly);
			lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(), Commands.OpenDefaultEditor.id());
		} else {
			Object selection = selectionService.getSelection();
			if (selection != null) {				
				List<SourceMember> members = new LinkedList<SourceMember>();
				// The selection is cast to IStructuredSelection. Elements that are not
				// SourceMember are skipped, and each kept member gets its command ID recorded
				// before all of them are opened together.
				IStructuredSelection ss = (IStructuredSelection) selection;
				for (@SuppressWarnings("rawtypes") Iterator iterator = ss.iterator(); iterator.hasNext();) {
					Object obj = iterator.next();
					if (obj instanceof SourceMember) {
						SourceMember member = (SourceMember) obj;
						members.add(member);
						lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(), "synetia.ui.editor.command.open.with.default");
					}
				}
				// Also reached when no member was found, with an empty list.
				open(members);
			}
		}
	}

	@Override
	protected String getContributionURI() {
		// This is an e4 bundleclass URI naming the RemoteEditor class in the synetia.ui.editor
		// bundle.
		return "bundleclass://synetia.ui.editor/synetia.ui.editor.RemoteEditor";
	}

	@Override
	public String getEditorPartDescriptorId() {
		// Part descriptor ID returned for editors opened by this handler.
		return "synetia.ui.editor.partdescriptor.default";
	}

	@Override
	protected EPartService getPartService() {
		return fPartService;
	}

	@Override
	protected EModelService getModelService() {
		return fModelService;
	}

	@Override
	protected MApplication getApplication() {
		return fApplication;
	}

	@Override
	protected ESelectionService getSelectionService() {
		return fSelectionService;
	}
}
