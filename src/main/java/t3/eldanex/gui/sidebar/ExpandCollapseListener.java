/*
 * On selection, asks the application window's layout to hide the operations section and then to
 * move operations into a tab, in that order.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.AppWindow;

class ExpandCollapseListener extends SelectionAdapter {

  final OperationsPane owner;

  ExpandCollapseListener(OperationsPane owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    AppWindow.getInstance().getLayout().hideOperationsSection();
    AppWindow.getInstance().getLayout().moveOperationsToTab();
  }
}
