/*
 * Takes the panel's current index definition, converts it to a BSON document with
 * IndexDocumentBuilder and renders that document as indented JSON.
 */
package app.searchindex;

import org.bson.json.JsonWriterSettings;

import app.search.index.model.IndexDocumentBuilder;

final class IndexJsonFormatter {
  /**
   * Built once and reused for every call.
   */
  private static final JsonWriterSettings indentedSettings =
      JsonWriterSettings.builder().indent(true).build();
  private final IndexDocumentBuilder codec = new IndexDocumentBuilder();

  String toJson2(VectorIndexPanel indexPanel) {
    var document = codec.toIndexDocument(indexPanel.buildIndexDefinition());
    return document.toJson(indentedSettings);
  }
}
