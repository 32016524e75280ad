package synetia.ui.explorer;

import com.ibm.as400.access.IFSFile;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IDoubleClickExecutor;
import synetia.services.api.IDoubleClickServiceProvider;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

/***
 * Custom TreeViewer which shows a tree of {@link StreamFile}s and the root {@link IConnection}.
 */
public class IfsViewer extends TreeViewer {
	private static final String ROOT_CONTEXT_MENU_ID = "synetia.ui.menu.popup.explorer.ifs";
	private static final String DIRECTORY_CONTEXT_MENU_ID = "synetia.ui.menu.popup.explorer.ifs.directory";
	private static final String FILE_CONTEXT_MENU_ID = "synetia.ui.menu.popup.explorer.ifs.file";
	
	@Inject
	private IEclipseContext context;
	
	@Inject @Named("synetia.ui.source.id")
	private Long sourceId;
	
	@Inject
	private LogService logger;
	
	@Inject
	private IConnectionManager connectionManager;
	
	@Inject
	private IWorkspaceStore workspaceStore;
	
	@Inject
	private IEventBroker eventBroker;
	
	@Inject
	private ECommandService commandService;
	
	@Inject
	private EHandlerService handlerService;
	
	@Inject
	private EMenuService menuService;
	
	@Inject
	private IDoubleClickServiceProvider doubleClickServiceProvider;
	
