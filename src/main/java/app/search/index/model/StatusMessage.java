/*
 * Immutable pair of a location key and message text, as produced by
 * IndexStatusReport.collectMessages.
 */
package app.search.index.model;

public final class StatusMessage {

  private final String key;
  private final String text;

  public StatusMessage(String key, String text) {
    this.key = key;
    this.text = text;
  }

  public String getKey() {
    return key;
  }

  public String getText() {
    return text;
  }

  /**
   * Null or whitespace-only text counts as having no text.
   */
  boolean hasText() {
    return text != null && !text.isBlank();
  }
}
