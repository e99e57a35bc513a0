/*
 * Selection handler for the custom-executable radio button: selecting it turns on the owning
 * panel's path field and its file-picker toolbar.
 */
package t3.utils.connman.shell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CustomPathListener extends SelectionAdapter {
    CustomPathListener(final ShellPreferencesComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.owner.setCustomPathEnabled(true);
    }

    final ShellPreferencesComposite owner;
}
