/*
 * A selection listener that moves the selected chosen field up by asking its owning
 * FieldChooserDialog to do it.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Moves the selected chosen field one place up.
 */
class MoveUpAction extends SelectionAdapter {

    final FieldChooserDialog owner;

    MoveUpAction(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.moveChosenUp();
    }
}
