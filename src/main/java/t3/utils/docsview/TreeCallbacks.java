/*
 * Opens a JSON editor for a document and writes the edited text back to its collection. openEditor
 * keeps at most one live editor per shown document in host.childWindows, removes the entry when
 * the window closes, and places the caret with the caller's function and offsetOf. The editor's
 * save action runs save, which refuses read-only views, unparsable JSON and a changed _id. It then
 * replaces the document on a background thread and refreshes the view on the UI thread.
 */
package t3.utils.docsview;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.bson.Document;

import com.mongodb.client.model.Filters;

import app.utils.TypeHints;
import app.utils.docsview.DocumentOperations;
import app.utils.document.DocumentField;
import t3.utils.io.json.reader.DocumentJsonParser;
import t3.utils.json.JsonEditorWindow;
import t3.utils.parsing.JsonParseException2;

/**
 * Opens documents in the JSON editor window of a documents view and stores the edited document
 * in place of the original (matched by _id).
 */
class TreeCallbacks {

  private final DocumentsViewHost host;

  TreeCallbacks(DocumentsViewHost host) {
    this.host = host;
  }

  /**
   * @param loaded        the document as just read from the database
   * @param shown         the document shown in the view, replaced after saving
   * @param caretPosition computes the caret position from an EditorRequest
   */
  void openEditor(DocumentField loaded, DocumentField shown, Function caretPosition) {
    // An editor still open for this document is brought to the front instead of opening a second
    // one.
    Object existing = host.childWindows.get(shown);
    if (existing instanceof JsonEditorWindow window && window.getShell() != null && !window.getShell().isDisposed()) {
      window.getShell().setActive();
      return;
    }
    String json = host.jsonFormatter.getValueFormatter().render(loaded, TypeHints.NONE).text;
    CaretPosition caret = (CaretPosition) caretPosition.apply(new EditorRequest(loaded, json));
    // The save callback must refer to the window before its constructor returns, so it reads it
    // through this holder, which is filled before the window can open.
    JsonEditorWindow[] holder = new JsonEditorWindow[1];
    JsonEditorWindow window = new JsonEditorWindow(host.getShell(), json,
        text -> save(holder[0], text, loaded, shown), () -> host.childWindows.remove(shown));
    holder[0] = window;
    window.setTitle("Document JSON Editor - " + host.getDatabase() + "." + host.getCollection());
    window.setCaretOffset(offsetOf(json, caret));
    host.childWindows.put(shown, window);
    window.open();
  }

  private static int offsetOf(String text, CaretPosition caret) {
    if (caret == null) {
      return 0;
    }
    int offset = 0;
    for (int line = 0; line < caret.line() && offset >= 0; line++) {
      offset = text.indexOf('\n', offset);
      if (offset >= 0) {
        offset++;
      }
    }
    return offset < 0 ? text.length() : Math.min(text.length(), offset + caret.column());
  }

  private void save(JsonEditorWindow window, String text, DocumentField loaded, DocumentField shown) {
    if (host.isReadOnly()) {
      window.showError("Read-only lock has been enabled, document modification is not allowed.");
      return;
    }
    DocumentField edited;
    try {
      edited = new DocumentJsonParser().parseDocument(text, false);
    } catch (JsonParseException2 e) {
      window.showError(e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
      return;
    }
    Object id = loaded.getChildValue();
    Document replacement = DocumentOperations.toDocument(edited);
    // The value taken from loaded is the _id in the replace filter, so an edit that changes _id is
    // refused before any database call.
    if (!Objects.equals(replacement.get("_id"), id)) {
      window.showError("The _id of a document cannot be changed.");
      return;
    }
    host.recordHistoryContext();
    // The replace runs on a pool thread, and the completion hops back to the UI thread because it
    // touches the editor window and the view.
    CompletableFuture.supplyAsync(() -> t3.history.model.History.update(host.getConnection(), host.getDatabase(),
        host.getCollection(), new Document("_id", id), replacement, java.util.Optional.empty(), () -> host.getConnection()
        .getDatabase(host.getDatabase()).getCollection(host.getCollection()).replaceOne(Filters.eq("_id", id), replacement)))
        .whenComplete((result, error) -> host.asyncExecOnUiThread(() -> {
          if (error != null) {
            // supplyAsync reports failures wrapped in a CompletionException, so the cause carries
            // the underlying message when present.
            window.showError("Couldn't save the document: " + (error.getCause() != null ? error.getCause() : error)
                .getMessage());
            return;
          }
          window.saved();
          host.onDocumentReplaced(shown, DocumentOperations.fromDocument(replacement));
        }));
  }
}
