/*
 * Opens source members in the RPG editor: either the single member named by the command parameters
 * or every SourceMember in the current selection. For each member it records this command's ID in
 * the last-used editor service under the member's connection name and path. The services passed to
 * execute are kept in fields because the base class reads them back through the overridden
 * getters, so they must be set before open is called.
 */
package synetia.ui.editor.rpg.handler;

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

public class OpenWithRpgEditorHandler extends AbstractOpenMemberHandler {

    private static final String OPEN_COMMAND_ID = "synetia.ui.editor.rpg.command.open.with"; //$NON-NLS-1$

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

        if (memberPath != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so a missing or
            // different value means not read-only. open receives the negated flag.
            boolean readOnly = (sReadOnly == null) ? false : Boolean.valueOf(sReadOnly);
            IConnection connection = getConnectionManager().get(connectionName);
            // The member is resolved through the base class's connection manager and workspace
            // store, and the stored object is cast to SourceMember.
            SourceMember member = (SourceMember) getWorkspaceStore().get(connection, memberPath);
            open(Arrays.asList(member), !readOnly);

            lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(), OPEN_COMMAND_ID);
        } else {
            Object selection = selectionService.getSelection();
            if (selection != null) {
                List<SourceMember> members = new LinkedList<>();
                // The selection is cast to IStructuredSelection. Elements that are not
                // SourceMember are skipped, and the collected members go to the one-argument open.
                IStructuredSelection ss = (IStructuredSelection) selection;
                for (Iterator<?> iterator = ss.iterator(); iterator.hasNext();) {
                    Object obj = iterator.next();
                    if (obj instanceof SourceMember) {
                        SourceMember member = (SourceMember) obj;
                        members.add(member);
                        lastUsedEditorService.setCommandId(member.getConnection().getName(), member.getPath(),
                            OPEN_COMMAND_ID);
                    }
                }
                open(members);
            }
        }
    }

    @Override
    protected String getContributionURI() {
        return "bundleclass://synetia.ui.editor.rpg/synetia.ui.editor.rpg.RpgEditor"; //$NON-NLS-1$
    }

    @Override
    public String getEditorPartDescriptorId() {
        return "synetia.ui.editor.rpg.partdescriptor.rpg"; //$NON-NLS-1$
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
