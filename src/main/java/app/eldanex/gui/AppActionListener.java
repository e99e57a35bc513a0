/*
 * Opens the data hub of the owner's application window each time the widget it listens to is
 * selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AppActionListener extends SelectionAdapter {
  final AppWindowOwner owner;

  AppActionListener(final AppWindowOwner owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(final SelectionEvent e) {
    owner.appWindow.getDataHub().open();
  }
}
