/*
 * Supplies the tree shown by a JFace viewer, level by level: the connection manager yields its
 * connections sorted by name, a connected connection yields its libraries from the workspace store
 * minus QTEMP, a library yields its objects and a source file yields its members. When a library
 * or source file has not loaded its children yet, getChildren schedules an ObjectLoader or
 * MemberLoader job and returns a single loading text. Each job is built from the injected Eclipse
 * context, gets the injected source id and gets a ConnectionRule named after the connection.
 * getParent walks back up the same levels.
 */
package synetia.ui.explorer;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.ui.api.ConnectionRule;
import synetia.ui.debug.Option;
import synetia.ui.util.MemberLoader;
import synetia.ui.util.ObjectLoader;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class RemoteExplorerContentProvider implements IStructuredContentProvider, ITreeContentProvider
{

	private Debug logger;
	@Inject
	private IConnectionManager connectionManager;
	@Inject
	private IWorkspaceStore workspaceStore;
    @Inject
    private IEclipseContext eclipseContext;
    /**
     * Injected under a named context key and handed to every loader this provider schedules;
     * setSourceId can replace it afterwards.
     */
    @Inject
    @Named("synetia.ui.source.id")
    private Long sourceId;

	public RemoteExplorerContentProvider()
	{
		logger = Debug.getInstance();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// NO-OP
	}

	@Override
	public void dispose()
	{
		// NO-OP
	}

	@Override
	public Object[] getElements(Object parent)
	{
		// Root elements come from getChildren, so the viewer input must be a type it handles, such
		// as the connection manager; any other input shows an empty tree.
		return getChildren(parent);
	}

	@Override
	public Object getParent(Object child)
	{
		if(child instanceof IConnection)
		{
			return connectionManager;
		} else if(child instanceof SourceMember)
		{
			SourceMember member = (SourceMember) child;
			return workspaceStore.getSourceFile(member.getConnection(), member);
		} else if(child instanceof IRemoteObject)
		{
			IRemoteObject object = (IRemoteObject) child;
			if(object.getType() == IRemoteObject.Type.library)
			{
				return object.getConnection();
			} else
			{
				// For non-library objects the owning library is parsed from the QSYS path, e.g.
				// /QSYS.LIB/MYLIB.LIB/PGM1.PGM gives MYLIB, and then looked up in the store.
				QSYSObjectPathName path = new QSYSObjectPathName(object.getPath());
				return workspaceStore.getLibrary(object.getConnection(), path.getLibraryName());
			}
		} else
		{
			// Anything else, including the connection manager and the loading text, has no parent.
			return null;
		}
	}

	@Override
	public Object[] getChildren(Object parent)
	{

		logger.debug(Option.loading, MessageFormat.format("Loading Content for {0}: {1}", parent.getClass().getName(), parent));
		if(parent instanceof IConnectionManager)
		{
		    
			List<IConnection> connections = connectionManager.list();
			
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
			Collections.sort(connections, new Comparator<IConnection>() {
            
                @Override
                public int compare(IConnection c1, IConnection c2)
                {
                   return c1.getName().compareTo(c2.getName());
                    
                }
            });
		    
			return connections.toArray(new IConnection[connections.size()]);
		} else if(parent instanceof IConnection)
		{
			// A disconnected connection falls through to the empty array at the end, so it shows
			// no libraries.
			if(((IConnection) parent).isConnected())
			{
				List<IRemoteObject> libraries = workspaceStore.getLibraries((IConnection) parent);
				libraries = filterLibraries(libraries);
				return libraries.toArray(new IRemoteObject[libraries.size()]);
			}
		} else if(parent instanceof IRemoteObject)
		{
			IRemoteObject remoteObject = (IRemoteObject) parent;
			if(remoteObject.getType() == IRemoteObject.Type.library)
			{
				// On first expansion, loading runs as a background job and the call returns at
				// once. The loading text stands in for the children; the label provider shows any
				// String with the refresh image.
				if(!remoteObject.areChildrenLoaded())
				{

				    System.out.println("load " + parent.toString());
				    // Created through the context so the loader's own injected fields are filled
				    // before it is configured and scheduled.
				    ObjectLoader loader = ContextInjectionFactory.make(ObjectLoader.class, eclipseContext);
				    loader.setLibrary(remoteObject);
				    loader.setSourceId(getSourceId());
				    loader.setRule(new ConnectionRule(remoteObject.getConnection().getName()));
				    loader.schedule();
				    
					return new Object[] { Messages.ui_explorer_loading };
				}
				List<IRemoteObject> objects = workspaceStore.getObjects(remoteObject);
				IRemoteObject[] children = objects.toArray(new IRemoteObject[objects.size()]);
				logger.debug(Option.rex, MessageFormat.format("Parent: {0} --- Children: {1}", parent, Arrays.toString(children)));
				return children;
			} else if(remoteObject.getType() == IRemoteObject.Type.file && remoteObject.getAttribute() == IRemoteObject.Attribute.sourcefile)
			{
				if(!remoteObject.areChildrenLoaded())
				{

				    MemberLoader loader = ContextInjectionFactory.make(MemberLoader.class, eclipseContext);
                    loader.setFile((IRemoteObject) parent);
                    loader.setSourceId(getSourceId());
                    loader.setRule(new ConnectionRule(remoteObject.getConnection().getName()));
				    loader.schedule();
					
					return new Object[] { Messages.ui_explorer_loading };
				}
				List<IRemoteObject> members = workspaceStore.getMembers((IRemoteObject) parent);
				return members.toArray(new IRemoteObject[members.size()]);
			}
		}
		// Reached for unknown parents, the loading text, disconnected connections and objects that
		// are neither libraries nor source files.
		return new Object[0];
	}

	/**
	 * Builds a new list instead of removing from the store's list. The name match ignores case, so
	 * "qtemp" is hidden too.
	 */
	private List<IRemoteObject> filterLibraries(List<IRemoteObject> libraries)
	{
		List<IRemoteObject> filtered = new LinkedList<IRemoteObject>();
		for(IRemoteObject library : libraries)
		{
			// Hide QTEMP from the library list
			if(!library.getName().equalsIgnoreCase("QTEMP"))
			{
				filtered.add(library);
			}
		}
		return filtered;
	}

	@Override
	public boolean hasChildren(Object parent)
	{
		// Libraries and source files whose children are not loaded yet are expandable
		if(parent instanceof IRemoteObject)
		{
			IRemoteObject remoteObject = (IRemoteObject) parent;
			if(remoteObject.getType() == IRemoteObject.Type.library)
			{
				// An unloaded element reports children without loading anything, so the expand
				// arrow appears and the load is deferred to getChildren.
				if(!remoteObject.areChildrenLoaded())
				{
					return true;
				}
				if(workspaceStore.getObjects(remoteObject).size() > 0)
				{
					return true;
				}
				return false;
			} else if(remoteObject.getAttribute() == IRemoteObject.Attribute.sourcefile)
			{
				if(!remoteObject.areChildrenLoaded())
				{
					return true;
				}
				if(workspaceStore.getMembers(remoteObject).size() > 0)
				{
					return true;
				}
				return false;
			}
		}
		// All other elements fall back to getChildren. For the manager this lists and sorts the
		// connections, and for a connected connection it reads and filters the libraries.
		if(getChildren(parent).length > 0)
		{
			return true;
		}
		return false;
	}
    /**
     * @return the sourceId
     */
    public Long getSourceId() {
        return sourceId;
    }
    /**
     * @param sourceId the sourceId to set
     */
    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

}
