package t3.utils.docsview;

/**
 * A field name.
 */
record FieldName(String value) {
}
