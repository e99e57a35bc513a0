package t3.utils.docsource;

import java.util.Iterator;
import java.util.List;

/**
 * DataSource class which holds documents in a List object.
 */
public final class ListSource implements DataSource
{
	
	/**
	 * The list of documents this ListSource is linked to.
	 */
	private final List items;
	private String displayName = "Selected documents";
	
	/**
	 * The list is kept by reference, so count() and any cursor created later see changes made to
	 * it afterwards.
	 */
	public ListSource(List items) { this.items = items; }
	public ListSource(List items, String name)
	{
		this.items = items;
		this.displayName = name;
	}
	
	/**
	 * Gets a cursor wrapped around an internal list iterator.
	 */
	@Override
	public DocumentCursor cursor()
	{
		// Each cursor gets its own iterator, so several cursors each read the whole list
		// independently.
		final Iterator iterator = items.iterator();
		return new ListCursor(this, iterator);
	}


	/**
	 * Gets the size of the internal list, which can be determined instantly.
	 */
	@Override
	public long count() { return items.size(); }

	/**
	 * Does nothing.
	 */
	@Override
	public void close() { }

	/**
	 * returns the display name, "Selected documents" by default
	 */
	@Override
	public String getDisplayString() { return this.displayName; }
}
