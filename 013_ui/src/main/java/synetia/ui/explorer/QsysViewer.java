/*
 * Shows connections, libraries, objects and source members in a multi-select tree and keeps the
 * tree in step with the rest of the application through event-broker topics. After injection,
 * postConstruct wires up three things: publishing the selection, dispatching double-clicks, and
 * move-only drag and drop of source members. From then on the annotated handlers refresh, remove
 * or reveal nodes as loaders and commands report changes. Loader events carry a viewerId that is
 * matched against the injected sourceId, so several viewers can share one topic and only the
 * matching viewer redraws. Most loader handlers save the expanded elements, refresh, then expand
 * those elements again.
 */
package synetia.ui.explorer;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IDoubleClickExecutor;
import synetia.services.api.IDoubleClickServiceProvider;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.ui.explorer.handler.MoveMemberHandler;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.Event;

/**
 * TreeViewer for AS400 Connections, Libraries and Objects
 */
public class QsysViewer extends TreeViewer {

	/**
	 * Event property keys read by more than one handler below.
	 */
	private static final String LIBRARY = "library";
	private static final String NEW_MEMBER = "new.member";
	private static final String OLD_MEMBER = "old.member";

	/**
	 * sourceId is a Long set by injection
	 */
	@Inject
	@Named("synetia.ui.source.id")
	private Long sourceId;

	/**
	 * NO_SOURCE_ID informs that the event came from a non Qsys View. In that case
	 * the Qsys View is refreshed
	 */
	private static final Long NO_SOURCE_ID = Long.valueOf(0);

	/**
	 * Turns the connection name carried in event properties back into an IConnection.
	 */
	@Inject
	private IConnectionManager connectionManager;

	/**
	 * Finds tree nodes by connection and path, and finds the library or source file that owns a
	 * node.
	 */
	@Inject
	private IWorkspaceStore workspaceStore;
	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IEclipseContext context;

	/**
	 * The command and handler services are not used here directly; they are passed to whatever
	 * double-click executor is found for a node.
	 */
	@Inject
	private ECommandService commandService;

	@Inject
	private EHandlerService handlerService;

	@Inject
	private IDoubleClickServiceProvider doubleClickServiceProvider;

	/**
	 * The parent composite is taken from the context under the named key rather than passed by the
	 * caller.
	 */
	@Inject
	public QsysViewer(@Named("synetia.ui.explorer.viewer.parent") Composite parent) {
		// SWT.MULTI allows several members to be selected at once, and the drop code moves them
		// together.
		super(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);

	}

