/*
 * Turns a double click anywhere on the control it is attached to into a call to the owning
 * FieldChooserDialog's addSelectedDiscovered. Any double click counts, not just one on a row.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A double click in the discovered tree adds the selected fields to the chosen list.
 */
class DiscoveredTreeMouseListener extends MouseAdapter {

    /**
     * The dialog whose method is called; it is set once by the constructor.
     */
    final FieldChooserDialog owner;

    DiscoveredTreeMouseListener(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(final MouseEvent e) {
        owner.addSelectedDiscovered();
    }
}
