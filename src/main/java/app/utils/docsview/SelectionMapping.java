/*
 * Converts offsets in the JSON view's text into offsets inside one document's rendered text. It
 * uses two numbers: where the document's range starts in the view and how long the marker in front
 * of it is. A mapping built without rendered text reports isMapped false and turns every offset
 * into 0. textMatches compares a slice of the view text with a rendered string and answers false,
 * rather than throwing, for bad bounds.
 */
package app.utils.docsview;

import app.utils.RenderedText;
import app.utils.document.DocumentField;

/**
 * Relates offsets in the JSON view's text to offsets in one document's own rendered text, so a
 * selection made in the view can be placed in an editor showing that document.
 */
public class SelectionMapping {

  private final DocumentField document;
  private final RenderedText rendered;
  private final int viewStart;
  /**
   * Subtracted along with viewStart from every view offset, so result 0 is the first character
   * after the marker.
   */
  private final int shift;

  /**
   * @param document  the document
   * @param rendered  the document's text as rendered for the view, or null when unmapped
   * @param viewStart where the document's range starts in the view text
   * @param shift     the length of the marker in front of the document's text
   */
  public SelectionMapping(DocumentField document, RenderedText rendered, int viewStart, int shift) {
    this.document = document;
    this.rendered = rendered;
    this.viewStart = viewStart;
    this.shift = shift;
  }

  /** A mapping for a document whose shown text no longer matches its rendering. */
  public static SelectionMapping unmapped(DocumentField document, int viewStart, int shift) {
    return new SelectionMapping(document, null, viewStart, shift);
  }

  /**
   * True when the view text between start (inclusive) and end (exclusive) equals the rendered
   * text.
   */
  public static boolean textMatches(String viewText, int start, int end, String rendered) {
    // Null input or an out-of-range bound gives false before substring could throw; start equal to
    // end gives an empty slice, which matches only an empty rendering.
    if (viewText == null || rendered == null || start < 0 || end > viewText.length() || start > end) {
      return false;
    }
    return viewText.substring(start, end).equals(rendered);
  }

  public DocumentField getDocument() {
    return document;
  }

  public boolean isMapped() {
    return rendered != null;
  }

  /**
   * The offset in the document's rendered text of the given view offset, clamped to the text;
   * 0 when unmapped.
   */
  public int toDocumentOffset(int viewOffset) {
    if (rendered == null) {
      return 0;
    }
    // Example: viewStart 100 and shift 2 map view offset 110 to 8. Offset 101 lies inside the
    // marker and gives -1, which is clamped to 0; offsets past the end are clamped to the text's
    // length.
    int offset = viewOffset - viewStart - shift;
    return Math.max(0, Math.min(rendered.text.length(), offset));
  }
}
