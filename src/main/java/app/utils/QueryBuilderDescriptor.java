package app.utils;

import java.util.Map;

import t3.eldanex.mongodb.query.builder.VisualQueryBuilder;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Persisted state of a query builder tab. Type "QueryBuilder" with version 1 identifies it, and
 * createComponent rebuilds a VisualQueryBuilder from it.
 */
public class QueryBuilderDescriptor extends TabDescriptorBase
{
	public QueryBuilderDescriptor()
	{
	}

	public QueryBuilderDescriptor(Map properties)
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
		return "QueryBuilder";
	}

	public VisualQueryBuilder create(ComponentParams params)
	{
		return new VisualQueryBuilder(this, params);
	}

	@Override
	public Persistable createComponent(ComponentParams params)
	{
		return create(params);
	}
}
