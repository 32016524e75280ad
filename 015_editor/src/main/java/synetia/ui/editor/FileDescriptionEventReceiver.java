/*
 * Clears cached file descriptions when an event arrives carrying an editor input URI and a parsed
 * source tree. The connection comes from the connection name in the URI. Each file the tree lists
 * is turned into a QSYS object path whose description is dropped. Both services arrive through the
 * bind methods and must be bound before any event is handled.
 */
package synetia.ui.editor;

import com.ibm.as400.access.QSYSObjectPathName;

import java.util.ArrayList;
import java.util.List;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IFileDescriptionService;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.File;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class FileDescriptionEventReceiver implements EventHandler {

	private IFileDescriptionService fileDescService;
	private IConnectionManager connManager;

	
	//-- file description service
	public void bindFileDescService(IFileDescriptionService service) {
		fileDescService = service;
	}
	public void unbindFileDescService(IFileDescriptionService service) {
		fileDescService = null;
	}

	//-- conn manager
	public void bindConnectionManager(IConnectionManager service) {
		connManager = service;
	}
	public void unbindConnectionManager(IConnectionManager service) {
		connManager = null;
	}


	
	@Override
	public void handleEvent(Event event) {
		// The event data property holds the editor input URI, which includes the connection name.
		String inputUri = event.getProperty("org.eclipse.e4.data").toString();
		
		String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
		IConnection connection = connManager.get(connectionName);

		// clear the cached description of every file used by the source
		List<String> filePaths = getFilePaths(event.getProperty("ast"));
		for (String path : filePaths) {
			fileDescService.clearFileDescription(connection, path);
		}
	}
	
	private List<String> getFilePaths(Object objectAst) {
		List<String> filePaths = new ArrayList<>();
		
		// If the ast property is missing or is not an Ast, the list stays empty and nothing is
		// cleared.
		if (objectAst instanceof Ast) {
			Ast ast = (Ast)objectAst;
			for (File file : ast.listFiles()) {
				try {
					// Builds an IFS object path from library and file names. For example, library
					// MYLIB and file CUSTF give /QSYS.LIB/MYLIB.LIB/CUSTF.FILE.
					String ifsPath = QSYSObjectPathName.toPath(
							file.getExternalDescriptionLibrary(),
							file.getExternalDescriptionFile(),
							"FILE");
					// A file whose names cannot form a valid path throws, is skipped, and the
					// remaining files are still processed.
					filePaths.add(ifsPath);
				} catch (Exception e) {
					// skip files whose path cannot be built
				}
			}
			
		}
		
		return filePaths;
	}

}
