/*
 * Delegates iteration to the documentIterator of its TreeSectionBuilder owner and counts documents
 * returned by next.
 */
package t3.utils.docsource;

import java.util.concurrent.atomic.AtomicLong;

import app.utils.document.DocumentField;

/**
 * A simple implementation of DocumentCursor which reads from its owner's document iterator.
 */
class ReaderCursor implements DocumentCursor
{
	private final AtomicLong readCount;
	final TreeSectionBuilder owner;

	ReaderCursor(TreeSectionBuilder owner)
	{
		this.owner = owner;
		this.readCount = new AtomicLong(0);
	}

	@Override
	public boolean hasNext() { return owner.documentIterator.hasNext(); }

	@Override
	public DocumentField next()
	{
		// The iterator belongs to the owner, so cursors sharing one owner advance the same
		// position.
		DocumentField doc = owner.documentIterator.nextDocument();
		this.readCount.incrementAndGet();
		return doc;
	}

	@Override
	public long getReadCount() { return this.readCount.get(); }
}
