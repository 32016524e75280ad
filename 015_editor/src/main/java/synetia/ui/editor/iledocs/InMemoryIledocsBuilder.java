/*
 * Handles OSGi events that keep the ILEDocs provider filled with models built from source text.
 * Services arrive through bind/unbind pairs. When an include is added, it fetches that include's
 * data and stores a model under the qualified include path. When an editor is reconciled, it takes
 * the connection and member path from the input URI. It then builds a model from the editor's
 * current text, choosing the builder by the class of the AST in the event's data property. Finally
 * it rebuilds models for every include listed in that AST. Builder exceptions are logged, and the
 * provider keeps whatever model it held before.
 */
package synetia.ui.editor.iledocs;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import synetia.ast.rpg.AST;
import synetia.ast.rpg.token.Include;
import synetia.common.EditorInputUriUtil;
import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.text.RpgSyntaxTypeChecker;
import synetia.connection.api.IConnectionManager;
import synetia.iledocs.cl.ClIledocsBuilder;
import synetia.iledocs.model.Program;
import synetia.iledocs.rpg.FreeRpgIledocsBuilder;
import synetia.iledocs.rpg.RpgIledocsBuilder;
import synetia.ui.editor.ILEDocsProvider;
import synetia.ui.editor.debug.Option;
import synetia.ui.editor.include.IIncludeService;
import synetia.ui.editor.include.IncludeData;
import synetia.ui.editor.rpg.ast.Ast;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class InMemoryIledocsBuilder implements EventHandler {

	private ILEDocsProvider iledocsProvider;
	private IIncludeService includeService;
	private IConnectionManager connectionManager;
	private Debug logger = Debug.getInstance();
	private IWorkspaceStore workspaceStore;

	/**
	 * handleEvent uses these service fields without null checks, so all four services must be
	 * bound before events arrive.
	 */
	public void bindWorkspaceStore(IWorkspaceStore workspaceStore) {
		this.workspaceStore = workspaceStore;
	}

	public void unbindWorkspaceStore(IWorkspaceStore workspaceStore) {
		this.workspaceStore = null;
	}

	public void bindIledocsProvider(ILEDocsProvider iledocsProvider) {
		this.iledocsProvider = iledocsProvider;
	}

	public void unbindIledocsProvider(ILEDocsProvider iledocsProvider) {
		this.iledocsProvider = null;
	}

	public void bindIncludeService(IIncludeService includeService) {
		this.includeService = includeService;
	}

	public void unbindIncludeService(IIncludeService includeService) {
		this.includeService = null;
	}

	public void bindConnectionManager(IConnectionManager connManager) {
		this.connectionManager = connManager;
	}

	public void unbindConnectionManager(IConnectionManager connManager) {
		this.connectionManager = null;
	}

	@Override
	public void handleEvent(Event event) {
		// Exact topic match; events on any other topic are ignored.
		if (event.getTopic().equals("synetia/ui/editor/include/added")) {
			// The connection, sourcePath and path properties must be present, since toString is
			// called on each.
			IConnection connection = connectionManager.get(event.getProperty("connection").toString());

			// Retrieve details on the newly added include member
			IncludeData includeData = includeService.getIncludeData(event.getProperty("connection").toString(),
					event.getProperty("sourcePath").toString(), event.getProperty("path").toString());

			// Stored under the qualified include path, so lookups that list that path among their
			// nested includes can find it.
			Program iledocsModel = buildIledocsModelFromIncludeData(connection, includeData);

			if (iledocsModel != null) {
				logger.debug(Option.editors, "Added ILEDocs for " + includeData.getQualifiedIncludePath());
				iledocsProvider.add(connection.getName(), includeData.getQualifiedIncludePath(), iledocsModel);
			}
		} else if (event.getTopic().equals("synetia/editor/reconciled")) {

			String inputUri = event.getProperty("inputUri").toString();
			String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
			String path = EditorInputUriUtil.getMemberPath(inputUri);
			// Stays empty when the event carries no content, and the builder then runs on empty
			// text.
			String content = "";

			if (event.getProperty("content") == null) {
				logger.debug(Option.editors, MessageFormat.format("No content supplied for reconcile event. Class {0}",
						InMemoryIledocsBuilder.class.getName()));
			} else {
				content = event.getProperty("content").toString();
			}

			IConnection connection = connectionManager.get(connectionName);
			IRemoteObject sourceFile = workspaceStore.get(connection, path);

			// Extract current ILEDocs from file being reconciled along with any ILEDocs
			// from any includes in the source
			buildIledocsFromEditorContent(event.getProperty("org.eclipse.e4.data"), connection, sourceFile, content);

			// The editor's own model is stored first, then each include model separately, so a
			// failure in one does not stop the others.
			buildIledocsFromIncludes(event.getProperty("org.eclipse.e4.data"), connection, sourceFile);

		}
	}

	private void buildIledocsFromEditorContent(Object ast, IConnection connection, IRemoteObject sourceFile,
			String content) {
		Program iledocsModel = null;
		try {
			// The AST class picks the builder: the synetia.ast.rpg AST uses RpgIledocsBuilder, the
			// editor RPG Ast uses FreeRpgIledocsBuilder, and the CL Ast uses ClIledocsBuilder. Any
			// other object, including null, leaves the model null, and nothing is stored.
			if (ast instanceof AST) {
				RpgIledocsBuilder iledocsBuilder = new RpgIledocsBuilder();
				iledocsModel = iledocsBuilder.build(connection, content);
			} else if (ast instanceof Ast) {
				FreeRpgIledocsBuilder iledocsBuilder = new FreeRpgIledocsBuilder();
				iledocsModel = iledocsBuilder.build(connection, content);
			} else if (ast instanceof synetia.ui.editor.cl.ast.Ast) {
				ClIledocsBuilder iledocsBuilder = new ClIledocsBuilder();
				iledocsModel = iledocsBuilder.build(connection, content);
			}

			if (iledocsModel != null) {
				logger.debug(Option.editors, "Added ILEDocs for " + sourceFile.getPath());
				iledocsProvider.add(connection.getName(), sourceFile.getPath(), iledocsModel);
			}
		} catch (Exception e) {
			logger.error("Could not build ILEDocs for " + sourceFile.getPath(), e);
		}
	}

	protected void buildIledocsFromIncludes(Object ast, IConnection connection, IRemoteObject sourceFile) {
		// Only the two RPG AST types yield include paths, so a CL source rebuilds no include
		// models.
		List<String> includePaths = getIncludePaths(ast);
		for (String includePath : includePaths) {
			IncludeData includeData = includeService.getIncludeData(connection.getName(), sourceFile.getPath(),
					includePath);

			// Includes the service cannot resolve come back null and are skipped.
			if (includeData != null) {
				Program iledocsModel = buildIledocsModelFromIncludeData(connection, includeData);

				if (iledocsModel != null) {
					logger.debug(Option.editors, "Added ILEDocs for " + includeData.getQualifiedIncludePath());
					iledocsProvider.add(connection.getName(), includeData.getQualifiedIncludePath(), iledocsModel);
				}
			}
		}
	}

	private List<String> getIncludePaths(Object ast) {
		List<String> includePaths = new ArrayList<String>();

		if (ast instanceof AST) {
			for (Include include : ((AST) ast).getIncludes()) {
				// Strips surrounding single quotes, e.g. "'MYLIB/SRC,MBR'" becomes
				// "MYLIB/SRC,MBR".
				includePaths.add(StringUtils.strip(include.getIncludedFile(), "'"));
			}
		} else if (ast instanceof Ast) {
			for (synetia.ui.editor.rpg.ast.Include include : ((Ast) ast)
					.listIncludes()) {
				includePaths.add(include.getFileUnquoted());
			}
		}

		return includePaths;
	}

	private Program buildIledocsModelFromIncludeData(IConnection connection, IncludeData includeData) {
		Program iledocsModel = null;
		try {
			if (includeData.getType().equals(IncludeData.Type.Rpg)) {
				// Includes arrive as raw text without an AST, so the free-form check on the text
				// chooses between the two RPG builders.
				if (RpgSyntaxTypeChecker.isFullFree(includeData.getData())) {
					FreeRpgIledocsBuilder iledocsBuilder = new FreeRpgIledocsBuilder();
					iledocsModel = iledocsBuilder.build(connection, includeData.getData());
				} else {
					RpgIledocsBuilder iledocsBuilder = new RpgIledocsBuilder();
					iledocsModel = iledocsBuilder.build(connection, includeData.getData());
				}
			} else if (includeData.getType().equals(IncludeData.Type.Cl)) {
				ClIledocsBuilder iledocsBuilder = new ClIledocsBuilder();
				iledocsModel = iledocsBuilder.build(connection, includeData.getData());
			}
		} catch (Exception e) {
			// The error is logged and null is returned, so callers skip adding a model.
			logger.error("Could not build ILEdocs for " + includeData.getQualifiedIncludePath(), e);
		}
		return iledocsModel;
	}
}
