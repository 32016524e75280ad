/*
 * Maps remote host objects (QSYS.LIB libraries, files and members, and IFS stream files) onto
 * workspace resource handles under a "RemoteFileSystem" project, with one folder per connection
 * name. It also resolves remote paths to objects in the workspace store, loading them from the
 * host when they are absent. The workspace, store and Eclipse context are static fields: setters
 * may inject them, and otherwise the private getters fetch them as OSGi services on first use.
 * load() picks the QSYS or IFS path by prefix; both run DirectoryLoader, ObjectLoader or
 * MemberLoader synchronously and then read the result back from the store. The remaining helpers
 * post enablement events, request evaluations, set help ids, run commands and find open
 * IRemoteEditor parts.
 */
package synetia.ui.api;

import com.ibm.as400.access.QSYSObjectPathName;
import com.calnemex.common.ui.util.UiUtils;
import com.calnemex.common.util.ServiceUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import synetia.common.EditorInputUriUtil;
import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.QSYSObject;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IObjectPropertiesStore;
import synetia.ui.debug.Option;
import synetia.ui.util.DirectoryLoader;
import synetia.ui.util.MemberLoader;
import synetia.ui.util.ObjectLoader;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.services.IEvaluationService;

@SuppressWarnings("nls")
public class WorkspaceUtil {

	/**
	 * QSYS IFS directory
	 */
	public static final String QSYS_LIBRARY = "QSYS.LIB"; //$NON-NLS-1$

	/**
	 * Null until setWorkspace injects it or getWorkspace looks it up.
	 */
	private static IWorkspace workspace;
	/**
	 * When looked up lazily, the store is handed this class's workspace if it has none, so both
	 * resolve paths against the same workspace.
	 */
	private static IWorkspaceStore workspaceStore;
	/**
	 * Parent context for every loader built with ContextInjectionFactory, and the source of the
	 * broker, evaluation and help services.
	 */
	private static IEclipseContext eclipseContext;

	/**
	 * @param pWorkspace
	 */
	public static void setWorkspace(IWorkspace pWorkspace) {
		// Passing null makes the next getWorkspace call fetch the OSGi service again; the other
		// two setters behave the same way with their getters.
		workspace = pWorkspace;
	}

	/**
	 * @param pWorkspaceStore
	 */
	public static void setWorkspaceStore(IWorkspaceStore pWorkspaceStore) {
		workspaceStore = pWorkspaceStore;
	}

	/**
	 * @param pEclipseContext
	 */
	public static void setEclipseContext(IEclipseContext pEclipseContext) {
		eclipseContext = pEclipseContext;
	}

	/**
	 * Get workspace resource root for a connection
	 * 
	 * @param pConn
	 * @return
	 */
	public static IFolder getRoot(IConnection pConn) {
		return getRoot(pConn.getName());
	}

	/**
	 * Get workspace resource root for a connection
	 * 
	 * @param pConnectionName
	 * @return
	 */
	public static IFolder getRoot(String pConnectionName) {
		// Returns a handle without checking that it exists. For example, connection "DEV" maps to
		// /RemoteFileSystem/DEV.
		return getWorkspace().getRoot().getProject("RemoteFileSystem").getFolder(pConnectionName);
	}

	/**
	 * Get workspace resource for QSYS IFS
	 * 
	 * @param pConn
	 * @return
	 */
	public static IFolder getQsys(IConnection pConn) {
		return getQsys(pConn.getName());
	}

	/**
	 * Get workspace resource for QSYS IFS
	 * 
	 * @param pConnectionName
	 * @return
	 */
	public static IFolder getQsys(String pConnectionName) {
		// For example, connection "DEV" gives /RemoteFileSystem/DEV/QSYS.LIB.
		return getRoot(pConnectionName).getFolder(QSYS_LIBRARY);
	}

