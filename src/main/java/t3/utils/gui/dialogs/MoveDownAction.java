/*
 * A selection listener that moves the selected chosen field down by asking its owning
 * FieldChooserDialog to do it.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Moves the selected chosen field one place down.
 */
class MoveDownAction extends SelectionAdapter {

    final FieldChooserDialog owner;

    MoveDownAction(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.moveChosenDown();
    }
}
