/*
 * Keeps a view's filter text and calls the listener's updateActions each time it is set; the empty
 * string means no filter.
 */
package app.utils.docsview;

/**
 * The filter state of a documents view: the text a view's filter bar narrows the shown rows to.
 */
public class SelectionState {

  private final ResultsUpdateListener listener;
  private String filterText = "";

  public SelectionState(ResultsUpdateListener listener) {
    this.listener = listener;
  }

  public String getFilterText() {
    return filterText;
  }

  /** Sets the filter text and tells the owner that the shown rows changed. */
  public void setFilterText(String filterText) {
    // Null is stored as the empty string, so filterText is never null and isFiltering can call
    // isEmpty directly.
    this.filterText = filterText == null ? "" : filterText;
    if (listener != null) {
      listener.updateActions();
    }
  }

  public boolean isFiltering() {
    return !filterText.isEmpty();
  }
}
