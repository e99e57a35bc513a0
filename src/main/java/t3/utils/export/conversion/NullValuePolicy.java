package t3.utils.export.conversion;

/**
 * What a conversion of SQL rows to documents does with a NULL column value.
 */
public enum NullValuePolicy {
    /** The field is written as null. */
    NULL,
    /** The field is left out of the document. */
    SKIP_FIELD
}
