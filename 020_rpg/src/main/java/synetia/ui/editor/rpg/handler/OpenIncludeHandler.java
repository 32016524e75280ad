/*
 * Opens the file named by an RPG /include or /copy directive on the caret's line. canExecute
 * enables the command only when that line matches includePattern. execute extracts the operand,
 * resolves it against the editor's own source object and the configured include directories, and
 * then opens either a QSYS source member or an IFS stream file. Both branches first make sure the
 * target is in the workspace store, loading it on demand, and then run another registered open
 * command in a child context. Failures in execute are logged and shown to the user as a
 * notification.
 */
package synetia.ui.editor.rpg.handler;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.IRemoteEditor;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.editor.IIncludePathResolver;
import synetia.ui.editor.IRpgEditor;
import synetia.ui.util.MemberLoader;
import synetia.ui.util.ObjectLoader;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Point;
import org.osgi.service.log.LogService;

/**
 * Tries to open the include file (stream file or source member) referenced by the selected /include (or /copy) line.
 */
public class OpenIncludeHandler {

    /**
     * Run by openMember, whose handler gets the member path both as a command parameter and as
     * "memberPath" in the child context.
     */
    private final String OPEN_MEMBER_COMMAND_ID = "synetia.ui.command.openSourceMember"; //$NON-NLS-1$

    /**
     * Run by openStreamFile with the workspace-store path of the resolved stream file.
     */
    private final String OPEN_STREAM_FILE_COMMAND_ID = "synetia.ui.command.ifs.open"; //$NON-NLS-1$

    @Inject
    private LogService logger;

    @Inject
    private IWorkspaceStore workspaceStore;

    @Inject
    private IConnectionManager connectionManager;

    @Inject
    private ECommandService commandService;

    @Inject
    private EHandlerService handlerService;

    @Inject
    private EPartService partService;

    /**
     * Parent of the short-lived child contexts built for delegated commands, and the injection
     * context for the object and member loaders.
     */
    @Inject
    private IEclipseContext context;

    /**
     * Supplies the colon-separated include directory list that execute reads.
     */
    @Inject
    @Preference(nodePath = "synetia.application")
    private IEclipsePreferences applicationPreferences;

    @Inject
    private IIncludePathResolver includePathResolver;

    /**
     * Allows optional leading whitespace, then "/include" or "/copy" in any case, then at least
     * one whitespace character and any text. matches() must cover the whole line, so "/include"
     * alone or "/includex foo" is rejected.
     */
    private Pattern includePattern = Pattern.compile("\\s*\\/(include|copy)\\s.*", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
        Object content = part.getObject();
        if (content == null || !(content instanceof IRemoteEditor) || !(content instanceof IRpgEditor)) {
            return false;
        }

        IRemoteEditor editor = (IRemoteEditor) part.getObject();
        IRpgEditor rpgEditor = (IRpgEditor) part.getObject();
        ISourceViewer viewer = editor.getViewer();
        Point selectedRange = viewer.getSelectedRange();
        IDocument document = editor.getDocument();

        try {
            IRegion lineInfo = document.getLineInformationOfOffset(selectedRange.x);
            String line = document.get(lineInfo.getOffset(), lineInfo.getLength());

            if (rpgEditor.isFreeSyntax()) {
                Matcher m = includePattern.matcher(line);
                return m.matches();
            } else {
                // Example: six sequence characters followed by "/COPY QRPGLESRC,HDR" is matched as
                // "/COPY QRPGLESRC,HDR".
                if (lineInfo.getLength() <= 12) {
                    return false;
                }
                // Check the specification from character 7 (0-based index 6) on
                Matcher m = includePattern.matcher(line.substring(6));
                return m.matches();
            }
        } catch (Exception e) {
            logger.log(LogService.LOG_ERROR, "Could not determine if open include action could be enabled.", e); //$NON-NLS-1$
            return false;
        }
    }

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
        Object content = part.getObject();
        if (content == null || !(content instanceof IRemoteEditor) || !(content instanceof IRpgEditor)) {
            return;
        }

        IRemoteEditor editor = (IRemoteEditor) part.getObject();
        IRpgEditor rpgEditor = (IRpgEditor) part.getObject();
        ISourceViewer viewer = editor.getViewer();
        Point selectedRange = viewer.getSelectedRange();
        IDocument document = editor.getDocument();

