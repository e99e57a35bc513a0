/*
 * Forwards every selection of the widget it is attached to into the owning toolbar's
 * onButtonSelected, ignoring the event details.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToolbarSelectionListener extends SelectionAdapter {

  final DocsToolbar                                          owner;

  ToolbarSelectionListener(final DocsToolbar owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(final SelectionEvent event) {
    this.owner.onButtonSelected();
  }
}
