package t3.utils.docsource;

import app.utils.document.DocumentField;

/**
 * Entry passed from the CSV reader thread to the cursor; endOfData marks the end of input.
 */
class QueueItem
{
	final boolean endOfData;
	final DocumentField document;

	private QueueItem(boolean endOfData, DocumentField document)
	{
		this.endOfData = endOfData;
		this.document = document;
	}

	public static QueueItem of(final DocumentField document)
	{
		return new QueueItem(false, document);
	}

	/**
	 * The end marker carries a null document; check endOfData before using document.
	 */
	public static QueueItem endMarker()
	{
		return new QueueItem(true, null);
	}
}
