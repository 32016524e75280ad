/*
 * Holds the matches of one RemoteSearchQuery grouped by the QSYS path of each hit, and answers the
 * counts and per-member lookups built on that grouping. RemoteSearchQuery.run clears it and then
 * adds one match per event file entry, while the label and connection are read back from the
 * query.
 */
package synetia.ui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.SourceMember;
import synetia.i18n.Messages;
import synetia.ui.api.EventFileEntry;

import org.apache.commons.collections.map.MultiValueMap;

public class SearchResult {
	public RemoteSearchQuery query;
	@SuppressWarnings("rawtypes")
	private MultiValueMap memberMatches = new MultiValueMap();

	public SearchResult(RemoteSearchQuery query) {
		this.query = query;
	}

	public String getLabel() {
		return query.getLabel();
	}

	public RemoteSearchQuery getQuery() {
		return query;
	}

	public String getTooltip() {
		return Messages.search_result;
	}

	public IConnection getConnection() {
		return query.getConnection();
	}

	public void addMatch(Match match) {
		internalAddMatch(match);
	}

	public void removeAll() {
		memberMatches.clear();
	}

	public List<String> getIfsPaths() {
		List<String> paths = new ArrayList<String>();
		// Returns the member paths in the map's key order, each once.
		for (Object key : memberMatches.keySet()) {
			String s = key.toString();
			if (!paths.contains(s))
				paths.add(s);
		}
		return paths;
	}

	public Match[] getMatches(SourceMember member) {
		return getMatches(member.getPath());
	}

	@SuppressWarnings("unchecked")
	public Match[] getMatches(String memberPath) {
		Collection<Match> matches = memberMatches.getCollection(memberPath);
		// A path with no hits yields an empty array rather than null.
		if (matches == null)
			return new Match[0];
		return matches.toArray(new Match[matches.size()]);
	}

	@SuppressWarnings("unchecked")
	private void internalAddMatch(Match match) {
		// Matches whose element is not an EventFileEntry are dropped without notice and appear in
		// no count.
		if (match.getElement() instanceof EventFileEntry) {
			EventFileEntry entry = (EventFileEntry) match.getElement();
			memberMatches.put(entry.getQsysPath(), match);
		}
	}

	public int getMatchCount() {
		int size = 0;
		// Sums the collection sizes of all keys, so 3 hits in one member and 2 in another give 5.
		for (Object key : memberMatches.keySet())
			size += memberMatches.getCollection(key).size();

		return size;
	}

	public int getMatchCount(String memberPath) {
		Collection<Match> matches = memberMatches.getCollection(memberPath);
		return matches == null ? 0 : matches.size();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Both the matches and the query enter the hash, matching what equals compares below.
		result = prime * result + ((memberMatches == null) ? 0 : memberMatches.hashCode());
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SearchResult other = (SearchResult) obj;
		if (memberMatches == null) {
			if (other.memberMatches != null)
				return false;
		}
		else if (!memberMatches.equals(other.memberMatches))
			return false;
		if (query == null) {
			if (other.query != null)
				return false;
		} else if (!query.equals(other.query))
			return false;
		return true;
	}
}
