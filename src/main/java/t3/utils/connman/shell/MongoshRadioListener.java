/*
 * Handles selection changes on the bundled 'mongosh' radio. Any change disables the custom path
 * controls, and only a change to selected starts a background version lookup for its label.
 */
package t3.utils.connman.shell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MongoshRadioListener extends SelectionAdapter {
    MongoshRadioListener(final ShellPreferencesComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.owner.setCustomPathEnabled(false);
        if ( owner.mongoshRadio.getSelection() ) {
            this.owner.refreshMongoshVersion();
        }
    }

    final ShellPreferencesComposite owner;
}
