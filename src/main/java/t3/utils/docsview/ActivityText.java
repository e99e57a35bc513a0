package t3.utils.docsview;

/**
 * The verb phrase shown in the status bar while a field action runs, e.g. "Renaming field".
 */
record ActivityText(String value) {
}
