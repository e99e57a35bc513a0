package t3.utils.docsource;

import java.io.IOException;

import t3.utils.export.ImportSource;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.reader.CsvDocumentReader;

/**
 * A DataSource class which loads documents from a CSV file.
 */
public class CsvSource implements DataSource
{
	final CsvDocumentReader reader;
	/**
	 * Set by a cursor when it starts its thread; a later cursor overwrites it, so close()
	 * interrupts only the latest thread.
	 */
	Thread readerThread = null;
	/**
	 * Shared with CsvCursor, which decrements it per document; a negative value never reaches 0
	 * and means unlimited.
	 */
	int limit = -1;
	
	public CsvSource(ImportSource input, CsvOptions cfg)
	throws IOException
	{
		this.reader = new CsvDocumentReader(input, cfg);
	}
	
	/**
	 * @param maxLimit limit on maximum number of documents to export
	 * @throws IOException
	 */
	public CsvSource(ImportSource input, CsvOptions cfg, int maxLimit)
	throws IOException
	{
		this(input, cfg);
		this.limit = maxLimit;
	}

	/**
	 * Counts the records of the reader; a limit set on this source is not applied.
	 */
	@Override
	public long count()
	{
		return reader.countRecords();
	}
	
	/**
	 * Stops the reader thread if it is running and closes the file reader source.
	 */
	@Override
	public void close()
	{
		if(readerThread != null && readerThread.isAlive())
		{
			// Wakes a reader thread blocked in queue.put after the consumer has stopped taking
			// items, for example once the limit is reached.
			readerThread.interrupt();
		}
		
		reader.close();
	}

	/**
	 * returns "CSV"
	 */
	@Override
	public String getDisplayString()
	{
		return "CSV";
	}

	/**
	 * Creates a new CsvCursor; its reader thread starts on the first call to
	 * hasNext() or next().
	 */
	@Override
	public DocumentCursor cursor()
	{
		return new CsvCursor(this);
	}
}
