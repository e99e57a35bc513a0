package t3.utils.docsource;

import app.utils.document.DocumentField;

/**
 * Interface which is implemented based on a DataSource to provide enumeration functions
 * that are not dependent on (or possibly not part of) any particular context.
 */
public interface DocumentCursor
{
	/**
	 * Returns true if there are more elements to traverse in the cursor.
	 * @return true if there are more elements to traverse.
	 */
	public boolean hasNext();

	/**
	 * Returns the next DocumentField in the cursor.
	 * @return the next DocumentField.
	 */
	public DocumentField next();

	/**
	 * Returns the number of documents read thus far.
	 */
	public long getReadCount();
}
