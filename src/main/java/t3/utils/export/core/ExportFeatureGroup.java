package t3.utils.export.core;

import t3.utils.query.template.QueryTemplate;

/**
 * The query an export started from a cursor view exports the documents of.
 */
public class ExportFeatureGroup
{
	private final QueryTemplate query;

	public ExportFeatureGroup(QueryTemplate query)
	{
		this.query = query;
	}

	public QueryTemplate getQuery()
	{
		return query;
	}
}
