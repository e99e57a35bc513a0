package t3.utils.swt.tabs;

import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection;

/**
 * A document tab bound to a database (and optionally a collection) of its connection; the main window and the MCP
 * tab list read where it points from here.
 */
public class DocumentTab2 extends DocumentTab
{
	public DocumentTab2(Composite parent, int style, Connection connection)
	{
		super(parent, style, connection);
	}

	/**
	 * The database the tab works on; null for tabs not bound to one. Subclasses override this or getDatabase.
	 */
	public String getDatabaseName()
	{
		return null;
	}

	/**
	 * The collection the tab works on; null for tabs bound to a whole database.
	 */
	public String getCollectionName()
	{
		return null;
	}

	public String getDatabase()
	{
		return getDatabaseName();
	}

	public String getCollection()
	{
		return getCollectionName();
	}

	/**
	 * What the tab works on, as "database" or "database.collection"; null when not bound to a database.
	 */
	public String getExtraContent()
	{
		String database = getDatabase();
		if (database == null)
			return null;
		String collection = getCollection();
		return collection == null || collection.isEmpty() ? database : database + "." + collection;
	}

	public String getExtraDetails()
	{
		return isReadOnly() ? "read-only" : null;
	}
}
