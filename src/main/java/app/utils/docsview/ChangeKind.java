package app.utils.docsview;

/**
 * What changed in a shown document, so views can redraw only what is needed.
 */
public enum ChangeKind {
  /** A field got a new value or type. */
  VALUE_CHANGED,
  /** A field was renamed. */
  FIELD_RENAMED,
  /** A field or element was added. */
  KEY_ADDED,
  /** A field or element was removed. */
  FIELD_REMOVED
}
