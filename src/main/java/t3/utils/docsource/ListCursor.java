/*
 * Walks an iterator handed in by ListSource, casting each element to DocumentField and counting
 * reads.
 */
package t3.utils.docsource;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import app.utils.document.DocumentField;

/**
 * A simple implementation of DocumentCursor which reads from a list Iterator
 */
class ListCursor implements DocumentCursor
{
	private final AtomicLong readCount;
	/**
	 * ListSource creates a fresh iterator for each cursor, so each cursor keeps its own position.
	 */
	final Iterator iterator;
	final ListSource owner;

	ListCursor(ListSource owner, Iterator iterator)
	{
		this.owner = owner;
		this.iterator = iterator;

		readCount = new AtomicLong(0);
	}


	@Override
	public boolean hasNext() { return this.iterator.hasNext(); }

	@Override
	public DocumentField next()
	{
		final DocumentField res = (DocumentField) iterator.next();
		// The count rises only after iterator.next() returns, so a failed read is not counted.
		this.readCount.incrementAndGet();
		return res;
	}

	@Override
	public long getReadCount() { return this.readCount.get(); }
}
