/*
 * Responds to editor events by storing the edited RPG source and starting background loads for the
 * includes it references. On a reconcile event the source text is stored in the include service
 * under its member path. Each include of the free-form (Ast) or fixed-form (AST) model is then
 * checked, and if it is neither stored nor already loading, an IncludeLoader job is scheduled.
 * startedLoaders maps an include URI to its pending IncludeData from scheduling until the shared
 * job listener fills in the loaded text, passes it to the service and drops the entry. A
 * cache-clear event marks the source's includes expired and processes them again.
 */
package synetia.ui.editor.include;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import synetia.ast.rpg.AST;
import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.ui.editor.ConnectionJobRule;
import synetia.ui.editor.IIncludePathResolver;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.Include;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

public class IncludePathLoadingStarter implements EventHandler {

	/**
	 * Entries expire three minutes after being written, so an entry the done listener never
	 * removes stops blocking new loads of that URI after that time.
	 */
	private Cache<String, IncludeData> startedLoaders = CacheBuilder.newBuilder().expireAfterWrite(3, TimeUnit.MINUTES).build();

	private IConnectionManager connectionManager;
	private LogService logger;
	private IJobChangeListener jobListener = new IncludeLoaderListener();
	private IIncludeService includeService;
	private IIncludePathResolver includePathResolver;

	public void bindIncludePathResolver(IIncludePathResolver includePathResolver) {
		this.includePathResolver = includePathResolver;
	}

	/**
	 * The unbind methods clear the field whatever instance is passed; any later event that reaches
	 * the cleared service fails.
	 */
	public void unbindIncludePathResolver(IIncludePathResolver includePathResolver) {
		this.includePathResolver = null;
	}

	public void bindLogService(LogService logger) {
		this.logger = logger;
	}

	public void unbindLogService(LogService logger) {
		this.logger = null;
	}

	public void bindConnectionManager(IConnectionManager connManager) {
		this.connectionManager = connManager;
	}

	public void unbindConnectionManager(IConnectionManager connManager) {
		this.connectionManager = null;
	}

	public void bindIncludeService(IIncludeService includeService) {
		this.includeService = includeService;
	}

	public void unbindIncludeService(IIncludeService includeService) {
		this.includeService = null;
	}

	@Override
	public void handleEvent(Event event) {
		// Only these two topics are handled; events on any other topic are ignored.
		if (event.getTopic().equals("synetia/editor/reconciled")) { //$NON-NLS-1$
			Object ast = event.getProperty("org.eclipse.e4.data"); //$NON-NLS-1$
			// The event must carry an inputUri property, or toString throws a
			// NullPointerException.
			String inputUri = event.getProperty("inputUri").toString(); //$NON-NLS-1$
			String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
			String ifsPath = EditorInputUriUtil.getMemberPath(inputUri);
			if (ast instanceof Ast || ast instanceof AST) {
				IncludeData includeData = new IncludeData();
				includeData.setConnectionName(connectionName);
				includeData.setUnqualifiedIncludePath(ifsPath);
				// The edited source is already addressed by its member path, so that path serves
				// as both the unqualified and the qualified path.
				includeData.setQualifiedIncludePath(ifsPath);
				includeData.setData(event.getProperty("content").toString()); //$NON-NLS-1$
				includeData.setType(IncludeData.Type.Rpg);
				includeService.addIncludeData(ifsPath, includeData);

				processIncludes(ast, inputUri, connectionName);
			}
		} else if (event.getTopic().equals("synetia/editor/cache/clear")) { //$NON-NLS-1$
			String inputUri = event.getProperty("org.eclipse.e4.data").toString(); //$NON-NLS-1$
			Object ast = event.getProperty("ast");
			if (ast != null) {
				String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
				String ifsPath = EditorInputUriUtil.getMemberPath(inputUri);
				List<String> includePaths = getIncludePaths(ast);
				// processIncludes runs once after each expiry. An include expired later in the
				// loop is therefore picked up by a later pass, while startedLoaders stops earlier
				// passes from scheduling the same URI twice.
				for (String path : includePaths) {
					includeService.setIncludeDataExpired(connectionName, ifsPath, path);
					processIncludes(ast, inputUri, connectionName);
				}
			}
		} 
	}

	private void processIncludes(Object data, String inputUri, String connectionName) {
		if (data instanceof Ast) {
			// Free
			processFreeRpgModel((Ast)data, inputUri, connectionName);
		} else if (data instanceof AST) {
			// Fix
			processFixedRpgModel((AST)data, inputUri, connectionName);
		}
	}

	/**
	 * Builds the unquoted names the same way the two process methods do, so expiry keys match the
	 * names given to loadIncludeFile.
	 */
	private List<String> getIncludePaths(Object ast) {
		List<String> includePaths = new ArrayList<String>();
		if (ast instanceof Ast) {
			List<Include> includes = ((Ast)ast).listIncludes();
			for (Include include : includes) {
				includePaths.add(include.getFileUnquoted());
			}
			return includePaths;
		} else if (ast instanceof AST) {
			for (synetia.ast.rpg.token.Include include : ((AST)ast).getIncludes()) {
				includePaths.add(StringUtils.strip(include.getIncludedFile(), "'")); //$NON-NLS-1$
			}
		}
		return includePaths;
	}

