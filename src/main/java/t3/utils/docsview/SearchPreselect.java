/*
 * Maps a yes/no flag onto two constants, and back, deciding whether the update dialog starts on
 * the search-query scope.
 */
package t3.utils.docsview;

/**
 * Whether the update dialog opens with "documents matching the search query" preselected.
 */
enum SearchPreselect {
  SEARCH_QUERY,
  NONE;

  static SearchPreselect of(boolean preselectSearch) {
    return preselectSearch ? SEARCH_QUERY : NONE;
  }

  boolean preselectsSearchQuery() {
    return this == SEARCH_QUERY;
  }
}
