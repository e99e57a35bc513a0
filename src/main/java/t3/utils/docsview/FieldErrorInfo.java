package t3.utils.docsview;

/**
 * How a failed field edit is reported and undone: dialog title, message format (with %s for the
 * field path) and the action that puts the shown value back.
 */
record FieldErrorInfo(String title, String messageFormat, Runnable rollback) {
}
