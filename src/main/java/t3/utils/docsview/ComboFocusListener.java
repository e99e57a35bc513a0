/*
 * Focus handler for the view's controls; any focus gain calls host.onViewActivated, whichever
 * control got the focus.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Tells the documents view that it became active when one of its controls gains the focus.
 */
class ComboFocusListener extends FocusAdapter {

  private final DocumentsViewHost host;

  ComboFocusListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void focusGained(FocusEvent e) {
    host.onViewActivated();
  }
}