        try {
            IRegion lineInfo = document.getLineInformationOfOffset(selectedRange.x);
            String line = document.get(lineInfo.getOffset(), lineInfo.getLength());
            logger.log(LogService.LOG_DEBUG, "Trying opening include file parsed from this line: " + line); //$NON-NLS-1$
            String includePath = null;
            if (rpgEditor.isFreeSyntax()) {
                includePath = parseIncludeValueForIncludePath(line);
            } else {
                // Check the specification from character 7 (0-based index 6) on
                if (lineInfo.getLength() <= 12) {
                    throw new RuntimeException(Messages.editor_handler_openinc_nopath + line);
                }
                includePath = parseIncludeValueForIncludePath(line.substring(6));
            }

            logger.log(LogService.LOG_DEBUG, "Extracted this include path: " + includePath); //$NON-NLS-1$

            if (includePath == null) {
                throw new RuntimeException(Messages.editor_handler_openinc_nopath + line);
            }

            // This object's connection is used for every later load and open, and the object
            // itself is handed to the resolver together with the include directories.
            IRemoteObject sourceObject = getSourceObject(editor);
            String[] incDirPaths = applicationPreferences.get("synetia.ui.editor.include.path", "").split(":"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String resolvedPath = includePathResolver.resolvePath(includePath, sourceObject, incDirPaths);
            if (resolvedPath == null) {
                Notifier.error(Messages.editor_handler_openinc_title, Messages.editor_handler_openinc_invalidpath);
            } else {
                // The comparison is upper-cased, so "/qsys.lib/..." also counts as a library path,
                // and every other result is treated as an IFS path.
                if (resolvedPath.toUpperCase().startsWith("/QSYS.LIB")) { //$NON-NLS-1$
                    logger.log(LogService.LOG_INFO,
                        "Include path " + includePath + " not found as a stream file."); //$NON-NLS-1$ //$NON-NLS-2$
                    openMember(sourceObject.getConnection(), resolvedPath);
                } else {
                    // The resolved path is brought into the workspace store before it is mapped to
                    // a store path below.
                    loadDirectory(sourceObject.getConnection(), resolvedPath);
                    logger.log(LogService.LOG_DEBUG, "Found a matching stream file at " + resolvedPath); //$NON-NLS-1$
                    // The open command gets the store's own path spelling, not the resolver's.
                    String includeWorkspacePath = resolveToWorkspaceStoreResource(sourceObject, resolvedPath);
                    openStreamFile(sourceObject.getConnection(), includeWorkspacePath);
                }
            }
        } catch (Exception e) {
            logger.log(LogService.LOG_ERROR, "Could not execute open include action.", e); //$NON-NLS-1$
            Notifier.error(Messages.editor_handler_openinc_title, Messages.editor_handler_openinc_error);
        }
    }

    /*
     * WorkspaceStore expects String paths to use directory separator "/"
     */
    private String resolveToWorkspaceStoreResource(IRemoteObject sourceObject, String includeFilePath) {
        // Walks the path one segment at a time: it lists the stream files under the current store
        // path and moves to the child whose name matches case-insensitively. If a segment has no
        // match, the path stays where it is and the next segment is searched at the same level.
        // Example: for "/home/u/inc/a.rpgle" it lists "/", then the matched home entry, and so on
        // down to a.rpgle, returning that entry's stored path.
        IConnection connection = sourceObject.getConnection();
        String[] filenames = includeFilePath.split("/"); //$NON-NLS-1$
        String path = "/"; //$NON-NLS-1$
        // Ignore the zero-th value since all paths start with "/"
        for (int i = 1; i < filenames.length; i++) {
            List<IRemoteObject> files = workspaceStore.getStreamFiles(connection, path);
            for (IRemoteObject file : files) {
                if (file.getName().equalsIgnoreCase(filenames[i])) {
                    path = file.getPath();
                    break;
                }
            }
        }
        return path;
    }

    /**
     * Both the connection name and the member path come from the editor's input URI, and the
     * workspace store entry for that path is returned.
     */
    private IRemoteObject getSourceObject(IRemoteEditor editor) {
        String inputUri = editor.getInputUri();
        String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
        IConnection connection = connectionManager.get(connectionName);
        String memberPath = EditorInputUriUtil.getMemberPath(inputUri);
        return workspaceStore.get(connection, memberPath);
    }

