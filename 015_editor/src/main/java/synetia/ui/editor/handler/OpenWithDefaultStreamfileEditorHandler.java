/*
 * Opens stream files in the default StreamFileEditor part and records OPEN_COMMAND_ID as the last
 * command used for each file. Files come either from command parameters (IFS path, connection
 * name, read-only flag) or, when no path is given, from the current structured selection. execute
 * first copies the injected services into fields, which the overridden getters then return. Those
 * getters give null before the first execute, and each call overwrites the fields.
 */
package synetia.ui.editor.handler;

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

public class OpenWithDefaultStreamfileEditorHandler extends AbstractOpenStreamFileHandler {

	/**
	 * Recorded as the last-used command for every opened file, in both the parameter path and the
	 * selection path.
	 */
	private static final String OPEN_COMMAND_ID = "synetia.ui.editor.command.ifs.open.with.default";

	@Inject
	private ILastUsedEditorService lastUsedEditorService;

	/**
	 * Filled in by execute and exposed only through the getter overrides at the end of the class.
	 */
	private EPartService partService;
	private MApplication application;
	private ESelectionService selectionService;
	private EModelService modelService;

	@Execute
	public void execute(EPartService partService, MApplication application, ESelectionService selectionService,
			EModelService modelService, @Optional @Named("synetia.ui.editor.command.parameter.selection") String ifsPath,
			@Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName,
			@Optional @Named("synetia.ui.editor.command.parameter.readonly") String sReadOnly) {
		this.partService = partService;
		this.application = application;
		this.selectionService = selectionService;
		this.modelService = modelService;

		if (ifsPath != null) {
			// Only "true", in any case, makes the file read-only; a missing parameter opens it
			// editable, and open receives the negation.
			boolean readOnly = sReadOnly == null ? false : Boolean.valueOf(sReadOnly);
			IConnection connection = getConnectionManager().get(connectionName);
			// The looked-up object is cast to StreamFile, so the IFS path must name a stream file
			// on the given connection.
			StreamFile streamFile = (StreamFile) getWorkspaceStore().get(connection, ifsPath);
			open(Arrays.asList(streamFile), !readOnly);
			lastUsedEditorService.setCommandId(streamFile.getConnection().getName(), streamFile.getPath(), OPEN_COMMAND_ID);
		} else {
			Object selection = selectionService.getSelection();
			if (selection != null) {
				List<StreamFile> files = new LinkedList<>();
				// Selection elements of other types are ignored; each stream file is collected and
				// its command ID recorded, then all of them are opened in one call.
				IStructuredSelection ss = (IStructuredSelection) selection;
				for (@SuppressWarnings("rawtypes")
				Iterator iterator = ss.iterator(); iterator.hasNext();) {
					Object obj = iterator.next();
					if (obj instanceof StreamFile) {
						StreamFile streamFile = (StreamFile) obj;
						files.add(streamFile);
						lastUsedEditorService.setCommandId(streamFile.getConnection().getName(), streamFile.getPath(),
								OPEN_COMMAND_ID);
					}
				}
				// Runs even if the selection held no stream file, passing an empty list.
				open(files);
			}
		}
	}

	@Override
	protected String getContributionURI() {
		// This e4 bundleclass URI names the StreamFileEditor class in the synetia.ui.editor
		// bundle.
		return "bundleclass://synetia.ui.editor/synetia.ui.editor.ifs.StreamFileEditor";
	}

	@Override
	public String getEditorPartDescriptorId() {
		// Part descriptor ID for the IFS default editor.
		return "synetia.ui.editor.partdescriptor.ifs.default";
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
