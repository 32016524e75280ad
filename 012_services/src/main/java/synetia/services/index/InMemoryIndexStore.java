/*
 * Routes index sources to registered indexers and keeps built indexes in memory. Events supply the
 * source, input URI and member path, and index hands the source to the first indexer that accepts
 * it. get and add share one map keyed by the URI that EditorInputUriUtil builds from connection
 * name and path, so a later add for the same pair replaces the earlier index.
 */
package synetia.services.index;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.services.api.Index;
import synetia.services.api.IndexStore;
import synetia.services.api.Indexer;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

public class InMemoryIndexStore implements IndexStore, EventHandler {

	private LogService logger;
	private List<Indexer> indexers = new LinkedList<Indexer>();
	private Map<String, Index> indexMap = new HashMap<String, Index>();

	public void bindLogService(LogService logger) {
		this.logger = logger;
	}

	public void unbindLogService(LogService logger) {
		this.logger = null;
	}

	@Override
	public void register(Indexer indexer) {
		// Registering the same indexer twice keeps one entry, so it keeps its first position in
		// the search order.
		if (!indexers.contains(indexer)) {
			indexers.add(indexer);
		}
	}

	@Override
	public void deregister(Indexer indexer) {
		indexers.remove(indexer);
	}

	@Override
	public void index(String connectionName, String ifsPath, Object indexSource) {
		Indexer indexer = null;
		// A null source returns without logging anything.
		if (indexSource == null)
			return;

		// Indexers are tried in registration order, and the first one that supports the source
		// wins.
		for (Indexer indxr : indexers) {
			if (indxr.supportsIndexSource(indexSource)) {
				indexer = indxr;
				break;
			}
		}

		if (indexer == null) {
			logger.log(LogService.LOG_DEBUG,
					"Class " + indexSource.getClass().getName()
							+ " not supported for indexing.");
			return;
		}

		indexer.index(connectionName, ifsPath, indexSource);
	}

	@Override
	public Index get(String connectionName, String ifsPath) {
		return indexMap.get(EditorInputUriUtil
				.buildInputUri(connectionName, ifsPath));
	}

	@Override
	public void add(String connectionName, String ifsPath, Index index) {
		indexMap.put(EditorInputUriUtil
				.buildInputUri(connectionName, ifsPath), index);
	}

	@Override
	public void handleEvent(Event event) {
		Object ast = event.getProperty("org.eclipse.e4.data");
		String inputUri = event.getProperty("inputUri")
				.toString();
		String ifsPath = event.getProperty("memberPath")
				.toString();
		// Only the connection name is taken from the URI; the path comes from the separate
		// memberPath property.
		String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
		this.index(connectionName, ifsPath, ast);
	}

}
