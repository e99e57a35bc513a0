/*
 * Wraps a filter text that counts as empty when null or only whitespace.
 */
package t3.utils.docsview;

/**
 * A filter built from the selected documents, offered in the update dialog.
 */
record SuggestedQuery(String value) {

  boolean isEmpty() {
    return value == null || value.isBlank();
  }
}
