/*
 * Wraps a QueryTemplate as a SourceItem, deriving the label and the filtered flag from the
 * template. It is always treated as a single-table source.
 */
package t3.utils.export.core;

import t3.utils.query.template.QueryTemplate;

/**
 * The query an export started from a cursor view exports the documents of.
 */
public class ExportFeatureGroup implements t3.utils.export.source.SourceItem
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

	/**
	 * The query's kind, e.g. "Query (aggregate)".
	 */
	@Override
	public String getLabel()
	{
		// The query type is put into the label through string concatenation, whatever object it
		// is.
		return "Query (" + query.getQueryType() + ")";
	}

	@Override
	public boolean isFiltered()
	{
		// A template with a null or empty filter counts as unfiltered.
		return query.getFilter() != null && !query.getFilter().isEmpty();
	}

	@Override
	public boolean isSingleTable()
	{
		return true;
	}
}