	/**
	 * Build workspace resource for an object
	 * 
	 * @param pLibrary
	 * @param pObjectName
	 * @param pType
	 * @return
	 */
	public static IResource buildObjectResource(IRemoteObject pLibrary, String pObjectName, IRemoteObject.Type pType) {
		IResource resource = null;
		IFolder qsys = getQsys(pLibrary.getConnection());
		// substring(1) drops the first character of the type abbreviation. An abbreviation such as
		// "*LIB" for library MYLIB would yield the folder MYLIB.LIB.
		IFolder libraryRes = qsys
				.getFolder(pLibrary.getName() + "." + pLibrary.getType().abbr().substring(1));
		// A file becomes a folder because buildMemberFile places its members inside it; every
		// other type becomes a plain workspace file.
		if (pType == IRemoteObject.Type.file) {
			resource = libraryRes.getFolder(pObjectName + "." + pType.abbr().substring(1));
		} else {
			resource = libraryRes.getFile(pObjectName + "." + pType.abbr().substring(1));
		}
		return resource;
	}

	/**
	 * Build workspace resource for an SFO IRemoteObject
	 * 
	 * @param pConn
	 * @param pPath
	 * @param pIsDirectory
	 * @return IResource
	 */
	public static IResource buildStreamFileResource(IConnection pConn, String pPath, boolean pIsDirectory) {
		return buildStreamFileResource(pConn.getName(), pPath, pIsDirectory);
	}

	/**
	 * Build workspace resource for an SFO IRemoteObject
	 * 
	 * @param pConnName
	 * @param pPath
	 * @param pIsDirectory
	 * @return IResource
	 */
	public static IResource buildStreamFileResource(String pConnName, String pPath, boolean pIsDirectory) {
		IFolder folder = getRoot(pConnName);
		// Stripping the slashes at both ends makes the path relative to the connection folder. For
		// example, "/home/u/a.txt" on DEV becomes /RemoteFileSystem/DEV/home/u/a.txt.
		Path path = new Path(StringUtils.strip(pPath, "/"));
		return (pIsDirectory ? folder.getFolder(path) : folder.getFile(path));
	}

	/**
	 * Build IResource for a database member
	 * 
	 * @param remoteObject
	 * @param pMemberName
	 * @return
	 */
	public static IFile buildMemberFile(IRemoteObject remoteObject, String pMemberName) {
		// The leading slash yields an empty first element. For example,
		// "/QSYS.LIB/MYLIB.LIB/QRPGSRC.FILE" splits into "", "QSYS.LIB", "MYLIB.LIB" and
		// "QRPGSRC.FILE", so index 2 is the library folder and index 3 is the file folder. Fewer
		// than four elements throws ArrayIndexOutOfBoundsException.
		String[] paths = remoteObject.getPath().split("/");
		return getQsys(remoteObject.getConnection()).getFolder(paths[2]).getFolder(paths[3])
				.getFile(pMemberName + ".MBR");
	}

	/**
	 * Build IResource for a database member
	 * 
	 * @param pMbrPath
	 * @param pConnName
	 * @return
	 */
	public static IFile buildMemberFile(String pMbrPath, String pConnName) {
		// The last segment keeps its own extension, so "/QSYS.LIB/MYLIB.LIB/QRPGSRC.FILE/PGM1.MBR"
		// ends in PGM1.MBR and no ".MBR" is appended.
		String[] paths = pMbrPath.split("/");
		return getQsys(pConnName).getFolder(paths[2]).getFolder(paths[3]).getFile(paths[paths.length - 1]);
	}

	/**
	 * Get a remote object from the workspace store; <br>
	 * if not found, dynamic load it from the host system
	 * 
	 * @param pConn
	 * @param pPath
	 * @return
	 */
	public static IRemoteObject load(IConnection pConn, String pPath) {
		// Upper-casing routes "/qsys.lib/..." here too. A bare "/QSYS.LIB" without a trailing
		// slash goes to the IFS branch.
		if (pPath.toUpperCase().startsWith("/" + QSYS_LIBRARY + "/")) {
			return loadQsysLibPath(pConn, pPath);
		} else {
			return loadIfsPath(pConn, pPath);
		}
	}

	/**
	 * Post a enablement update event
	 */
	public static void updateHandlerEnablement() {
		IEventBroker broker = getEclipseContext().get(IEventBroker.class);
		// Posted asynchronously with no event data.
		broker.post(UIEvents.REQUEST_ENABLEMENT_UPDATE_TOPIC, null);
	}

	/**
	 * Ask for an evaluation
	 */
	public static void requestEvaluation() {
		IEvaluationService evaluationService = getEclipseContext().get(IEvaluationService.class);
		// Asks for expressions that depend on the "activePart" variable to be re-evaluated.
		evaluationService.requestEvaluation("activePart");
	}

