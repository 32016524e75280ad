/*
 * A command handler that opens stream files in the RPG stream file editor and records this command
 * as the last used editor for each file. With a selection parameter it opens the one named file,
 * editable unless the readonly parameter says otherwise. Without one it opens every StreamFile in
 * the current structured selection. The services passed to execute are stored first, so the
 * overridden getters return them once open runs.
 */
package synetia.ui.editor.rpg.handler;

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

/**
 * Opens stream files in the RPG editor (the IFS command of the RPG content type) and records this
 * command as the last used editor for each file.
 */
public class OpenWithRpgStreamFileEditorHandler extends AbstractOpenStreamFileHandler {

	private static final String OPEN_COMMAND_ID = "synetia.ui.editor.rpg.command.ifs.open.with"; //$NON-NLS-1$

	@Inject
	private ILastUsedEditorService lastUsedEditorService;

	private EPartService partService;
	private MApplication application;
	private ESelectionService selectionService;
	private EModelService modelService;

	@Execute
	public void execute(EPartService partService, MApplication application, ESelectionService selectionService,
			EModelService modelService,
			@Optional @Named("synetia.ui.editor.command.parameter.selection") String ifsPath,
			@Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName,
			@Optional @Named("synetia.ui.editor.command.parameter.readonly") String sReadOnly) {

		this.partService = partService;
		this.application = application;
		this.selectionService = selectionService;
		this.modelService = modelService;

		if (ifsPath != null) {
			// Boolean.valueOf yields true only for "true" in any case; a missing or other value
			// leaves the file editable.
			boolean readOnly = sReadOnly == null ? false : Boolean.valueOf(sReadOnly);
			IConnection connection = getConnectionManager().get(connectionName);
			// The cast takes the workspace store's entry for the path to be a StreamFile.
			StreamFile streamFile = (StreamFile) getWorkspaceStore().get(connection, ifsPath);
			// The second argument asks for an editable editor, the opposite of readOnly.
			open(Arrays.asList(streamFile), !readOnly);
			// The command is recorded under the file's connection name and path, so the same file
			// can later open with it again.
			lastUsedEditorService.setCommandId(streamFile.getConnection().getName(), streamFile.getPath(), OPEN_COMMAND_ID);
			return;
		}

		Object selection = selectionService.getSelection();
		if (selection != null) {
			List<StreamFile> files = new LinkedList<>();
			// The selection is cast to a structured selection, and only StreamFile elements are
			// collected; anything else in it is skipped.
			IStructuredSelection ss = (IStructuredSelection) selection;
			for (Iterator<?> iterator = ss.iterator(); iterator.hasNext();) {
				Object obj = iterator.next();
				if (obj instanceof StreamFile) {
					StreamFile stf = (StreamFile) obj;
					files.add(stf);
					// Each file is recorded as it is collected, before any of them is opened.
					lastUsedEditorService.setCommandId(stf.getConnection().getName(), stf.getPath(), OPEN_COMMAND_ID);
				}
			}
			open(files);
		}
	}

	@Override
	protected String getContributionURI() {
		// Names the bundle and the editor class that an opened part is built from.
		return "bundleclass://synetia.ui.editor.rpg/synetia.ui.editor.rpg.RpgStreamFileEditor"; //$NON-NLS-1$
	}

	@Override
	public String getEditorPartDescriptorId() {
		return "synetia.ui.editor.rpg.partdescriptor.stmf"; //$NON-NLS-1$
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
