/*
 * Resets the query builder through its callbacks when the widget is selected; the parent group it
 * holds is stored but not used by the handler.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CommitSelectionListener extends SelectionAdapter {
  final QueryBuilderCallbacks callbacks;
  final QueryGroup parentView;

  CommitSelectionListener(QueryGroup parentView, QueryBuilderCallbacks callbacks) {
    this.parentView = parentView;
    this.callbacks = callbacks;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    callbacks.reset();
  }
}