	@Inject
	public IfsViewer(@Named("synetia.ui.explorer.viewer.parent") Composite parent) {
		// SWT.MULTI allows several stream files to be selected, so a drop can move more than one
		// file in a single operation.
		super(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
	}
	
	@PostConstruct
	private void postConstruct(ESelectionService selectionService) {
		setSorter(new IfsViewerSorter());
		
		// Selection listener
		addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Update the selection in the e4 selection service
				selectionService.setSelection(event.getSelection());
				
				// 1. Set the context menu (either some or none).
				//    Use the context menu for directory, file, root or no context menu
				// 2. Notify the source of the selection (for other parts)
				if( !event.getSelection().isEmpty() && event.getSelection() instanceof ITreeSelection ) {
					// Only the first element decides the context menu and the connection for the
					// used event, even when several elements are selected.
					ITreeSelection selection = (ITreeSelection)event.getSelection();
					Object element = selection.getFirstElement();
					
					if( element == null ) {
						//Nothing is selected
						menuService.registerContextMenu(getControl(), ROOT_CONTEXT_MENU_ID);
						
					} else if( element instanceof IConnection ) {
						//Connection is selected
						menuService.registerContextMenu(getControl(), ROOT_CONTEXT_MENU_ID);
						
					} else if( element instanceof StreamFile ) {
						// StreamFile is selected
						StreamFile streamfile = (StreamFile)element;
						try {
							if( streamfile.isDirectory() ) {
								// Directory
								menuService.registerContextMenu(getControl(), DIRECTORY_CONTEXT_MENU_ID);
								
							} else if( streamfile.isFile() ) {
								// File
								menuService.registerContextMenu(getControl(), FILE_CONTEXT_MENU_ID);
								
							}else {
								// Other
								menuService.registerContextMenu(getControl(), ROOT_CONTEXT_MENU_ID);
							}
	
						} catch( Exception e ) {
							// A failed type lookup must not leave the tree without a menu, so it
							// falls back to the root menu.
							logger.log(LogService.LOG_ERROR, "Could not determine file type for determining context menu for " + element + ". Error: " + e.getMessage());
							menuService.registerContextMenu(getControl(), ROOT_CONTEXT_MENU_ID);
						}
					}
					
					// Send connection used event
					IConnection connection = null;
					if( element instanceof IConnection ) {
						connection = (IConnection)element;
						
					}else {
						// The first segment of a tree path is the top-level element; in this
						// viewer that is the connection, so any selected stream file maps back to
						// its connection.
						TreePath[] path = selection.getPathsFor(element);
						if( path.length > 0 ) {
							Object firstSegment = path[0].getSegment(0);
							if( firstSegment instanceof IConnection ) {
								connection = (IConnection)firstSegment;
							}
						}
					}
					
					if( connection != null ) {
						// Send used event
						Map<String, Object> map = new HashMap<String, Object>();
						map.put(IEventBroker.DATA, connection);
						map.put("connection", connection.getName());
						// send delivers the event synchronously, so listeners see the connection
						// as used before this selection handler returns.
						eventBroker.send("synetia/connection/used", map);
					}
	    		}
			}
		});
		
		// Handle double clicking
		addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A null selection is skipped here; an empty selection still reaches the provider
				// with a null first element.
				if( event.getSelection() == null ) return;
				
				// Determine the type of selected element and run the correct handler
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Object element = selection.getFirstElement();
				
				// When no executor is registered for the element type, a double click does
				// nothing.
				IDoubleClickExecutor executor = doubleClickServiceProvider.get(element);
				if( executor != null ) {
					executor.execute(element, handlerService, commandService);
				}
			}
		});
		
		
		// Drag support
		Transfer[] dragTransfers = new Transfer[] {LocalSelectionTransfer.getTransfer()};
		DragSourceAdapter listener = new DragListener(this);
		// Only move is offered. The selection travels through LocalSelectionTransfer, so drags
		// work only inside this workbench.
		addDragSupport(DND.DROP_MOVE, dragTransfers, listener);
		
		// Drop support
		Transfer[] dropTransfers = dragTransfers;
		DropListener dropListener = new DropListener(this);
		// The drop adapter is an inner instance created by hand, so its @Inject fields (store and
		// shell) are filled here rather than by the container.
		ContextInjectionFactory.inject(dropListener, context);
		addDropSupport(DND.DROP_MOVE, dropTransfers, dropListener);
	}
	
	@PreDestroy
	private void preDestroy() {
	}

	@Inject @Optional
	public void notifiedConnection(@UIEventTopic("synetia/connection/*") Event event) {
		// Refreshing a disposed tree throws SWTException, which is caught below.
		try {
			if( event.getTopic().equals("synetia/connection/connected") ) {
				// Connection state changes only refresh the connection's subtree, while created
				// and deleted connections change the root list and need a full refresh.
				refresh(event.getProperty(IEventBroker.DATA));
				
			}else if( event.getTopic().equals("synetia/connection/changed") ) {
				refresh(event.getProperty(IEventBroker.DATA));
				
			}else if( event.getTopic().equals("synetia/connection/created") ) {
				refresh();
				
			}else if( event.getTopic().equals("synetia/connection/deleted") ) {
				refresh();
	
			}else if( event.getTopic().equals("synetia/connection/disconnected") ) {
				refresh(event.getProperty(IEventBroker.DATA));
			}
		} catch (SWTException ex) {
			// Ignored: the underlying control (tab) may already be disposed
			// while the explorer tree view is still open
		}
	}
	
	@Inject @Optional
	public void notifiedFilesLoaded(@UIEventTopic("synetia/ui/loader/files/loaded") Event event) {
		// Every viewer receives the loaded event, so only the viewer whose source id matches the
		// event reacts to it.
		if( event.getProperty("viewerId").equals(getSourceId()) ) {
			String connectionName = event.getProperty("connection").toString();
			IConnection connection = connectionManager.get(connectionName);
			String path = event.getProperty("path").toString();
			
			Object object = null;
			// The path "/" stands for the connection node itself, not a stream file in the store.
			if( "/".equals(path) ) {
				object = connection;
			}else{
				object = workspaceStore.get(connection, path);
			}
			if( object != null ) {
				// Expanded elements are captured before the refresh because refreshing the subtree
				// can collapse them.
				Object[] elementsExpanded = getExpandedElements();
				
				refresh(object, true);
				// Restore the elements that were expanded before the refresh
				for(Object elementToExpand : elementsExpanded) {
					// Level 0 expands only the element itself, so each node is restored to exactly
					// its former state without opening its children.
					expandToLevel(elementToExpand, 0);
				}
				setExpandedState(object, true);
			}
		}
	}
	
	/**
	 * A StreamFile is created (empty file or directory). We need to refresh the hierarchy
	 * of the parent.
	 * 
	 * @param event The event
	 */
	@Inject @Optional
	public void notifiedStreamFileCreated(@UIEventTopic("synetia/streamfile/created") Event event) {
		StreamFile streamFile = (StreamFile)event.getProperty(IEventBroker.DATA);
		// The created file itself is not in the tree yet, so its parent is refreshed. A null
		// parent means there is nothing shown to refresh.
		streamFile = (StreamFile)workspaceStore.getParentFile(streamFile);
		if( streamFile != null ) {
			refresh(streamFile, true);
			setExpandedState(streamFile, true);
		}
	}
	
	/**
	 * A StreamFile is deleted (empty file or directory). We need to refresh the hierarchy
	 * of the parent of the deleted StreamFile
	 * 
	 * @param event The event
	 */
	@Inject @Optional
	public void notifiedStreamFileDeleted(@UIEventTopic("synetia/streamfile/deleted") Event event) {
		StreamFile streamFile = (StreamFile)event.getProperty(IEventBroker.DATA);
		streamFile = (StreamFile)workspaceStore.getParentFile(streamFile);
		if( streamFile != null ) {
			refresh(streamFile);
			setExpandedState(streamFile, true);
		}
	}
	
	/**
	 * Refresh element in viewer after renaming
	 * @param event The event
	 */
	@Inject @Optional
	public void notifiedStreamFileRenamed(@UIEventTopic("synetia/streamfile/renamed") Event event) {
		IConnection connection = connectionManager.get(event.getProperty("connection").toString());
		String path = event.getProperty("new.file.path").toString();
		IRemoteObject streamFile = workspaceStore.get(connection, path);
		// The lookup uses the new path, so the parent is the directory that now holds the renamed
		// file.
		IRemoteObject parentStreamFile = workspaceStore.getParentFile(streamFile);
		if( parentStreamFile != null ) {
			refresh(parentStreamFile);
		}
	}
	
	/**
	 * Refresh a directory
	 * @param event The event
	 */
	@Inject @Optional
	public void notifiedDirectoryRenamed(@UIEventTopic("synetia/directory/renamed") Event event) {
		IConnection connection = connectionManager.get(event.getProperty("connection").toString());
		String newPath = event.getProperty("new.directory.path").toString();
		IRemoteObject newStreamFile = workspaceStore.get(connection, newPath);
		IRemoteObject newParentStreamFile = workspaceStore.getParentFile(newStreamFile);
		
		String oldPath = event.getProperty("old.directory.path").toString();
		IRemoteObject oldStreamFile = workspaceStore.get(connection, oldPath);
		IRemoteObject oldParentStreamFile = workspaceStore.getParentFile(oldStreamFile);
		if( newParentStreamFile != null ) {
			refresh(newParentStreamFile);
		}
		// The old parent is refreshed only when it differs from the new one, which avoids
		// refreshing the same directory twice for an in-place rename.
		if( oldParentStreamFile != null && (newParentStreamFile == null || !newParentStreamFile.getPath().equals(oldParentStreamFile.getPath())) ) {
			refresh(oldParentStreamFile);
		}
	}
	
	/**
	 * Listens for the creation of a directory. When it's created, the parent is refreshed and
	 * expanded so the new directory will be displayed.
	 * @param event The event
	 */
	@Inject @Optional
	public void notifiedDirectoryCreated(@UIEventTopic("synetia/directory/created") Event event) {
		StreamFile streamFile = (StreamFile)event.getProperty(IEventBroker.DATA);
		IRemoteObject directory = workspaceStore.getParentFile(streamFile);
		if( directory != null ) {
			refresh(directory, true);
			setExpandedState(directory, true);
		}
	}
	
	/**
	 * Listens for the activation of the collapse button on the explorers. It'll
	 * collapse all the opened folders to help reduce clutter on the explorers.
	 * @param event The event
	 */
	@Inject @Optional
	public void notifiedCollapse(@UIEventTopic("synetia/ui/explorer/collapse") Event event) {
		collapseAll();
		// Refresh follows the collapse so the rebuilt tree shows the current store contents.
		refresh();
	}
	
	/**
	 * Refresh element in viewer after moving to another directory
	 * @param event The event
	 */
	@Inject @Optional
	public void notifiedStreamFileMoved(@UIEventTopic("synetia/streamfile/moved") Event event) {
		IConnection connection = connectionManager.get(event.getProperty("connection").toString());
		String newPath = event.getProperty("new.file.path").toString();
		IRemoteObject newStreamFile = workspaceStore.get(connection, newPath);
		IRemoteObject newParentStreamFile = workspaceStore.getParentFile(newStreamFile);
		
		// The event carries the old parent path directly, because the source entry has already
		// been replaced in the store when the event is posted.
		String oldPath = event.getProperty("old.parent.file.path").toString();
		IRemoteObject oldParentStreamFile = workspaceStore.get(connection, oldPath);
		if( newParentStreamFile != null ) {
			refresh(newParentStreamFile);
		}
		if( oldParentStreamFile != null && (newParentStreamFile == null || !newParentStreamFile.getPath().equals(oldParentStreamFile.getPath())) ) {
			refresh(oldParentStreamFile);
		}
	}
	
	/**
	 * Expand directories to the given path
	 * @param event The event
	 */
	@Inject @Optional
	public void notifiedExpandPath(@UIEventTopic("synetia/ui/explorer/ifs/expand") Event event) {
		IConnection connection = (IConnection)event.getProperty("connection");
		
		String path = event.getProperty("path").toString();
		
		// The connection node is expanded first so its children exist before the deeper path
		// elements are expanded.
		setExpandedState(connection, true);
		List<IRemoteObject> pathElements = workspaceStore.getPathElements(connection, path);

		List<Object> elementsToExpand = new ArrayList<>();
		elementsToExpand.add(connection);
		elementsToExpand.addAll(pathElements);
		
		// setExpandedElements replaces the whole expanded set, so branches outside this path
		// collapse.
		setExpandedElements(elementsToExpand.toArray());
		if( !pathElements.isEmpty() ) {
			// The last path element is the deepest node and is scrolled into view.
			reveal(pathElements.get(pathElements.size()-1));
		}
	}
	
	/**
	 * Get the viewer source id
	 * 
	 * @return viewer source id
	 */
	private Long getSourceId() {
		return sourceId;
	}
	
	/**
	 * Drag (source) listener. Dragging is only allowed when the first selected element is a streamfile.
	 */
	class DragListener extends DragSourceAdapter
	{
		private final ISelectionProvider selectionProvider;
		
		public DragListener(ISelectionProvider selectionProvider) 
		{
			this.selectionProvider = selectionProvider;
		}
		
		public void dragStart(DragSourceEvent event) 
		{
			IStructuredSelection selection = (IStructuredSelection)selectionProvider.getSelection();
			
			if( selection.isEmpty() ) {
				
				event.doit = false;
				
			// Only allow to drag streamfiles
			}else if( !(selection.getFirstElement() instanceof StreamFile) ) {
				
				event.doit = false;
				
			}else{
				
				event.doit = true;
			}
		}
		
		public void dragSetData(DragSourceEvent event)
		{
			IStructuredSelection selection = (IStructuredSelection)selectionProvider.getSelection();
			
			LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
			if( transfer.isSupportedType(event.dataType) )
			{
				transfer.setSelection(selection);
				// The event time is masked to an unsigned 32-bit value. For example, a time of -1
				// becomes 4294967295 instead of a negative long.
				transfer.setSelectionSetTime((event.time & 0xFFFFFFFFL));
			}
		}
	}
	
	/**
	 * Drop (target) adapter. Used for dragging a streamfile to another directory.
	 */
	class DropListener extends ViewerDropAdapter
	{
		private final String NOTIFICATION_TITLE = Messages.ui_ifsviewer_drop_title;
		
		@Inject
		private IWorkspaceStore workspaceStore;
		
		@Inject
		private Shell shell;
		
		public DropListener(Viewer viewer)
		{
			super(viewer);
		}

		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType)
		{
			// Drops count only onto a node, not between nodes, and only onto stream files. This
			// means connections cannot be drop targets.
			if(getCurrentLocation()==LOCATION_ON && target instanceof StreamFile && LocalSelectionTransfer.getTransfer().isSupportedType(transferType)){
				return true;
			}
	   		   	    	
	   	    return false; 
		}

		@Override
		public boolean performDrop(Object data) 
		{
			LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
			IStructuredSelection selection = (IStructuredSelection)transfer.getSelection();
			StreamFile targetStreamFile = (StreamFile) getCurrentTarget();
			
			// If this target StreamFile is actually a streamfile (so no directory), use the parent streamfile (if it has any)
			if( targetStreamFile.isFile() ){
				targetStreamFile = (StreamFile)workspaceStore.getParentFile(targetStreamFile);
			}
			
			// When the destination directory doesn't exist
			if( targetStreamFile == null ){
				return false;
			}
			
			int totalSelectedFiles = 0;
			int totalMovedFiles = 0;
			boolean overwriteExistingFiles = false;
			boolean abort = false;
			
			Iterator<?> selectionIterator = selection.iterator();
			
			// Loop through all selected objects
			selectionLoop:
			while( selectionIterator.hasNext() )
			{
				// The cast relies on every selected element being a StreamFile. dragStart checks
				// only the first element, so a mixed selection fails here and the failure is
				// handled by the catch below.
				StreamFile sourceStreamFile = (StreamFile) selectionIterator.next();
				totalSelectedFiles++;
				try 
				{
					IFSFile sourceIfsFile = new IFSFile( sourceStreamFile.getConnection().getSystem(), sourceStreamFile.getPath() );
					IFSFile destinationIfsFile = new IFSFile(targetStreamFile.getConnection().getSystem(), targetStreamFile.getPath()+"/"+sourceStreamFile.getName() );
					
					// Source and destination path are the same
					if(sourceIfsFile.getParent().equals(destinationIfsFile.getParent())){
						logger.log(LogService.LOG_ERROR, "Could not move "+sourceIfsFile.getPath()+" to "+destinationIfsFile.getPath()+". Source path must not equal the destination path.");
						Notifier.error(NOTIFICATION_TITLE, String.format(Messages.ui_ifsviewer_drop_same, sourceIfsFile.getPath(), destinationIfsFile.getPath()) );
						continue;
					}
					
					// Check if a file with the same name already exists in the target directory
					
					boolean dest_exists = destinationIfsFile.exists();
					// Once "Yes to All" is chosen, later conflicts overwrite without asking again.
					boolean overwrite = overwriteExistingFiles;
					if( dest_exists && !overwriteExistingFiles ){

						// Ask for overwrite confirmation
					    MessageDialog dialog = new MessageDialog(
					    	shell, Messages.ui_ifsviewer_drop_confirm, null, 
					    	String.format(Messages.ui_ifsviewer_drop_confirm_msg, sourceIfsFile.getName()),
					        MessageDialog.CONFIRM, 
					        new String[] { Messages.common_yes_all, Messages.common_yes, Messages.common_no, Messages.common_cancel }, 2 );
					    
					    int buttonIndex = dialog.open();
					    switch(buttonIndex){
					    	case 0: // Yes to All
					    		overwrite = true;
					    		overwriteExistingFiles = true;
					    		break;
					    	case 1: // Yes
					    		overwrite = true;
					    		break;
					    	case 2: // No
							    overwrite = false;
							    break;
					    	case 3: // Cancel
					    		abort = true;
					    		// Cancel stops the whole loop. Files moved earlier in the loop
					    		// stay moved.
					    		break selectionLoop;
					    }
					}
					// Overwrite > Move and replace the file when it already exists
					if( !dest_exists || overwrite ) {
						// rename.to perform actual move in the IFS directory
						boolean renamed = sourceIfsFile.renameTo( destinationIfsFile );
						if( renamed ) {
							totalMovedFiles++;
							
							// Get source streamFile old parent path
							String oldParentFilePath = workspaceStore.getParentFile(sourceStreamFile).getPath();
							
							// Move in workspace
							changeInWorkspace(sourceStreamFile, targetStreamFile);
							
							// Send moved event
							sendMovedEvent(sourceStreamFile, destinationIfsFile, oldParentFilePath);
						} else {
							logger.log(LogService.LOG_ERROR, "Could not move "+sourceStreamFile.getPath()+" to "+targetStreamFile.getPath()+".");
							Notifier.error(NOTIFICATION_TITLE, String.format(Messages.ui_ifsviewer_drop_notmove, sourceStreamFile.getPath(), targetStreamFile.getPath()) );
						}
					}
					
				} catch (Exception e) {
					logger.log(LogService.LOG_ERROR, "Could not move "+sourceStreamFile.getPath()+" to "+targetStreamFile.getPath()+". Error: "+e.getMessage());
					Notifier.error(NOTIFICATION_TITLE, String.format(Messages.ui_ifsviewer_drop_notmove, sourceStreamFile.getPath(), targetStreamFile.getPath()) );
				}
			}
			
			if( abort ){
				Notifier.info(NOTIFICATION_TITLE, Messages.ui_ifsviewer_drop_abort);
				return false;
			}else if(totalMovedFiles > 0){
				Notifier.info(NOTIFICATION_TITLE, String.format(Messages.ui_ifsviewer_drop_success, totalMovedFiles, totalSelectedFiles));
				// The message reports moved files against selected files, for example "2 of 3"
				// when one file was skipped.
				return true;
			}
			
			return false;
		}
		
		/**
		 * Send event that a streamfile has been moved
		 * @param sourceStreamFile The source (and now changed) streamfile reference
		 * @param destinationIfsFile The destination ifs file
		 * @param oldParentFilePath The path of the former parent directory
		 */
		private void sendMovedEvent(StreamFile sourceStreamFile, IFSFile destinationIfsFile, String oldParentFilePath) {
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("new.file.path", destinationIfsFile.getPath());
			dataMap.put("old.parent.file.path", oldParentFilePath);
			dataMap.put("connection", sourceStreamFile.getConnection().getName());
			// post is asynchronous, so the tree refresh in notifiedStreamFileMoved runs after this
			// drop has finished.
			eventBroker.post("synetia/streamfile/moved", dataMap);
		}
		
		/**
		 * Change workspace files when performing a streamfile move
		 * @param sourceStreamFile The streamfile to be moved
		 * @param destinationStreamFile The destination streamfile
		 */
		private void changeInWorkspace(StreamFile sourceStreamFile, StreamFile destinationStreamFile) {
			IConnection connection = sourceStreamFile.getConnection();
			String newPath = destinationStreamFile.getPath()+"/"+sourceStreamFile.getName();
			IResource resource = WorkspaceUtil.buildStreamFileResource(connection, newPath, sourceStreamFile.isDirectory());
			StreamFile newStreamFile = new StreamFile(connection, resource, IRemoteObject.Type.streamfile, sourceStreamFile.isDirectory());
			
			// The old entry is removed before the new one is added, so the store never holds both
			// paths for the same file.
			workspaceStore.remove(sourceStreamFile);
			workspaceStore.add(newStreamFile);
		}
	}
}
