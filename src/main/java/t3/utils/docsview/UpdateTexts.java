package t3.utils.docsview;

/**
 * The filter and update texts of the update dialog.
 */
record UpdateTexts(JsonText filter, JsonText update) {
}
