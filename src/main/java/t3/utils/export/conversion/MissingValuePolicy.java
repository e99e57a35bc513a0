package t3.utils.export.conversion;

/**
 * What a conversion of SQL rows to documents does with a value that can't be converted to the
 * field's type.
 */
public enum MissingValuePolicy {
    /** The field gets the empty value of its type (an empty string, 0, false...). */
    DEFAULT_VALUE,
    /** The field is null. */
    NULL,
    /** The field is left out of the document. */
    SKIP_FIELD,
    /** The whole row is left out. */
    SKIP_DOCUMENT,
    /** The conversion stops with an error. */
    FAIL
}