	/**
	 * Set help context id
	 * 
	 * @param pWidget
	 * @param pHelpLink
	 */
	public static void setHelp(Widget pWidget, String pHelpLink) {
		EHelpService helpService = getEclipseContext().get(EHelpService.class);
		helpService.setHelp(pWidget, pHelpLink);
	}

	/**
	 * Run a command
	 * 
	 * @param pCommandId
	 * @param pContext
	 */
	public static void runCommand(String pCommandId, IEclipseContext pContext) {
		ECommandService commandService = pContext.get(ECommandService.class);
		// The command is created with no parameters, and its handler runs in the caller's context
		// rather than the shared one.
		ParameterizedCommand parmCmd = commandService.createCommand(pCommandId, null);
		EHandlerService handlerService = pContext.get(EHandlerService.class);
		handlerService.executeHandler(parmCmd, pContext);
	}

	/**
	 * Get MiW editor list
	 * 
	 * @return List<MPart>
	 */
	public static List<MPart> getMiWEditors() {
		List<MPart> miwParts = new ArrayList<MPart>();
		Collection<MPart> parts;
		try {
			// If the context's part service throws IllegalStateException, UiUtils' part service is
			// tried next. If that also fails, an empty list is returned instead of throwing.
			parts = getEclipseContext().get(EPartService.class).getParts();
		} catch (IllegalStateException e1) {
			Debug.getInstance().debug(Option.loading, "Failed to get the MiW editors.", e1);
			try {
				parts = UiUtils.getPartService().getParts();
			} catch (IllegalStateException e2) {
				Debug.getInstance().error("Failed to get the MiW editors.", e2);
				return miwParts;
			}
		}

		for (MPart part : parts) {
			// A part that is not yet instantiated has a null object, so instanceof skips it.
			if (part.getObject() instanceof IRemoteEditor) {
				miwParts.add(part);
			}
		}
		return miwParts;
	}

	/**
	 * Get file (MPart) editor
	 * 
	 * @param pFullPath
	 * @return MPart
	 */
	public static MPart getFileEditor(String pFullPath) {

		MPart editor = null;

		List<MPart> editors = getMiWEditors();
		for (MPart p : editors) {
			// The cast cannot fail because getMiWEditors kept only IRemoteEditor parts. The first
			// case-sensitive match wins, and null means none matched.
			IRemoteEditor editorPart = (IRemoteEditor) p.getObject();
			String path = EditorInputUriUtil.getFullFilePath(editorPart.getInputUri());
			if (pFullPath.equals(path)) {
				editor = p;
				break;
			}
		}
		return editor;
	}

