/*
 * Contract for building an index from a source object that the indexer declares it supports.
 */
package synetia.services.api;

public interface Indexer {
	
	boolean supportsIndexSource(Object source);
	
	void index(String userId, String objectSource, Object source);
}
