/*
 * Pairs a document with the text its editor shows; both are set once in the constructor, taken as
 * given with no null check, and only read afterwards.
 */
package app.utils.docsview;

import app.utils.document.DocumentField;

/**
 * The JSON editor a document opens in: the document and the text the editor shows for it.
 */
public final class EditorContext {

  private final DocumentField document;
  private final String text;

  public EditorContext(DocumentField document, String text) {
    this.document = document;
    this.text = text;
  }

  public DocumentField getDocument() {
    return document;
  }

  public String getText() {
    return text;
  }
}
