package t3.utils.docsview;

/**
 * Texts of a confirmation asked before a risky operation: dialog title, message and the label of
 * the confirming button.
 */
record ConfirmInfo(String title, String message, String confirmLabel) {
}
