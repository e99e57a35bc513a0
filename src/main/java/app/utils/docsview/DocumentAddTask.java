/*
 * Applies the result of an asynchronous field add to its view. On success the new node is attached
 * to the parent document and a KEY_ADDED change is sent; on failure the view gets the key and the
 * error.
 */
package app.utils.docsview;

import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.mongo.tasks.AsyncTask;

class DocumentAddTask extends AsyncTask {

  final ColumnResizeListener view;
  final String key;
  final ObjectField document;
  final FieldNode callback;
  final DocumentOperations owner;

  DocumentAddTask(final DocumentOperations owner, ColumnResizeListener view, String key,
      ObjectField document, FieldNode callback) {
    this.owner = owner;
    this.view = view;
    this.key = key;
    this.document = document;
    this.callback = callback;
  }

  @Override
  public void run() {
    if (this.view.isDisposed()) {
      // view disposed but task was run, nothing to do here
      return;
    }
    if (hasFailed()) {
      this.view.onTaskFailed(this.key, getError());
    } else {
      this.document.addChild(this.callback);
      this.view.notifyChange(this.document, ChangeKind.KEY_ADDED);
    }
    // Ends the update after either outcome.
    this.view.endUpdate();
  }
}
