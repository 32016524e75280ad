/*
 * Opens remote source members from custom-scheme URIs. The URI host picks a connection by system
 * name, signing on first when it is not connected, and the path is upper-cased to look up the
 * object. A query of exactly readonly opens it read-only. Every needed service is fetched fresh
 * from the OSGi registry or the workbench application context on each call.
 */
package synetia.ui.editor;

import com.calnemex.common.util.ServiceUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IContentTypeRegistry;
import synetia.services.api.IDoubleClickServiceProvider;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.editor.handler.OpenWithDefaultEditorHandler;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.urischeme.IUriSchemeHandler;

public class EditUriSchemeHandler implements IUriSchemeHandler {

	@Override
	public void handle(String pUri) {
		
		try {
			URI uri = new URI(pUri);
			IConnection connection = getConnection(uri.getHost());

			if (connection == null) {
				// Openers without a parent shell; the doubled quotes make MessageFormat print
				// single quotes around the host.
				MessageDialog.openError(null, "Connection not found.", MessageFormat.format("A connection with host ''{0}'' does not exist.", uri.getHost()));
			} else {
				if (!connection.isConnected()) {
					// The connection's double-click executor signs on before the member is
					// looked up.
					login(connection);
				}
				
				// Upper-casing makes a lower-case path find the same object as its upper-case
				// form.
				String ifs = uri.getPath().toUpperCase();
				// Only the whole query string readonly matches; a query such as readonly=true, or
				// none at all, opens the member editable.
				boolean readOnly = "readonly".equals(uri.getQuery());
				
				// taken from the workspace store, or loaded from the host when the explorer has not
				// shown it yet
				IRemoteObject remoteObject = WorkspaceUtil.load(connection, ifs);
				
				if (remoteObject instanceof SourceMember) {
					SourceMember member = (SourceMember)remoteObject;
					
					// The editor command is chosen from the member's content type before opening.
					String commandId = OpenWithDefaultEditorHandler.getCommandId(member, getContentTypeRegistry());
					
					OpenWithDefaultEditorHandler.open(member, commandId, readOnly, getHandlerService(), getCommandService(), getLogger());
					
				} else if (remoteObject instanceof StreamFile) {
				}
			}
		} catch (URISyntaxException e) {
			// Only a malformed URI is reported here. Errors raised while signing on or loading are
			// not caught by this block.
			MessageDialog.openError(null, "Could not open member", MessageFormat.format("The editor could not be opened.\n\nThe URI was: ''{0}''.\n\nThe Message was ''{1}''", pUri, e.getMessage()));
			e.printStackTrace();
		}

		
		
	}
	
	
	private void login(IConnection pConnection) {
		// The connection object itself is passed as the double-clicked item, so whichever executor
		// the provider returns for it performs the sign-on.
		IDoubleClickServiceProvider dbc = ServiceUtils.getOSGiService(getClass(), IDoubleClickServiceProvider.class);
		dbc.get(pConnection).execute(pConnection, getHandlerService(), getCommandService());

		
	}


	private Debug getLogger() {
		return Debug.getInstance();
	}


	private ECommandService getCommandService() {
		// Services come from the application-wide context, not from an active part's context.
		return getApplication().getContext().get(ECommandService.class);
	}


	/**
	 * Gets the globally shared instance of the {@link MApplication}
	 * @return the application
	 */
	@SuppressWarnings("restriction")
	private MApplication getApplication() {
		// The workbench is looked up anew on every call, and both command and handler services are
		// reached through it.
		IWorkbench workbench = ServiceUtils.getOSGiService(getClass(), IWorkbench.class);
		MApplication mApplication = workbench.getApplication();
		return mApplication;
	}



	private EHandlerService getHandlerService() {
		return getApplication().getContext().get(EHandlerService.class);
	}


	private IContentTypeRegistry getContentTypeRegistry() {
		return ServiceUtils.getOSGiService(getClass(), IContentTypeRegistry.class);
	}


	private IWorkspaceStore getWorkspaceStore() {
		return ServiceUtils.getOSGiService(getClass(), IWorkspaceStore.class);
	}


	/**
	 * Matching is case-insensitive, and the first connection in the manager's list order wins.
	 * Null means no connection has that system name.
	 */
	private IConnection getConnection(String pHost) {
		IConnectionManager manager = ServiceUtils.getOSGiService(getClass(), IConnectionManager.class);
		List<IConnection> list = manager.list();
		
		for (IConnection connection : list) {
			if (connection.getSystemName().equalsIgnoreCase(pHost)) {
				return connection;
			}
		}
		
		return null;
	}

}
