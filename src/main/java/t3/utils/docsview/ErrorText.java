package t3.utils.docsview;

/**
 * Title and message of an error dialog.
 */
record ErrorText(String title, String message) {
}
