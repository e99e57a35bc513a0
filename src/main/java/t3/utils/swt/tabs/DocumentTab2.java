/*
 * Holds where a document tab points: a database name and an optional collection name, both null
 * here and supplied by subclasses. getDatabase and getCollection only delegate to the Name
 * methods, so a subclass may override either pair and getExtraContent still sees its values.
 * updateTitle turns that pair into the tab item's tooltip and then calls refreshActions. runSafely
 * and showConnectionError hand off to shared helpers, with this tab as the owner and its shell as
 * the dialog parent.
 */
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
		// An empty collection counts as none. For example, "shop" with "orders" gives
		// "shop.orders", while "shop" with null or "" gives "shop".
		return collection == null || collection.isEmpty() ? database : database + "." + collection;
	}

	public String getExtraDetails()
	{
		// Only read-only tabs report a detail; writable tabs return null.
		return isReadOnly() ? "read-only" : null;
	}

	/**
	 * Records the tab among the recently opened tabs and labels it; tabs listed there override this.
	 */
	protected void recordOpen()
	{
	}

	/**
	 * Shows what the tab works on as the tab item's tooltip and lets the main window follow a change of it.
	 */
	public void updateTitle()
	{
		ClosableTab item = getTabItem();
		// Returns early for a tab without an item or with a disposed one, because SWT throws when
		// a disposed widget is used.
		if (item == null || item.isDisposed())
			return;
		// The tooltip is null, and so cleared, for a tab not bound to a database.
		item.setToolTipText(getExtraContent());
		refreshActions();
	}

	/**
	 * Runs the task on the UI thread while the tab lives, logging what it throws.
	 */
	protected void runSafely(Runnable task)
	{
		t3.utils.swt.SwtUtils.runSafely(this, task);
	}

	/**
	 * Tells the user that the tab's connection could not be found or opened (e.g. it was deleted since the session
	 * was saved, or its server is down).
	 */
	protected void showConnectionError()
	{
		t3.utils.gui.dialogs.MessageDialogs.showErrorMessage(getShell(), "Connection not found",
			"The connection of '" + getDisplayName() + "' could not be opened. Open the tab again from a connection.");
	}
}
