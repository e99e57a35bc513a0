/*
 * Names the three kinds of item that can be exported: connection tree items, find query results
 * and aggregation query results. Each is paired with a display title, a description and the
 * Feature that gates it.
 */
package t3.utils.export.options;

import app.utils.Feature;

public enum ExportItemKind {
  CONNECTION_TREE_ITEM("Connection tree item", "Export items from the connection tree.", Feature.EXPORT_CONNECTION_TREE_ITEM),
  FIND_QUERY("Find query", "Export the results of a find query.", Feature.EXPORT_FIND_QUERY),
  AGGREGATE_QUERY("Aggregation query", "Export the results of an aggregation query.", Feature.EXPORT_AGGREGATION_QUERY);

  private final String descriptionTitle;
  private final String descriptionExtra;
  private final Feature appFeature;

  private ExportItemKind(String descriptionTitle,
                         String descriptionExtra,
                         Feature appFeature) {
    this.descriptionTitle = descriptionTitle;
    this.descriptionExtra = descriptionExtra;
    this.appFeature = appFeature;
  }

  public String getDescriptionTitle() {
    return descriptionTitle;
  }

  public String getDescriptionExtra() {
    return descriptionExtra;
  }

  /**
   * Never null for these constants, unlike ExportFormat.MONGODUMP.
   */
  public Feature getAppFeature() {
    return appFeature;
  }
}
