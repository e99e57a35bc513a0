package app.utils;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Persisted state of a field rule, stored as type "FieldRule" with version 1. It recreates a
 * FieldRuleComponent.
 */
public class FieldRuleDescriptor extends TabDescriptorBase
{
	public FieldRuleDescriptor()
	{
	}

	public FieldRuleDescriptor(Map properties)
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
		return "FieldRule";
	}

	public FieldRuleComponent create(ComponentParams params)
	{
		return new FieldRuleComponent(this, params);
	}

	final SearchOperator getSearchOperator()
	{
		// The stored name is looked up by SearchOperator.getByName. A missing key passes null to
		// it.
		return SearchOperator.getByName((String)get("searchOperator"));
	}

	@Override
	public Persistable createComponent(ComponentParams params)
	{
		return create(params);
	}
}
