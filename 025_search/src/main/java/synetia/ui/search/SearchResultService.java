/*
 * Keeps search results in insertion order, at most one per query. add drops any result with an
 * equal query and appends the new one at the tail, so the tail is the newest. Results can be
 * removed singly, all at once, or by connection, and found by query id.
 */
package synetia.ui.search;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;

/**
 * The SearchResultService is used to maintain the result of search query.
 */
public class SearchResultService {
	private Deque<SearchResult> searchResults;
	
	public SearchResultService() {
		searchResults = new LinkedList<>();
	}

	public void add(SearchResult searchResult) {
		// The break right after remove ends the loop, so the iterator is not advanced over the
		// changed list and cannot throw ConcurrentModificationException.
		for (SearchResult sr : searchResults) {
			if (sr.getQuery().equals(searchResult.getQuery())) {
				searchResults.remove(sr);
				break;
			}
		}
		searchResults.add(searchResult);
	}
	
	public void remove(SearchResult searchResult) {
		searchResults.remove(searchResult);
	}
	
	public void removeAll() {
		searchResults.clear();
	}
	
	public void removeByConnection(IConnection connection) {
		// Iterates over a copy because several results may be removed, and removing from the deque
		// while iterating it would throw.
		for (SearchResult searchResult : new LinkedList<SearchResult>(searchResults)) {
			if (searchResult.getConnection().equals(connection)) {
				searchResults.remove(searchResult);
			}
		}
	}
	
	public boolean isEmpty() {
		return searchResults.isEmpty();
	}
	
	public SearchResult latest() {
		// peekLast returns the tail, which is the most recently added result.
		return searchResults.isEmpty() ? null : searchResults.peekLast();
	}

	public SearchResult last() {
		// The empty check is needed because getLast throws NoSuchElementException on an empty
		// deque.
		return searchResults.isEmpty() ? null : searchResults.getLast();
	}

	public List<SearchResult> list() {
		// Returns a copy, so changes made by the caller do not reach the stored results.
		return new LinkedList<>(searchResults);
	}
	
	public SearchResult getByQueryId(long id) {
		// Returns the first result whose query has this id, or null when none does.
		for (SearchResult searchResult : searchResults) {
			if (searchResult.getQuery().getId() == id) {
				return searchResult;
			}
		}
		return null;
	}
	
}