    /*
     *
     * TODO improve this to ignore strings like: "/include /qsysinc/qrpglesrc,cmds"
     */
    private String parseIncludeValueForIncludePath(String path) {

        // Takes the text after the first space and trims it. A value in single or double quotes
        // runs up to the closing quote; otherwise any trailing "//" comment is cut off. Leading
        // and trailing semicolons are then stripped. Returns null when the trimmed text has no
        // space or a quote is never closed. Examples: "/include 'inc/defs.rpgle'" gives
        // inc/defs.rpgle, "/copy QRPGLESRC,HDR // hdr" gives QRPGLESRC,HDR, and "/include foo;"
        // gives foo.
        String includeValue = null;

        // Remove leading and trailing spaces
        path = path.trim();

        // Trim off the "/include|/copy" directive
        if (path.indexOf(" ") == -1) { //$NON-NLS-1$
            return null;
        }
        path = path.substring(path.indexOf(" ") + 1).trim(); //$NON-NLS-1$

        // Quotes are checked before "//", so a quoted value may itself contain "//".
        if (path.startsWith("\'")) { //$NON-NLS-1$
            int x = path.indexOf("\'", 1); //$NON-NLS-1$
            if (x > 0) {
                includeValue = path.substring(1, x);
            }
        } else if (path.startsWith("\"")) { //$NON-NLS-1$
            int x = path.indexOf("\"", 1); //$NON-NLS-1$
            if (x > 0) {
                includeValue = path.substring(1, x);
            }
        } else if (path.indexOf("//") >= 0) { //$NON-NLS-1$
            int x = path.indexOf("//"); //$NON-NLS-1$
            includeValue = path.substring(0, x).trim();
        } else {
            includeValue = path;
        }

        if (includeValue != null) {
            includeValue = includeValue.trim();
        }

        // StringUtils.strip returns null for null input, so an unclosed quote still yields null.
        return StringUtils.strip(includeValue, ";"); //$NON-NLS-1$
    }

