package app.lens;

/**
 * A task with a code, a description and a detail text.
 */
public sealed interface LensTask
    permits CollectionImportTask, CsvExportTask, BsonExportTask, JsonExportTask
{
  /**
   * The interface is sealed, so a switch over the permitted task types can be exhaustive.
   */
  String code();

  String description();

  String detail();
}
