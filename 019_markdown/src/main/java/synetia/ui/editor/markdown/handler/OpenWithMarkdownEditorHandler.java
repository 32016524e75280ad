/*
 * Command handler that opens source members in the Markdown editor. It opens either the single
 * member named by the command parameters or every SourceMember in the current selection. execute
 * stores the four workbench services it is given in fields, and the overridden getters hand them
 * back to the inherited open logic, so those getters return null until execute has run. For each
 * member it collects, it records the Markdown open-with command as the last used editor for that
 * member's connection and path.
 */
package synetia.ui.editor.markdown.handler;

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

public class OpenWithMarkdownEditorHandler extends AbstractOpenMemberHandler {

	/**
	 * Field-injected when the handler is created, unlike the services below, which only arrive as
	 * execute arguments.
	 */
	@Inject
	private ILastUsedEditorService lastUsedEditorService;

	private EPartService partService;

	private MApplication application;

	private ESelectionService selectionService;

	private EModelService modelService;

	/**
	 * A non-null member path takes precedence over the selection and returns early; without it the
	 * current selection is scanned instead.
	 */
	@Execute
	public void execute(EPartService partService, MApplication application, ESelectionService selectionService,
			EModelService modelService,
			@Optional @Named("synetia.ui.editor.command.parameter.selection") String memberPath, //$NON-NLS-1$
			@Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName, //$NON-NLS-1$
			@Optional @Named("synetia.ui.editor.command.parameter.readonly") String sReadOnly) { //$NON-NLS-1$

		this.partService = partService;
		this.application = application;
		this.selectionService = selectionService;
		this.modelService = modelService;

		if (memberPath != null) {
			// A missing readonly parameter means editable; Boolean.valueOf is true only for "true"
			// in any case, so "yes" or "1" also open editable.
			boolean readOnly = (sReadOnly == null ? false : Boolean.valueOf(sReadOnly));

			// The connection is resolved first because the workspace store looks members up by
			// connection plus path.
			IConnection connection = getConnectionManager().get(connectionName);
			SourceMember member = (SourceMember) getWorkspaceStore().get(connection, memberPath);

			// The base open receives the inverse of readOnly, so readonly "true" passes false
			// here.
			open(Arrays.asList(member), !readOnly);

			lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(),
					"synetia.ui.editor.markdown.command.open.with"); //$NON-NLS-1$
			return;
		}

		Object selection = selectionService.getSelection();
		if (selection != null) {
			List<SourceMember> members = new LinkedList<SourceMember>();
			// The cast expects a structured selection; elements that are not SourceMember are
			// skipped, so an empty list can reach open.
			IStructuredSelection ss = (IStructuredSelection) selection;
			Iterator<?> iterator = ss.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof SourceMember) {
					SourceMember member = (SourceMember) obj;
					members.add(member);

					// Recorded for each matching member as it is collected, before any of them is
					// opened.
					lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(),
							"synetia.ui.editor.markdown.command.open.with"); //$NON-NLS-1$
				}

			}

			open(members);
		}
	}

	/**
	 * The bundleclass URI and the descriptor id below tie opened parts to the Markdown editor
	 * class and its part descriptor.
	 */
	@Override
	protected String getContributionURI() {
		return "bundleclass://synetia.ui.editor.markdown/synetia.ui.editor.markdown.MarkdownEditor"; //$NON-NLS-1$
	}

	@Override
	public String getEditorPartDescriptorId() {
		return "synetia.ui.editor.markdown.partdescriptor"; //$NON-NLS-1$
	}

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
