/*
 * Collects the parts of a find query through chained setters and freezes them into a Query record
 * with build(). The defaults are an empty filter, no sort or projection, Paging(0, 0) meaning no
 * skip or limit, and a 30-second time limit.
 */
package t3.mcp.util;

import java.util.Objects;

import org.bson.Document;

/** Builds the find query an MCP tool runs: filter, optional sort and projection, paging and a server time limit. */
public final class SampleQueryBuilder {

    /** A built find query; sort and projection may be null. */
    public record Query(Document filter, Document sort, Document projection, Paging paging, TreeSectionBuilder timeout) {
    }

    private final Document filter;
    private Document sort;
    private Document projection;
    private Paging paging = new Paging(0, 0);
    private TreeSectionBuilder timeout = new TreeSectionBuilder(30);

    /**
     * A null filter becomes an empty Document, which matches every document.
     */
    private SampleQueryBuilder(Document filter) {
        this.filter = filter == null ? new Document() : filter;
    }

    public static SampleQueryBuilder of(Document filter) {
        return new SampleQueryBuilder(filter);
    }

    public SampleQueryBuilder sort(Document sort) {
        this.sort = sort;
        return this;
    }

    public SampleQueryBuilder projection(Document projection) {
        this.projection = projection;
        return this;
    }

    /**
     * Paging and timeout may not be null because McpQueries.find reads them without checks; sort
     * and projection may be null.
     */
    public SampleQueryBuilder paging(Paging paging) {
        this.paging = Objects.requireNonNull(paging, "paging");
        return this;
    }

    public SampleQueryBuilder timeout(TreeSectionBuilder timeout) {
        this.timeout = Objects.requireNonNull(timeout, "timeout");
        return this;
    }

    /**
     * Takes the builder's current fields; later setter calls change only the builder, not a Query
     * already built.
     */
    public Query build() {
        return new Query(filter, sort, projection, paging, timeout);
    }
}
