/*
 * Command handler that opens IFS stream files in the Markdown stream file editor, following the
 * same flow as the member handler but typed to StreamFile. A non-null path parameter opens that
 * one file with the requested read-only mode and returns. Otherwise every StreamFile in the
 * current selection is collected and opened together. execute keeps the injected workbench
 * services in fields that the overridden getters expose to the base class, and each file gets the
 * IFS open-with command recorded as its last used editor.
 */
package synetia.ui.editor.markdown.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.StreamFile;
import synetia.services.api.ILastUsedEditorService;
import synetia.ui.explorer.api.AbstractOpenStreamFileHandler;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;

public class OpenWithMarkdownStreamFileEditorHandler extends AbstractOpenStreamFileHandler {

	/**
	 * Injected at creation; the workbench services below are only filled in by execute.
	 */
	@Inject
	private ILastUsedEditorService lastUsedEditorService;

	private EPartService partService;

	private MApplication application;

	private ESelectionService selectionService;

	private EModelService modelService;

	@Execute
	public void execute(EPartService partService, MApplication application, ESelectionService selectionService,
			EModelService modelService,
			@Optional @Named("synetia.ui.editor.command.parameter.selection") String ifsPath, //$NON-NLS-1$
			@Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName, //$NON-NLS-1$
			@Optional @Named("synetia.ui.editor.command.parameter.readonly") String sReadOnly) { //$NON-NLS-1$

		this.partService = partService;
		this.application = application;
		this.selectionService = selectionService;
		this.modelService = modelService;

		// The path parameter wins; the selection is read only when it is absent.
		if (ifsPath != null) {
			// Null means editable; only a case-insensitive "true" makes the file read-only, and
			// open takes the negated flag.
			boolean readOnly = (sReadOnly == null ? false : Boolean.valueOf(sReadOnly));

			IConnection connection = getConnectionManager().get(connectionName);
			// The store is keyed by connection and IFS path, hence the connection lookup on the
			// line before.
			StreamFile streamFile = (StreamFile) getWorkspaceStore().get(connection, ifsPath);

			open(Arrays.asList(streamFile), !readOnly);

			lastUsedEditorService.setCommandId(streamFile.getConnection().getName(), streamFile.getPath(),
					"synetia.ui.editor.markdown.command.ifs.open.with"); //$NON-NLS-1$
			return;
		}

		Object selection = selectionService.getSelection();
		if (selection != null) {
			List<StreamFile> files = new LinkedList<StreamFile>();
			// The selection is treated as structured, and anything other than a StreamFile is
			// ignored, so open may get an empty list.
			IStructuredSelection ss = (IStructuredSelection) selection;
			Iterator<?> iterator = ss.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof StreamFile) {
					StreamFile streamFile = (StreamFile) obj;
					files.add(streamFile);

					// Each collected file gets the IFS variant of the command id, which differs
					// from the one used for source members.
					lastUsedEditorService.setCommandId(streamFile.getConnection().getName(), streamFile.getPath(),
							"synetia.ui.editor.markdown.command.ifs.open.with"); //$NON-NLS-1$
				}

			}

			open(files);
		}
	}

	/**
	 * Points at the stream file editor class rather than the member editor, with its own part
	 * descriptor id below.
	 */
	@Override
	protected String getContributionURI() {
		return "bundleclass://synetia.ui.editor.markdown/synetia.ui.editor.markdown.MarkdownStreamFileEditor"; //$NON-NLS-1$
	}

	@Override
	public String getEditorPartDescriptorId() {
		return "synetia.ui.editor.markdown.partdescriptor.ifs"; //$NON-NLS-1$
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
