/*
 * Pastes whole objects, such as source files, from a CopySelection into the library chosen in the
 * explorer. paste resolves the connection named by the selection, rejects a library from another
 * connection, and loads the library's objects so name clashes can be found in the workspace store.
 * For each copied path it refuses a copy into the same library and resolves any clash by rename,
 * overwrite or skip. It then copies through IConnectionUtilities and calls notifyOthers, which
 * models the new file, classifies it as source or data, stores it and posts a creation event. A
 * failed entry is logged and reported while the loop continues.
 */
package synetia.ui.explorer.handler;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.QSYSObject;
import synetia.common.validator.ObjectNameValidator;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.util.ObjectHelper;
import synetia.ui.api.ConnectionRule;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.explorer.CopySelection;
import synetia.ui.util.ObjectLoader;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler class that handles pasting objects.
 ***/
public class PasteObjectHandler {

    /**
     * Title for the notices this handler shows.
     */
    private final String TITLE = Messages.ui_handler_paste_obj_title;

    /*
     * Services
     */
    @Inject
    private IEventBroker eventBroker;

    /**
     * Obtained from the Debug singleton rather than by injection; it logs the errors in both paste
     * and notifyOthers.
     */
    private Debug logger = Debug.getInstance();

    /**
     * Context in which ObjectLoader is built, so its own injected fields are filled.
     */
    @Inject
    private IEclipseContext context;

    @Inject
    private IConnectionManager connectionManager;

    /**
     * Performs the host-side object delete for overwrite and the source file copy.
     */
    @Inject
    private IConnectionUtilities connUtil;

    @Inject
    private IWorkspaceStore workspaceStore;

