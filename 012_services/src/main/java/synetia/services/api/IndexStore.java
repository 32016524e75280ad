/*
 * Contract for indexers and for the Index objects, kept per user and per resource, that indexing
 * builds or that are added directly.
 */
package synetia.services.api;

public interface IndexStore {
	
	void register(Indexer parser);
	
	void deregister(Indexer parser);
	
	void index(String userId, String resource, Object source);
	
	Index get(String userId, String resource);
	
	void add(String userId, String resource, Index index);
}
