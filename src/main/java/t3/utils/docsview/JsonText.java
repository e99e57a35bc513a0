package t3.utils.docsview;

/**
 * JSON text typed by the user (a document, filter or update).
 */
record JsonText(String value) {
}
