package t3.utils.export.source;

import java.util.Objects;
import java.util.UUID;

/**
 * One collection picked as a source (or target) of a task: the id of its connection, its database and its name.
 * Any part may be null while the user hasn't chosen it yet.
 */
public class TaskPanelBase implements ExportFeatureGroup
{
	private final UUID connectionId;
	private final String database;
	private final String collection;

	public TaskPanelBase(UUID connectionId, String database, String collection)
	{
		this.connectionId = connectionId;
		this.database = database;
		this.collection = collection;
	}

	public UUID getConnectionId()
	{
		return connectionId;
	}

	public String getDatabase()
	{
		return database;
	}

	/**
	 * Where the collection is read from: its database (the AI helper calls it the source).
	 */
	public String getSource()
	{
		return database;
	}

	public String getCollection()
	{
		return collection;
	}

	/**
	 * "database.collection", or whichever part is known.
	 */
	public String getLabel()
	{
		if (database == null)
			return collection == null ? "" : collection;
		return collection == null ? database : database + "." + collection;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof TaskPanelBase other))
			return false;
		return Objects.equals(connectionId, other.connectionId) && Objects.equals(database, other.database)
			&& Objects.equals(collection, other.collection);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(connectionId, database, collection);
	}

	@Override
	public String toString()
	{
		return getLabel();
	}
}
