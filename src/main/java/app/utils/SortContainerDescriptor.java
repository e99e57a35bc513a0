/*
 * Persisted descriptor of a sort container, identified by type "SortContainer" at version 1.
 * Restoring goes through createComponent, which calls create to build a SortContainer from this
 * descriptor and the given component parameters.
 */
package app.utils;

import t3.eldanex.mongodb.querybuilder.SortContainer;
import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class SortContainerDescriptor extends TabDescriptorBase
{
	public SortContainerDescriptor()
	{
	}

	public SortContainerDescriptor(Map properties)
	{
		super(properties);
	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	@Override
	public String getType()
	{
		return "SortContainer";
	}

	public SortContainer create(ComponentParams params)
	{
		return new SortContainer(this, params);
	}

	@Override
	public Persistable createComponent(ComponentParams params)
	{
		return create(params);
	}
}
