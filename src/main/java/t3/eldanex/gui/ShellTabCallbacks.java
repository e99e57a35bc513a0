/*
 * Selection listener that calls the results panel's onActivated, so the menu state follows the
 * panel.
 */
package t3.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Told when the user works in a collection tab's Query Code panel; the tab then brings the main
 * menu's result commands in line with what is shown (they apply to the Result tab only).
 */
class ShellTabCallbacks extends SelectionAdapter {

    final ResultsPanel owner;

    ShellTabCallbacks(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Selections that arrive after the panel is disposed are ignored.
        if (!owner.isDisposed()) {
            owner.onActivated();
        }
    }
}
