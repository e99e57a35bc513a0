package t3.utils.docsview.dialogs;

/**
 * Which documents a change applies to.
 */
public enum UpdateScope {
  /** The selected documents (or the document of the edited field). */
  SELECTION,
  /** All documents the search query of the view matches. */
  SEARCH_QUERY
}
