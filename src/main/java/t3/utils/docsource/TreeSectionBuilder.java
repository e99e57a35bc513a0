/*
 * Adapts a ResultIterator as a DataSource: each cursor() wraps this source in a new ReaderCursor,
 * count passes through the iterator's getSentinel, and close closes the iterator.
 */
package t3.utils.docsource;

import app.veltavio.ResultIterator;

/**
 * A data source reading the rows of a SQL query result as documents, through a
 * {@link ResultIterator}; its cursors share the iterator's position.
 */
public class TreeSectionBuilder implements DataSource
{
	final ResultIterator documentIterator;
	private final String displayName;

	public TreeSectionBuilder(ResultIterator documentIterator, String displayName)
	{
		this.documentIterator = documentIterator;
		this.displayName = displayName;
	}

	@Override
	public DocumentCursor cursor() { return new ReaderCursor(this); }

	/**
	 * The row count of a query result is not known in advance: the iterator's sentinel (-2).
	 */
	@Override
	public long count() { return documentIterator.getSentinel(); }

	@Override
	public void close() { documentIterator.close(); }

	@Override
	public String getDisplayString() { return displayName; }
}
