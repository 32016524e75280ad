/*
 * Opens source members in the remote editor: either the one member named by the command
 * parameters, or every SourceMember in the current selection. The execute method stores the four
 * workbench services it receives in fields, and the overridden getters return them to the
 * inherited base class, so those getters give null until execute first runs. For each opened
 * member, the connection name and path are also recorded with the last-used editor service under
 * the default open command id.
 */
package synetia.ui.explorer.handler;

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

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;

public class OpenMemberHandler extends AbstractOpenMemberHandler {

	@Inject
	private ILastUsedEditorService lastUsedEditorService;

	/**
	 * Set at the start of every execute call and returned by the getters below; null before the
	 * first call.
	 */
	private EPartService partService;
	private MApplication application;
	private ESelectionService selectionService;
	private EModelService modelService;

	/**
	 * Always enabled; the injected selection is requested but never inspected.
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		return true;
	}

	@Execute
	public void execute(EPartService partService, MApplication application,
			ESelectionService selectionService, EModelService modelService,
			@Optional @Named("synetia.ui.editor.command.parameter.selection") //$NON-NLS-1$
			String memberPath,
			@Optional @Named("synetia.ui.editor.command.parameter.connection") //$NON-NLS-1$
			String connectionName,
			@Optional @Named("synetia.ui.editor.command.parameter.readonly") //$NON-NLS-1$
			String sReadOnly) {

		// Stored before any open call so the getters return this invocation's services.
		this.partService = partService;
		this.application = application;
		this.selectionService = selectionService;
		this.modelService = modelService;

		// A member path parameter takes priority; without it the handler falls back to the current
		// selection.
		if (memberPath != null) {
			// Only a case-insensitive "true" sets readOnly; a missing parameter or text such as
			// "yes" leaves it false.
			boolean readOnly = (sReadOnly == null ? false : Boolean.valueOf(sReadOnly));
			IConnection connection = getConnectionManager().get(connectionName);
			SourceMember member = (SourceMember)getWorkspaceStore().get(connection, memberPath);
			// The second argument is the negation of readOnly, so a parameter of "true" passes
			// false.
			open(Arrays.asList(member), !readOnly);
			lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(),
					"synetia.ui.command.open.default"); //$NON-NLS-1$
		} else {
			Object selection = selectionService.getSelection();
			if (selection == null) {
				return;
			}
			List<SourceMember> members = new LinkedList<SourceMember>();
			// Assumes the selection is an IStructuredSelection.
			IStructuredSelection ss = (IStructuredSelection)selection;
			Iterator<?> iterator = ss.iterator();

			while (iterator.hasNext()) {
				Object obj = iterator.next();
				// Elements of any other type are skipped, and neither opened nor recorded.
				if (obj instanceof SourceMember) {
					SourceMember member = (SourceMember)obj;
					members.add(member);
					lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(),
							"synetia.ui.command.open.default"); //$NON-NLS-1$
				}
			}
			// If nothing matched, an empty list is passed.
			open(members);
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
