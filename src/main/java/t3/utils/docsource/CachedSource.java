package t3.utils.docsource;

import com.mongodb.client.MongoCursor;

import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.mongo.data.DataException;

/**
 * Implementation of a DataSource that first returns the documents of an existing list
 * and then continues with a cursor. If the cursor is set to null, then it is ignored.
 */
public class CachedSource implements DataSource
{

	final List documents;
	/**
	 * Shared by every cursor this source creates; closing the source closes it for all of them.
	 */
	final MongoCursor cursor;

	public CachedSource(List documents, MongoCursor cursor)
	{
		this.documents = documents;
		this.cursor = cursor;
	}

	@Override
	public DocumentCursor cursor() { return new CachedCursor(this); }


	/**
	 * returns -2 because the count is not known.
	 */
	@Override
	public long count() { return -2; }

	@Override
	public void close() throws DataException
	{
		// Without a cursor there is nothing to close; the list is left untouched.
		if(cursor == null) return;

		try
		{
			Logger.debug("Closing export cursor");
			cursor.close();
		}
		catch(Exception ex)
		{
			// Any close failure is rethrown as DataException, so callers handle a single exception
			// type.
			throw new DataException("Couldn't properly close export cursor", ex);
		}
	}


	@Override
	public String getDisplayString() { return "Cached documents and cursor"; }
}
