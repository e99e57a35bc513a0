/*
 * Names the three document views, each carrying its display label.
 */
package app.utils.docsview;

public enum DocsViewType  {
  TREE("Tree View"),

  TABLE("Table View"),

  JSON("JSON View");

  private final String label;

  private DocsViewType(final String label) {
    this.label = label;
  }

  public String getLabel() {
    return this.label;
  }
}
