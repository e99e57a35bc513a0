/*
 * Wraps a single FindQuery and shows it through the query's own toString; a null query prints as
 * "null".
 */
package t3.utils.query.model;

/**
 * A find query to be explained (its plan shown in the Explain tab) or shown as shell code.
 */
public class QueryExplanation {

    private final FindQuery query;

    public QueryExplanation(FindQuery query) {
        this.query = query;
    }

    public FindQuery getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return String.valueOf(query);
    }
}
