/*
 * Relays a selection of an option's radio button to every Consumer in the owning
 * ExportOptionButton's listeners, passing the row itself.
 */
package t3.utils.export.options;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OwnerSelectionListener extends SelectionAdapter {
  final ExportOptionButton owner;

  OwnerSelectionListener(ExportOptionButton ownerParam) {
    this.owner = ownerParam;
  }

  @Override
  public void widgetSelected(SelectionEvent selectionEvent) {
    // Runs for every selection event, without checking whether the button was turned on or off.
    for (Consumer listener : (List<Consumer>) this.owner.listeners) {
      listener.accept(owner);
    }

  }
}
