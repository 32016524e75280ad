/*
 * Keeps preference nodes in a list in the order they were added, lets callers add, remove and look
 * them up by id, and hands the list out only as a read-only view.
 */
package synetia.ui.pref;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.IPreferencesService;

/**
 * Holds the list of preference nodes.
 */

public class PreferencesService implements IPreferencesService {

	private List<IPreferenceNode> nodes = new LinkedList<IPreferenceNode>();

	@Override
	public void add(IPreferenceNode preferenceNode) {
		nodes.add(preferenceNode);

	}

	@Override
	public void remove(IPreferenceNode preferenceNode) {
		nodes.remove(preferenceNode);

	}

	@Override
	public IPreferenceNode get(String nodeId) {
		// Linear scan in insertion order: the first node whose id equals nodeId wins, so with
		// duplicate ids the later ones are never returned, and null comes back when none match.
		for (IPreferenceNode node : getPreferenceNodes()) {
			if (node.getId().equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public List<IPreferenceNode> getPreferenceNodes() {
		// The view throws on modification, so changes must go through add and remove.
		return Collections.unmodifiableList(nodes);
	}

}
