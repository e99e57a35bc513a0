package app.utils;

import java.util.Map;

import t3.eldanex.mongodb.querybuilder.FieldRow;
import t3.eldanex.mongodb.querybuilder.Operator;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Persisted state of a field rule, stored as type "FieldRule" with version 1. It recreates a
 * FieldRow.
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

	public FieldRow create(ComponentParams params)
	{
		return new FieldRow(this, params);
	}

	final Operator getSearchOperator()
	{
		// The stored name is looked up by Operator.getByName. A missing key passes null to
		// it.
		return Operator.getByName((String)get("searchOperator"));
	}

	@Override
	public Persistable createComponent(ComponentParams params)
	{
		return create(params);
	}
}
