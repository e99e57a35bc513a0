package app.utils;

import java.util.Map;

import t3.utils.persistence.ComponentParams;
import t3.utils.persistence.Persistable;
import t3.utils.persistence.TabDescriptorBase;

/**
 * Persisted state of a sort container, stored as type "SortContainer" with version 1. It recreates
 * a SortContainer.
 */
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
