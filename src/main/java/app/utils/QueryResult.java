/*
 * A snapshot of what a query delivered to a documents view, fixed at construction except for
 * whether the cursor is still open. The query is taken from the request, and belongsTo lets a view
 * discard results of requests it has replaced. Counts and emptiness are derived from the document
 * container, and close marks the result finished while keeping its documents.
 */
package app.utils;

import java.time.Duration;

import app.utils.docsview.QueryRequest;
import app.utils.document.DocumentContainer;
import t3.utils.query.model.Query;

/**
 * The documents a query delivered to a documents view: the buffered documents starting at the
 * buffer offset, the offset of the page to show, how long the query took and whether the query
 * has more documents than were buffered.
 */
public class QueryResult
{
	private final QueryRequest request;
	private final Query query;
	private final DocumentContainer documents;
	private final int bufferOffset;
	private final int offset;
	private final Duration duration;
	/**
	 * volatile, so a close() on one thread is seen by threads reading isCursorOpen or
	 * isFullyLoaded.
	 */
	private volatile boolean cursorOpen;

	/**
	 * @param request      the request that produced the result
	 * @param documents    the buffered documents
	 * @param bufferOffset the result offset of the first buffered document
	 * @param offset       the result offset of the page to show
	 * @param duration     how long the query took, or null
	 * @param more         whether the query has more documents after the buffered ones
	 */
	public QueryResult(QueryRequest request, DocumentContainer documents, int bufferOffset, int offset,
			Duration duration, boolean more)
	{
		this.request = request;
		// A null request gives a null query instead of failing.
		this.query = request == null ? null : request.getQuery();
		this.documents = documents;
		this.bufferOffset = bufferOffset;
		this.offset = offset;
		this.duration = duration;
		this.cursorOpen = more;
	}

	/** True when this result was produced for the given request (compared by identity). */
	public boolean belongsTo(QueryRequest other)
	{
		// Compares by identity, not equals: a new request with the same query does not match an
		// older result, and a result with a null request matches nothing.
		return request != null && request == other;
	}

	public QueryRequest getRequest()
	{
		return request;
	}

	public Query getQuery()
	{
		return query;
	}

	public DocumentContainer getDocuments()
	{
		return documents;
	}

	public int getBufferOffset()
	{
		return bufferOffset;
	}

	public int getOffset()
	{
		return offset;
	}

	public Duration getDuration()
	{
		return duration;
	}

	public boolean isCursorOpen()
	{
		return cursorOpen;
	}

	/** True once the query has nothing more to deliver. */
	public boolean isFullyLoaded()
	{
		return !cursorOpen;
	}

	public int getBufferedCount()
	{
		// A null container counts as zero documents, so isEmpty is true for it.
		return documents == null ? 0 : documents.size();
	}

	public boolean isEmpty()
	{
		return getBufferedCount() == 0;
	}

	/** Ends the result: no more documents are fetched; the buffered documents stay available. */
	public void close()
	{
		// Only ever goes from open to closed; no shown method reopens it.
		cursorOpen = false;
	}

	@Override
	public String toString()
	{
		// Example: 20 documents buffered from 40 with the page at 50 print as QueryResult[20
		// documents from 40, page at 50].
		return "QueryResult[" + getBufferedCount() + " documents from " + bufferOffset + ", page at " + offset + "]";
	}
}
