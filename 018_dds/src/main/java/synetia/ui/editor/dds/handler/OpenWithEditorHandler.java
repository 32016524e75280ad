/*
 * E4 command handler that opens source members in the DDS editor and records this open-with
 * command as the last used one for each member. With a selection parameter it looks up one member
 * by connection name and path; otherwise it opens every SourceMember in the current structured
 * selection. execute stores the injected services in fields because the base class reads them
 * through the getters while opening, so those getters return useful values only after execute has
 * run.
 */
package synetia.ui.editor.dds.handler;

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

public class OpenWithEditorHandler extends AbstractOpenMemberHandler {
    @Inject
    private ILastUsedEditorService lastUsedEditorService;
    private EPartService partService;
    private MApplication application;
    private ESelectionService selectionService;
    private EModelService modelService;

    @Execute
    public void execute(EPartService partService, MApplication application, ESelectionService selectionService, EModelService modelService,
            @Optional @Named("synetia.ui.editor.command.parameter.selection") String memberPath,
            @Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName,
            @Optional @Named("synetia.ui.editor.command.parameter.readonly") String sReadOnly) {
        this.partService = partService;
        this.application = application;
        this.selectionService = selectionService;
        this.modelService = modelService;

        if (memberPath != null) {
            // Boolean.valueOf is true only for 'true' in any case, so a missing or other value
            // opens the member editable, while 'TRUE' opens it read-only.
            boolean readOnly = sReadOnly == null ? false : Boolean.valueOf(sReadOnly);
            IConnection connection = getConnectionManager().get(connectionName);
            // The workspace store result is cast to SourceMember, so the path must name a source
            // member.
            SourceMember member = (SourceMember) getWorkspaceStore().get(connection, memberPath);
            open(Arrays.asList(member), !readOnly);
            lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(), "synetia.ui.editor.dds.command.open.with");
        } else {
            Object selection = selectionService.getSelection();
            // Without a selection nothing is opened or recorded.
            if (selection == null) {
                return;
            }
            List<SourceMember> members = new LinkedList<>();
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            for (@SuppressWarnings("rawtypes")
            Iterator iterator = structuredSelection.iterator(); iterator.hasNext();) {
                Object obj = iterator.next();
                // Non-member entries are skipped; on this path the command is recorded before the
                // editor opens, and the single-argument open leaves the read-only choice to the
                // base class.
                if (obj instanceof SourceMember) {
                    members.add((SourceMember) obj);
                    lastUsedEditorService.setCommandId(((SourceMember) obj).getConnection().getName(), ((SourceMember) obj).getPath(),
                            "synetia.ui.editor.dds.command.open.with");
                }
            }
            open(members);
        }
    }

    @Override
    protected String getContributionURI() {
        // Names the bundle and the editor class the base class uses for the opened part.
        return "bundleclass://synetia.ui.editor.dds/synetia.ui.editor.dds.DdsEditor";
    }

    @Override
    public String getEditorPartDescriptorId() {
        return "synetia.ui.editor.dds.partdescriptor";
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
