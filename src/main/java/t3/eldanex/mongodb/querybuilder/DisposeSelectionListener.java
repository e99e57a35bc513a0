/*
 * On selection, disposes the held PrivateKeyStoreListener and then removes it from its
 * valueHolder.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DisposeSelectionListener extends SelectionAdapter {
  final PrivateKeyStoreListener listener;

  DisposeSelectionListener(PrivateKeyStoreListener listener) {
    this.listener = listener;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    listener.dispose();
    listener.valueHolder.removeItem(listener);
  }
}
