/*
 * Builds JSON texts from a view's selection. It makes a filter that matches the selected documents
 * by _id, and a $set update template for the selected field. Ids and values are written with
 * JsonRenderer, so they appear in its JSON notation.
 */
package t3.utils.docsview;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import app.utils.docsview.DocumentOperations;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import app.utils.document.ArrayField;
import t3.utils.io.JsonRenderer;

/**
 * Query and update texts built from the selection of a documents view, offered in the update
 * and delete dialogs.
 */
final class QueryTexts {

  private QueryTexts() {
  }

  /**
   * A filter matching the documents of the selected fields by _id, e.g. { _id: ObjectId("...") } or
   * { _id: { $in: [ ... ] } }; empty when nothing with an _id is selected.
   */
  static String fromSelection(List selection, DocumentOperations operations) {
    // A LinkedHashSet drops duplicates and keeps the order of the selection, so two fields of one
    // document add its _id once.
    Set<Object> ids = new LinkedHashSet<>();
    for (Object element : selection == null ? List.of() : selection) {
      if (element instanceof FieldNode node) {
        // Fields that are not documents are traced to their root document; documents without an
        // _id are skipped.
        DocumentField document = node instanceof DocumentField d ? d : node.getRootNode();
        if (document != null && document.getChildValue() != null) {
          ids.add(document.getChildValue());
        }
      }
    }
    if (ids.isEmpty()) {
      return "";
    }
    JsonRenderer renderer = new JsonRenderer();
    // One id gives a plain equality filter; two or more give $in with the ids separated by commas,
    // as in { "_id" : { "$in" : [ a, b ] } }.
    if (ids.size() == 1) {
      return "{ \"_id\" : " + renderer.format(ids.iterator().next()).text + " }";
    }
    StringBuilder text = new StringBuilder("{ \"_id\" : { \"$in\" : [");
    boolean first = true;
    for (Object id : ids) {
      text.append(first ? " " : ", ").append(renderer.format(id).text);
      first = false;
    }
    return text.append(" ] } }").toString();
  }

  /**
   * An update template: $set of the selected field with its current value, or an empty $set.
   */
  static String updateTemplate(List documents, Supplier<FieldNode> selectedField, DocumentOperations operations) {
    FieldNode field = selectedField.get();
    // No selected field, a whole document, or no documents all give the empty $set template.
    if (field == null || field instanceof DocumentField || documents == null || documents.isEmpty()) {
      return "{ $set: {} }";
    }
    // Objects and arrays are rendered whole in the mongoexport JSON format; scalar values use the
    // default formatting.
    String value = field instanceof ObjectField || field instanceof ArrayField
        ? new JsonRenderer().withFormat(t3.utils.export.ExportFormat.JSON_MONGOEXPORT).render(field,
            app.utils.TypeHints.NONE).text
        : new JsonRenderer().format(field.getValue()).text;
    // The path goes into the key as it is, so a nested field gives a dotted key such as
    // "address.city".
    return "{ $set: { \"" + field.getPath() + "\" : " + value + " } }";
  }
}
