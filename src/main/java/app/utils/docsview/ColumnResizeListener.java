/*
 * Receives everything a documents view is told about the queries, loads and edits it started.
 * Implementors must supply the abstract callbacks. The default methods forward to them: aborts end
 * like finished queries, query and result failures become onQueryFailed with the exception's
 * message, task failures become onRowError, and loaded documents become onDocumentUpdated.
 * notifyChange passes on to onFieldChanged, and endUpdate passes on to refresh. A view overrides a
 * default only where it shows more, for example running result counts or its own row selection
 * handling.
 */
package app.utils.docsview;

import app.utils.QueryHandle;
import app.utils.QueryResult;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;

/**
 * What a documents view hears from the queries, loads and edits it starts: results, failures and document or
 * field changes. Background callers hop to the UI thread through asyncExecOnUiThread before calling the rest.
 */
public interface ColumnResizeListener
{
	void asyncExecOnUiThread(Runnable runnable);

	boolean isDisposed();

	QueryRequest getCurrentQuery();

	void setCurrentQuery(QueryRequest query);

	/**
	 * True when a result belongs to the query the view is waiting for; results of older queries are dropped.
	 */
	boolean isCurrentQuery(QueryRequest query);

	void showResult(QueryHandle handle, boolean append);

	void onQueryFinished();

	void onQueryFailed(String error, Throwable cause);

	void refresh();

	void onDocumentUpdated(DocumentField document);

	void onDocumentReplaced(DocumentField document, DocumentField nestedDocument);

	void onRowError(String rowKey, String error, Throwable cause);

	void onFieldChanged(FieldNode node, ChangeKind changeKind);

	void onFieldAdded(FieldNode node);

	void onFieldRemoved(FieldNode field);

	void onFieldValueError(FieldNode field, Object newValue, Throwable error);

	void onFieldNameError(FieldNode field, String error, Throwable cause);

	void onFieldWarning(String field, String reason);

	void onSizeComputed(long uncompressedSize, long compressedSize);

	/**
	 * A query stopped by the user ends like a finished one, with whatever was shown so far.
	 */
	default void onQueryAborted(QueryHandle handle)
	{
		onQueryFinished();
	}

	default void onQueryError(QueryHandle handle, Throwable error)
	{
		// A null error still reaches onQueryFailed, with a null message and a null cause, so
		// implementors must accept both.
		onQueryFailed(error == null ? null : error.getMessage(), error);
	}

	/**
	 * Hides a busy indicator; views without one have nothing to hide.
	 */
	default void stopProgress()
	{
	}

	/**
	 * Shows a document freshly read back from the server in place of the one shown.
	 */
	default void resetDocument(DocumentField document)
	{
		onDocumentUpdated(document);
	}

	/**
	 * A value a background task loaded for the row with the given key; a loaded document replaces the shown one.
	 */
	default void setValue(String rowKey, Object value)
	{
		// Any value that is not a document, such as a count or a string, is dropped silently by
		// this default.
		if (value instanceof DocumentField document)
			onDocumentUpdated(document);
	}

	default void onTaskFailed(String rowKey, Throwable error)
	{
		onRowError(rowKey, error == null ? null : error.getMessage(), error);
	}

	default void notifyChange(FieldNode node, ChangeKind changeKind)
	{
		onFieldChanged(node, changeKind);
	}

	/**
	 * Ends a batch of document additions by redrawing the view once.
	 */
	default void endUpdate()
	{
		refresh();
	}

	/**
	 * A running result got more data (count or documents); views that show it override this.
	 */
	default void onResultUpdated(QueryResult result)
	{
	}

	default void onResultFailed(QueryResult result, Throwable e)
	{
		onQueryFailed(e == null ? null : e.getMessage(), e);
	}

	/**
	 * Returns true when the view handled the selection of a result row itself.
	 */
	default boolean onRowSelected(DocumentField selectedDocument)
	{
		// False tells the caller to go on with its usual selection handling.
		return false;
	}
}
