/*
 * Describes one side of a data comparison and converts it to and from a plain map for storage.
 * Both constructors and setQuery turn a null or blank filter or projection into "{}", so these two
 * fields are never null or blank. Several getters return the same field under different names for
 * different callers, and getDisplayText looks the connection id up in ConnectionManager. The rows
 * list is left out of toMap, fromMap and copy.
 */
package app.evnorio;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;

/**
 * One side of a data comparison: the connection (by id), database and collection compared, with the filter query and
 * projection that select its documents.
 */
public class DiffRecord
{
	private final UUID connectionId;
	private final String database;
	private final String collection;
	private String filterQuery;
	private String projection;
	/** Documents read for this side (e.g. the ones a history restore would write); not saved. */
	private final java.util.List<org.bson.Document> rows = new java.util.ArrayList<>();

	public DiffRecord(UUID connectionId, String database, String collection, String filterQuery, String projection)
	{
		this.connectionId = connectionId;
		this.database = database;
		this.collection = collection;
		this.filterQuery = filterQuery == null || filterQuery.isBlank() ? "{}" : filterQuery;
		this.projection = projection == null || projection.isBlank() ? "{}" : projection;
	}

	public DiffRecord(Connection connection, String database, String collection, String filterQuery, String projection)
	{
		// A null connection gives a null id, which getDisplayText later shows as an empty string.
		this(connection == null ? null : connection.getId(), database, collection, filterQuery, projection);
	}

	public java.util.List<org.bson.Document> getRows()
	{
		return rows;
	}

	public UUID getConnectionId()
	{
		return connectionId;
	}

	public String getDatabase()
	{
		return database;
	}

	public String getDatabaseName()
	{
		return database;
	}

	public String getCollection()
	{
		return collection;
	}

	public String getCollectionName()
	{
		return collection;
	}

	/** The database name, as the styled labels show it. */
	public String getName()
	{
		return database;
	}

	/** The collection name below the database. */
	public String getPath()
	{
		return collection;
	}

	/** The filter query text ("{}" selects every document). */
	public String getFilterQuery()
	{
		return filterQuery;
	}

	/** The query as shown in the results header. */
	public String getContent()
	{
		return filterQuery;
	}

	public String getProjection()
	{
		return projection;
	}

	/** Changes the query that selects the compared documents; blank selects all. */
	public void setQuery(String filterQuery, String projection)
	{
		this.filterQuery = filterQuery == null || filterQuery.isBlank() ? "{}" : filterQuery;
		this.projection = projection == null || projection.isBlank() ? "{}" : projection;
	}

	/** The saved connection's display name, or its id when it is no longer saved. */
	public String getDisplayText()
	{
		// The id is looked up among saved connections on every call, so the current name is shown;
		// a connection no longer saved falls back to its UUID text.
		ConnectionConfig config = connectionId == null ? null : ConnectionManager.getInstance().getConnection(connectionId);
		if (config != null)
			return config.getName();
		return connectionId == null ? "" : connectionId.toString();
	}

	public DiffRecord copy()
	{
		// The copy goes through the normalising constructor and starts with an empty rows list.
		return new DiffRecord(connectionId, database, collection, filterQuery, projection);
	}

	public Map toMap()
	{
		Map map = new HashMap();
		// The UUID is stored as its string form, or null when there is none, so fromMap can parse
		// it back.
		map.put("connectionId", connectionId == null ? null : connectionId.toString());
		map.put("database", database);
		map.put("collection", collection);
		map.put("filterQuery", filterQuery);
		map.put("projection", projection);
		return map;
	}

	public static DiffRecord fromMap(Map map)
	{
		// Missing database or collection keys read as null, and missing filter or projection keys
		// become "{}" through the constructor; a connectionId that is not UUID text makes
		// UUID.fromString throw IllegalArgumentException.
		Object id = map.get("connectionId");
		return new DiffRecord(id == null ? null : UUID.fromString(id.toString()), (String) map.get("database"),
			(String) map.get("collection"), (String) map.get("filterQuery"), (String) map.get("projection"));
	}

	@Override
	public String toString()
	{
		// For example, database shop and collection orders give "shop.orders".
		return database + "." + collection;
	}
}
