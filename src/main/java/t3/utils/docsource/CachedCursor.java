/*
 * Reads documents first from the owning CachedSource's list, then from its MongoDB cursor,
 * converting cursor documents to DocumentField through CommandBuilder. hasNext and next both check
 * the list iterator before falling back to the cursor, and each returned document is counted.
 */
package t3.utils.docsource;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.Document;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;

/**
 * Implementation of DocumentCursor which performs reads on a temporary list filled with
 * cached documents before hitting the cursor.
 */
class CachedCursor implements DocumentCursor
{
	private final AtomicLong readCount;
	private final Iterator cachedIterator;
	final CachedSource owner;

	CachedCursor(CachedSource owner)
	{
		this.owner = owner;
		readCount = new AtomicLong(0);
		cachedIterator = owner.documents.iterator();
	}

	@Override
	public boolean hasNext()
	{
		// When the cursor is null, iteration ends as soon as the list is exhausted.
		return cachedIterator.hasNext() || (owner.cursor != null && owner.cursor.hasNext());
	}

	@Override
	public DocumentField next()
	{
		final DocumentField res;

		if(cachedIterator.hasNext()) res = (DocumentField) cachedIterator.next();
		else
			res = CommandBuilder.fromDocument((Document) owner.cursor.next());

		this.readCount.incrementAndGet();
		return res;
	}

	@Override
	public long getReadCount() { return this.readCount.get(); }
}
