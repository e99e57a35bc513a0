package t3.utils.docsource;

import app.utils.document.DocumentField;

class CsvQueueSink implements t3.utils.export.reader.DocumentSink
{
	
	final CsvCursor owner;
	
	CsvQueueSink(CsvCursor owner) { this.owner = owner; }
	
	/**
	 * Runs on the reader thread; blocking here paces the CSV reading to the consumer.
	 */
	@Override
	public void write(DocumentField doc)
	throws InterruptedException
	{
		// this operation will block if the queue is full
		owner.queue.put(QueueItem.of(doc));
	}
}
