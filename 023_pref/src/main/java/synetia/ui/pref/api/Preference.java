/*
 * Describes one editable setting as a mutable bean with an id, display name, type, order,
 * description, current value as a String, optional width and a list of validators. Every setter
 * except setWidth returns the instance for chaining.
 */
package synetia.ui.pref.api;

import java.util.LinkedList;
import java.util.List;

public class Preference
{
	private String id;
	private Class<?> type;
	private String name;
	/**
	 * Defaults to 0, unlike a node's order, which starts at Integer.MAX_VALUE.
	 */
	private Integer order = 0;
	private String description;
	private String value;
	private Integer width;

	/**
	 * Starts as an empty mutable list so that addValidator works on a fresh instance.
	 * setValidators replaces the list object itself, so later addValidator calls add to the
	 * caller's list.
	 */
	private List<IValidator> validators = new LinkedList<>();

	public String getId()
	{
		return this.id;
	}

	public Preference setId(final String id)
	{
		this.id = id;
		return this;
	}

	public String getName()
	{
		return this.name;
	}

	public Preference setName(final String name)
	{
		this.name = name;
		return this;
	}

	public Integer getOrder()
	{
		return this.order;
	}

	public Preference setOrder(final Integer order)
	{
		this.order = order;
		return this;
	}

	public String getDescription()
	{
		return this.description;
	}

	public Preference setDescription(final String description)
	{
		this.description = description;
		return this;
	}

	public String getValue()
	{
		return this.value;
	}

	public Preference setValue(final String value)
	{
		this.value = value;
		return this;
	}

	public List<IValidator> getValidators()
	{
		return this.validators;
	}

	public Preference setValidators(final List<IValidator> validators)
	{
		this.validators = validators;
		return this;
	}

	public Preference addValidator(final IValidator validator)
	{
		this.validators.add(validator);
		return this;
	}

	public Class<?> getType()
	{
		return this.type;
	}

	public Preference setType(final Class<?> type)
	{
		this.type = type;
		return this;
	}

	@Override
	public String toString()
	{
		return "Preference [id=" + this.id + ", type=" + this.type + ", name=" + this.name + ", order=" + this.order + ", description=" + this.description
				+ ", value=" + this.value + ", validators=" + this.validators + "]";
	}

	public Integer getWidth()
	{
		return this.width;
	}

	public void setWidth(final Integer width)
	{
		this.width = width;
	}
}
