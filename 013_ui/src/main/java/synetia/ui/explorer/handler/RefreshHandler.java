/*
 * Refreshes the remote explorer tree for the current selection by scheduling background loaders
 * that fetch the children of each selected node again. execute reads the explorer part's source
 * id, then sorts each selected path's last segment by its type: a connected connection reloads its
 * libraries, a source member or source file reloads members, a library reloads its objects, and a
 * stream file is handed to the directory refresh handler. Each loader is built through the
 * injected Eclipse context, so it gets the same injected services as this handler.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IRemoteObject.Attribute;
import synetia.common.model.IRemoteObject.Type;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.ui.api.ConnectionRule;
import synetia.ui.debug.Option;
import synetia.ui.explorer.RemoteExplorer;
import synetia.ui.util.LibraryLoader;
import synetia.ui.util.MemberLoader;
import synetia.ui.util.ObjectLoader;

import org.eclipse.core.commands.contexts.ContextManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;

public class RefreshHandler {
    
    private Debug logger = Debug.getInstance();
    
    @Inject
    private IEclipseContext context;
    
    @Inject
    private IWorkspaceStore workspaceStore;
    
    @CanExecute
    public boolean canExecute(@Named (IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection, BindingManager manager, ContextManager contextManager) {
        if (selection == null) {
            return false;
        }
        
        return !selection.isEmpty();
    }
    
    
    @Execute
    public void execute(@Named (IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection,
            EPartService partService) {
        // The explorer part must already exist; its source id goes to every loader scheduled
        // below.
        RemoteExplorer explorer = (RemoteExplorer)partService.findPart("synetia.ui.explorer").getObject();
        long sourceId = explorer.getSourceId();
        
        TreePath[] paths = selection.getPaths();
        logger.info(Option.loading, MessageFormat.format("Refreshing {0}", Arrays.asList(paths).toString()));
        
        for (TreePath path : paths) {
            // Only the last segment of each path is refreshed, so a multi-selection gives one
            // reload per selected node.
            Object lastSegment = path.getLastSegment();
            
            // The type checks run in order and the first match wins. A connection that is not
            // connected skips this branch and falls through to the later checks.
            if (lastSegment instanceof IConnection && ((IConnection)lastSegment).isConnected()) {
                loadLibraries(sourceId, lastSegment);
                
            } else if (lastSegment instanceof SourceMember) {
                SourceMember member = (SourceMember)lastSegment;
                // The member's children are marked as not loaded, then the members of its
                // containing source file, looked up in the workspace store, are reloaded.
                member.setChildrenLoaded(false);
                loadMembers(sourceId, workspaceStore.getSourceFile(member.getConnection(), member));
                
            } else if (lastSegment instanceof StreamFile) {
                // An IFS folder is reloaded as the IFS tree's own Refresh does it.
                ContextInjectionFactory.make(RefreshDirectoryHandler.class, context)
                        .execute(new TreeSelection(path), partService);

            } else if (lastSegment instanceof IRemoteObject) {
                IRemoteObject remoteObject  = (IRemoteObject)lastSegment;
                // Marks the children as stale before the type switch, so types that the switch
                // ignores are still marked but not reloaded.
                remoteObject.setChildrenLoaded(false);
                
                switch (remoteObject.getType()) {
                
                case file:
                    // A file that is not a source file has no members to load and is left alone.
                    if (remoteObject.getAttribute() == Attribute.sourcefile) {
                        loadMembers(sourceId, remoteObject);
                    }
                    break;
                    
                case library:
                    loadObjects(sourceId, remoteObject);
                    break;
                    
                default:
                    break;
                }
            }
        }
    }
    
    
    /**
     * Collects the nodes under an object whose children are already loaded. For a connection this
     * means its libraries plus, through recursion, each library's source files. For a library it
     * means only its source files. A source member, or any other object, yields an empty list.
     */
    private List<IRemoteObject> getLoadedChildren(Object object) {
        List<IRemoteObject> objects = new LinkedList<IRemoteObject>();
        
        if (object instanceof IConnection) {
            List<IRemoteObject> libraries = workspaceStore.getLibraries((IConnection)object);
            objects.addAll(libraries);
            
            for (IRemoteObject library : libraries) {
                objects.addAll(getLoadedChildren(library));
            }
            
        } else if (object instanceof SourceMember) {
            // No children
            
        } else if (object instanceof IRemoteObject && ((IRemoteObject)object).getType() == Type.library) {
            List<IRemoteObject> subobjects = workspaceStore.getObjects((IRemoteObject)object);
            for (IRemoteObject ro : subobjects) {
                if (ro.getAttribute() == Attribute.sourcefile) {
                    objects.add(ro);
                }
            }
        }
        
        // Ignore all objects whose children are not loaded
        for (IRemoteObject ro : new LinkedList<IRemoteObject>(objects)) {
            if (!ro.areChildrenLoaded()) {
                objects.remove(ro);
            }
        }
        
        return objects;
    }
    
    
    /**
     * Reloads each given node by its type. Libraries reload their objects, source files reload
     * their members, and any other node is logged and skipped.
     */
    private void load(long sourceId, List<IRemoteObject> visibleObjects) {
        for (IRemoteObject remoteObject : visibleObjects) {
            logger.info(Option.loading, "Loading " + remoteObject.getName());
            
            if (remoteObject.getType() == Type.library) {
                loadObjects(sourceId, remoteObject);
            } else if (remoteObject.getType() == Type.file
                    && remoteObject.getAttribute() == Attribute.sourcefile) {
                loadMembers(sourceId, remoteObject);
            }
        }
    }
    
    
    private void loadObjects(long sourceId, IRemoteObject library) {
        ObjectLoader loader = ContextInjectionFactory.make(ObjectLoader.class, context);
        
        loader.setLibrary(library);
        loader.setSourceId(sourceId);
        // The rule is built from the connection's name and is attached to the loader before it is
        // scheduled.
        loader.setRule(new ConnectionRule(library.getConnection().getName()));
        loader.schedule();
    }
    
    
    private void loadMembers(long sourceId, IRemoteObject file) {
        MemberLoader memberLoader = ContextInjectionFactory.make(MemberLoader.class, context);
        
        memberLoader.setFile(file);
        memberLoader.setSourceId(sourceId);
        memberLoader.setRule(new ConnectionRule(file.getConnection().getName()));
        memberLoader.schedule();
    }

    
    /**
     * The segment must be an IConnection; execute only calls this after that instanceof check.
     */
    private void loadLibraries(long sourceId, Object lastSegment) {
        LibraryLoader loader = ContextInjectionFactory.make(LibraryLoader.class, context);
        
        loader.setConnection((IConnection)lastSegment);
        loader.setSourceId(sourceId);
        loader.schedule();
    }

}
