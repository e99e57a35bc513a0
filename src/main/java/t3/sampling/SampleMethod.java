package t3.sampling;

/** How documents are picked from a collection for a sample. */
public enum SampleMethod {
    /** A random selection ($sample). */
    RANDOM_DOCS,
    /** The first documents in natural order. */
    FIRST_DOCS,
    /** The last documents in natural order. */
    LAST_DOCS,
    /** Every document, up to the limit. */
    ALL_DOCS
}
