/*
 * Record for one side's query restriction; NONE is the shared instance with both parts null.
 */
package app.lens;

/**
 * The query filter and projection one side of a comparison is restricted by; null or "{}" when
 * none.
 */
public record QueryOptions(String filter, String projection)
{
    public static final QueryOptions NONE = new QueryOptions(null, null);
}
