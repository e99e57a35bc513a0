/*
 * Node of the explain-plan tree. The root holds the database and collection names, a stats
 * document and a stats cache. Nested nodes hold only their parent and delegate every getter up the
 * chain, so each stage reads the root's values however deeply it sits.
 */
package t3.utils.plan;

import org.bson.Document;

import app.utils.connman.CollectionStatsCache;

/**
 * A node of an explain plan that stages hang under: the root carries the explained namespace and the
 * collection statistics the cost estimates use; every nested stage asks its parent for them.
 */
public class ParentStage
{
	/**
	 * Null only for the root; the getters below test it to decide whether to delegate.
	 */
	private final ParentStage parent;

	private final String databaseName;
	private final String collectionName;
	private final Document statsDocument;
	private final CollectionStatsCache statsClient;

	/**
	 * The root of a plan. statsDocument may be null (then stats are fetched through statsClient).
	 */
	public ParentStage(String databaseName, String collectionName, Document statsDocument, CollectionStatsCache statsClient)
	{
		this.parent = null;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.statsDocument = statsDocument;
		this.statsClient = statsClient;
	}

	/**
	 * The nested constructor leaves all own values null, since the getters never read them while a
	 * parent is set.
	 */
	protected ParentStage(ParentStage parent)
	{
		this.parent = parent;
		this.databaseName = null;
		this.collectionName = null;
		this.statsDocument = null;
		this.statsClient = null;
	}

	public ParentStage getParent()
	{
		return parent;
	}

	public String getDatabaseName()
	{
		// Walks up the parents to the root's database name; the collection name, stats document
		// and stats client below work the same way.
		return parent != null ? parent.getDatabaseName() : databaseName;
	}

	public String getCollectionName()
	{
		return parent != null ? parent.getCollectionName() : collectionName;
	}

	/**
	 * "database.collection", the namespace the plan runs on.
	 */
	public String getQualifiedName()
	{
		// Database "shop" and collection "orders" give "shop.orders".
		return getDatabaseName() + "." + getCollectionName();
	}

	public Document getStatsDocument()
	{
		return parent != null ? parent.getStatsDocument() : statsDocument;
	}

	public CollectionStatsCache getStatsClient()
	{
		return parent != null ? parent.getStatsClient() : statsClient;
	}
}
