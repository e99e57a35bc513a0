package app.utils.docsview;

/**
 * Where a paged documents view stands after moving: the first shown document's index, the page
 * size, and whether more documents follow.
 */
public record NavigationInfo(int start, int size, boolean hasMore) {
}