	/**
	 * Load IFS remote object
	 * 
	 * @param pConn
	 * @param pPath
	 */
	private static IRemoteObject loadIfsPath(IConnection pConn, String pPath) {

		// names[0] is empty for an absolute path, which is why the walk below starts at index 1.
		String[] names = pPath.split("/");
		IEclipseContext ctx;
		final List<IRemoteObject> rootChildren = getWorkspaceStore().getStreamFiles(pConn, "/");

		// Without a root listing in the store, the walk has nothing to match against. A
		// DirectoryLoader built with no StreamFile in its context loads "/".
		if (rootChildren == null || rootChildren.isEmpty()) {
			// load the root directory first
			ctx = EclipseContextFactory.create();
			ctx.set(IConnection.class, pConn);
			// Each load is tagged with a fresh timestamp as its source id.
			ctx.set("synetia.ui.source.id", Long.valueOf(System.currentTimeMillis()));
			DirectoryLoader dirLoader = ContextInjectionFactory.make(DirectoryLoader.class, getEclipseContext(), ctx);
			IStatus status = dirLoader.run(new NullProgressMonitor());
			if (!status.isOK()) {
				throw new RuntimeException(Messages.editor_handler_openinc_loadrooterror + status.getMessage());
			}
		}
		int idx;
		// The parent directory of the target; for example, "/home/u/a.txt" gives "/home/u". A path
		// with no slash makes substring throw.
		final String path2FindDirInd = pPath.substring(0, pPath.lastIndexOf("/"));
		String parent_path = "/";
		// Descends one segment per iteration, matching names case-insensitively among the store's
		// children of parent_path. If no child matches, parent_path stays put and the next name is
		// searched in the same listing.
		for (idx = 1; idx < names.length; idx++) {
			final List<IRemoteObject> ifsObjs = getWorkspaceStore().getStreamFiles(pConn, parent_path);

			for (IRemoteObject o : ifsObjs) {
				if (o.getName().equalsIgnoreCase(names[idx])) {
					parent_path = o.getPath();
					// load the children when they are not in the store yet
					if ((!((StreamFile) o).isDirectory()) || (!o.areChildrenLoaded())) {
						ctx = EclipseContextFactory.create();
						ctx.set(IConnection.class, pConn);
						ctx.set(StreamFile.class, (StreamFile) o);
						ctx.set("synetia.ui.source.id", Long.valueOf(System.currentTimeMillis()));
						DirectoryLoader dLoader = ContextInjectionFactory.make(DirectoryLoader.class,
								getEclipseContext(), ctx);
						IStatus loadStatus = dLoader.run(new NullProgressMonitor());
						if (!loadStatus.isOK()) {
							throw new RuntimeException(String.format(Messages.editor_handler_openinc_loadstmferror,
									o.getPath(), loadStatus.getMessage()));
						}
						break;
					}
					// Once the matched directory is the target's parent, the target must be in the
					// store or is created there.
					if (o.getPath().equalsIgnoreCase(path2FindDirInd)) {

						IRemoteObject object = getWorkspaceStore().get(pConn, pPath);

						if (object != null) {
							return object;
						}

						// A target missing from the listing is added as a non-directory stream
						// file. Its properties are filled in and a creation event is posted before
						// the store is read again.
						IResource res = buildStreamFileResource(pConn, pPath, false);
						StreamFile sfo = new StreamFile(pConn, res, IRemoteObject.Type.streamfile, false);
						getWorkspaceStore().add(sfo);

						// Filling up additional properties
						final IObjectPropertiesStore propStore = ServiceUtils
								.getOSGiService(WorkspaceUtil.class, IObjectPropertiesStore.class);
						propStore.update(sfo);

						getEclipseContext().get(IEventBroker.class)
								.post("synetia/streamfile/created", sfo);

						// The second read confirms that add stored the object; otherwise the user
						// is notified and the call throws.
						object = getWorkspaceStore().get(pConn, pPath);

						if (object != null) {
							return object;
						}

						Notifier.error(Messages.ui_workspace_util_loadStreamFile, MessageFormat
								.format(Messages.ui_workspace_util_failedToloadStreamFile, names[names.length - 1]));
						throw new RuntimeException(pPath + " doesn't exist in the workspace store.");
					}
					// The match was an intermediate directory, so scanning of this level stops and
					// the walk descends.
					break;
				}
			}
		}

		// Reached when the walk ends without returning, for example after "a.txt" in
		// "/home/u/a.txt" was loaded as a non-directory. The result may be null.
		return getWorkspaceStore().get(pConn, pPath);

	}