	private void processFixedRpgModel(AST ast, String inputUri, String connectionName) {
		synetia.ast.rpg.token.Include[] includes = ast.getIncludes();
		for (synetia.ast.rpg.token.Include include : includes) {
			// Strips surrounding single quotes, for example "'QRPGLESRC,PROTOS'" becomes
			// "QRPGLESRC,PROTOS".
			String includeFilename = StringUtils.strip(include.getIncludedFile(), "'"); //$NON-NLS-1$
			String includeInputUri = EditorInputUriUtil.buildInputUri(connectionName, includeFilename);
			// The fixed-form model holds no resolved path, so it is resolved here.
			String qualifiedPath = null;
			try {
				// If resolving fails, qualifiedPath stays null and loadIncludeFile skips this
				// include.
				qualifiedPath = includePathResolver.resolvePath(includeFilename, connectionName, EditorInputUriUtil.getMemberPath(inputUri));
			} catch (Exception e) {
				logger.log(LogService.LOG_WARNING, "Could not resolve include " + includeFilename, e);
			}
			loadIncludeFile(inputUri, connectionName, includeFilename, includeInputUri, qualifiedPath);
		}
	}

	protected void processFreeRpgModel(Ast ast, String inputUri, String connectionName) {
		List<Include> includes = ast.listIncludes();
		for (Include include : includes) {
			String includeFilename = include.getFileUnquoted();
			String includeInputUri = EditorInputUriUtil.buildInputUri(connectionName, includeFilename);
			// A free-form include already carries its resolved path from the model, so no resolver
			// call is needed.
			loadIncludeFile(inputUri, connectionName, includeFilename, includeInputUri, include.getQualifiedPath());
		}
	}

	protected void loadIncludeFile(String inputUri, String connectionName, String includeFilename, String includeInputUri,
			String qualifiedIncludePath) {
		// An unresolved include is neither loaded nor recorded, so the next reconcile tries it
		// again.
		if (StringUtils.isEmpty(qualifiedIncludePath)) {
			// Don't know how to load empty path
			return;
		}
		try {
			String sourcePath = EditorInputUriUtil.getMemberPath(inputUri);
			IConnection connection = connectionManager.get(connectionName);

			// Both checks use the include name or URI as written in the source, not the resolved
			// path.
			if (includeService.containsInclude(connectionName, sourcePath, includeFilename)) {
				logger.log(LogService.LOG_DEBUG, "Already loaded include " + includeFilename);
				return;
			}
			
			// Reading through asMap does not refresh the entry, and an expired entry counts as
			// absent.
			if (startedLoaders.asMap().containsKey(includeInputUri)) {
				logger.log(LogService.LOG_DEBUG, "Already loading include " + includeFilename);
				return;
			}

			Job job = new IncludeLoader(connection, qualifiedIncludePath, logger);
			// The URIs are stored on the job because one listener serves every loader job and
			// reads them back in done.
			job.setProperty(new QualifiedName(null, "includeUri"), includeInputUri);
			job.setProperty(new QualifiedName(null, "inputUri"), inputUri);
			job.setRule(new ConnectionJobRule(connection.getName()));
			job.addJobChangeListener(jobListener);

			IncludeData includeData = new IncludeData();
			includeData.setConnectionName(connectionName);
			includeData.setUnqualifiedIncludePath(includeFilename);
			includeData.setQualifiedIncludePath(qualifiedIncludePath);
			// Added before schedule, since the done listener reads this entry by URI.
			startedLoaders.put(includeInputUri, includeData);
			job.schedule();
		} catch (Exception e) {
			// The pending entry is put just before schedule, so a failure while building the job,
			// such as an unknown connection, leaves no entry that would block later attempts.
			logger.log(LogService.LOG_ERROR, "Could not start include loader for " + includeFilename, e);
		}
	}

	/**
	 * Shared by every job this class schedules, so each call must read its keys from the job's own
	 * properties.
	 */
	class IncludeLoaderListener extends JobChangeAdapter {

		@Override
		public void done(IJobChangeEvent event) {
			Job job = event.getJob();
			String includeUri = job.getProperty(new QualifiedName(null, "includeUri")).toString(); //$NON-NLS-1$
			String inputUri = job.getProperty(new QualifiedName(null, "inputUri")).toString(); //$NON-NLS-1$
			String sourcePath = EditorInputUriUtil.getMemberPath(inputUri);
			// The result is null when the loader logged a failure; the entry is still stored with
			// that null text.
			String includeCode = ((IncludeLoader)job).getIncludeCode();

			// Depends on the entry put before schedule in loadIncludeFile; the cache key is the
			// include URI.
			IncludeData includeData = startedLoaders.asMap().get(includeUri);
			includeData.setData(includeCode);
			includeData.setType(IncludeData.Type.Rpg);
			includeService.addIncludeData(sourcePath, includeData);
			// The entry is removed last, so a later reconcile can start a new load once the
			// service no longer holds the include.
			startedLoaders.invalidate(includeUri);
		}
	};

}