    /**
     * Pastes a list of objects into a destination.
     * 
     * @param shell
     * @param selectionService
     * @param copySelection
     */
    @SuppressWarnings("restriction")
    public void paste(Shell shell, ESelectionService selectionService, CopySelection copySelection) {

        /*
         * Retrieve the working connection
         */
        IConnection connection = connectionManager.get(copySelection.getConnectionName());

        Object selection = selectionService.getSelection();
        // Without a non-empty selection there is no target library, and the else branch reports
        // that.
        if (selection != null && !((ISelection) selection).isEmpty()) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            Object element = ss.getFirstElement();

            /*
             * Paste into library
             */
            IRemoteObject destLibrary = (IRemoteObject) element;
            // For a library path such as /QSYS.LIB/DEST.LIB the object name is DEST, which the
            // same-library check compares with each source's library name.
            QSYSObjectPathName destLibraryPath = new QSYSObjectPathName(destLibrary.getPath());

            /*
             * Ensure the remote object is of the correct connection
             */
            if (!destLibrary.getConnection().getName().equals(connection.getName())) {
                // Objects can only be pasted within the connection they were copied from.
                Notifier.error(TITLE, Messages.ui_handler_paste_obj_copynotsupported);
                return;
            }

            /*
             * If children not loaded, then load them
             */
            if (!destLibrary.areChildrenLoaded()) {
                ObjectLoader loader = ContextInjectionFactory.make(ObjectLoader.class, context);
                loader.setLibrary(destLibrary);
                loader.setRule(new ConnectionRule(connection.getName()));
                // The loader runs synchronously here, as in the member paste, so the conflict
                // lookups below run once the library's objects are known.
                loader.run(new NullProgressMonitor());
            }

            // Holds the destination library; the object name and type given here are overwritten
            // from each copied object before the store lookup, and the path also names the target
            // in error messages.
            QSYSObjectPathName workPath = new QSYSObjectPathName(destLibrary.getName(), "DUMMY", "*FILE");

            /*
             * Perform the copy operation based upon the copy selection
             */
            for (String ifsPath : copySelection.getValues()) {
                try {
                    QSYSObjectPathName name = new QSYSObjectPathName(ifsPath);
                    // The target name starts as the source object's name and is replaced only by
                    // an accepted rename.
                    String destFileName = name.getObjectName();

                    /*
                     * Same library check - stop if we are trying to do same library
                     */
                    if (!name.getLibraryName().equals(destLibraryPath.getObjectName())) {
                        workPath.setObjectName(name.getObjectName());
                        workPath.setObjectType(name.getObjectType());

                        // A non-null object means that name and type already exist in the
                        // destination library.
                        IRemoteObject remoteObject = workspaceStore.get(connection, workPath.getPath());

                        /*
                         * If a file of same name exists, then pause and ask the user
                         * what to do.
                         */
                        if (remoteObject != null) {
                            MessageDialog dialog = new MessageDialog(shell, Messages.ui_handler_paste_obj_conflict_title, null,
                                    String.format(Messages.ui_handler_paste_obj_conflict_prompt, workPath.getObjectName()),
                                    MessageDialog.QUESTION,
                                    new String[] { Messages.common_rename, Messages.common_overwrite, Messages.common_skip }, 0);

                            // Button indexes follow the labels: 0 rename, 1 overwrite, 2 skip,
                            // with rename as the default.
                            int retVal = dialog.open();

                            /*
                             * Rename the file - prompt user with input dialog
                             */
                            if (retVal == 0) {
                                // Names from the store for the conflicting object are handed to
                                // ObjectNameValidator for the rename prompt.
                                List<IRemoteObject> objects = workspaceStore.getObjects(remoteObject);
                                List<String> objectNames = convertToNames(objects);
                                InputDialog inputDialog = new InputDialog(shell, Messages.ui_handler_paste_obj_conflict_title,
                                        String.format(Messages.ui_handler_paste_obj_conflict_newname, workPath.getObjectName()),
                                        workPath.getObjectName(), new ObjectNameValidator(objectNames));

                                boolean running = true;
                                boolean cancelled = false;
                                // The prompt reopens until the user gives a name with no object of
                                // the same type in the destination library, or cancels.
                                while (running) {
                                    if (inputDialog.open() == Window.OK) {
                                        String newName = inputDialog.getValue();
                                        QSYSObjectPathName path = new QSYSObjectPathName(destLibrary.getName(), newName,
                                                name.getObjectType());
                                        if (workspaceStore.get(connection, path.getPath()) == null) {
                                            // Accepted names are upper-cased, so newsrc becomes
                                            // NEWSRC.
                                            destFileName = newName.toUpperCase();
                                            running = false;
                                        }
                                    } else {
                                        // Cancel ends the loop and skips this object.
                                        running = false;
                                        cancelled = true;
                                    }
                                }
                                if (cancelled) {
                                    continue;
                                }
                            } else if (retVal == 1) {
                                // Overwrite: the existing object goes first, so the copy creates it anew.
                                connUtil.deleteObject(connection, destLibrary.getName(), remoteObject.getName(),
                                        remoteObject.getType().abbr());
                            } else if (retVal == 2) {
                                continue;
                            }
                        }

                        // Built from the library, the chosen name and the source's type, for
                        // example /QSYS.LIB/DEST.LIB/NEWSRC.FILE after a rename.
                        QSYSObjectPathName destPath = new QSYSObjectPathName(destLibrary.getName(), destFileName,
                                name.getObjectType());

                        connUtil.copySourceFile(connection, ifsPath, destPath.getPath());
                        Notifier.info(TITLE, String.format(Messages.ui_handler_paste_obj_success, destPath.getObjectName(),
                                destPath.getLibraryName()));
                        // The library name is taken from the built path, so notifyOthers looks up
                        // the same library the copy targeted.
                        notifyOthers(connection, destPath.getLibraryName(), destFileName, ifsPath);
                    } else {
                        Notifier.warn(Messages.ui_handler_paste_obj_title, Messages.ui_handler_paste_obj_samelib);
                        return;
                    }
                } catch (Exception e) {
                    // Catching per entry lets the remaining objects still be tried; the message
                    // names workPath, the conflict-check path for this entry.
                    logger.error(MessageFormat.format("Could not copy {0} into {1}.", ifsPath, workPath.getPath()), e);
                    Notifier.error(TITLE, String.format(Messages.ui_handler_paste_obj_error, ifsPath, workPath.getPath()));
                }
            }
        } else {
            Notifier.error(TITLE, Messages.ui_handler_paste_obj_nodest);
        }
    }

    /**
     * Notifies of created file
     * 
     * @param connection
     * @param libraryName
     * @param fileName
     * @param fromIfsPath
     */
    private void notifyOthers(IConnection connection, String libraryName, String fileName, String fromIfsPath) {

        // The new file is first modelled as a physical data file under the library's workspace
        // resource, then classified below.
        IRemoteObject library = workspaceStore.getLibrary(connection, libraryName);
        IResource file = WorkspaceUtil.buildObjectResource(library, fileName, IRemoteObject.Type.file);
        IRemoteObject destFile = QSYSObject.create(connection, file, IRemoteObject.Type.file, "*FILE",
                IRemoteObject.Attribute.datafile, "PF");

        /*
         * Determine what kind of object we have
         */
        if (destFile.getType() == IRemoteObject.Type.file) {
            try {
                // ObjectHelper.forgetSourceFiles is called for the library before isSourceFile
                // examines the new file; a source file is recreated with the sourcefile attribute,
                // anything else keeps datafile.
                ObjectHelper.forgetSourceFiles(library);
                if (ObjectHelper.isSourceFile(destFile)) {
                    destFile = QSYSObject.create(connection, file, IRemoteObject.Type.file, "*FILE",
                            IRemoteObject.Attribute.sourcefile, "PF");
                    destFile.setAttribute(IRemoteObject.Attribute.sourcefile);
                } else {
                    destFile.setAttribute(IRemoteObject.Attribute.datafile);
                }
            } catch (Exception e) {
                // If classification throws, the file is kept as a data file so it can still be
                // stored and announced.
                logger.error("Error determining file type on copied objects.", e);
                destFile.setAttribute(IRemoteObject.Attribute.datafile);
            }
        }

        // The file is added to the store before the event is posted, so listeners can look it up.
        this.workspaceStore.add(destFile);
        // Get the original source file for comparison later
        IRemoteObject sourceFile = workspaceStore.get(connection, fromIfsPath);
        // Send events
        Map<String, Object> map = new HashMap<>();
        map.put(IEventBroker.DATA, destFile);
        // Listeners receive the new file as DATA and the original object under
        // "synetia.ui.source".
        map.put("synetia.ui.source", sourceFile);
        // post hands the event to the broker asynchronously under the object-created topic.
        eventBroker.post("synetia/object/created", map);
    }

    /**
     * Converts a list of @{link IRemoteObject} to names.
     * 
     * @param objects
     * @return
     */
    private List<String> convertToNames(List<IRemoteObject> objects) {
        // Names keep the order of the input list; an empty list gives an empty result.
        List<String> names = new ArrayList<String>();

        for (IRemoteObject object : objects) {
            names.add(object.getName());
        }

        return names;
    }
}
