/*
 * On selection, first calls the owner's focus handler with a null focus event and then clears the
 * application window's job queue.
 */
package t3.utils.viewactions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.AppWindow;

class ClearTableListener extends SelectionAdapter {
  final AppWindow table;
  final TreeSectionBuilder owner;

  ClearTableListener(final TreeSectionBuilder owner, final AppWindow window) {
    this.owner = owner;
    table = window;
  }

  @Override
  public void widgetSelected(final SelectionEvent e) {
    owner.focusHandler.focusGained(null);
    table.getJobQueue().clear();
  }
}
