/*
 * Walks the owner's MongoColl. hasNext asks the collection and calls owner.finish at the end; next
 * converts each raw Document with CommandBuilder.fromDocument and counts it.
 */
package t3.utils.docsource;

import java.util.concurrent.atomic.AtomicLong;

import org.bson.Document;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;

/**
 * Cursor over the documents of a {@link MongoSource}'s collection. When the collection has no more
 * documents the source is finished.
 */
class ContextItem implements DocumentCursor
{
	/**
	 * Atomic, so getReadCount can be called from another thread while reading goes on.
	 */
	private final AtomicLong readCount = new AtomicLong(0);
	final MongoSource owner;

	ContextItem(MongoSource owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean hasNext()
	{
		final boolean more = owner.collection.hasNext();
		if (!more)
			owner.finish();
		return more;
	}

	@Override
	public DocumentField next()
	{
		final DocumentField doc = CommandBuilder.fromDocument((Document) owner.collection.next());
		readCount.incrementAndGet();
		return doc;
	}

	@Override
	public long getReadCount() { return readCount.get(); }
}