    /**
     * Loads the member into the store, then runs the open-member command with the connection name
     * and member path as parameters. The child context also carries the services and "memberPath"
     * and is disposed once the handler returns. An undefined or non-executable command is only
     * logged, with no notification.
     */
    private void openMember(IConnection connection, String memberPath) {
        loadPath(connection, memberPath);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("synetia.ui.editor.command.parameter.connection", connection.getName()); //$NON-NLS-1$
        parameters.put("synetia.ui.editor.command.parameter.selection", memberPath); //$NON-NLS-1$

        ParameterizedCommand command = commandService.createCommand(OPEN_MEMBER_COMMAND_ID, parameters);
        if (command.getCommand().isDefined()) {
            if (handlerService.canExecute(command)) {
                IEclipseContext handlerContext = context.createChild(this.getClass().getName());
                handlerContext.set(IConnectionManager.class, connectionManager);
                handlerContext.set(IConnection.class, connection);
                handlerContext.set("memberPath", memberPath); //$NON-NLS-1$
                handlerContext.set(LogService.class, logger);
                handlerContext.set(EPartService.class, partService);
                handlerService.executeHandler(command, handlerContext);
                handlerContext.dispose();
            } else {
                logger.log(LogService.LOG_ERROR, "Open Member Handler cannot execute for member " + memberPath + "."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            logger.log(LogService.LOG_ERROR,
                "Command " + OPEN_MEMBER_COMMAND_ID + " is not available. Could not open member " + memberPath + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Loads only the missing pieces among library, source file and member. QSYSObjectPathName
     * splits a path such as "/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/HDR.MBR" into library MYLIB and
     * object QRPGLESRC, and the library and file paths are rebuilt from these. A loader status
     * that is not OK raises a RuntimeException, which execute reports.
     */
    private void loadPath(IConnection connection, String memberPath) {

        // If the member was already loaded into the store, there is nothing more to do
        if (workspaceStore.get(connection, memberPath) != null) {
            return;
        }

        QSYSObjectPathName path = new QSYSObjectPathName(memberPath);
        String libraryPath = "/QSYS.LIB/" + path.getLibraryName() + ".LIB"; //$NON-NLS-1$ //$NON-NLS-2$
        IRemoteObject library = workspaceStore.get(connection, libraryPath);
        if (library == null) {
            // Library not found by path: drop any stored library with the same name and add it again
            List<IRemoteObject> libraries = workspaceStore.getLibraries(connection);
            for (IRemoteObject l : libraries) {
                if (l.getName().equals(path.getLibraryName())) {
                    workspaceStore.remove(l);
                    break;
                }
            }
            // The store's library list is searched by exact, case-sensitive name, so only an
            // identically named entry is removed before the re-add.
            workspaceStore.addLibrary(connection, path.getLibraryName());
            // Look up the newly added library
            library = workspaceStore.getLibrary(connection, path.getLibraryName());
        }
        String filePath = "/QSYS.LIB/" + path.getLibraryName() + ".LIB/" + path.getObjectName() + ".FILE"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        IRemoteObject sourceFile = workspaceStore.get(connection, filePath);
        // Objects are also reloaded when the library's children have not been loaded, even if the
        // file entry exists.
        if (sourceFile == null || !library.areChildrenLoaded()) {
            IEclipseContext additionalContext = EclipseContextFactory.create();
            additionalContext.set("synetia.ui.library", library); //$NON-NLS-1$
            // The loader gets the handler's context plus the library as an extra value, and it
            // runs synchronously with a no-op progress monitor.
            ObjectLoader loader = ContextInjectionFactory.make(ObjectLoader.class, context, additionalContext);
            IStatus status = loader.run(new NullProgressMonitor());
            if (!status.isOK()) {
                throw new RuntimeException(String.format(Messages.editor_handler_openinc_loadfileerror, path.getObjectName(),
                    status.getMessage()));
            }
        }

        // This will happen if the file was loaded, but the member was not
        if (workspaceStore.get(connection, memberPath) == null) {
            // The file is looked up again because the object loader above may just have added it.
            IRemoteObject file = workspaceStore.get(connection, filePath);
            IEclipseContext additionalContext = EclipseContextFactory.create();
            additionalContext.set("synetia.ui.file", file); //$NON-NLS-1$
            MemberLoader loader = ContextInjectionFactory.make(MemberLoader.class, context, additionalContext);
            IStatus status = loader.run(new NullProgressMonitor());
            if (!status.isOK()) {
                throw new RuntimeException(String.format(Messages.editor_handler_openinc_loadmbrerror, path.getObjectName(),
                    status.getMessage()));
            }
        }
    }

    /**
     * Works like openMember, but the selection parameter is the store path of the stream file and
     * the context has no "memberPath". Loading is done earlier by execute, not here.
     */
    private void openStreamFile(IConnection connection, String path) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("synetia.ui.editor.command.parameter.connection", connection.getName()); //$NON-NLS-1$
        parameters.put("synetia.ui.editor.command.parameter.selection", path); //$NON-NLS-1$

        ParameterizedCommand command = commandService.createCommand(OPEN_STREAM_FILE_COMMAND_ID, parameters);
        if (command.getCommand().isDefined()) {
            if (handlerService.canExecute(command)) {
                IEclipseContext handlerContext = context.createChild(this.getClass().getName());
                handlerContext.set(IConnectionManager.class, connectionManager);
                handlerContext.set(IConnection.class, connection);
                handlerContext.set(LogService.class, logger);
                handlerContext.set(EPartService.class, partService);
                handlerService.executeHandler(command, handlerContext);
                handlerContext.dispose();
            } else {
                logger.log(LogService.LOG_ERROR,
                    "Open Stream File Handler cannot execute for stream file " + path + "."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            logger.log(LogService.LOG_ERROR,
                "Command " + OPEN_STREAM_FILE_COMMAND_ID + " is not available. Could not open stream file " + path + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Paths already in the store are skipped. Otherwise only absolute paths are loaded, and a
     * relative one raises an exception with a localized message.
     */
    private void loadDirectory(IConnection connection, String path) {

        // If the directory was already loaded into the store, there is nothing more to do
        if (workspaceStore.get(connection, path) != null) {
            return;
        }

        if (!path.startsWith("/")) { //$NON-NLS-1$
            throw new RuntimeException(Messages.editor_handler_openinc_abspath);
        }
        WorkspaceUtil.load(connection, path);
    }
}
