/*
 * Collects a find filter, an optional sort and projection and an explain verbosity, then freezes
 * them into a Query record whose toCommand builds the explain command document.
 */
package t3.mcp.util;

import java.util.Objects;

import org.bson.Document;

import t3.utils.explain.ExplainMode;

/** Builds the explain of a find query: filter, optional sort and projection, and the verbosity. */
public final class ExplainBuilder {

    /** A built explain request; sort and projection may be null. */
    public record Query(Document filter, Document sort, Document projection, ExplainMode verbosity) {

        /** The explain command for the given collection. */
        public Document toCommand(String collection) {
            // E.g. of(null).sort(new Document("a", 1)).build().toCommand("users") gives {explain:
            // {find: "users", filter: {}, sort: {a: 1}}, verbosity: ...}; a null sort or
            // projection is left out rather than sent as null.
            Document find = new Document("find", collection).append("filter", filter);
            if (sort != null) {
                find.append("sort", sort);
            }
            if (projection != null) {
                find.append("projection", projection);
            }
            return new Document("explain", find).append("verbosity", verbosity.getVerbosity());
        }
    }

    private final Document filter;
    private Document sort;
    private Document projection;
    /**
     * QUERY_PLANNER unless verbosity is called.
     */
    private ExplainMode verbosity = ExplainMode.QUERY_PLANNER;

    private ExplainBuilder(Document filter) {
        // A null filter becomes an empty one, which matches every document.
        this.filter = filter == null ? new Document() : filter;
    }

    public static ExplainBuilder of(Document filter) {
        return new ExplainBuilder(filter);
    }

    public ExplainBuilder sort(Document sort) {
        this.sort = sort;
        return this;
    }

    public ExplainBuilder projection(Document projection) {
        this.projection = projection;
        return this;
    }

    public ExplainBuilder verbosity(ExplainMode verbosity) {
        // Null is refused here so toCommand can always call getVerbosity.
        this.verbosity = Objects.requireNonNull(verbosity, "verbosity");
        return this;
    }

    public Query build() {
        return new Query(filter, sort, projection, verbosity);
    }
}
