package t3.utils.docsource;

import java.util.concurrent.atomic.AtomicLong;

import org.bson.Document;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;

/**
 * DocumentCursor implementation that essentially proxies between a DocumentField-returning
 * interface and a raw MongoDB objects-returning wrapped MongoDB cursor.
 */
class MongoDocCursor implements DocumentCursor
{
	private final AtomicLong readCount;
	final CursorSource owner;

	MongoDocCursor(CursorSource owner)
	{
		this.owner = owner;
		readCount = new AtomicLong(0);
	}

	@Override
	public boolean hasNext() { return owner.cursor.hasNext(); }

	@Override
	public DocumentField next()
	{
		// The wrapped cursor must yield org.bson.Document; each one is converted as it is read,
		// and only a converted document is counted.
		final DocumentField res = CommandBuilder.fromDocument((Document) owner.cursor.next());
		this.readCount.incrementAndGet();
		return res;
	}

	@Override
	public long getReadCount() { return this.readCount.get(); }
}
