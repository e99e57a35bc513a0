/*
 * Lists the editor tab kinds that keep their own recent-files list; each one carries the store key
 * of that list.
 */
package t3.eldanex.gui.store;

/**
 * Kinds of editor tab that keep their own list of recently used files; the key names that list in the store.
 */
public enum CopyMode
{
	/**
	 * The SQL tab's recent files are stored under "sqlTab.recentFiles".
	 */
	SQLTAB("sqlTab.recentFiles");

	private final String storeKey;

	CopyMode(String storeKey)
	{
		this.storeKey = storeKey;
	}

	public String getStoreKey()
	{
		return storeKey;
	}
}
