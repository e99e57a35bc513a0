package t3.compare.model;

/**
 * Which fields of matched documents a data comparison compares.
 */
public enum FieldMode {
    /** Every field. */
    ALL_FIELDS,
    /** Every field except the ignored ones. */
    IGNORE_FIELDS,
    /** Only the chosen fields. */
    SPECIFIC_FIELDS
}
