package synetia.ui.pref.api;

import java.util.List;

/**
 * This interface provides operations to manage PreferenceNodes.
 */
public interface IPreferencesService
{

	/**
	 * This method adds a {@link PreferenceNode} for display and value configuration
	 */
	void add(IPreferenceNode prefNode);

	/**
	 * This method removes a {@link PreferenceNode} from configuration
	 */
	void remove(IPreferenceNode prefNode);

	/**
	 * Returns the preference nodes of this service.
	 */
	List<IPreferenceNode> getPreferenceNodes();

	/**
	 * Returns a {@link IPreferenceNode} for the unique node id
	 */
	IPreferenceNode get(String nodeId);

}
