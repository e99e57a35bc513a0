package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Tells the owner of the JSON view that the text selection (and so the selected documents)
 * changed.
 */
class PromptContentFactory extends SelectionAdapter {

  final JsonDocumentsView view;
  final ResultsUpdateListener host;

  PromptContentFactory(JsonDocumentsView view, ResultsUpdateListener host) {
    this.view = view;
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.onSelectionChanged();
  }
}
