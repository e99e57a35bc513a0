/*
 * Sends a change notification through the shared query builder callbacks whenever its widget is
 * selected; the stored toolbar is not read by the handler.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CancelListener extends SelectionAdapter {
  final QueryBuilderCallbacks callbacks;
  final Toolbar toolbar;

  CancelListener(Toolbar toolbar, QueryBuilderCallbacks callbacks) {
    this.toolbar = toolbar;
    this.callbacks = callbacks;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    callbacks.notifyChanged();
  }
}
