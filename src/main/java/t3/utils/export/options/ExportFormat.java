/*
 * Lists the export targets. Each pairs a short title for display with a longer explanatory text
 * and the Feature that gates it, all fixed when the enum is initialized.
 */
package t3.utils.export.options;

import app.utils.AppRuntime;
import app.utils.Feature;

public enum ExportFormat {
  JSON("JSON", "Export to a JSON file.", Feature.EXPORT_TO_JSON),
  CSV("CSV",
      "Export to a CSV file. It is a general and simple human-readable file format used to store tabular data. It does not store any type information.",
      Feature.EXPORT_TO_CSV),
  EXCEL("Excel", "Export to an Excel file.", Feature.EXPORT_TO_EXCEL),
  SQL("SQL",
      "Export to a SQL file that can be imported with common SQL tools - for instance, via a SQL command line shell.",
      Feature.SQL_EXPORT),
  /**
   * The only constant whose Feature is null. Its text is concatenated once, at class
   * initialization, so AppRuntime.getDisplayName() is called when the enum is first loaded, not
   * each time the description is read.
   */
  MONGODUMP("BSON - mongodump",
      "Export with mongodump, a binary format that will perform a full export, including indexes and other collection/view metadata. It is\n" +
      "lossless and supports full restoration of a server, database, collection or view. The export is performed using MongoDB's\n" +
      "'mongodump' and can be restored by both " + AppRuntime.getDisplayName() + " and MongoDB's 'mongorestore' command line tool.\n" +
      "Note: In case of a view (MongoDB 3.4+), only the view's definition is exported (unless data is explicitly included in the export).",
      null),
  COLLECTION("To another collection", "Export to another collection.", Feature.EXPORT_TO_ANOTHER_COLLECTION);

  private final String descriptionTitle;
  private final String descriptionExtra;
  private final Feature appFeature;

  private ExportFormat(String descriptionTitle,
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
   * Returns null for MONGODUMP, so code that checks the feature of any format has to handle null;
   * every other constant returns a Feature.
   */
  public Feature getAppFeature() {
    return appFeature;
  }
}
