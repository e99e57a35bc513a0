package t3.utils.docsview;

/**
 * Text that is about to be put on the system clipboard.
 */
record ClipboardText(String value) {
}
