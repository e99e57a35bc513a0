/*
 * Holds one query result for a documents view: a container of converted documents plus paging
 * settings that the producer sets and the view reads back. The request field lets a view tell
 * whether the result answers the query it is still waiting for. A result starts out locally paged
 * and becomes server paged only through setServerPaged, which also records the known total;
 * getTotalCount hides that total while the result is locally paged.
 */
package app.utils;

import java.util.List;

import org.bson.Document;

import app.utils.docsview.QueryRequest;
import app.utils.document.DocumentContainer;
import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;

/**
 * A query's result as a documents view receives it: the documents read (and where they start in the whole
 * result), the query and the request that produced them, and how the view pages through it (server paged:
 * each page is read from the server; locally paged: every document is here).
 */
public class QueryHandle {

    /**
     * Created once and never replaced; clear empties this same container, so a reference obtained
     * from getResult also sees the documents dropped.
     */
    private final DocumentContainer documents = DocumentContainer.empty();
    private final Object query;
    private QueryRequest request;
    private Object sortSpec;
    private int skip;
    private int limit;
    private int offset;
    private int resultOffset;
    /**
     * -1 means unknown; the value is only reported while the result is server paged.
     */
    private int totalCount = -1;
    /**
     * False by default; no shown method sets it back once setServerPaged has been called.
     */
    private boolean serverPaged;

    /** An empty result, e.g. to clear a view. */
    public QueryHandle() {
        // Delegates with a null query, so getQuerySpec returns null for an empty result.
        this(null);
    }

    /**
     * @param query what produced the result: a query model or an executor that can read more pages
     */
    public QueryHandle(Object query) {
        this.query = query;
    }

    /** All the documents the query found, paged locally. */
    public QueryHandle(Object query, List<Document> documents) {
        this(query);
        // Each BSON document is converted by CommandBuilder.fromDocument and appended in list
        // order.
        documents.forEach(document -> addDocument(CommandBuilder.fromDocument(document)));
    }

    public void addDocument(DocumentField document) {
        documents.addField(document);
    }

    /** The documents read, in result order. */
    public DocumentContainer getResult() {
        return documents;
    }

    /** What produced the result (and can read further pages of a server-paged result). */
    public Object getQuerySpec() {
        return query;
    }

    public QueryRequest getRequest() {
        return request;
    }

    /** The request the result answers; views drop results of requests they no longer wait for. */
    public void setRequest(QueryRequest request) {
        this.request = request;
    }

    public Object getSortSpec() {
        return sortSpec;
    }

    public void setSortSpec(Object sortSpec) {
        this.sortSpec = sortSpec;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** The result offset of the page to show. */
    public int getOffset() {
        return offset;
    }

    /**
     * The page shown starts at index offset minus resultOffset in getResult(): with resultOffset
     * 100 and offset 150 it starts at index 50.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** The result offset of the first document read. */
    public int getResultOffset() {
        return resultOffset;
    }

    public void setResultOffset(int resultOffset) {
        this.resultOffset = resultOffset;
    }

    /**
     * Marks the result as read page by page from the server.
     *
     * @param totalCount how many documents the whole result has as far as known, -1 when unknown
     */
    public void setServerPaged(int totalCount) {
        // Sets both fields together; a caller that doesn't know the size passes -1.
        this.serverPaged = true;
        this.totalCount = totalCount;
    }

    public boolean isServerPaged() {
        return serverPaged;
    }

    /** Every document of the result is here; the view pages through them itself. */
    public boolean isLocallyPaged() {
        return !serverPaged;
    }

    /** The size of a server-paged result as far as known; -1 otherwise. */
    public int getTotalCount() {
        // A locally paged result always reports -1, since all of its documents are held and their
        // number is the size.
        return serverPaged ? totalCount : -1;
    }

    /** Drops the documents, e.g. before a view is filled again. */
    public void clear() {
        // Clears the field list in place instead of replacing the container, so the paging
        // settings, query and request stay as they were.
        documents.getFields().clear();
    }
}
