/*
 * Turns a selection on its widget into a change notification sent through the shared query builder
 * callbacks; the stored toolbar is not read by the handler.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyListener extends SelectionAdapter {
  final QueryBuilderCallbacks callbacks;
  final Toolbar toolbar;

  ApplyListener(Toolbar toolbar, QueryBuilderCallbacks callbacks) {
    this.toolbar = toolbar;
    this.callbacks = callbacks;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    callbacks.notifyChanged();
  }
}
