package synetia.ui.editor.rpg.text;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;

import synetia.ast.rpg.ASTBuilder;
import synetia.common.EditorInputUriUtil;
import synetia.common.text.RpgSyntaxTypeChecker;
import synetia.ui.editor.IIncludePathResolver;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.Include;
import synetia.ui.editor.rpg.ast.Parser;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.osgi.service.log.LogService;

/**
 * Parses the whole document on each reconcile, a **FREE source into the free-form Ast and any
 * other into the fixed-form AST, and posts the result on the event broker. Includes of a free-form
 * Ast get their qualified path, resolved once per include and kept in the map shared with the text
 * hovers.
 */
public class SourceModelReconcileStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

	private IDocument document;
	@Inject @Named("inputUri") private String inputUri;
	@Inject @Named("memberPath") private String memberPath;
	@Inject @Named("resolvedIncludePaths") private Map<String, String> resolvedIncludePaths;
	@Inject private LogService logger;
	@Inject private IEventBroker eventBroker;
	@Inject private IIncludePathResolver includePathResolver;
	@Inject @Preference(nodePath = "synetia.application") private IEclipsePreferences applicationPreferences;

	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		// do nothing, the whole document is parsed by reconcile(IRegion)
	}

	@Override
	public void reconcile(IRegion partition) {
		logger.log(LogService.LOG_DEBUG, "Building AST for " + memberPath);
		try {
			String content = document.get();
			// The partition argument is ignored: the whole text is parsed every time.
			Object ast = buildAst(content);
			if (ast instanceof Ast) {
				// Includes are resolved before posting, so hovers see qualified paths as soon as
				// the tree arrives.
				resolveIncludes((Ast) ast);
			}
			Map<String, Object> data = new HashMap<String, Object>();
			// RpgTextHover keeps only events whose inputUri matches its own, and reads the tree
			// under this key.
			data.put("org.eclipse.e4.data", ast);
			data.put("memberPath", memberPath);
			data.put("inputUri", inputUri);
			data.put("content", content);
			// post delivers asynchronously, so listeners may handle the tree after later edits.
			eventBroker.post("synetia/editor/reconciled", data);
		} catch (Exception e) {
			// On failure no event is posted, and listeners keep the previous tree.
			logger.log(LogService.LOG_ERROR, "Could not build AST for " + memberPath + ". Error: " + e.getMessage(), e);
		}
	}

	/**
	 * The same choice as the include service makes for include sources.
	 */
	static Object buildAst(String content) throws Exception {
		if (RpgSyntaxTypeChecker.isFullFree(content)) {
			return new Parser().parse(content);
		}
		return ASTBuilder.buildAST(content);
	}

	private void resolveIncludes(Ast ast) {
		String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
		String sourcePath = EditorInputUriUtil.getMemberPath(inputUri);
		// Include directories are separated by colons. An empty preference yields one empty entry,
		// which is passed on as is.
		String[] incDirPaths = applicationPreferences.get("synetia.ui.editor.include.path", "").split(":");
		for (Include include : ast.listIncludes()) {
			String path = include.getFileUnquoted();
			// Unresolved paths are remembered as well, so the host is asked once per include.
			if (!resolvedIncludePaths.containsKey(path)) {
				String resolved = null;
				try {
					resolved = includePathResolver.resolvePath(path, connectionName, sourcePath, incDirPaths);
				} catch (Exception e) {
					logger.log(LogService.LOG_WARNING, "Could not resolve include " + path + " of " + memberPath, e);
				}
				// A failed lookup is stored as null as well, so it is not retried.
				resolvedIncludePaths.put(path, resolved);
			}
			// Set even when null, so an include never keeps an outdated path.
			include.setQualifiedPath(resolvedIncludePaths.get(path));
		}
	}

	@Override
	public void setDocument(IDocument document) {
		this.document = document;
	}

	@Override
	public void initialReconcile() {
		// do nothing, the non-incremental reconciler passes the whole document to reconcile(IRegion)
	}

	@Override
	public void setProgressMonitor(IProgressMonitor monitor) {
		// not used
	}
}
