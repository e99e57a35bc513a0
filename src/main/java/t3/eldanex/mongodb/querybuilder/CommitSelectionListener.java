package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CommitSelectionListener extends SelectionAdapter {
  final QueryBuilderCallbacks callbacks;
  final ParentView parentView;

  CommitSelectionListener(ParentView parentView, QueryBuilderCallbacks callbacks) {
    this.parentView = parentView;
    this.callbacks = callbacks;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Selecting this control resets the query builder through the shared callbacks, whatever the
    // event.
    callbacks.reset();
  }
}