	/**
	 * Runs after field injection, so eventBroker, doubleClickServiceProvider and context are
	 * already set when the listeners that use them are added.
	 */
	@PostConstruct
	private void postConstruct(ESelectionService selectionService) {
		addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// The selection is published to the workbench before any connection check, so
				// empty selections are forwarded too.
				selectionService.setSelection(event.getSelection());

				// is Connection selected?
				if ((!event.getSelection().isEmpty()) && (event.getSelection() instanceof IStructuredSelection)) {
					IStructuredSelection structuredSelection = (IStructuredSelection) event.getSelection();
					IConnection connection = null;
					// Only the first selected element decides the connection. A connection node
					// gives itself, and a remote object gives its owning connection; for anything
					// else no event is sent.
					Object firstElement = structuredSelection.getFirstElement();
					if (firstElement instanceof IConnection) {
						connection = (IConnection) firstElement;
					} else if (firstElement instanceof IRemoteObject) {
						connection = ((IRemoteObject) firstElement).getConnection();
					}
					if (connection != null) {
						// The org.eclipse.e4.data key lets subscribers receive the connection
						// object directly, while the connection key carries its name.
						// IEventBroker.send delivers synchronously.
						Map<String, Object> eventData = new HashMap<String, Object>();
						eventData.put("org.eclipse.e4.data", connection);
						eventData.put("connection", connection.getName());
						eventBroker.send("synetia/connection/used", eventData);
					}
				}

			}
		});

		addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Only a null selection is guarded here; the cast below assumes the selection is
				// structured.
				if (event.getSelection() == null) {
					return;
				}
				IStructuredSelection selection = ((IStructuredSelection) event.getSelection());
				Object element = selection.getFirstElement();
				// The provider picks an executor for the element; a null result means the node has
				// no double-click action.
				IDoubleClickExecutor doubleClickExecutor = doubleClickServiceProvider
						.get(element);

				if (doubleClickExecutor != null) {
					doubleClickExecutor.execute(element, handlerService, commandService);
				}
			}
		});

		// Drag & Drop
		Transfer[] transferTypes = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		// Both drag and drop use only LocalSelectionTransfer with DROP_MOVE, so the dragged
		// selection stays in this JVM and is only ever moved.
		addDragSupport(DND.DROP_MOVE, transferTypes, new DragListener(this));
		DropListener dropListener = new DropListener(this);
		// The drop listener is injected before it is registered, because performDrop reads its
		// injected stores, shell and context.
		ContextInjectionFactory.inject(dropListener, context);
		addDropSupport(DND.DROP_MOVE, transferTypes, dropListener);
	}

	@PreDestroy
	private void preDestroy() {
	}

	/**
	 * Refresh viewer with loaded Libraries if sourceId of the event is matching with
	 * the sourceId of the viewer
	 *
	 * @param event
	 *            EventBroker data: connection , viewerId
	 */
	@Inject
	@Optional
	public void notifiedLibrariesLoaded(
			@UIEventTopic("synetia/ui/loader/libraries/loaded") Event event) {

		// Long.equals matches only another Long of the same value, so an id published as a
		// different number type is ignored.
		if (event.getProperty("viewerId").equals(getSourceId())) {
			String connectioName = event.getProperty("connection").toString();
			IConnection connection = connectionManager.get(connectioName);
			// Expanded elements are captured before the refresh and expanded one level afterwards,
			// so branches open before the refresh are opened again.
			Object[] expandedElements = getVisibleExpandedElements();
			refresh(connection);
			for (Object element : expandedElements) {
				expandToLevel(element, 1);
			}
		}
	}

	/**
	 * Refresh viewer with loaded Objects if sourceId of the event is matching with
	 * the sourceId of the viewer
	 *
	 * @param event
	 *            EventBroker data: connection , viewerId
	 */
	@Inject
	@Optional
	public void notifiedObjectsLoaded(
			@UIEventTopic("synetia/ui/loader/objects/loaded") Event event) {
		Object notifierId = event.getProperty("viewerId");
		// Unlike the other loader handlers, this one also accepts the id 0 used by events from
		// outside a Qsys view, so every viewer refreshes for those events.
		boolean isAllowed = getSourceId().equals(notifierId) || NO_SOURCE_ID.equals(notifierId);
		if (isAllowed) {
			String connectioName = event.getProperty("connection").toString();
			IConnection connection = connectionManager.get(connectioName);
			String path = event.getProperty("path").toString();
			// When the store has no node for the path, nothing is refreshed.
			IRemoteObject iRemoteObject = workspaceStore.get(connection, path);
			if (iRemoteObject != null) {
				Object[] expandedElements = getVisibleExpandedElements();
				refresh(iRemoteObject);
				for (Object element : expandedElements) {
					expandToLevel(element, 1);
				}
			}
		}
	}

	/**
	 * Refresh viewer with loaded SourceMembers if sourceId of the event is matching
	 * with the sourceId of the viewer
	 *
	 * @param event
	 *            EventBroker data: connection , viewerId, path of sourcefile
	 */
	@Inject
	@Optional
	public void notifiedMembersLoaded(
			@UIEventTopic("synetia/ui/loader/member/loaded") Event event) {
		if (event.getProperty("viewerId").equals(getSourceId())) {
			String connectioName = event.getProperty("connection").toString();
			IConnection connection = connectionManager.get(connectioName);
			String path = event.getProperty("path").toString();
			IRemoteObject sourceFile = workspaceStore.get(connection, path);
			if (sourceFile != null) {
				Object[] expandedElements = getVisibleExpandedElements();
				refresh(sourceFile);

				for (Object element : expandedElements) {
					// Unlike the other loader handlers, this one sets the expanded state
					// explicitly before expanding one level.
					setExpandedState(element, true);
					expandToLevel(element, 1);
				}
			}
		}
	}

	/**
	 * Removes a moved SourceMember and refreshes the viewer
	 *
	 * @param event
	 *            EventBroker data: connection, old member, dest. source.file path
	 */
	@Inject
	@Optional
	public void notifiedMemberMoved(
			@UIEventTopic("synetia/member/moved") Event event) {
		IConnection connection = connectionManager.get(event.getProperty("connection").toString());
		// The old member node is removed whether or not the destination file is found.
		IRemoteObject iRemoteObject = (IRemoteObject) event.getProperty(OLD_MEMBER);
		remove(iRemoteObject);
		IRemoteObject targetIRemoteObject = workspaceStore.get(connection, event.getProperty("dest.source.file.path").toString());
		if (targetIRemoteObject != null) {
			Object[] expandedElements = getVisibleExpandedElements();
			// The whole tree is refreshed, not just the destination file. Depth 0 brings the saved
			// elements back into view without opening levels below them.
			refresh();
			for (Object element : expandedElements) {
				expandToLevel(element, 0);
			}
		}
	}

	/**
	 * Refresh a remote object
	 *
	 * @param event
	 *            EventBroker data: iRemoteObject
	 */
	@Inject
	@Optional
	public void notifiedObjectUpdated(
			@UIEventTopic("synetia/object/updated") Event event) {
		// Only the given node is refreshed here; no expansion state is saved or restored.
		IRemoteObject iRemoteObject = (IRemoteObject) event.getProperty("org.eclipse.e4.data");
		refresh(iRemoteObject);
	}

	/**
	 * Refresh a SourceMember
	 *
	 * @param event
	 *            EventBroker data: sourceMember
	 */
	@Inject
	@Optional
	public void notifiedMemberUpdated(
			@UIEventTopic("synetia/member/updated") Event event) {
		SourceMember sourceMember = (SourceMember) event.getProperty("org.eclipse.e4.data");
		refresh(sourceMember);
	}

	/**
	 * Remove the old object and refresh its library
	 *
	 * @param event
	 *            EventBroker data: old object, new object, library
	 */
	@Inject
	@Optional
	public void notifiedObjectRenamed(
			@UIEventTopic("synetia/object/renamed") Event event) {
		IRemoteObject oldIRemoteObject = (IRemoteObject) event.getProperty("old.object");
		IRemoteObject newIRemoteObject = (IRemoteObject) event.getProperty("new.object");
		IRemoteObject library = (IRemoteObject) event.getProperty(LIBRARY);

		remove(oldIRemoteObject);
		// The library's expansion state decides whether labels are updated and whether the renamed
		// object is scrolled into view. A collapsed library is refreshed without label updates.
		if (getExpandedState(library)) {
			refresh(library, true);
			reveal(newIRemoteObject);
		} else {
			refresh(library, false);
		}
	}

	/**
	 * Refresh the SourceFile of a created SourceMember
	 *
	 * @param event
	 *            EventBroker data: source file
	 */
	@Inject
	@Optional
	public void notifiedMemberCreated(
			@UIEventTopic("synetia/member/created") Event event) {
		IRemoteObject sourceFile = (IRemoteObject) event.getProperty("file");

		// An expanded file is refreshed with label updates so the new member shows at once; a
		// collapsed file has only its structure refreshed.
		if (getExpandedState(sourceFile)) {
			refresh(sourceFile, true);
		} else {
			refresh(sourceFile, false);
		}
	}

	/**
	 * Remove a SourceMember
	 *
	 * @param event
	 *            EventBroker data: sourceMember
	 */
	@Inject
	@Optional
	public void notifiedMemberDeleted(
			@UIEventTopic("synetia/member/deleted") Event event) {
		IRemoteObject iRemoteObject = (IRemoteObject) event.getProperty("org.eclipse.e4.data");
		remove(iRemoteObject);
	}

	/**
	 * remove a SourceMember and refresh the SourceFile
	 *
	 * @param event
	 *            EventBroker data: old member, new member
	 */
	@Inject
	@Optional
	public void notifiedMemberRenamed(
			@UIEventTopic("synetia/member/renamed") Event event) {
		IRemoteObject iRemoteObject = (IRemoteObject) event.getProperty(OLD_MEMBER);
		remove(iRemoteObject);
		SourceMember newMember = (SourceMember) event.getProperty(NEW_MEMBER);
		// The source file is found from the new member, not the old one, so the refresh reaches
		// the file that now holds the renamed member.
		IRemoteObject sourceFile = workspaceStore.getSourceFile(newMember.getConnection(), newMember);

		if (getExpandedState(sourceFile)) {
			refresh(sourceFile, true);
			reveal(newMember);
		} else {
			refresh(sourceFile, false);
		}
	}

	/**
	 * refresh the library of a created object that is not a library
	 *
	 * @param event
	 *            EventBroker data: iRemoteObject
	 */
	@Inject
	@Optional
	public void notifiedObjectCreated(
			@UIEventTopic("synetia/object/created") Event event) {
		IRemoteObject iRemoteObject = (IRemoteObject) event.getProperty("org.eclipse.e4.data");
		// Created libraries are skipped; only objects inside a library are refreshed, and they are
		// refreshed through that library.
		if (iRemoteObject.getType() != IRemoteObject.Type.library) {
			IRemoteObject library = workspaceStore.getLibrary(iRemoteObject);
			if (getExpandedState(library)) {
				refresh(library, true);
				// Depth 0 makes the new object visible inside its expanded library without
				// expanding the object itself.
				expandToLevel(iRemoteObject, 0);
			} else {
				refresh(library, false);
			}
		}
	}

	/**
	 * remove the object
	 *
	 * @param event
	 *            EventBroker data: iRemoteObject
	 */
	@Inject
	@Optional
	public void notifiedObjectDeleted(
			@UIEventTopic("synetia/object/deleted") Event event) {
		IRemoteObject iRemoteObject = (IRemoteObject) event.getProperty("org.eclipse.e4.data");
		remove(iRemoteObject);
	}

	/**
	 * Collapse all nodes
	 *
	 * @param event
	 *            EventBroker event
	 */
	@Inject
	@Optional
	public void notifiedCollapse(
			@UIEventTopic("synetia/ui/explorer/collapse") Event event) {
		// Collapsing first means the refresh runs on a fully closed tree.
		collapseAll();
		refresh();
	}

	/**
	 * Remove library
	 *
	 * @param event
	 *            EventBroker data: library
	 */
	@Inject
	@Optional
	public void notifiedLibraryRemoved(
			@UIEventTopic("synetia/connection/listed/removed") Event event) {
		// Events with a missing library key or a null value are both ignored.
		if (event.containsProperty(LIBRARY)) {
			if (event.getProperty(LIBRARY) != null) {
				IRemoteObject library = (IRemoteObject) event.getProperty(LIBRARY);
				remove(library);
			}
		}
	}

	private Long getSourceId() {
		return sourceId;
	}

	/**
	 * Allows a drag only when the first selected element is a source member. Non-member elements
	 * later in a mixed selection are filtered out by getSourceMembers during the drop.
	 */
	class DragListener extends DragSourceAdapter {

		private final ISelectionProvider selectionProvider;

		public DragListener(ISelectionProvider selectionProvider) {
			this.selectionProvider = selectionProvider;
		}

		@Override
		public void dragStart(DragSourceEvent event) {
			IStructuredSelection selection = (IStructuredSelection) selectionProvider.getSelection();
			if (selection.isEmpty()) {
				event.doit = false;
			} else if (selection.getFirstElement() instanceof SourceMember) {
				event.doit = true;
			} else {
				event.doit = false;
			}
		}

		@Override
		public void dragSetData(DragSourceEvent event) {
			IStructuredSelection selection = (IStructuredSelection) selectionProvider.getSelection();
			LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
			if (transfer.isSupportedType(event.dataType)) {
				transfer.setSelection(selection);
				// SWT holds event times as an int that may be negative; masking reads it as
				// unsigned. For example, -1 becomes 4294967295.
				transfer.setSelectionSetTime(event.time & 0xFFFFFFFFL);
			}
		}
	}

	/**
	 * Accepts drops directly on a file or a member, and moves the dragged members into the source
	 * file that the target resolves to.
	 */
	class DropListener extends ViewerDropAdapter {

		@Inject
		private IObjectPropertiesStore propertiesStore;
		@Inject
		private IWorkspaceStore workspaceStore;

		@Inject
		private Shell shell;

		@Inject
		private IEclipseContext context;

		public DropListener(Viewer viewer) {
			super(viewer);
		}

		/**
		 * Allowed drops: on a file or a SourceMember (performDrop determines later on
		 * the validity of the SourceFile)
		 */
		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			boolean returnValue;
			// LOCATION_ON limits drops to landing on an item, not before or after it. For example,
			// hovering just above a member returns false.
			if (getCurrentLocation() == LOCATION_ON) {
				if (target instanceof IRemoteObject) {
					if ((LocalSelectionTransfer.getTransfer().isSupportedType(transferType))
							&&
							((((IRemoteObject) target).getType() == IRemoteObject.Type.file) || (target instanceof SourceMember))) {
						returnValue = true;
					} else {
						returnValue = false;
					}
				} else {
					returnValue = false;
				}
			} else {
				returnValue = false;
			}
			return returnValue;
		}

		@Override
		public boolean performDrop(Object data) {
			LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
			IStructuredSelection selection = (IStructuredSelection) transfer.getSelection();
			IRemoteObject targetSourceFile = null;
			List<SourceMember> members = getSourceMembers(selection);

			IRemoteObject target = (IRemoteObject) getCurrentTarget();
			// Dropping on a member targets the source file that holds that member.
			if (target instanceof SourceMember sourceMember) {
				targetSourceFile = workspaceStore.getSourceFile(sourceMember.getConnection(), sourceMember);
			} else {
				if (target.getType() == IRemoteObject.Type.file) {
					// The attribute may be missing from the first property lookup, so it is read
					// again with the second argument set to true before deciding.
					Map<ObjectProperty, Object> property = propertiesStore.get(target);
					Object attribute = property.get(ObjectProperty.attribute);
					if (attribute == null) {
						property = propertiesStore.get(target, true);
						attribute = property.get(ObjectProperty.attribute);
					}
					// Only a file whose attribute is sourcefile becomes the target; for any other
					// file the drop fails.
					if (IRemoteObject.Attribute.sourcefile.equals(attribute)) {
						targetSourceFile = target;
					}
				}
			}

			if (targetSourceFile != null) {
				// The IFS path is reduced to LIB/FILE form. For example,
				// /QSYS.LIB/MYLIB.LIB/QRPGSRC.FILE gives MYLIB/QRPGSRC.
				QSYSObjectPathName destPath = new QSYSObjectPathName(targetSourceFile.getPath());
				String newSourcefile = destPath.getLibraryName() + "/" + destPath.getObjectName();
				// A new handler is made from the injected context for each drop.
				MoveMemberHandler handler = ContextInjectionFactory.make(MoveMemberHandler.class, context);

				// All the dragged members are moved using the connection of the first one.
				handler.move(shell, members, members.get(0).getConnection(), newSourcefile);
				this.getViewer().refresh();
			} else {
				return false;
			}

			return true;
		}

		/**
		 * Keeps selection order and leaves out anything that is not a SourceMember.
		 */
		private List<SourceMember> getSourceMembers(final IStructuredSelection selection) {
			List<SourceMember> iLResources = new LinkedList<>();
			for (@SuppressWarnings("rawtypes")
			Iterator iter = selection.iterator(); iter.hasNext();) {
				Object resource = iter.next();
				if (resource instanceof SourceMember) {
					iLResources.add((SourceMember) resource);
				}
			}
			return iLResources;
		}
	}
}
