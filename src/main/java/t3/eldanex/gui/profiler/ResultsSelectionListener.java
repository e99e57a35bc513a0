/*
 * Reacts to a selection in the results table. It enables the JSON button when the row carries a
 * document and passes that document to the owner's onRowSelected, whose answer becomes event.doit.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

import app.utils.document.DocumentField;
import t3.utils.swt.SwtUtils;

/**
 * Listens for selection of a result row and passes the selected document on
 * to the owner.
 */
class ResultsSelectionListener extends SelectionAdapter {

  final QueryResultsPanel owner;

  ResultsSelectionListener(QueryResultsPanel owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    TableItem[] selectedItems = owner.table.getSelection();
    // An empty selection vetoes the event; when several rows are selected, only the first is used.
    if (selectedItems.length <= 0) {
      event.doit = false;
      return;
    }
    DocumentField selectedDocument = (DocumentField) selectedItems[0].getData();
    if (!SwtUtils.isDisposed(owner.jsonButton)) {
      owner.jsonButton.setEnabled(null != selectedDocument);
    }
    if (owner.onRowSelected(selectedDocument)) {
      event.doit = true;
    } else {
      event.doit = false;
    }
  }
}
