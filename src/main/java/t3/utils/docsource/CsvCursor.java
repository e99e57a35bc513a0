package t3.utils.docsource;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import app.utils.NamedThread;
import app.utils.document.DocumentField;
import t3.utils.mongo.data.DataException;

/**
 * A data cursor that loads documents from a CSV file one at a time. The CSV reader
 * pushes documents into a sink, so it runs on its own thread and hands the documents
 * to this cursor through a BlockingQueue.
 */
class CsvCursor implements DocumentCursor
{
	final BlockingQueue queue;
	
	private QueueItem current;
	private boolean started;
	private volatile Exception error;
	private AtomicLong readCount;
	private final t3.utils.export.reader.DocumentSink writerSink;
	final CsvSource owner;
	
	CsvCursor(CsvSource owner)
	{
		this.owner = owner;
		// Capacity 10 bounds how far the reader thread can run ahead; the sink's put blocks once
		// it is full.
		this.queue = new ArrayBlockingQueue(10);
		
		current = null;
		started = false;
		error = null;
		readCount = new AtomicLong(0);
		writerSink = new CsvQueueSink(this);
	}
	
	/**
	 * lazy startup for the reader thread - modifies the CsvSource directly
	 */
	private void startReader()
	{
		started = true;
		owner.readerThread = new NamedThread(() -> {
			
			try
			{
				owner.reader.init();
				owner.reader.processAllRecords(writerSink);
			}
			catch(Exception e) { error = e; }
			
			// The marker is queued even after a failure so that take() in hasNext() returns. The
			// error is written before it, so it is seen afterwards.
			try { queue.put(QueueItem.endMarker()); }
			catch(InterruptedException e) { error = e; }
			
		}, CsvSource.class.getSimpleName() + " - call DocumentReaderFromCsv.processAllRecords");
		
		owner.readerThread.start();
	}
	
	@Override
	public boolean hasNext()
	{
		if(!started) startReader();
		// A taken item stays in current until next() consumes it, so repeated hasNext() calls
		// never skip documents.
		if(current == null)
		{
			// take the next item only if none is pending
			try { current = (QueueItem) queue.take(); }
			catch(InterruptedException e) { error = e; }
		}
		
		if(error != null) throw new DataException(error);
		// Example: limit 3 reaches 0 after three next() calls and iteration stops; the default -1
		// only decrements away from 0, so there is no limit.
		return (!current.endOfData && owner.limit != 0);
	}

	@Override
	public DocumentField next()
	{
		if(!started) startReader();
		// Relies on a preceding hasNext() returning true, which leaves the item in current.
		final DocumentField res = current.document;
		current = null;

		if(error != null) throw new DataException(error);
		readCount.incrementAndGet();
		--owner.limit;
		return res;
	}

	@Override
	public long getReadCount() { return owner.reader.getRecordsRead(); }
}
