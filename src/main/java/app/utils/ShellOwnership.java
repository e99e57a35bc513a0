/*
 * Persisted descriptor identified by type "NoValueInput" at version 1. Restoring goes through
 * createComponent, which delegates to create to build an EditorContext from this descriptor and
 * the component parameters.
 */
package app.utils;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class ShellOwnership extends TabDescriptorBase
{
	public ShellOwnership()
	{
	}

	public ShellOwnership(Map properties)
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
		return "NoValueInput";
	}

	public EditorContext create(ComponentParams params)
	{
		return new EditorContext(this, params);
	}

	@Override
	public Persistable createComponent(ComponentParams params)
	{
		return create(params);
	}
}
