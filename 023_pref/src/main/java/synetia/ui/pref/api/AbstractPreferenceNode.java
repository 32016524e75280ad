/*
 * Holds the identity, parent link, description and sort order shared by preference nodes, and
 * leaves the store, page building and validity check to subclasses. Every setter returns the node
 * itself so that calls can be chained.
 */
package synetia.ui.pref.api;

/**
 * This class provides a default implementation of the future preference node.
 */
public abstract class AbstractPreferenceNode implements IPreferenceNode {
	private String id;
	private String parentId;
	private String name;
	private String description;
	/**
	 * Starts at Integer.MAX_VALUE, so a node whose order is never set holds the largest possible
	 * int.
	 */
	private int order = Integer.MAX_VALUE;

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public IPreferenceNode setId(final String id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public IPreferenceNode setName(final String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getParentId() {
		return this.parentId;
	}

	@Override
	public IPreferenceNode setParentId(final String parentId) {
		this.parentId = parentId;
		return this;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public IPreferenceNode setDescription(final String description) {
		this.description = description;
		return this;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public IPreferenceNode setOrder(int order) {
		this.order = order;
		return this;
	}
}