	/**
	 * Load QSYS.LIB object
	 * 
	 * @param pConn
	 * @param pPath
	 */
	private static IRemoteObject loadQsysLibPath(IConnection pConn, String pPath) {

		// "/QSYS.LIB/MYLIB.LIB" parses to library QSYS and object MYLIB.
		// "/QSYS.LIB/MYLIB.LIB/QRPGSRC.FILE/PGM1.MBR" parses to library MYLIB and object QRPGSRC.
		QSYSObjectPathName pn = new QSYSObjectPathName(pPath);
		String libOrFileName = pn.getLibraryName(); // library or file name
		// Library QSYS means the path names a library itself. libOrFileName then holds the library
		// name in both branches.
		boolean selectedIsLibrary = libOrFileName.equals("QSYS");
		if (selectedIsLibrary) {
			libOrFileName = pn.getObjectName();
		}

		// get the stored library or dynamic load it from the host system
		IRemoteObject library = getWorkspaceStore().getLibrary(pConn, libOrFileName);
		// A missing library, or one whose objects are not loaded, is added and fetched again, and
		// ObjectLoader then fills its object list. A failure notifies the user and throws with the
		// status exception as the cause.
		if (library == null || !library.areChildrenLoaded()) {
			getWorkspaceStore().addLibrary(pConn, libOrFileName);
			library = getWorkspaceStore().getLibrary(pConn, libOrFileName);
			// load library object list || display messages
			ObjectLoader loader = ContextInjectionFactory.make(ObjectLoader.class, getEclipseContext());
			loader.setLibrary(library);
			IStatus status = loader.run(new NullProgressMonitor());
			if (!status.isOK()) {
				Notifier.error(Messages.ui_workspace_util_object_title,
						String.format(Messages.ui_workspace_util_object_msg, libOrFileName, status.getMessage()));
				throw new RuntimeException(status.getMessage(), status.getException());
			}
		}
		if (selectedIsLibrary) {
			// For a library path this returns the stored library object.
			return getWorkspaceStore().get(pConn, pPath);
		}
		// the selected object is a file; load its member list
		IRemoteObject file = null;

		// create the source file in the store when it is not there yet
		QSYSObjectPathName osOjbPathName = new QSYSObjectPathName(libOrFileName, pn.getObjectName(), "FILE");
		// The path of the *FILE object that holds the member, for example
		// /QSYS.LIB/MYLIB.LIB/QRPGSRC.FILE.
		file = getWorkspaceStore().get(pConn, osOjbPathName.getPath());
		if (file == null) {
			// An unknown file is added as a source physical file whose resource is a folder. Its
			// properties are fetched and a creation event is posted.
			IResource res = buildObjectResource(library, osOjbPathName.getObjectName(), IRemoteObject.Type.file);
			file = QSYSObject.create(pConn, res, IRemoteObject.Type.file, "*FILE",
					IRemoteObject.Attribute.sourcefile, "PF");
			getWorkspaceStore().add(file);

			final IObjectPropertiesStore propStore = ServiceUtils
					.getOSGiService(WorkspaceUtil.class, IObjectPropertiesStore.class);
			propStore.fetch(file);

			getEclipseContext().get(IEventBroker.class).post("synetia/object/created",
					file);

		}

		// The store is read again so that a failed add is caught before member loading.
		file = getWorkspaceStore().get(pConn, osOjbPathName.getPath());

		if (file == null) {
			Notifier.error(Messages.ui_workspace_util_loadObject,
					MessageFormat.format(Messages.ui_workspace_util_failedToloadObject, pn.getObjectName()));
			throw new RuntimeException(osOjbPathName.getPath() + " doesn't exist in the workspace store.");
		}

		// The member list is reloaded on every call for a file path, even when members are already
		// in the store.
		MemberLoader memLoader = ContextInjectionFactory.make(MemberLoader.class, getEclipseContext());
		memLoader.setFile(file);
		IStatus status = memLoader.run(new NullProgressMonitor());
		if (!status.isOK()) {
			Notifier.error(Messages.ui_workspace_util_member_title,
					String.format(Messages.ui_workspace_util_member_msg, pn.getObjectName(), status.getMessage()));
			throw new RuntimeException(status.getMessage());
		}

		// Returns the object at the requested path, which may be null if the member list did not
		// contain it.
		return getWorkspaceStore().get(pConn, pPath);

	}

	private static IEclipseContext getEclipseContext() {
		if (eclipseContext == null) {
			// Resolved once from the workbench application's context, then reused.
			eclipseContext = ServiceUtils.getOSGiService(WorkspaceUtil.class, IWorkbench.class)
					.getApplication().getContext();
		}
		return eclipseContext;
	}

	private static IWorkspaceStore getWorkspaceStore() {
		if (workspaceStore == null) {
			workspaceStore = ServiceUtils.getOSGiService(WorkspaceUtil.class, IWorkspaceStore.class);
			// Shares the workspace with the store only if the store has none of its own.
			if (workspaceStore.getWorkspace() == null) {
				workspaceStore.setWorkspace(getWorkspace());
			}
		}
		return workspaceStore;
	}

	private static IWorkspace getWorkspace() {
		if (workspace == null) {
			// Fetched once as an OSGi service, then reused.
			workspace = ServiceUtils.getOSGiService(WorkspaceUtil.class, IWorkspace.class);
		}
		return workspace;
	}
}
