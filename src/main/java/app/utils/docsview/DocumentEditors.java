/*
 * Builds a DocumentEditor whose selection is the view selection translated through a
 * SelectionMapping into document offsets.
 */
package app.utils.docsview;

/**
 * Creates the editor settings for a document opened from the JSON view.
 */
public final class DocumentEditors {

  private DocumentEditors() {
  }

  /**
   * Keeps the selection the user made in the JSON view: the view offsets are mapped into the
   * document's own text; an unmapped document opens with the caret at the start.
   *
   * @param mapping   relation of view offsets to the document's text
   * @param context   the editor the document opens in
   * @param selection the selection in the view text
   */
  public static DocumentEditor create(SelectionMapping mapping, EditorContext context, TextRange selection) {
    final int start = mapping.toDocumentOffset(selection.start());
    final int end = mapping.toDocumentOffset(selection.end());
    // Offsets are mapped once, at creation. A reversed or collapsed result becomes a caret: mapped
    // start 12 and end 8 give the range 12..12.
    return () -> new TextRange(start, Math.max(start, end));
  }
}
