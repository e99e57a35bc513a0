/*
 * A value object for a connection, database and collection triple that compares by all three parts
 * and can load sample documents. load reads documents through the given connection as the page
 * options say. It converts each one with CommandBuilder.fromDocument and wraps the results in a
 * ListSource labelled with getLabel.
 */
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
		// For example, ("db", "users") gives "db.users", (null, "users") gives "users", ("db",
		// null) gives "db", and two nulls give an empty string.
		if (database == null)
			return collection == null ? "" : collection;
		return collection == null ? database : database + "." + collection;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// The pattern match rejects null and other types; subclasses match too and are compared by
		// the three parts only.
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

	/**
	 * The collection's documents as a source, read per the page options: the first, last or a random sample of
	 * {@code getCount()} documents (100 when unset; a random sample when no method is set), all documents for a full
	 * scan, none for "do not scan".
	 */
	public t3.utils.docsource.DataSource load(app.utils.connman.Connection connection,
		t3.eldanex.gui.schema.PageOptions options)
	{
		// A missing or non-positive count falls back to 100; for example, a count of 0 gives 100
		// and a count of 25 stays 25.
		int count = options != null && options.getCount() > 0 ? options.getCount() : 100;
		// The method is matched by enum constant name; RANDOM, and any name not listed below,
		// takes the $sample branch.
		String method = options == null || options.getScanMethod() == null ? "RANDOM" : options.getScanMethod().name();
		// Both the database and the collection must be chosen before load is called.
		com.mongodb.client.MongoCollection<org.bson.Document> coll = connection.getDatabase(database).getCollection(collection);
		java.util.List<org.bson.Document> documents = switch (method)
		{
			// Gives an empty source, not null.
			case "DO_NOT_SCAN" -> java.util.List.of();
			case "FULL" -> coll.find().into(new java.util.ArrayList<>());
			case "FIRST", "QUICK" -> coll.find().limit(count).into(new java.util.ArrayList<>());
			// Sorting on $natural descending reads the collection backwards, so the last count
			// documents come back in reverse order.
			case "LAST" -> coll.find().sort(new org.bson.Document("$natural", -1)).limit(count).into(new java.util.ArrayList<>());
			// $sample picks count random documents; fewer come back when the collection is
			// smaller.
			default -> coll.aggregate(java.util.List.of(new org.bson.Document("$sample", new org.bson.Document("size", count))))
				.into(new java.util.ArrayList<>());
		};
		java.util.List<Object> fields = new java.util.ArrayList<>();
		for (org.bson.Document document : documents)
			fields.add(t3.utils.command.CommandBuilder.fromDocument(document));
		return new t3.utils.docsource.ListSource(fields, getLabel());
	}
}
