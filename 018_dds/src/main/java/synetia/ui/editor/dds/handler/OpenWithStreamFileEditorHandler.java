/*
 * Command handler for opening IFS stream files in DdsStreamFileEditor, saving this command id per
 * file as the last one used. A selection parameter opens exactly one file found by connection and
 * path; without it, each StreamFile in the active structured selection is opened together. The
 * services passed to execute are kept in fields so that the base class, which reads them through
 * the getter overrides while opening, sees those of the current call.
 */
package synetia.ui.editor.dds.handler;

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

public class OpenWithStreamFileEditorHandler extends AbstractOpenStreamFileHandler {
    @Inject
    private ILastUsedEditorService lastUsedEditorService;
    private EPartService partService;
    private MApplication application;
    private ESelectionService selectionService;
    private EModelService modelService;

    @Execute
    public void execute(EPartService partService, MApplication application, ESelectionService selectionService, EModelService modelService,
            @Optional @Named("synetia.ui.editor.command.parameter.selection") String ifsPath,
            @Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName,
            @Optional @Named("synetia.ui.editor.command.parameter.readonly") String sReadOnly) {
        this.partService = partService;
        this.application = application;
        this.selectionService = selectionService;
        this.modelService = modelService;

        if (ifsPath != null) {
            // Read-only only when the parameter parses as 'true', ignoring case; null or anything
            // else, such as 'yes', leaves the file editable.
            boolean readOnly = sReadOnly == null ? false : Boolean.valueOf(sReadOnly);
            IConnection connection = getConnectionManager().get(connectionName);
            // The path must resolve to a StreamFile; the cast assumes it.
            StreamFile streamFile = (StreamFile) getWorkspaceStore().get(connection, ifsPath);
            open(Arrays.asList(streamFile), !readOnly);
            // Recorded after the editor has been opened.
            lastUsedEditorService.setCommandId(streamFile.getConnection().getName(), streamFile.getPath(), "synetia.ui.editor.dds.command.ifs.open.with");
        } else {
            Object selection = selectionService.getSelection();
            // Nothing is opened when there is no selection at all.
            if (selection == null) {
                return;
            }
            List<StreamFile> files = new LinkedList<>();
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            for (@SuppressWarnings("rawtypes")
            Iterator iterator = structuredSelection.iterator(); iterator.hasNext();) {
                Object obj = iterator.next();
                // Other element types are ignored; each StreamFile is recorded while collecting,
                // before any editor opens.
                if (obj instanceof StreamFile) {
                    files.add((StreamFile) obj);
                    lastUsedEditorService.setCommandId(((StreamFile) obj).getConnection().getName(), ((StreamFile) obj).getPath(),
                            "synetia.ui.editor.dds.command.ifs.open.with");
                }
            }
            open(files);
        }
    }

    @Override
    protected String getContributionURI() {
        // bundleclass URI of the editor implementation the opened part is contributed from.
        return "bundleclass://synetia.ui.editor.dds/synetia.ui.editor.dds.DdsStreamFileEditor";
    }

    @Override
    public String getEditorPartDescriptorId() {
        // Id of the part descriptor used for the new editor part.
        return "synetia.ui.editor.dds.partdescriptor.ifs";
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
