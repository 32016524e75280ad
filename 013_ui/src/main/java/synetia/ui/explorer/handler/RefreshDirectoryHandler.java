/*
 * Reloads parts of the remote explorer tree by dropping cached stream files from the workspace
 * store and scheduling a DirectoryLoader to read them again. A selected connection that is
 * connected has everything from "/" cleared and reloaded; a selected directory on a connected
 * connection has its own subtree cleared and its children marked as not loaded. Each loader is
 * built by injection from the handler's context plus an extra context holding the connection, the
 * directory if any, and the explorer's source id. It is given a ConnectionRule made from the
 * connection name before it is scheduled.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
import synetia.ui.api.ConnectionRule;
import synetia.ui.explorer.RemoteExplorer;
import synetia.ui.util.DirectoryLoader;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;

public class RefreshDirectoryHandler {

    @Inject
    private IEclipseContext context;

    @Inject
    private IWorkspaceStore workspaceStore;

    /**
     * Enabled only for a selection that is present and not empty.
     */
    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
        if (selection == null) {
            return false;
        }

        return !selection.isEmpty();
    }

    @Execute
    public void execute(
            @Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection, EPartService partService) {

        // The source id comes from the explorer part, which must be open, and is handed to every
        // loader this run creates.
        MPart part = partService.findPart("synetia.ui.explorer");
        RemoteExplorer explorer = (RemoteExplorer) part.getObject();
        long sourceId = explorer.getSourceId();

        for (TreePath path : selection.getPaths()) {
            Object object = path.getLastSegment();
            // Disconnected connections are skipped, since nothing can be reloaded from them.
            if (object instanceof IConnection && ((IConnection) object).isConnected()) {
                // Removes all cached stream files of the connection before reloading, so stale
                // entries do not survive the refresh.
                List<IRemoteObject> files = workspaceStore.getStreamFilesRecursively((IConnection) object, "/");
                for (IRemoteObject file : files) {
                    workspaceStore.remove(file);
                }

                IEclipseContext additionalContext = EclipseContextFactory.create();
                IConnection connection = (IConnection) object;
                additionalContext.set(IConnection.class, connection);
                // The source id is stored under a string key, not a type.
                additionalContext.set("synetia.ui.source.id", sourceId);
                DirectoryLoader loader = ContextInjectionFactory.make(DirectoryLoader.class, context,
                        additionalContext);
                // The rule is built from the connection name, so each loader is scheduled under a
                // rule for its own connection.
                loader.setRule(new ConnectionRule(connection.getName()));
                loader.schedule();
            } else if (object instanceof StreamFile && ((StreamFile) object).getConnection().isConnected()) {
                StreamFile streamFile = ((StreamFile) object);
                // Plain files are ignored; only directories are refreshed.
                if (streamFile.isDirectory()) {
                    List<IRemoteObject> files = workspaceStore.getStreamFilesRecursively(streamFile.getConnection(),
                            streamFile.getPath());
                    for (IRemoteObject file : files) {
                        workspaceStore.remove(file);
                    }

                    // Clearing the loaded flag makes the directory's children count as unread, so
                    // they can be fetched again.
                    streamFile.setChildrenLoaded(false);
                    IEclipseContext additionalContext = EclipseContextFactory.create();
                    IConnection connection = ((StreamFile) object).getConnection();
                    additionalContext.set(IConnection.class, connection);
                    // Unlike the connection case, the directory itself is also passed, so the
                    // loader can start from this directory.
                    additionalContext.set(StreamFile.class, streamFile);
                    additionalContext.set("synetia.ui.source.id", sourceId);
                    DirectoryLoader loader = ContextInjectionFactory.make(DirectoryLoader.class, context,
                            additionalContext);
                    loader.setRule(new ConnectionRule(connection.getName()));
                    loader.schedule();
                }
            }
        }
    }
}
