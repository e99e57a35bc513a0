/*
 * An immutable SourceItem for exporting every document of a database. It carries the query type
 * and options as opaque objects that it only hands back. It always reports a single table.
 */
package t3.utils.export.core;

/**
 * What an export started from a cursor view works on: the database and the kind and options of the query whose
 * documents are exported.
 */
public class TaskPanelBase implements t3.utils.export.source.SourceItem
{
	private final String database;
	/**
	 * Typed as Object here and never inspected; getQueryType and getQueryOptions return them
	 * unchanged.
	 */
	private final Object queryType;
	private final Object queryOptions;

	public TaskPanelBase(String database, Object queryType, Object queryOptions)
	{
		this.database = database;
		this.queryType = queryType;
		this.queryOptions = queryOptions;
	}

	public String getDatabase()
	{
		return database;
	}

	public Object getQueryType()
	{
		return queryType;
	}

	public Object getQueryOptions()
	{
		return queryOptions;
	}

	/**
	 * "All documents of database".
	 */
	@Override
	public String getLabel()
	{
		// For example, "All documents of shop", or "All documents" when the database is null.
		return "All documents" + (database == null ? "" : " of " + database);
	}

	@Override
	public boolean isSingleTable()
	{
		return true;
	}
}
