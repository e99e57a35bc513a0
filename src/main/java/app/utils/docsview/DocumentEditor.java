package app.utils.docsview;

/**
 * How a document opens in the JSON editor: the selection to restore in the editor's text.
 */
public interface DocumentEditor {

  /** The range to select in the editor's text (start == end places the caret). */
  TextRange getSelection();
}
