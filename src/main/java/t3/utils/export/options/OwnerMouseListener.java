/*
 * Forwards a mouse press on an option's description to the selection consumers of that option, as
 * if its radio button had been chosen.
 */
package t3.utils.export.options;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class OwnerMouseListener extends MouseAdapter {
  final ExportOptionButton owner;

  OwnerMouseListener(ExportOptionButton ownerParam) {
    this.owner = ownerParam;
  }

  public void mouseDown(MouseEvent mouseEvent) {
    // only the primary mouse button selects the option
    if (mouseEvent.button == 1) {
      for (Consumer listener : (List<Consumer>) this.owner.listeners) {
        // Passes the owner rather than the event, so the group's handler knows which row to
        // select.
        listener.accept(owner);
      }
    }
  }
}
