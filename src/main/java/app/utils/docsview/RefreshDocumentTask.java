/*
 * Async task callback that does nothing once its view is disposed. On success it stores the result
 * under the key, stops progress and refreshes; on failure it stops progress and resets the view to
 * the document's root node.
 */
package app.utils.docsview;

import app.utils.document.FieldNode;
import t3.utils.mongo.tasks.AsyncTask;

class RefreshDocumentTask extends AsyncTask {
  final DocumentOperations owner;

  final ColumnResizeListener view;

  final String key;

  final FieldNode document;

  RefreshDocumentTask(final DocumentOperations owner,
      final ColumnResizeListener view, final String key,
      final FieldNode document) {
    this.owner = owner;
    this.view = view;
    this.key = key;
    this.document = document;
  }

  @Override
  public void run() {
    if (this.view.isDisposed()) {
      return;
    }
    if (this.isSuccessful()) {
      this.view.setValue(this.key, this.getResult());
      this.view.stopProgress();
      this.view.refresh();
    } else {
      this.view.stopProgress();
      this.view.resetDocument(this.document.getRootNode());
    }
  }
}
