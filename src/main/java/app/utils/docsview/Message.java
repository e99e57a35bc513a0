/*
 * Pairs a title with message text; getMessage returns the text.
 */
package app.utils.docsview;

public record Message(String title, String message) {

  public String getMessage() {
    return message;
  }
}
