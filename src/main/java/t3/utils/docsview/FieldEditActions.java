/*
 * Turns selection-dependent commands of a documents view into calls on the host. It deletes the
 * selected documents by _id, and it picks the column editor, the value editor or the JSON editor
 * for the current selection. All state lives in the host; this class only reads the selection and
 * the view type and calls back.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.gui.dialogs.Dialogs;

/**
 * Edit and delete actions of a documents view that depend on what is selected.
 */
class FieldEditActions {

  private final DocumentsViewHost host;

  FieldEditActions(DocumentsViewHost host) {
    this.host = host;
  }

  /** Deletes the selected documents after confirmation. */
  void deleteDocuments() {
    // Nothing happens in read-only mode or while another operation is running.
    if (host.isBlockedByReadOnly("deleting documents") || host.isBusy()) {
      return;
    }
    List<DocumentField> documents = new ArrayList<>();
    // Entries of the selection that are not whole documents are skipped.
    for (Object document : host.viewContainer.getSelectedDocuments()) {
      if (document instanceof DocumentField field) {
        documents.add(field);
      }
    }
    if (documents.isEmpty()) {
      return;
    }
    List<Object> ids = new ArrayList<>();
    for (DocumentField document : documents) {
      // getChildValue supplies the _id; if any selected document lacks one, the whole deletion is
      // refused and none are deleted.
      if (document.getChildValue() == null) {
        Dialogs.showWarning(host.getShell(), "Delete Documents", "A selected document has no _id field.");
        return;
      }
      ids.add(document.getChildValue());
    }
    String what = ids.size() == 1 ? "the selected document" : "the " + ids.size() + " selected documents";
    if (!Dialogs.confirmWithButton(host.getShell(), "Delete Documents", "Delete " + what + "?", "Delete")) {
      return;
    }
    // One id gives {_id: id}; three ids give {_id: {$in: [a, b, c]}}, and the flag passed below is
    // true only in that case of several ids.
    Document filter = ids.size() == 1 ? new Document("_id", ids.get(0))
        : new Document("_id", new Document("$in", ids));
    // The history context is recorded before the operation starts, and the activity text counts
    // the documents.
    host.recordHistoryContext();
    host.showActivity("Deleting " + (ids.size() == 1 ? "document" : ids.size() + " documents"));
    host.getDocumentOperations().deleteDocuments(host.getConnection(), host.getDatabase(), host.getCollection(),
        filter, ids.size() > 1, error -> {
          // The callback first ends the operation, so the controls come back whether it failed or
          // not; only a success reloads the view.
          host.onOperationFinished();
          if (error != null) {
            host.showOperationError("Delete Documents", (Throwable) error);
          } else {
            host.refresh();
          }
        });
  }

  /** Edits the selected field; an empty table cell gets a new value for its column. */
  void editFieldValue(boolean emptyValue) {
    // In the table view, a selected cell with no field behind it edits the column value instead of
    // a field value.
    if (host.isTableView() && host.viewContainer.getTableView().getSelectedCell().isPresent()
        && host.viewContainer.getTableView().getSelectedField() == null) {
      host.editColumnValue();
      return;
    }
    host.editValue();
  }

  /** A double click or Enter: documents open in the JSON editor, fields in the value editor. */
  void editSelected() {
    FieldNode field = host.viewContainer.getSelectedField();
    if (field == null) {
      // With no field selected, only a table cell can still be edited; otherwise the action does
      // nothing.
      if (host.isTableView() && host.viewContainer.getTableView().getSelectedCell().isPresent()) {
        host.editColumnValue();
      }
      return;
    }
    if (field instanceof DocumentField) {
      host.editDocumentJson();
    } else if (!(field instanceof ObjectField) && !(field instanceof ArrayField)) {
      host.editValue();
    }
  }

  /** Edits the selected document as JSON. */
  void editSelectedRaw() {
    host.editDocumentJson();
  }
}
