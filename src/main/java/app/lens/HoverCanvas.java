/*
 * Record for one planned comparison; getSource, getTarget and getOptions return the endpoints and
 * the diffRow component unchanged.
 */
package app.lens;

import app.evnorio.DiffRowBase;

/**
 * One comparison of Data Compare &amp; Sync as the task server plans it: both endpoints, the compare options
 * of the collection pair and the query each side is restricted by. Any part may be null while the
 * comparison is incomplete.
 */
public record HoverCanvas(Endpoint source, Endpoint target, DiffRowBase diffRow, QueryOptions leftQuery,
    QueryOptions rightQuery)
{
    public HoverCanvas
    {
        // Null queries become QueryOptions.NONE, so leftQuery() and rightQuery() are never null.
        // The endpoints and diffRow can still be null.
        leftQuery = leftQuery == null ? QueryOptions.NONE : leftQuery;
        rightQuery = rightQuery == null ? QueryOptions.NONE : rightQuery;
    }

    public Endpoint getSource()
    {
        return source;
    }

    public Endpoint getTarget()
    {
        return target;
    }

    /** The compare options of the collection pair. */
    public DiffRowBase getOptions()
    {
        return diffRow;
    }
}
